/*
 * Follows LoadingActivity to the screen it starts, builds that screen from the same intent, and
 * prints its title, each tab's label and target class, and any screen opened on top. Nothing is
 * asserted; the output is for a person to read.
 */
package com.galmetro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Starts the app as the launcher does, in Robolectric, with the sync site replacement running, and
 * prints what the main screen shows. Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		System.out.println("Sync site replacement: " + server.apiUrl());
		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		// Polls with peek, which leaves the intent queued for the next line to take.
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
		Intent next = shadowOf(loading).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		System.out.println("Screen: " + main.getTitle());
		for (String tag : new String[] {"meal", "food", "recipes"})
		{
			ShadowTabHost.ShadowTabSpec tab = Shadow.extract(shadowOf(main.getTabHost()).getSpecByTag(tag));
			System.out.println("Tab: " + ((TextView) tab.getIndicatorAsView().findViewById(R.id.tabsText)).getText()
				+ " -> " + tab.getContentAsIntent().getComponent().getShortClassName());
		}
		// Whatever the main screen started on top of itself is printed, such as the welcome screen
		// when no account exists; null means nothing was.
		Intent welcome = shadowOf(main).getNextStartedActivity();
		if (welcome != null)
			System.out.println("Opened over it: " + welcome.getComponent().getShortClassName());
	}
}
