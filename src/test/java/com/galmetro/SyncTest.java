package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends AppTestBase
{
	static int users = 0;

	/** A new user on the sync site; gives its login (password "secret"). */
	static String newUser() throws Exception
	{
		String login = "user" + System.nanoTime() + "_" + users++;
		List<NameValuePair> args = new ArrayList<>();
		args.add(new BasicNameValuePair("login", login));
		args.add(new BasicNameValuePair("password", "secret"));
		args.add(new BasicNameValuePair("confirm", app().getString(R.string.register_agr_readed)));
		JSONObject answer = new SiteSynchronizer(app()).register(args);
		assertEquals(1, answer.getInt("success"));
		return login;
	}

	/** The account as LoginTask stores it. */
	static Account signIn(String login, String password)
	{
		Account account = new Account(login, "com.galmetro");
		AccountManager.get(app()).addAccountExplicitly(account, password, null);
		return account;
	}

	/** Menu Synchronize on the main screen; gives the toast it ends with. */
	static String synchronize() throws Exception
	{
		ShadowToast.reset();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.synchronizemenu);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(main).peekNextStartedActivity() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static String device = "first";

	/** Puts this install's database aside and runs another install of the app (its own if it had one). */
	static void switchTo(String other, AppTestBase test) throws Exception
	{
		db().close();
		File file = app().getDatabasePath(DatabaseHelper.DB_NAME);
		file.renameTo(new File(file.getPath() + "." + device));
		new File(file.getPath() + "." + other).renameTo(file);
		device = other;
		test.freshInstall();
		startApp();
	}

	static String now()
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		return DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format("%03d", c.get(Calendar.MILLISECOND)), c).toString();
	}

	@Test
	public void aSecondInstallGetsTheDiaryAndDeletionsTravelBack() throws Exception
	{
		device = "first";
		startApp();
		signIn(newUser(), "secret");
		long kefir = FoodTest.ownFood("Kefir", 50);
		long dish = DiaryTest.recipe("Porridge", 400);
		db().execSQL("insert into dish_food (dish, food, quantity) values (?, ?, 100)", new Object[] {dish, kefir});
		DiaryTest.eat(kefir, null, DiaryTest.day(0) + " 08:00:00", 200);
		DiaryTest.eat(null, dish, DiaryTest.day(0) + " 09:00:00", 100);
		assertEquals(app().getString(R.string.sync_success), synchronize());
		assertEquals(0, count("select count(*) from meal where server_id is null"));

		// the second install has unsynced rows of its own: it still gets all of the first's
		switchTo("second", this);
		assertEquals(0, count("select count(*) from food where title = 'Kefir'"));
		DiaryTest.eat(FoodTest.ownFood("Sourdough", 250), null, DiaryTest.day(0) + " 12:00:00", 50);
		ActivityController<FoodListActivity> foods = Robolectric.buildActivity(FoodListActivity.class).setup();
		assertEquals(app().getString(R.string.sync_success), synchronize());
		waitFor(() -> FoodTest.titles(foods.get()).equals(List.of("Kefir", "Sourdough")));
		foods.pause().stop().destroy();
		long kefir2 = count("select id from food where title = 'Kefir' and private = 1");
		long recipe2 = count("select id from dish_users where title = 'Porridge'");
		long dish2 = count("select id from dish where dish_user = ? and is_primary = 1", recipe2);
		assertEquals(2, count("select count(*) from dish_food where dish = ? and food in (1, 2)", dish2));
		assertEquals(1, count("select count(*) from dish_food where dish = ? and food = ?", dish2, kefir2));
		assertEquals(1, count("select count(*) from meal where food = ? and quantity = 200", kefir2));
		assertEquals(1, count("select count(*) from meal where dish = ?", dish2));
		assertEquals(3, count("select count(*) from vm_meal"));
		assertEquals(1, count("select count(*) from vm_recipe where title = 'Porridge'"));
		assertEquals(1, count("select count(*) from food_title where title = 'Kefir'"));

		db().execSQL("update meal set status = 2, status_change = ? where food = ?", new Object[] {now(), kefir2});
		db().execSQL("update food set title = 'Kefir 1%', status = 1, status_change = ? where id = ?", new Object[] {now(), kefir2});
		assertEquals(app().getString(R.string.sync_success), synchronize());

		switchTo("first", this);
		FoodTest.ownFood("Ayran", 40);
		assertEquals(app().getString(R.string.sync_success), synchronize());
		assertEquals(0, count("select count(*) from meal where food = ?", kefir));
		assertEquals(1, count("select count(*) from meal m join food f on f.id = m.food where f.title = 'Sourdough'"));
		assertEquals(2, count("select count(*) from vm_meal"));
		assertEquals(1, count("select count(*) from food where id = ? and title = 'Kefir 1%'", kefir));

		// a new version of the recipe becomes the primary dish on the other install too
		RecipeEditActivity editor = Robolectric.buildActivity(RecipeEditActivity.class,
			new Intent().putExtra("id", count("select dish_user from dish where id = ?", dish))).setup().get();
		RecipeTest.save(editor, "Porridge", "500");
		assertEquals(app().getString(R.string.sync_success), synchronize());
		switchTo("second", this);
		assertEquals(app().getString(R.string.sync_success), synchronize());
		assertEquals(1, count("select count(*) from food where title = 'Ayran'"));
		assertEquals(1, count("select count(*) from dish where dish_user = ? and is_primary = 1", recipe2));
		assertEquals(1, count("select count(*) from dish where dish_user = ? and is_primary = 1 and yield = 500", recipe2));
		assertEquals(1, count("select count(*) from vm_recipe where dish_user = ? and abs(energy - ?) < 0.001", recipe2, (60 * 200 + 47 * 200 + 50 * 100) / 500.0));
	}

	@Test
	public void syncEndsWithTheLoginScreenTheErrorOrTheCancelledToast() throws Exception
	{
		startApp();
		String login = newUser();
		signIn(login, "wrong");
		ShadowToast.reset();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.synchronizemenu);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowToast.getTextOfLatestToast());

		AccountManager.get(app()).setPassword(new Account(login, "com.galmetro"), "secret");
		shadowOf(main).clickMenuItem(R.id.synchronizemenu);
		ShadowDialog.getLatestDialog().cancel();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.sync_canceled), ShadowToast.getTextOfLatestToast());

		Field url = SiteSynchronizer.class.getDeclaredField("APIURL");
		url.setAccessible(true);
		String site = (String) url.get(null);
		url.set(null, "http://localhost:1/");
		try
		{
			assertEquals(app().getString(R.string.sync_error), synchronize());
		}
		finally
		{
			url.set(null, site);
		}
	}

	@Test
	public void withTheOptionTheAppSynchronizesOnStart() throws Exception
	{
		startApp();
		signIn(newUser(), "secret");
		FoodTest.ownFood("Kefir", 50);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("synchronize_on_start", true).commit();
		ShadowToast.reset();
		Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.sync_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("select count(*) from food where title = 'Kefir' and server_id is null"));

		// turned while it runs: the sync goes with the old screen and its dialog, the new screen starts none;
		// the sync waits on the held lock, so it is still running when the screen turns
		Field field = SiteSynchronizer.class.getDeclaredField("sync_lock");
		field.setAccessible(true);
		ReentrantLock lock = (ReentrantLock) field.get(null);
		ShadowToast.reset();
		lock.lock();
		android.app.Dialog progress;
		try
		{
			ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
			progress = ShadowDialog.getLatestDialog();
			waitFor(lock::hasQueuedThreads);
			assertTrue(progress.isShowing());
			start.recreate();
		}
		finally
		{
			lock.unlock();
		}
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.sync_canceled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginStoresTheAccountOrShowsTheServersMessage() throws Exception
	{
		startApp();
		String login = newUser();
		LoginActivity page = Robolectric.setupActivity(LoginActivity.class);
		((EditText) page.findViewById(R.id.login_user_name)).setText(login);
		((EditText) page.findViewById(R.id.login_password)).setText("nope");
		ShadowToast.reset();
		page.findViewById(R.id.login_button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(String.format(page.getString(R.string.login_error), "Wrong login or password"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, AccountManager.get(app()).getAccountsByType("com.galmetro").length);

		((EditText) page.findViewById(R.id.login_password)).setText("secret");
		page.findViewById(R.id.login_button).performClick();
		waitFor(page::isFinishing);
		Account[] accounts = AccountManager.get(app()).getAccountsByType("com.galmetro");
		assertEquals(login, accounts[0].name);
		assertEquals("secret", AccountManager.get(app()).getPassword(accounts[0]));
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("blog_id", null));

		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity offline = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(login, ((EditText) offline.findViewById(R.id.login_user_name)).getText().toString());
		offline.findViewById(R.id.login_button).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(offline).getNextStartedActivity().getAction());
	}

	@Test
	public void registeringShowsTheAgreementAndCreatesTheUser() throws Exception
	{
		startApp();
		String taken = newUser();
		RegisterActivity page = Robolectric.setupActivity(RegisterActivity.class);
		((EditText) page.findViewById(R.id.register_user_name)).setText(taken + "x");
		((EditText) page.findViewById(R.id.register_password)).setText("pw");
		((EditText) page.findViewById(R.id.register_email)).setText("a@b.example");
		ShadowToast.reset();
		page.findViewById(R.id.register_button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(String.format(page.getString(R.string.register_error), "The user agreement is not accepted"), ShadowToast.getTextOfLatestToast());

		((CheckBox) page.findViewById(R.id.register_agr_checkbox)).setChecked(true);
		assertEquals(page.getString(R.string.register_agr_header), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		((EditText) page.findViewById(R.id.register_user_name)).setText(taken);
		ShadowToast.reset();
		page.findViewById(R.id.register_button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(String.format(page.getString(R.string.register_error), "Login is already taken"), ShadowToast.getTextOfLatestToast());

		((EditText) page.findViewById(R.id.register_user_name)).setText(taken + "x");
		page.findViewById(R.id.register_button).performClick();
		waitFor(page::isFinishing);
		assertEquals(taken + "x", AccountManager.get(app()).getAccountsByType("com.galmetro")[0].name);
		assertTrue(new SiteSynchronizer(app()).login(taken + "x", "pw"));
	}
}
