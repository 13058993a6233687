/*
 * Lets the user pick a food or a recipe, either by typed text or by barcode, then asks for a
 * weight and returns the choice to the calling screen. Each edit to the search box schedules a
 * refresh one second later, and CursorInitTask runs the resulting SQL off the UI thread before
 * swapping the list's cursor. A scan first looks for the barcode in the local food table and
 * otherwise runs a web lookup that may insert a new food. List taps, barcode matches and foods
 * coming back from FoodEditActivity all end in promptForWeight, which writes the id and weight
 * into the launching intent and finishes. Recipe ids are shifted by 100000000 so foods and recipes
 * share one _id space in the list.
 */
package com.galmetro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetro.BarCodeScanner.OnBarCodeRecognized;
import com.galmetro.BarCodeScanner.WebFoodFindTask;
import com.galmetro.util.DecimalDigitsInputFilter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FoodSearchActivity extends ListActivity {
	private SQLiteDatabase db;
	private SimpleCursorAdapter adapter;
	/**
	 * Last text typed in the search box, written by the text watcher and read by the REFRESH case;
	 * it starts empty, so the list stays empty until three characters are typed.
	 */
	private String searchString = "";
	private TextView msg;
    private BarCodeScanner scanner;

	/**
	 * Debounces searches: pending refresh runnables are dropped before each new one is posted.
	 */
	private Handler updateHandler = new Handler();
	/**
	 * Request codes handled in onActivityResult; REFRESH is not used to start an activity, only
	 * passed in by the debounced runnable.
	 */
	private static final int REFRESH = 0;
	private static final int SCAN_COMPLETE = 1;
	private static final int FOOD_SELECTED = 2;

	/**
	 * Runs a query on a background thread and hands the cursor to the adapter on the UI thread,
	 * keeping the spinner visible meanwhile.
	 */
	private class CursorInitTask extends AsyncTask<String, Void, Cursor> {
		/**
		 * Values bound to the query's ? placeholders in order; null with the no-argument
		 * constructor, for SQL without placeholders.
		 */
		private String[] args = null;

		public CursorInitTask() {};

		public CursorInitTask(String[] queryArgs) {
			args = queryArgs;
		}
		@Override
		protected void onPreExecute() {
			FoodSearchActivity.this.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Cursor doInBackground(String... params) {
			// params[0] is the whole SQL text.
			Cursor c = db.rawQuery(params[0], args);
			return c;
		}

		@Override
		protected void onPostExecute(Cursor c) {
			if (adapter.getCursor() != null) {
				adapter.getCursor().close();
			}
			adapter.changeCursor(c);
			FoodSearchActivity.this.setProgressBarIndeterminateVisibility(false);
		}
	}		

	@Override
	protected void onDestroy() {
		// The list's last cursor goes with the screen.
		if (adapter.getCursor() != null)
			adapter.getCursor().close();
		super.onDestroy();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before any views are inflated, so it
		// takes effect for this screen.
		MainApplication.setTheme(this);
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; this one enables the spinner
		// that CursorInitTask toggles.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.food_search_activity);
		this.setTitle(R.string.app_name);
		// Set help message
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Only one of the two help texts stays visible, chosen by the extended_database
		// preference; msg keeps that one so the text watcher can hide and show it.
		if (prefs.getBoolean("extended_database", false)) {
			((TextView)findViewById(R.id.food_select_help_unpayed)).setVisibility(View.GONE);
			msg = (TextView)findViewById(R.id.food_select_help);
			msg.setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.food_select_help)).setVisibility(View.GONE);
			msg = (TextView)findViewById(R.id.food_select_help_unpayed);
			msg.setVisibility(View.VISIBLE);
		}
		msg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start options acitivty
				Intent options = new Intent(getApplicationContext(), OptionsActivity.class);
				startActivity(options);
			}
		});
		
		// Built with SCAN_COMPLETE, the request code whose case below handles scan results.
		scanner = new BarCodeScanner(this, SCAN_COMPLETE);
		db = ((MainApplication)getApplication()).getDatabase();

		// Keep the virtual keyboard hidden when the activity starts
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Process food filter input
		EditText edit = (EditText) findViewById(R.id.food_select_input);
		edit.requestFocus();
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				searchString = s.toString();
				// The three-character threshold matches the one in the REFRESH case, so the help
				// text shows exactly while the list is empty.
				if (searchString.length()<3) {
					msg.setVisibility(View.VISIBLE);
				} else {
					msg.setVisibility(View.GONE);
				}
				// Posted runnables carry message code 0, the value of REFRESH, so this removes the
				// earlier pending refresh, and the query runs once, one second after the last
				// edit.
				updateHandler.removeMessages(REFRESH);
				updateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Reuses the REFRESH branch of onActivityResult to build and run the
						// query.
						onActivityResult(REFRESH, RESULT_OK, null);
					}
				}, 1000);
			}
		});
		
		// Specify the listener for scan button
		ImageButton btn = (ImageButton)findViewById(R.id.food_select_scan_button);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scanner.scan();
			}
		});
		
		// Inflate food add button at the end of list view
		LinearLayout footer = (LinearLayout)getLayoutInflater().inflate(R.layout.food_select_footer, null);
		Button add_button = (Button)footer.findViewById(R.id.food_add_button);
		add_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
				startActivityForResult(edit, FOOD_SELECTED);
			}
		});
		
		// Initialize adapter and list view
		getListView().addFooterView(footer); 
		// Starts with no cursor; every query given to it must return _id plus these five columns.
		adapter =  new SimpleCursorAdapter(
				this, 
				R.layout.food_item, 
				null, 
				new String[] {
				"title",
				"proteins",
				"fats",
				"carbohydrates",
				"energy"}, 
				new int[] { 
				R.id.food_title,
				R.id.food_proteins,
				R.id.food_fats,
				R.id.food_carbs,
				R.id.food_energy}
				);
		this.setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, final long id) {
		// id is the row's _id: a food id, or a recipe id plus 100000000.
		promptForWeight(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		switch (requestCode) {
		case REFRESH: {
			if (resultCode == RESULT_OK) {
				if (searchString.length()<3) {
					// A condition that is never true yields an empty cursor with the expected
					// columns, which clears the list.
					new CursorInitTask().execute("select (coalesce(food, 0) + coalesce(100000000 + dish, 0)) as _id, title, proteins, fats, carbohydrates, energy from v_food where 1 <> 1");
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Unless both extended-database preferences are on, foods are limited to rows
					// with private = 1 or food.user_id = 5.
					String pFilter = prefs.getBoolean("extended_database", false) && prefs.getBoolean("use_extended_database", true) ? "" : "(private = 1 or food.user_id = 5) and ";
					// With food_only (an ingredient search) the recipe half matches nothing.
					String rFilter = getIntent().getBooleanExtra("food_only", false) ? "1 <> 1 and " : "";
					// searchString has at least three characters here, so substring is safe; for
					// example "milk" becomes "Milk".
					String filterCapitalized = searchString.substring(0,1).toUpperCase() + searchString.substring(1);
					// The full-text term matches prefixes both as typed and with the first letter
					// capitalized; double quotes, which would end its phrases, are left out. The
					// LIKE patterns search recipe titles anywhere in the text.
					String s[] = { 
						"\"" + searchString.replace("\"", "") + "*\" OR \"" + filterCapitalized.replace("\"", "") + "*\"",  // FTS filter
						"%" + filterCapitalized + "%", "%" + searchString + "%" 
					};
					// The three values bind in order to match, then the two LIKE placeholders; for
					// "milk" they are "milk*" OR "Milk*", %Milk%, %milk%. Recipes get in_use
					// 100000000, so they sort ahead of foods with a lower in_use, and their titles
					// gain the record date in parentheses; only recipes with status below 2 are
					// listed.
					new CursorInitTask(s).execute(
							// Food search union with recipes search
							"select id as _id, in_use, food.title as title, proteins, fats, carbohydrates, energy from food, food_title ft where id = food_id and " + pFilter + " ft.title match ? " +
							"union " +
							"select d.id + 100000000 as _id, 100000000 as in_use, (d.title || ' (' || date(d.record_date) || ')') AS title, proteins, fats, carbohydrates, energy from v_recipe d " +
							"where d.status < 2 and " + rFilter + "(d.title like ? or d.title like ?) order by in_use desc, title");
				}
			}
			break;
		}

		case SCAN_COMPLETE: {
			if (resultCode == RESULT_OK) {
				// With RESULT_OK the intent is expected to carry extras holding SCAN_RESULT.
				final String text = intent.getExtras().getString("SCAN_RESULT");
				if( text != null ) {
					// A barcode already in the local table wins over a web lookup; the first
					// matching row is used, and the finally block closes the cursor even on the
					// early return.
					Cursor c = db.rawQuery("select id from food where barcode = ?", new String[] {text});
					try {
						if (c.moveToFirst()) {
							promptForWeight(c.getLong(0));
							return;
						}
					} finally {
						c.close();
					}
					// Launch web query
					WebFoodFindTask task = scanner.createScanTask(new OnBarCodeRecognized() {
						@Override
						public void productRecognized(final String title, final double proteins,
								final double fats, final double carbohydrates, final double energy) {
							// An empty title means the product was not recognized, so the user may
							// create a food with this barcode filled in.
							if (title.length() == 0) {
								// Invalid barcode were recognized - ask to add this barcode to the database
								new AlertDialog.Builder(FoodSearchActivity.this)
								.setMessage(String.format(getResources().getString(R.string.bar_code_dont_recognized), text))
								.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {  
								        Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
								        edit.putExtra("barcode", text);
										startActivityForResult(edit, FOOD_SELECTED);
									}
								})
								.setNegativeButton(android.R.string.cancel, null)
								.show();
							} else if (energy == 0) {
								// We have not found barcode, but we have detect title of this product - ask to add this barcode
								new AlertDialog.Builder(FoodSearchActivity.this)
								.setTitle(title)
								.setMessage(R.string.bar_code_not_food)
								.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {  
								        Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
								        edit.putExtra("barcode", text);
								        edit.putExtra("title", title);
										startActivityForResult(edit, FOOD_SELECTED);
									}
								})
								.setNegativeButton(android.R.string.cancel, null)
								.show();
							} else {
								// Real food product detected
								new AlertDialog.Builder(FoodSearchActivity.this)
								.setTitle(title)
								.setMessage(
										String.format(
												getResources().getString(R.string.food_add_item), 
												proteins, fats, carbohydrates, energy))
										.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {  
												// Add to food database
												ContentValues cv = new ContentValues();
												cv.put("status", 0);
												cv.put("private", 1);
												cv.put("barcode", text);
												cv.put("title", title);
												cv.put("proteins", proteins);
												cv.put("fats", fats);
												cv.put("carbohydrates", carbohydrates);
												cv.put("water", 0);
												cv.put("energy", energy);
												Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
												// GMT time with the millisecond value padded to three
												// digits. For example, 7 ms gives ".007".
												cv.put("status_change", DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString());
												// insert returns -1 on failure, and then nothing
												// more happens; on success a refresh broadcast goes
												// out and the new row id is offered for weighing,
												// which promptForWeight reads as a food only while
												// the id is below 50000000.
												long id =db.insert("food", null, cv);
												if (id != -1) {
													Intent refresh = new Intent(SiteSynchronizer.REFRESH_EVENT);
													sendBroadcast(refresh);
													promptForWeight(id);
												}
											}
										})
										.setNegativeButton(android.R.string.cancel, null)
										.show();
							}
						}
					});
					// createScanTask can return null, in which case no web lookup runs.
					if (task != null) {
						task.execute(text);
					}
				}
			}
			break;
		}

		case FOOD_SELECTED: {
			if (resultCode == RESULT_OK) {
				// The id extra defaults to 0, so a result without it prompts for nothing.
				long id = intent.getLongExtra("id", 0);
				if (id > 0) {
					promptForWeight(id);
				}
			}
			break;
		}

		}
	}

	/**
	 * Ids from 1 to 49999999 are foods; any other id is read as a recipe id plus 100000000, so
	 * 100000042 becomes dish 42. The title query assumes the row exists, because getString follows
	 * moveToFirst unchecked.
	 */
	private void promptForWeight(final long id) {
		final EditText input = new EditText(FoodSearchActivity.this);
		String title = getString(R.string.food_select_weight);
		input.setHint(title);
		input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});
		// The launching intent is reused as the result. It gets a food or dish extra plus the
		// weight in "value"; the other key of an earlier, cancelled pick is removed.
		final Intent intent = getIntent();
		Cursor c;
		if (id > 0 && id < 50000000L) {
			// id is a long, so the concatenated SQL holds only digits.
			c = db.rawQuery("select title from v_food where food = " + String.valueOf(id), null);
			intent.putExtra("food", id);
			intent.removeExtra("dish");
		} else {
			intent.putExtra("dish", id - 100000000);
			intent.removeExtra("food");
			c = db.rawQuery("select title from v_food where dish = " + String.valueOf(id - 100000000), null);
		}
		c.moveToFirst();
		title = c.getString(0);
		c.close();
		final AlertDialog dlg = new AlertDialog.Builder(FoodSearchActivity.this)
		.setTitle(title)
		.setView(input)
		.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Empty or non-numeric text makes Double.valueOf throw, and a toast is shown
					// instead of returning.
					intent.putExtra("value", Double.valueOf(input.getText().toString()));
					// The caller receives food or dish plus value, and finish closes this screen.
					setResult(RESULT_OK, intent);
					finish();
				} catch(NumberFormatException e) {
					input.requestFocus();
					Toast.makeText(input.getContext(), R.string.error_not_a_number, Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Just close dialog box
			}
		})
		.create();
		// The keyboard opens with the weight dialog, unlike at activity start, where it is kept
		// hidden.
		dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dlg.show();
	}

}
