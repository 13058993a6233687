package com.galmetro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetro.stubs.SiteServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test on a fresh install: no database yet, the sync and goods replacement running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static SiteServer server;

	@Before
	public void freshInstall() throws Exception
	{
		if (server == null)
		{
			server = SiteServer.start(0);
			System.setProperty("galmetro.api_url", server.apiUrl());
			System.setProperty("galmetro.goods_url", server.goodsUrl());
		}
		// MainApplication keeps its open database in a static field, which outlives a test.
		Field f = MainApplication.class.getDeclaredField("database");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** ACRA refuses a second init in the same JVM; every test's application inits it anew. */
	@After
	public void forgetAcra() throws Exception
	{
		Field f = ACRA.class.getDeclaredField("mApplication");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Starts the app as the launcher does; gives the screen it opens. */
	static Intent startApp() throws Exception
	{
		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
		return shadowOf(loading).getNextStartedActivity();
	}

	static long count(String sql, Object... args)
	{
		String[] s = new String[args.length];
		for (int i = 0; i < args.length; i++)
			s[i] = String.valueOf(args[i]);
		Cursor c = db().rawQuery(sql, s);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	/** The shown view under root whose text is text, or null. */
	static TextView findText(View root, String text)
	{
		return first(root, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
	}

	/** A context menu choice made on the list row with the given id. */
	static MenuItem contextItem(int itemId, View row, long id)
	{
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, id);
		return new RoboMenuItem(itemId)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return info;
			}
		};
	}

	/** Types text into the latest dialog's input and presses one of its buttons. */
	static void answerDialog(String text, int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) first(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
		dialog.getButton(button).performClick();
		idle();
	}

	/** The first view under v, v included, that match accepts. */
	@SuppressWarnings("unchecked")
	static <T extends View> T first(View v, Predicate<View> match)
	{
		if (match.test(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				T found = first(((ViewGroup) v).getChildAt(i), match);
				if (found != null)
					return found;
			}
		return null;
	}

	static MainApplication app()
	{
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	static SQLiteDatabase db()
	{
		return app().getDatabase();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks finish and their results reach the main thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
