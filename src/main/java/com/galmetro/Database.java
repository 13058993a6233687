package com.galmetro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens data.db from this package's databases directory. On first use it copies a prebuilt data.db
 * from the assets there, so the schema and data come from that file.
 */
public class Database extends SQLiteOpenHelper {
	private final Context myContext;

	private static final int DB_VERSION = 1;
	
	private static final String DB_NAME = "data.db";
	
	private final String dataDir;

	public Database(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		// Save context for later usage
		this.myContext = context;

		// Must end with a separator because DB_NAME is appended directly. With a data directory of
		// "/data" this gives "/data/data/com.galmetro/databases/".
		dataDir = Environment.getDataDirectory().getAbsolutePath()
				+ File.separator + "data" + File.separator + "com.galmetro"
				+ File.separator + "databases" + File.separator;

	}

	/**
	 * The asset copy has to happen before getWritableDatabase, or the helper would create an empty
	 * file at that path. Any copy error is dropped here, and the helper then opens whatever file
	 * is present.
	 */
	public static SQLiteDatabase create(Context context) {
		Database dbOpenHelper = new Database(context);

		try {
			dbOpenHelper.createDataBase();
		} catch (Exception e) {
		}

		return dbOpenHelper.getWritableDatabase();
	}

	/**
	 * Schema and rows come only from the copied asset, so nothing is created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void copyDataBase() throws Exception {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Create directory if needed
		File dataFolder = new File(dataDir);

		if (!dataFolder.exists())
			dataFolder.mkdirs();

		// Path to the database file
		String outFileName = dataDir + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer byte to inputfile to outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies until read reports end of stream (-1) or returns 0.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Returns true only if the file opens read-only. The handle is closed at once so the copy or
	 * the helper can use the path.
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(dataDir + DB_NAME, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {

			// database does't exist yet.
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB == null ? false : true;

	}

	public void createDataBase() throws Exception {

		boolean dbExist = checkDataBase();

		if (!dbExist) {
			copyDataBase();
		}

	}

}
