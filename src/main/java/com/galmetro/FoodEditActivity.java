/*
 * Lets the user create or edit a food record with a name and five nutrient values, then saves it
 * to the shared SQLite database off the UI thread. onCreate reads the launching intent's extras: a
 * positive "id" switches to edit mode and fills the fields from the food row, "title" sets the
 * name, and "barcode" is kept for the save. The save button checks the name, builds ContentValues
 * with blank nutrients stored as "0" and a GMT timestamp, and hands them to FoodSaveTask. The task
 * writes food and food_title in one transaction and rebuilds vm_recipe and vm_meal when editing.
 * It then broadcasts a refresh and returns the id to the caller.
 */
package com.galmetro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galmetro.util.DecimalDigitsInputFilter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FoodEditActivity extends Activity {

	private SQLiteDatabase db;
	/**
	 * Starts as add and becomes edit only when the extras carry a positive id; doInBackground
	 * switches on it to choose between insert and update.
	 */
	private StartMode mode = StartMode.add;
	/**
	 * In edit mode this is the row being edited; in add mode it is overwritten by the rowid that
	 * db.insert returns, and it is sent back to the caller in onPostExecute.
	 */
	private long id;
	/**
	 * Stays null unless the extras provide it, and only a non-null value is written to the food
	 * row.
	 */
	private String barcode;

	private enum StartMode {
		add, edit
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainApplication.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.food_edit_activity);
		setTitle(R.string.app_name);
		final EditText food_name = (EditText) findViewById(R.id.food_edit_name_input);
		final EditText ep = (EditText) findViewById(R.id.food_edit_proteins);
		// The same filter is applied to each of the five nutrient fields.
		ep.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5, 2) });
		final EditText ef = (EditText) findViewById(R.id.food_edit_fats);
		ef.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5, 2) });
		final EditText ec = (EditText) findViewById(R.id.food_edit_carbs);
		ec.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5, 2) });
		final EditText ew = (EditText) findViewById(R.id.food_edit_water);
		ew.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5, 2) });
		final EditText ee = (EditText) findViewById(R.id.food_edit_energy);
		ee.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5, 2) });
		db = ((MainApplication) this.getApplication()).getDatabase();
		Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getLong("id");
			// Bundle.getLong returns 0 for a missing key, so an intent without an id stays in add
			// mode.
			if (id > 0) {
				mode = StartMode.edit;
				Cursor c = db.rawQuery("select title, proteins, fats, carbohydrates, water, energy " + "from food where food.id = ?", new String[] { String
						.valueOf(id) });
				// Columns are read by position, following the order of the select list.
				if (c.moveToFirst()) {
					food_name.setText(c.getString(0));
					ep.setText(c.getString(1));
					ef.setText(c.getString(2));
					ec.setText(c.getString(3));
					ew.setText(c.getString(4));
					ee.setText(c.getString(5));
				}
				c.close();
			}
			// This runs after the prefill, so a title extra replaces the stored name.
			String title = extras.getString("title");
			if (title != null) {
				EditText txt = (EditText) findViewById(R.id.food_edit_name_input);
				txt.setText(title);
			}
			barcode = extras.getString("barcode");
		}
		Button btn = (Button) findViewById(R.id.food_edit_save_button);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText title = (EditText) findViewById(R.id.food_edit_name_input);
				// With an empty name the field gets focus and the hint is shown as a toast;
				// nothing is saved.
				if (title.getText().length() == 0) {
					title.requestFocus();
					Toast toast = Toast.makeText(title.getContext(), R.string.food_edit_name_hint, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					ContentValues cv = new ContentValues();
					cv.put("private", 1);
					if (barcode != null) {
						cv.put("barcode", barcode);
					}
					// Nutrients are stored as the typed text, and an empty field becomes "0".
					cv.put("proteins", ep.getText().toString().length() == 0 ? "0" : ep.getText().toString());
					cv.put("fats", ef.getText().toString().length() == 0 ? "0" : ef.getText().toString());
					cv.put("carbohydrates", ec.getText().toString().length() == 0 ? "0" : ec.getText().toString());
					cv.put("water", ew.getText().toString().length() == 0 ? "0" : ew.getText().toString());
					cv.put("energy", ee.getText().toString().length() == 0 ? "0" : ee.getText().toString());
					// The milliseconds are taken from the same calendar and written into the
					// pattern as literal digits, so every part of the stamp comes from one
					// instant.
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					// The millisecond part is padded to three digits, so 7 ms gives ".007".
					cv.put("status_change", DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString());
					new FoodSaveTask(food_name.getText().toString()).execute(cv);
				}
			}
		});
	}

	private class FoodSaveTask extends AsyncTask<ContentValues, Void, Void> {

		private ProgressDialog dialog;
		private String foodTitle;

		public FoodSaveTask(String title) {
			// Upper-cases the first character, so "apple" becomes "Apple"; the click handler has
			// already rejected an empty name, so substring(0, 1) has a character to take.
			foodTitle = title.substring(0, 1).toUpperCase() + title.substring(1);
		}

		@Override
		protected void onPreExecute() {
			String msg = getResources().getString(R.string.saving);
			// The dialog is indeterminate and stays up until onPostExecute dismisses it.
			this.dialog = ProgressDialog.show(FoodEditActivity.this, null, msg, true);
		}

		@Override
		protected Void doInBackground(ContentValues... params) {
			ContentValues cv = params[0];
			try {
				// All writes share one transaction: if any statement throws, endTransaction runs
				// without the success mark and everything rolls back.
				db.beginTransaction();
				switch (mode) {
				case add:
					cv.put("title", foodTitle);
					cv.put("status", 0);
					// The new food row gets status 0, and the cleared cv is reused for the
					// food_title row linked to it by the new id.
					id = db.insert("food", null, cv);
					cv.clear();
					cv.put("title", foodTitle);
					cv.put("food_id", id);
					db.insert("food_title", null, cv);
					break;
				case edit:
					cv.put("title", foodTitle);
					// Editing sets status 1 and nulls user_id; private was already put by the
					// click handler.
					cv.put("status", 1);
					cv.putNull("user_id");
					cv.put("private", 1);
					db.update("food", cv, "id=?", new String[] { String.valueOf(id) });
					cv.clear();
					cv.put("title", foodTitle);
					// food_id holds integers, so the bound text is cast to match
					db.update("food_title", cv, "food_id=cast(? as integer)", new String[] { String.valueOf(id) });
					// recreate vm_recipe and vm_meal
					db.execSQL("drop table if exists vm_recipe");
					// vm_recipe is a table copy of v_recipe rows with status below 2, so it is
					// rebuilt to pick up the edited food.
					db.execSQL("create table vm_recipe as " + "select * from v_recipe where status < 2");
					db.execSQL("CREATE UNIQUE INDEX i_vm_recipe_id on vm_recipe(id)");
					db.execSQL("CREATE INDEX i_vm_recipe_title on vm_recipe(title)");
					db.execSQL("drop table if exists vm_meal");
					// The first branch scales a food by meal quantity / 100, so proteins 10 and
					// quantity 250 give 25. The dish branch sums each ingredient times df.quantity
					// / yield times quantity / 100, so 10 * 200 / 400 * 100 / 100 gives 5. %1$s is
					// filled with an empty string, and %% yields a literal % for strftime.
					db.execSQL("create table vm_meal as "
							+ String.format(" SELECT m.id, m.record_date, " + "\t date(m.record_date) as meal_date, " + "\t strftime('%%H:%%M', m.record_date) AS meal_time, "
									+ "\t f.title, " + "\t m.quantity, " + "\t cast(f.proteins as real) * cast(m.quantity as real) / 100 as proteins, "
									+ "\t cast(f.fats as real) * cast(m.quantity as real) / 100 as fats, "
									+ "\t cast(f.carbohydrates as real) * cast(m.quantity as real) / 100 as carbohydrates, "
									+ "\t cast(f.water as real) * cast(m.quantity as real) / 100 as water, "
									+ "\t cast(f.energy as real) * cast(m.quantity as real) / 100 as energy " + "\tFROM meal m " + "\tJOIN food f ON f.id = m.food " + "\tWHERE m.status < 2 %1$s "
									+ "\tUNION " + "\tSELECT m.id, m.record_date, " + "\t date(m.record_date) as meal_date, "
									+ "\t strftime('%%H:%%M', m.record_date) AS meal_time, " + "\t du.title as title, " + "\t m.quantity, "
									+ "\t sum(cast(fo.proteins as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as proteins, "
									+ "\t sum(cast(fo.fats as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as fats, "
									+ "\t sum(cast(fo.carbohydrates as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as carbohydrates, "
									+ "\t sum(cast(fo.water as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as water, "
									+ "\t sum(cast(fo.energy as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as energy "
									+ "\tFROM meal m " + "\tJOIN dish f ON f.id = m.dish " + "\tJOIN dish_food df ON df.dish = f.id and df.status < 2 "
									+ "\tJOIN dish_users du ON du.id = f.dish_user " + "\tJOIN food fo ON fo.id = df.food " + "\tWHERE m.status < 2 %1$s "
									+ "\tGROUP BY m.id, f.record_date, m.record_date, du.title, m.quantity ", ""));
					// The indexes are recreated on the new vm_meal table after the drop.
					db.execSQL("CREATE UNIQUE INDEX i_vm_meal_id on vm_meal(id)");
					db.execSQL("CREATE INDEX i_vm_meal_date on vm_meal(meal_date)");
					db.execSQL("CREATE INDEX i_vm_meal_record_date on vm_meal(record_date)");
					break;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Sends the refresh broadcast before the activity finishes, so listeners learn of the
			// change.
			Intent refresh = new Intent(SiteSynchronizer.REFRESH_EVENT);
			sendBroadcast(refresh);
			dialog.dismiss();
			Intent intent = new Intent();
			// Hands the saved or newly inserted id to the activity that started this one.
			intent.putExtra("id", id);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
