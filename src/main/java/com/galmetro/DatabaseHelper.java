/*
 * Provides the app's SQLite database. When createDataBase runs and finds no readable database
 * file, it builds one by appending numbered asset chunks and stamps it with DB_VERSION, so the
 * helper's version check treats it as current. Older installed files go through onUpgrade, which
 * merges rows from a fresh asset copy for versions before 2, migrates a preference flag, then runs
 * one asset SQL script per version step while broadcasting progress. V_MEAL is a public query
 * template for meal nutrient totals.
 */
package com.galmetro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Written into copied files and compared by SQLiteOpenHelper against the file's stored version
	 * to decide whether onUpgrade runs.
	 */
	private static final int DB_VERSION = 8;
	public static final String DB_NAME = "data.db";
	/**
	 * The shipped database is split into assets data.db.0 through data.db.7, joined in that order.
	 */
	private static final int ASSET_DATA_CHUNKS = 8;
	
	private final String dataDir;
	private final Context myContext;
	
 	/**
 	 * Format template: %1$s receives an extra condition for both WHERE clauses, so it must be
 	 * empty or start with AND, and %% becomes % after formatting. Single foods scale per-100 g
 	 * values by meal quantity. Dishes sum each ingredient's value times its quantity over the dish
 	 * yield, times meal quantity over 100; for 10 g protein per 100 g, 200 g of it in a 400 g dish
 	 * and 150 g eaten, that is 10*200/400*150/100 = 7.5.
 	 */
 	public static final String V_MEAL = " SELECT m.id, m.record_date, " +
			"\t date(m.record_date) as meal_date, " +
			"\t strftime('%%H:%%M', m.record_date) AS meal_time, " +
			"\t f.title, " +
			"\t m.quantity, " +
			"\t cast(f.proteins as real) * cast(m.quantity as real) / 100 as proteins, " +
			"\t cast(f.fats as real) * cast(m.quantity as real) / 100 as fats, " +
			"\t cast(f.carbohydrates as real) * cast(m.quantity as real) / 100 as carbohydrates, " +
			"\t cast(f.water as real) * cast(m.quantity as real) / 100 as water, " +
			"\t cast(f.energy as real) * cast(m.quantity as real) / 100 as energy " +
			"\tFROM meal m " +
			"\tJOIN food f ON f.id = m.food " +
			"\tWHERE m.status < 2 %1$s " +
			"\tUNION " +
			"\tSELECT m.id, m.record_date, " +
			"\t date(m.record_date) as meal_date, " +
			"\t strftime('%%H:%%M', m.record_date) AS meal_time, " +
			"\t du.title as title, " +
			"\t m.quantity, " +
			"\t sum(cast(fo.proteins as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as proteins, " +
			"\t sum(cast(fo.fats as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as fats, " +
			"\t sum(cast(fo.carbohydrates as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as carbohydrates, " +
			"\t sum(cast(fo.water as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as water, " +
			"\t sum(cast(fo.energy as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as energy " +
			"\tFROM meal m " +
			"\tJOIN dish f ON f.id = m.dish " +
			"\tJOIN dish_food df ON df.dish = f.id and df.status < 2 " +
			"\tJOIN dish_users du ON du.id = f.dish_user " +
			"\tJOIN food fo ON fo.id = df.food " +
			"\tWHERE m.status < 2 %1$s " +
			"\tGROUP BY m.id, f.record_date, m.record_date, du.title, m.quantity ";
 	
	/**
	 * Opens the target in append mode, so calling it once per chunk joins the chunks; callers
	 * delete the target first. Closes both streams when done.
	 */
	private void copyFile(InputStream myInput, String outputFileName) throws Exception {
		OutputStream myOutput = new FileOutputStream(outputFileName, true);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0)
			myOutput.write(buffer, 0, length);

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	public DatabaseHelper(Context context) {
 		super(context, DB_NAME, null, DB_VERSION);
 		this.myContext = context;
 		// The folder where SQLiteOpenHelper keeps DB_NAME.
 		this.dataDir = context.getDatabasePath(DB_NAME).getParent() + File.separator;
   	}
	
	
	/**
	 * Loads an asset such as update.6.to.7.sql, one statement per non-empty line. A missing or
	 * unreadable script yields an empty array, so that version step runs nothing.
	 */
	private String[] readUpdateScript(int fromVersion, int toVersion) {
		String fileName = String.format("update.%d.to.%d.sql", fromVersion, toVersion);
		String[] rslt;
		
		try
		{
			InputStream in = myContext.getAssets().open(fileName);
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line;
			
			ArrayList<String> s = new ArrayList<String>();
			
			while ((line = r.readLine()) != null) {
				if (line.length() > 0)
					s.add(line);
			}
			in.close();
			rslt = s.toArray(new String[s.size()]);
		}
		catch (Exception e)
		{
			rslt = new String[]{};
		}
		
		return rslt;
	}
	

	private void copyDataBase() throws Exception{
		File f = new File(dataDir)				;
		if (!f.exists())
			f.mkdirs();
		
		// Deleting first matters because copyFile appends; leftover bytes would otherwise be
		// joined with the new chunks.
		new File(dataDir + DB_NAME).delete();			
		for(int i = 0; i < ASSET_DATA_CHUNKS; i++)
			copyFile(myContext.getAssets().open(DB_NAME.concat(".").concat(String.valueOf(i))), dataDir + DB_NAME);
		SQLiteDatabase checkDB = null;
		try{
			checkDB = SQLiteDatabase.openDatabase(dataDir + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			// Stamping DB_VERSION keeps the helper from running onUpgrade on the fresh copy; a
			// failure to open is ignored.
			checkDB.setVersion(DB_VERSION);
			checkDB.close();			
		}
		catch (Exception e) {} 
	}
	
	/**
	 * True if the file opens read-only; any failure, including a missing file, leaves checkDB null
	 * and gives false.
	 */
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
		try{
			checkDB = SQLiteDatabase.openDatabase(dataDir + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
		} 
		catch (Exception e) {} 
		return checkDB != null;
	}

	public void createDataBase() throws Exception {	 
		boolean dbExist = checkDataBase();
		if(!dbExist) 
		copyDataBase();
	}
	
	/**
	 * Does nothing, so every table comes from the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Intent intent = new Intent();
		intent.setAction("com.galmetro.UPGRADE");
		intent.putExtra("progress", 0);
		// Progress steps are 0 at the start, 1 after the merge, 2 before the scripts, then one per
		// version. From 6 to 8 the total is 4 and progress goes 0, 2, 3, 4.
		intent.putExtra("total", newVersion - oldVersion + 2);
		myContext.sendBroadcast(intent);
		
		if (oldVersion < 2) {
			// Versions before 2 get food rows from a fresh copy of the asset database, built in
			// the cache folder with the same chunk joining.
			String tmpDb = myContext.getCacheDir().getAbsolutePath() + "/didi.tmp.db";
			try {
				new File(tmpDb).delete();
				for(int i = 0; i < ASSET_DATA_CHUNKS; i++)
					copyFile(myContext.getAssets().open(DB_NAME.concat(".").concat(String.valueOf(i))), tmpDb);
				intent.putExtra("progress", 1);
				myContext.sendBroadcast(intent);

				boolean wasTransaction = false;
				// SQLite refuses ATTACH inside a transaction, so the open transaction is committed
				// and ended first, then reopened in the finally block for the caller to finish.
				if (db.inTransaction())
				{	
					wasTransaction = true;
					db.setTransactionSuccessful();
					db.endTransaction();
				}
				
				db.execSQL("attach ? as toMerge", new String[]{tmpDb});
				try
				{
					db.execSQL("insert into food (user_id,private,title,proteins,fats,carbohydrates,water,energy,status,status_change,server_id) " +
						"select user_id,private,title,proteins,fats,carbohydrates,water,energy,status,status_change,server_id from toMerge.food where toMerge.food.user_id = 44");
				} finally {
					db.execSQL("detach database toMerge");
					if (wasTransaction)
						db.beginTransaction();
				}
			} catch (Exception e) {} 
			// Runs even when the merge failed, because the catch above ignores errors.
			new File(tmpDb).delete();
		}
		
		// Carries an existing extended_database setting over to the use_extended_database key.
		if (oldVersion < 3) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
			if (prefs.getBoolean("extended_database", false))
			{
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("use_extended_database", true);
				edit.commit();
			}
		}
		
		intent.putExtra("progress", 2);
		myContext.sendBroadcast(intent);
		
		for(int i = oldVersion; i < newVersion; i++) {
			// Each step runs once in order, for example 6 to 7 and then 7 to 8.
			String[] statements = readUpdateScript(i, i + 1);
			// the last line of each update script is not executed
			for(int j = 0; j < statements.length - 1; j++)
				try {
					db.execSQL(statements[j]);
				} catch (Exception e) {}
			
			intent.putExtra("progress", i + 2 - oldVersion + 1);
			myContext.sendBroadcast(intent);
		}
	}
}
