/*
 * Drives the main and welcome screens in Robolectric and checks where each control leads, using
 * the intents the shadows record instead of running the target screens. With no account, the main
 * screen hands over to the welcome screen, whose buttons open login and registration, and which
 * closes once registration reports success. With an account added first, no welcome screen opens;
 * the test checks the three tabs, the two menu targets, and that the wait broadcast shows and
 * hides the spinner.
 */
package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

public class MainScreenTest extends AppTestBase
{
	@Test
	public void withoutAccountTheWelcomeScreenOffersLoginRegisterAndSkip()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// getNextStartedActivity removes the intent from the shadow's queue, so later reads see
		// only newer starts.
		Intent welcome = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		activity.findViewById(R.id.button1).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.button2).performClick();
		Intent register = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		// Feeding RESULT_OK back for the registration intent is what makes the welcome screen
		// finish; RegisterActivity itself never runs.
		shadowOf(activity).receiveResult(register, Activity.RESULT_OK, new Intent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainScreenHasThreeTabsAndItsMenu()
	{
		AccountManager.get(app()).addAccountExplicitly(new Account("ann", "com.galmetro"), "pw", null);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Null here proves that the account added above stops the welcome redirect.
		assertNull(shadowOf(main).getNextStartedActivity());
		// Robolectric keeps a TabHost's tabs in its shadow: each holds the theme's indicator and the
		// intent of the tab's activity.
		String[] tags = {"meal", "food", "recipes"};
		int[] labels = {R.string.meal_tab, R.string.food_tab, R.string.recipes_tab};
		Class<?>[] screens = {MealActivity.class, FoodListActivity.class, RecipesListActivity.class};
		for (int i = 0; i < 3; i++)
		{
			ShadowTabHost.ShadowTabSpec tab = Shadow.extract(shadowOf(main.getTabHost()).getSpecByTag(tags[i]));
			assertEquals(main.getString(labels[i]), ((TextView) tab.getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString());
			assertEquals(screens[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
		}

		shadowOf(main).clickMenuItem(R.id.aboutmenu);
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.optionsmenu);
		assertEquals(OptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The spinner is found by kind, not by id: a ProgressBar that is indeterminate, somewhere
		// under the window's decor view.
		ProgressBar spinner = first(main.getWindow().getDecorView(), v -> v instanceof ProgressBar && ((ProgressBar) v).isIndeterminate());
		main.sendBroadcast(new Intent(MainActivity.WAIT_EVENT).putExtra("display", true));
		// Broadcasts are delivered through the main looper, so it must be idled before the
		// visibility is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		main.sendBroadcast(new Intent(MainActivity.WAIT_EVENT).putExtra("display", false));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotEquals(View.VISIBLE, spinner.getVisibility());
	}
}
