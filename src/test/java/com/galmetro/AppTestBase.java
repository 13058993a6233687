package com.galmetro;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.galmetro.stubs.SiteServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	@After
	public void uninstall() throws Exception
	{
		// ACRA refuses a second init in the same JVM; every test's application inits it anew.
		Field f = ACRA.class.getDeclaredField("mApplication");
		f.setAccessible(true);
		f.set(null, null);
	}

	static MainApplication app()
	{
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	static SQLiteDatabase db()
	{
		return app().getDatabase();
	}

	/** Lets background tasks finish and their results reach the main thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
