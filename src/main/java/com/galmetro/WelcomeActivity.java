/*
 * Shows three buttons: two start LoginActivity and RegisterActivity for a result, and the third
 * just closes the screen. When either started screen returns RESULT_OK, this screen passes
 * RESULT_OK on to its own caller and closes; a cancelled login or registration leaves it open.
 */
package com.galmetro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Offered by MainActivity while there is no account: log in, register or skip. A login or a
 * registration that returns RESULT_OK closes it.
 */
public class WelcomeActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainApplication.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		setTitle(R.string.app_name);

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 0);
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(new Intent(getApplicationContext(), RegisterActivity.class), 0);
			}
		});
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both requests use code 0, so requestCode is not checked. A RESULT_OK from either screen
		// closes this one.
		if (resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
