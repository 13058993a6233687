/*
 * Checks what LoadingActivity does with the database file at start: copying it on a first start,
 * showing a dialog when the file is damaged, and upgrading an older version. Files are prepared
 * directly with SQLiteDatabase before the app runs, and outcomes are read back through db(), count
 * and the dialogs Robolectric records.
 */
package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase
{
	@Test
	public void firstStartCopiesTheDatabaseAndOpensTheMainScreen() throws Exception
	{
		assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
		// A fresh copy reports version 8, the same version the upgrade test must reach.
		assertEquals(8, db().getVersion());
		assertEquals(0, count("select count(*) from vm_meal"));
		assertTrue(count("select count(*) from food where user_id = 5") > 0);
	}

	@Test
	public void aCorruptDatabaseShowsTheDialogAndCancelGoesOn() throws Exception
	{
		File file = app().getDatabasePath(DatabaseHelper.DB_NAME);
		file.getParentFile().mkdirs();
		// Five hundred indexed rows spread data over enough pages for the damage below to reach.
		SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(file, null);
		broken.execSQL("create table t (x text)");
		broken.execSQL("create index i_t on t(x)");
		for (int i = 0; i < 500; i++)
			broken.execSQL("insert into t values (?)", new Object[] {"row " + i});
		// Given the version a fresh copy has, so the damage is what differs.
		broken.setVersion(8);
		broken.close();
		// scribble over the pages after the schema: the file still opens, the check fails
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			// Starting at byte 100 of the third 4096-byte page, 8292, and stepping 4096 bytes, 200
			// zero bytes land in each later page; the first two pages stay intact.
			for (long p = 4096 * 2 + 100; p < raf.length(); p += 4096)
			{
				raf.seek(p);
				raf.write(new byte[200]);
			}
		}

		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(loading.getString(R.string.database_corrupted), shadowOf(dialog).getMessage().toString());
		// The negative button lets the start go on to the main screen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anOlderDatabaseIsUpgraded() throws Exception
	{
		new DatabaseHelper(app()).createDataBase();
		SQLiteDatabase old = SQLiteDatabase.openDatabase(app().getDatabasePath(DatabaseHelper.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Rows with user_id 44 are deleted and the version set to 1, so the start must upgrade;
		// afterwards two such rows exist again.
		old.execSQL("delete from food where user_id = 44");
		old.setVersion(1);
		old.close();
		// The old extended_database flag is set; after the upgrade the use_extended_database
		// option is on.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("extended_database", true).commit();

		assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
		assertEquals(8, db().getVersion());
		assertEquals(2, count("select count(*) from food where user_id = 44"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("use_extended_database", false));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The upgrade's progress dialog ends full, with maximum and progress both 9.
		assertEquals(9, progress.getMax());
		assertEquals(9, progress.getProgress());
	}
}
