/*
 * Configuration screen for the widget: it applies the app theme, sets the title and shows the
 * configuration layout.
 */
package com.galmetro;

import android.app.Activity;
import android.os.Bundle;

public class WidgetConfigureActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		MainApplication.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configure_activity);
		
		setTitle(R.string.app_name);
    }
}
