/*
 * Exercises the options screen and the screens that read its settings, calling each preference's
 * listener directly as the framework would when the user picks a value. Theme and language choices
 * are checked on activities started afterwards. Login and password choices are checked against the
 * AccountManager and automatic sync. Backup, restore and the extended database switch are checked
 * through toasts, files, dialogs and shared preferences. The sync test plays the system's part
 * itself, binding SyncService and calling startSync on its binder.
 */
package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

public class OptionsTest extends AppTestBase
{
	/** What a preference does when the user picks a value: ask its listener, then keep it. */
	static boolean choose(OptionsActivity options, String key, Object value)
	{
		// Throws if the key has no preference or the preference has no change listener; every key
		// passed here is one the screen is checked to define.
		Preference p = options.findPreference(key);
		boolean keep = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		if (keep)
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, String.valueOf(value)).commit();
		return keep;
	}

	/**
	 * Resolves windowBackground with references followed (the true argument), so themes can be
	 * compared by the drawable resource they end on.
	 */
	static int windowBackground(android.app.Activity activity)
	{
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
		return value.resourceId;
	}

	@Test
	public void themeAndLanguageApplyToTheNextScreens() throws Exception
	{
		startApp();
		OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);
		// The key doubles as the assertion message, so a failure names the missing preference.
		for (String key : new String[] {"use_extended_database", "theme", "lang", "login", "password", "synchronize_on_start", "synchronize_periodic", "backup", "restore"})
			assertNotNull(key, options.findPreference(key));
		assertTrue(choose(options, "theme", "green"));
		// The theme choice warns that a restart is needed, yet an activity started afterwards
		// already resolves the green background.
		assertEquals(options.getString(R.string.options_require_restart), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.background_green, windowBackground(Robolectric.setupActivity(AboutActivity.class)));

		// The default locale is saved here and restored in finally, so a language change cannot
		// outlive this test.
		Locale before = Locale.getDefault();
		try
		{
			assertTrue(choose(options, "lang", "ru"));
			MainActivity main = Robolectric.setupActivity(MainActivity.class);
			assertEquals("ru", main.getResources().getConfiguration().locale.getLanguage());
			// Only checks that the label is no longer the English one, not which translation it
			// is.
			assertNotEquals("Diary", main.getString(R.string.meal_tab));
		}
		finally
		{
			Locale.setDefault(before);
		}
	}

	@Test
	public void themesFallBackToBlueAndPickTheirTabs() throws Exception
	{
		startApp();
		// The last name is not a known theme and must map to the blue style, the fallback.
		String[] themes = {"default_dark", "default_light", "green", "pink", "anything"};
		int[] styles = {R.style.black, R.style.light, R.style.green, R.style.pink, R.style.blue};
		for (int i = 0; i < themes.length; i++)
		{
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("theme", themes[i]).commit();
			android.app.Activity about = Robolectric.setupActivity(AboutActivity.class);
			// The expected background comes from applying the style to a fresh theme, so the check
			// follows the styles' own definitions rather than fixed drawable ids.
			TypedValue expected = new TypedValue();
			Resources.Theme theme = about.getResources().newTheme();
			theme.applyStyle(styles[i], true);
			theme.resolveAttribute(android.R.attr.windowBackground, expected, true);
			assertEquals(themes[i], expected.resourceId, windowBackground(about));
		}
		int[] tabs = {R.drawable.tab_background_blue, R.drawable.tab_background_green, R.drawable.tab_background_pink};
		String[] tabThemes = {"blue", "green", "pink"};
		for (int i = 0; i < 3; i++)
		{
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("theme", tabThemes[i]).commit();
			// Blue, green and pink each give the tab view their own background;
			// getCreatedFromResId reports which drawable resource built it.
			View tab = MainApplication.createTabView(app(), null, "x");
			assertEquals(tabs[i], shadowOf(tab.getBackground()).getCreatedFromResId());
		}
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("theme", "default_dark").commit();
		// For default_dark no tab view is made at all.
		assertNull(MainApplication.createTabView(app(), null, "x"));
	}

	@Test
	public void accountAndPeriodicSyncFollowTheOptions() throws Exception
	{
		startApp();
		AccountManager am = AccountManager.get(app());
		String login = SyncTest.newUser();
		OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);
		// Password first: the later login choice creates the account carrying that password.
		choose(options, "password", "secret");
		choose(options, "login", "ann");
		Account ann = am.getAccountsByType("com.galmetro")[0];
		assertEquals("ann", ann.name);
		assertEquals("secret", am.getPassword(ann));
		// renamed on a later visit, the account keeps its password
		options = Robolectric.setupActivity(OptionsActivity.class);
		choose(options, "login", login);
		// Still one account after the rename: the old one is replaced, not joined by a second.
		assertEquals(1, am.getAccountsByType("com.galmetro").length);
		Account account = am.getAccountsByType("com.galmetro")[0];
		assertEquals(login, account.name);
		assertEquals("secret", am.getPassword(account));

		Preference periodic = options.findPreference("synchronize_periodic");
		// Passing true turns on automatic sync for the account and the com.galmetro authority.
		periodic.getOnPreferenceChangeListener().onPreferenceChange(periodic, true);
		assertTrue(ContentResolver.getSyncAutomatically(account, "com.galmetro"));

		// the system's sync: it binds the adapter's service and starts a sync on its binder
		FoodTest.ownFood("Kefir", 50);
		// A one-element array lets the anonymous ISyncContext hand its result back; it stays null
		// until onFinished runs.
		SyncResult[] result = new SyncResult[1];
		IBinder binder = Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter"));
		// The calling uid is set to the system's before calling in, as the system would be when it
		// starts a sync.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub()
		{
			public void sendHeartbeat() {}
			public void onFinished(SyncResult done) { result[0] = done; }
		}, "com.galmetro", account, new Bundle());
		// The test polls until onFinished has stored a result rather than relying on startSync to
		// block.
		waitFor(() -> result[0] != null);
		assertFalse(result[0].toString(), result[0].hasError());
		// After a clean sync, the locally added Kefir has a server_id, so no Kefir row has it
		// null.
		assertEquals(0, count("select count(*) from food where title = 'Kefir' and server_id is null"));

		// An empty login removes the account entirely.
		choose(options, "login", "");
		assertEquals(0, am.getAccountsByType("com.galmetro").length);
	}

	@Test
	public void theExtendedDatabaseCannotBeBought() throws Exception
	{
		startApp();
		OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);
		CheckBoxPreference extended = (CheckBoxPreference) options.findPreference("use_extended_database");
		assertTrue(extended.isEnabled());
		// The listener refuses to turn the option on, and the extended_database flag stays false.
		assertFalse(extended.getOnPreferenceChangeListener().onPreferenceChange(extended, true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("extended_database", false));
	}

	@Test
	public void backupIsRestoredOnTheNextStart() throws Exception
	{
		startApp();
		FoodTest.ownFood("Kefir", 50);
		OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);
		options.findPreference("backup").getOnPreferenceClickListener().onPreferenceClick(null);
		// Backup ends asynchronously; the test waits for the success toast before reading the
		// file.
		waitFor(() -> options.getString(R.string.backup_success).equals(ShadowToast.getTextOfLatestToast()));
		File backup = new File(Environment.getExternalStorageDirectory(), "galmetro.backup");
		// Read as ISO-8859-1 so each byte maps to one char; the file must not contain the plain
		// SQLite header.
		assertFalse(new String(Files.readAllBytes(backup.toPath()), "ISO-8859-1").contains("SQLite format 3"));

		// Ayran is added after the backup, so the restore must drop it.
		FoodTest.ownFood("Ayran", 40);
		options.findPreference("restore").getOnPreferenceClickListener().onPreferenceClick(null);
		// Here restore only records the request and confirms with a toast; the data returns on the
		// next start.
		assertEquals(options.getString(R.string.restore_requested), ShadowToast.getTextOfLatestToast());
		// the next start is a new process: nothing has the database open yet
		db().close();
		freshInstall();
		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		// A ProgressDialog shows while restoring; once another dialog is the latest, its message
		// gives the outcome.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals(loading.getString(R.string.restore_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, count("select count(*) from food where title = 'Kefir'"));
		assertEquals(0, count("select count(*) from food where title = 'Ayran'"));
		// The restore flag is left false once used.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("restore", true));

		db().close();
		freshInstall();
		// Second round: the flag is set by hand but the backup file is gone, so the start must
		// report the restore error and keep the current data, Kefir included.
		backup.delete();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("restore", true).commit();
		Robolectric.setupActivity(LoadingActivity.class);
		waitFor(() -> loading.getString(R.string.restore_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(1, count("select count(*) from food where title = 'Kefir'"));
	}

	@Test
	public void aboutButtonsOpenTheirLinks() throws Exception
	{
		startApp();
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		int[] buttons = {R.id.about_site_button, R.id.about_vk_button, R.id.about_twitter_button, R.id.about_help_button};
		// Only the action and each link's scheme are checked, not the full addresses.
		String[] schemes = {"http", "http", "https", "mailto"};
		for (int i = 0; i < buttons.length; i++)
		{
			about.findViewById(buttons[i]).performClick();
			Intent link = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(schemes[i], link.getData().getScheme());
		}
	}

	@Test
	public void theWidgetConfigurationShowsInTheChosenTheme() throws Exception
	{
		startApp();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("theme", "pink").commit();
		WidgetConfigureActivity configure = Robolectric.setupActivity(WidgetConfigureActivity.class);
		assertEquals(R.drawable.background_pink, windowBackground(configure));
		// A child in the content view shows the layout was inflated under the pink theme.
		assertNotNull(((android.view.ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0));
	}
}
