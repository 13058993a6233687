/*
 * Shows the user's recipes from the local SQLite database as a sortable, searchable list and lets
 * the user open, add or mark them deleted. onCreate opens the database, registers a receiver for
 * the synchronizer's refresh event and binds the first query to a cursor adapter. Every later
 * change (sort toggle, filter text, editor result, soft delete or broadcast) goes through
 * onActivityResult with REFRESH and RESULT_OK, which reruns the query and swaps the adapter's
 * cursor. The fields sort and filter hold the current ordering clause and title search text shared
 * by these paths.
 */
package com.galmetro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RecipesView extends ListActivity {
	/**
	 * Request code used both for editor launches and for internal refreshes; onActivityResult
	 * requeries only when it sees this code together with RESULT_OK.
	 */
	static final int REFRESH = 0;
	private SQLiteDatabase db = null;
	private SimpleCursorAdapter adapter = null;
	/**
	 * A broadcast matching the filter registered in onCreate triggers the same requery path as a
	 * finished edit, so the list follows background sync.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onActivityResult(REFRESH, RESULT_OK, null);
		}
	};
	/**
	 * Concatenated straight into the ORDER BY clause of each query; the sort menu items set it
	 * only to title or energy, ascending or descending.
	 */
	private String sort = "title asc";
	/**
	 * Empty means no title filter; otherwise it becomes a LIKE pattern wrapped in %, so "sal"
	 * matches any title containing "sal".
	 */
	private String filter = "";

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate, as the closes pair with its database
		// and list.
		unregisterReceiver(refreshReceiver);
		adapter.getCursor().close();
		db.close();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Register recipe refresh event */
		registerReceiver(refreshReceiver, new IntentFilter(SiteSynchronizer.REFRESH_EVENT));
		/* Create database */
		db = Database.create(getApplicationContext());
		/* Create recipe list */
		setContentView(R.layout.recipes_list_activity);
		/* Query user dishes */ 
		Cursor c = db.rawQuery("select dish_user as _id, title, record_date, proteins, fats, carbohydrates, energy " +
				"from v_recipe where status < 2 order by " + sort, null);
		/* If empty show message */
		TextView empty_msg = (TextView) findViewById(R.id.recipe_empty);
		// moveToFirst returns false only when the query produced no rows, and only then is the
		// empty message shown.
		if (!c.moveToFirst())
			empty_msg.setVisibility(View.VISIBLE);
		else
			empty_msg.setVisibility(View.GONE);
		// The quick-search close button hides the keyboard and panel, clears the text and filter,
		// and requeries so the full list returns.
		ImageButton btn = (ImageButton) findViewById(R.id.rQuickSearchButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edit = (EditText) findViewById(R.id.rQuickSearch);
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				LinearLayout panel = (LinearLayout) findViewById(R.id.rQuickSearchPanel);
				panel.setVisibility(View.GONE);
				edit.setText("");
				filter = "";
				onActivityResult(REFRESH, RESULT_OK, null);
			}
		});
		EditText edit = (EditText) findViewById(R.id.rQuickSearch);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit updates the filter and requeries at once, so the list narrows as the
				// user types.
				filter = s.toString();
				onActivityResult(REFRESH, RESULT_OK, null);
			}
		});
		registerForContextMenu(getListView());
		// The footer is inflated from the activity layout and supplies the add button shown below
		// the last recipe.
		LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.recipes_list_activity, null);
		Button add_button = (Button) footer.findViewById(R.id.recipe_add_button);
		add_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No id extra is passed here, while the edit paths pass the row id; the REFRESH
				// code makes the list requery when the editor returns RESULT_OK.
				Intent edit = new Intent(getApplicationContext(), RecipeEditActivity.class);
				startActivityForResult(edit, REFRESH);
			}
		});
		getListView().addFooterView(footer);
		/* Create adapter */
		adapter = new SimpleCursorAdapter(
			getApplicationContext(),
			R.layout.recipe_item, 
			c, 
			new String[]{"title", "record_date", "proteins", "fats", "carbohydrates", "energy"},
			new int[]{R.id.recipe_title, R.id.recipe_date, R.id.recipe_proteins, R.id.recipe_fats, R.id.recipe_carbs, R.id.recipe_energy});
		// Columns are matched by cursor index: record_date is parsed as yyyy-MM-dd and shown as
		// day, full month name and year; title returns false so the adapter binds it as plain
		// text; the nutrient columns show two decimals, so 3.456 becomes 3.46. A date that fails
		// to parse leaves the view unchanged.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean ret = true;
				if (columnIndex == cursor.getColumnIndex("record_date")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						((TextView)view).setText(DateFormat.format("d MMMM, yyyy", sdf.parse(cursor.getString(columnIndex))));
					}
					catch (ParseException e) {
					}
				}
				else if (columnIndex == cursor.getColumnIndex("title")) {
					ret = false;
				}
				else {
					((TextView)view).setText(String.format("%.2f", cursor.getFloat(columnIndex)));
				}
				return ret;
			}
		});
		/* Assign adapter to ListView */
		setListAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other results, such as the editor returning RESULT_CANCELED, leave the list as it is.
		if (requestCode == REFRESH && resultCode == RESULT_OK) {
			/* Query user dishes */ 
			Cursor c;
			if (filter.length() == 0) {
				c = db.rawQuery("select dish_user as _id, title, record_date, proteins, fats, carbohydrates, energy " +
					"from v_recipe where status < 2 order by " + sort, null);
			}
			else {
				// The filter is passed as a bound argument, while sort is concatenated; sort only
				// ever holds one of the fixed clauses set in this class.
				c = db.rawQuery("select dish_user as _id, title, record_date, proteins, fats, carbohydrates, energy " +
					"from v_recipe where status < 2 and title like ? order by " + sort, new String[] {"%" + filter + "%"});
			}
			/* If empty show message */
			TextView empty_msg = (TextView) findViewById(R.id.recipe_empty);
			// With a filter active the empty message stays hidden even when nothing matches, so it
			// signals only that no recipes exist at all.
			if (!c.moveToFirst() && filter.length() == 0)
				empty_msg.setVisibility(View.VISIBLE);
			else
				empty_msg.setVisibility(View.GONE);
			/* Update list view */
			adapter.getCursor().close();
			// The adapter now holds the new cursor; onDestroy closes whichever cursor it holds
			// last.
			adapter.changeCursor(c);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recipe_list, menu);
		menu.setHeaderTitle(R.string.recipes_tab);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the _id of the pressed row, which the list queries alias from dish_user.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
		switch (item.getItemId()) {
		case R.id.editmenu:
			Intent edit = new Intent(getApplicationContext(), RecipeEditActivity.class);
			edit.putExtra("id", info.id);
			startActivityForResult(edit, REFRESH);
			return true;
		case R.id.deletemenu:
			String deleteFormat = getResources().getString(R.string.delete_food);
			// The title is looked up only to fill the confirmation text from the delete_food
			// format string.
			final Cursor c = db.rawQuery("select title from v_recipe where " + 
					"dish_user = ?", new String[] {String.valueOf(info.id)});
			c.moveToFirst();
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(String.format(deleteFormat, c.getString(0)))
			.setCancelable(true)
			.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_dialog_alert))
			.setPositiveButton(
				R.string.delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						c.close();
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						// Time is taken in GMT and milliseconds are padded to three digits, so
						// 7 ms gives a time ending in ".007".
						String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
						ContentValues cv = new ContentValues();
						// Deletion is a soft delete: status 2 falls outside the status < 2
						// condition of both list queries, so the row disappears after the requery
						// below.
						cv.put("status", 2);
						cv.put("status_change", date);
						// The row is updated by id in dish_users, using the same value the view
						// exposes as dish_user.
						db.update("dish_users", cv, "id=?", new String[] {String.valueOf(info.id)}); 
						onActivityResult(REFRESH, RESULT_OK, null);
					}
				}
			)
			.setNegativeButton(
				R.string.cancel,
				new DialogInterface.OnClickListener() {
					// Cancel does nothing; setCancelable lets the back key dismiss the dialog the
					// same way.
					public void onClick(DialogInterface dialog, int which) {
					}
				}
			).create();
			c.close();
			dlg.show();
			return true;
		case R.id.sort_by_title_menu:
			// Choosing the same sort item again flips its direction; coming from any other
			// ordering starts at ascending.
			if (sort == "title asc")
				sort = "title desc";
			else
				sort = "title asc";
			onActivityResult(REFRESH, RESULT_OK, null);
			return true;
		case R.id.sort_by_energy_menu:
			if (sort == "energy asc")
				sort = "energy desc";
			else
				sort = "energy asc";
			onActivityResult(REFRESH, RESULT_OK, null);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent edit = new Intent(getApplicationContext(), RecipeEditActivity.class);
		// id is the row's _id, that is dish_user, handed to the editor as the long extra "id".
		edit.putExtra("id", id);
		startActivityForResult(edit, REFRESH);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.food_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search is handled by applyMenuChoice; unmatched items fall back to the default handling.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSearchRequested() {
		LinearLayout panel = (LinearLayout) findViewById(R.id.rQuickSearchPanel);
		EditText edit = (EditText) findViewById(R.id.rQuickSearch);
		// Acts as a toggle: one call shows the panel, focuses the field and opens the keyboard,
		// the next hides it and clears the filter.
		if (panel.getVisibility() == View.GONE) {
			panel.setVisibility(View.VISIBLE);
			edit.requestFocus();
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
		}
		else {
			panel.setVisibility(View.GONE);
			edit.setText("");
			filter = "";
			onActivityResult(REFRESH, RESULT_OK, null);
		}
		// Returning false reports that no system search UI was started, leaving only the in-list
		// panel.
		return false;
	}
	
	public boolean applyMenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		// The search menu item reuses the search-key toggle so both entry points behave the same.
		case R.id.searchmenu:
			onSearchRequested();
			return true;
		}
		return false;
	}
}
