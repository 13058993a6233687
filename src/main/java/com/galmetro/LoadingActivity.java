/*
 * A startup screen that either restores the database from an encrypted backup, or checks the
 * database and builds a derived meal table before opening MainActivity. onCreate reads the
 * "restore" preference and starts exactly one of two AsyncTasks. LoadingTask checks the
 * application's database, creates the vm_meal table and its indexes, and shows a spinner. That
 * spinner becomes a progress bar when UPGRADE broadcasts arrive. RestoreTask moves the live
 * database file aside and decrypts the backup from external storage into its place. It puts the
 * old file back on failure or cancel, and afterwards ends the process.
 */
package com.galmetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class LoadingActivity extends Activity
{
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainApplication.setLocale(this);

		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The flag is cleared and committed before the restore starts. Because of that, the launch
		// after RestoreTask exits the process takes the normal loading path instead of restoring
		// again.
		if (prefs.getBoolean("restore", false))
		{
			SharedPreferences.Editor edit = prefs.edit();

			edit.putBoolean("restore", false);

			edit.commit();

			new RestoreTask().execute();
		}
		else
			new LoadingTask().execute();
	}

	/**
	 * Задание по загрузке и проверке базы данных
	 */
	private class LoadingTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Starts as an indeterminate spinner and is replaced by a horizontal progress dialog on
		 * the first upgrade broadcast that carries extras.
		 */
		private ProgressDialog dialog = null;

		/**
		 * Set after the first broadcast with extras, so the dialog is swapped only once and later
		 * broadcasts only move the bar.
		 */
		private boolean upgrading = false;

		BroadcastReceiver upgradeEvent = null;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			String header = LoadingActivity.this.getResources().getString(R.string.about_title);
			String msg = LoadingActivity.this.getResources().getString(R.string.loading);

			dialog = ProgressDialog.show(LoadingActivity.this, header, msg, true);

			upgradeEvent = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Bundle extras = intent.getExtras();

					// Broadcasts without extras are ignored. The first one with extras supplies
					// "total" as the bar's maximum, and each one supplies "progress" as the
					// current value; for example, total 40 and progress 10 shows a quarter-full
					// bar.
					if (extras != null)
					{
						if (!upgrading)
						{
							dialog.dismiss();
							dialog = new ProgressDialog(LoadingActivity.this);
							dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							dialog.setTitle(R.string.upgrading_title);
							dialog.setMessage(LoadingActivity.this.getResources().getString(R.string.upgrading));
							dialog.setMax(extras.getInt("total"));
							dialog.show();
						}

						dialog.setProgress(extras.getInt("progress"));

						upgrading = true;
					}
				}
			};

			// Интерфейс для обновления состояния диалогового окна загрузки при
			// обновлении БД
			LoadingActivity.this.registerReceiver(upgradeEvent, new IntentFilter("com.galmetro.UPGRADE"));
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Runs off the UI thread. It returns true when the integrity check passed and vm_meal
			// exists, and false when the check reported a problem.
			MainApplication app = (MainApplication) getApplication();

			SQLiteDatabase db = app.getDatabase();

			Cursor c = db.rawQuery("pragma quick_check", null);

			Boolean b;

			// quick_check returns a single "ok" row when it finds nothing wrong, and otherwise
			// returns rows that describe the problems. An empty result also counts as failure,
			// because moveToFirst returns false.
			if (c.moveToFirst() && c.getString(0).equals("ok"))
			{
				// vm_meal is a stored table, not a view. The first SELECT scales a single food's
				// per-100 values by the eaten quantity: 20 protein per 100 at quantity 150 gives
				// 30. The second SELECT sums each dish ingredient's share as value × ingredient
				// quantity ÷ dish yield × meal quantity ÷ 100: 10 × 200 ÷ 400 × 100 ÷ 100 = 5.
				// Both SELECTs keep only meals with status below 2, and UNION drops duplicate
				// rows.
				String sql = "create table if not exists vm_meal as " +
								" SELECT m.id, m.record_date, " +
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

				// Both %1$s slots receive an empty string here, and String.format turns each %%
				// into the single % that strftime needs. With "if not exists", an existing vm_meal
				// table is left unchanged.
				db.execSQL(String.format(sql, ""));

				// A unique index can only be created when each id occurs once in vm_meal.
				db.execSQL("CREATE UNIQUE INDEX if not exists i_vm_meal_id on vm_meal(id)");

				db.execSQL("CREATE INDEX if not exists i_vm_meal_date on vm_meal(meal_date)");

				db.execSQL("CREATE INDEX if not exists i_vm_meal_record_date on vm_meal(record_date)");

				b = true;
			}
			else
				b = false;
			c.close();

			return b;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Exceptions from unregistering the receiver or dismissing the dialog are ignored, so
			// the navigation below still runs.
			try
			{
				if (upgradeEvent != null)
					LoadingActivity.this.unregisterReceiver(upgradeEvent);

				if (dialog != null)
					dialog.dismiss();
			}
			catch (Exception ex)
			{
			}

			// A failed check shows an alert. OK starts an ACTION_SEND intent typed as e-mail, with
			// a preset recipient and subject. Cancel, or dismissing with Back, opens MainActivity
			// and finishes this screen.
			if (!result)
			{
				AlertDialog dlg = new AlertDialog.Builder(LoadingActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.database_corrupted)
					.setTitle(R.string.about_title)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("message/rfc822");
							intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
							intent.putExtra(Intent.EXTRA_SUBJECT, "Повреждена база данных");

							startActivity(intent);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							startActivity(intent);
							LoadingActivity.this.finish();
						}
					})
					.create();

				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(intent);
						LoadingActivity.this.finish();
					}
				});

				dlg.show();
			}
			else
			{
				// On success the main screen is started and this activity is finished, so it does
				// not stay on the back stack.
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				LoadingActivity.this.finish();
			}
		}
	}

	/**
	 * Задание по восстановлению БД из резевной копии
	 */
	private class RestoreTask extends AsyncTask<Void, Integer, Boolean>
	{
		/**
		 * srcFile is the encrypted backup on external storage and destFile is the app's database
		 * file. destBakFile holds the previous database until the restore completes.
		 */
		private File srcFile;
		private File destFile;
		private File destBakFile;

		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute()
		{
			srcFile =
				new File(
					Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "galmetro.backup");

			destFile = getDatabasePath(DatabaseHelper.DB_NAME);

			destBakFile = new File(destFile.getPath() + ".bak");

			// Any earlier .bak file is removed first so the rename has a free target. After the
			// rename, the live database exists only as destBakFile until the restore writes a new
			// one.
			destBakFile.delete();

			destFile.renameTo(destBakFile);

			dialog = new ProgressDialog(LoadingActivity.this);

			dialog.setCancelable(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					// cancel(false) does not interrupt the thread; the copy loop checks
					// isCancelled on each pass and stops.
					RestoreTask.this.cancel(false);
				}
			});

			dialog.setTitle(R.string.about_title);

			dialog.setMessage(LoadingActivity.this.getResources().getString(R.string.restore));

			dialog.setIndeterminate(false);

			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			// The maximum is the backup size in whole kilobytes, matching the total/1024 values
			// sent by publishProgress; a 300,000-byte file gives 292.
			dialog.setMax((int) srcFile.length() / 1024);

			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Создание алгоритма кодирования на 56-битном ключе DES
				String key = "PLACEHOLDER_DES_KEY";

				// The bytes of the key string form the DES key spec. Cipher.getInstance("DES")
				// uses the provider's default mode and padding, so the backup must have been
				// written with the same settings.
				DESKeySpec dks = new DESKeySpec(key.getBytes());

				SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

				SecretKey desKey = skf.generateSecret(dks);

				Cipher cipher = Cipher.getInstance("DES");

				cipher.init(Cipher.DECRYPT_MODE, desKey);

				// Открытие потоков
				InputStream in = new CipherInputStream(new FileInputStream(srcFile), cipher);

				OutputStream out = new FileOutputStream(destFile, false);

				// Data moves 64 bytes at a time. total counts the decrypted bytes written, and
				// progress is published in whole kilobytes, so 2,048 bytes gives 2.
				byte[] buffer = new byte[64];

				int read;

				int total = 0;

				// Цикл переноса данных
				while (!isCancelled() && (read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);

					total += read;

					publishProgress(total / 1024);
				}

				in.close();

				out.close();

				// The saved old database is deleted only when the loop ran to the end. After a
				// cancel it is kept so onCancelled can rename it back.
				if (!isCancelled())
					destBakFile.delete();
			}
			catch (Exception ex)
			{
				// On any failure the partly written file is removed, the previous database is
				// renamed back into place, and the task reports false.
				destFile.delete();
				destBakFile.renameTo(destFile);
				return false;
			}

			return true;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			// When the task was cancelled, this runs on the UI thread in place of onPostExecute.
			// It discards the partial restore and puts the saved database back.
			destFile.delete();
			destBakFile.renameTo(destFile);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Values arrive in kilobytes from publishProgress.
			dialog.setProgress(progress[0]);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (dialog != null)
				dialog.dismiss();

			// Whatever the outcome, both OK and cancelling the alert end the process with
			// System.exit(0), so the next start begins in a new process.
			AlertDialog dlg = new AlertDialog.Builder(LoadingActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(result ? R.string.restore_success : R.string.restore_error)
				.setTitle(R.string.about_title)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						System.exit(0);
					}
				})
				.create();

			dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					System.exit(0);
				}
			});

			dlg.show();
		}
	}
}
