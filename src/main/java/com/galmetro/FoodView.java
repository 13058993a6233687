/*
 * Lists the user's own food entries (private = 1) that are not soft-deleted (status below 2),
 * showing nutrient values per row, with a quick search filter, sorting, and edit and delete
 * actions. Every change is routed through onActivityResult with REFRESH: a typed filter, a sort
 * choice, a delete, a returning editor or a sync broadcast. That method re-runs the query with the
 * current sort and filter fields and swaps the adapter's cursor. The database handle comes from
 * Database.create once in onCreate and is shared by all handlers. The receiver registered in
 * onCreate is unregistered in onDestroy.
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

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FoodView extends ListActivity {
	private SQLiteDatabase db = null;
	private SimpleCursorAdapter adapter = null;
	/**
	 * Request code used both to launch the editor and to refresh the list from within this screen;
	 * onActivityResult reloads only when it arrives together with RESULT_OK.
	 */
	static final int REFRESH = 0;
	/**
	 * Reloads the list when a synchronization broadcasts its refresh event, going through the same
	 * refresh path as a returning editor.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onActivityResult(REFRESH, RESULT_OK, null);
		}
	};
	/**
	 * Appended verbatim to the ORDER BY clause, so it must hold a column and a direction; only the
	 * four literals set in onContextItemSelected are ever assigned.
	 */
	private String sort = "title asc";
	/**
	 * Substring typed into the quick search box; an empty string means no title filter.
	 */
	private String filter = "";

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(refreshReceiver);

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerReceiver(refreshReceiver, new IntentFilter(SiteSynchronizer.REFRESH_EVENT));

		db = Database.create(getApplicationContext());
		// The first load skips the filter, which is still empty here. The id is aliased to _id
		// because SimpleCursorAdapter needs a column with that name.
		Cursor c = db
				.rawQuery(
						"select id as _id, title, proteins, fats, carbohydrates, "
								+ "energy from food where private = 1 and status < 2 order by "
								+ sort, null);

		setContentView(R.layout.food_list_activity);

		TextView empty_msg = (TextView) findViewById(R.id.food_empty);

		// moveToFirst returns false only for zero rows, which is when the empty message shows.
		if (!c.moveToFirst()) {
			empty_msg.setVisibility(View.VISIBLE);
		} else {
			empty_msg.setVisibility(View.GONE);
		}

		// The close button hides the keyboard and the search panel, clears the filter, then
		// reloads the unfiltered list.
		ImageButton btn = (ImageButton) findViewById(R.id.quickSearchButton);

		btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edit = (EditText) findViewById(R.id.quickSearch);

				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);

				((LinearLayout) findViewById(R.id.quickSearchPanel))
						.setVisibility(View.GONE);

				// Clearing the text also fires afterTextChanged below, which refreshes with an
				// empty filter.
				edit.setText("");

				filter = "";

				onActivityResult(REFRESH, RESULT_OK, null);
			}
		});

		EditText edit = (EditText) findViewById(R.id.quickSearch);

		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Each edit re-queries at once, so the list narrows as the user types.
				filter = s.toString();

				onActivityResult(REFRESH, RESULT_OK, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		registerForContextMenu(getListView());

		// The add button sits in a list footer, so it appears after the last item; it starts the
		// editor with no "id" extra.
		LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(
				R.layout.food_select_footer, null);

		Button add_button = (Button) footer.findViewById(R.id.food_add_button);

		add_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent edit = new Intent(getApplicationContext(),
						FoodEditActivity.class);

				startActivityForResult(edit, REFRESH);
			}
		});

		getListView().addFooterView(footer);

		adapter = new SimpleCursorAdapter(getApplicationContext(),
				R.layout.food_item, c, new String[] { "title", "proteins",
						"fats", "carbohydrates", "energy" }, new int[] {
						R.id.food_title, R.id.food_proteins, R.id.food_fats,
						R.id.food_carbs, R.id.food_energy });

		// The title keeps the default text binding by returning false; every other mapped column
		// is a number shown with two decimals in the default locale, so 3.456 becomes 3.46.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View vi, Cursor c, int i) {
				if (i == c.getColumnIndex("title")) {
					return false;
				}

				((TextView) vi).setText(String.format("%.2f", c.getFloat(i)));

				return true;
			}
		});

		setListAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REFRESH && resultCode == RESULT_OK) {
			Cursor c;
			
			// With a filter, the LIKE pattern wraps it in percent signs so it matches anywhere in
			// the title: "egg" matches "Boiled egg". The filter is a bound argument, while sort is
			// concatenated into the SQL.
			if (filter.length() == 0) {
				c = db.rawQuery("select id as _id, title, proteins, fats, "
					+ "carbohydrates, energy from food where private = 1 and status < 2 order by "
					+ sort, null);
			} else {
				c = db.rawQuery("select id as _id, title, proteins, fats, "
						+ "carbohydrates, energy from food where private = 1 and status < 2 "
						+ "and title like ?" + " order by " + sort,
						new String[] { "%" + filter + "%" });
			}

			TextView empty_msg = (TextView) findViewById(R.id.food_empty);

			// The empty message appears only when there are no rows and no filter; a search with
			// no hits just shows an empty list.
			if (!c.moveToFirst() && filter.length() == 0) {
				empty_msg.setVisibility(View.VISIBLE);
			} else {
				empty_msg.setVisibility(View.GONE);
			}

			// The old cursor is closed before the new one takes its place in the adapter.
			adapter.getCursor().close();

			adapter.changeCursor(c);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.food_list, menu);

		menu.setHeaderTitle(R.string.food_tab);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// info.id is the row's _id, which is the food id because the query aliases id to _id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.editmenu:
			Intent edit = new Intent(getApplicationContext(),
					FoodEditActivity.class);

			// The row id travels as the long extra "id"; the footer add button sends none.
			edit.putExtra("id", info.id);

			startActivityForResult(edit, REFRESH);

			return true;
		case R.id.deletemenu:
			String deleteFormat = getResources().getString(R.string.delete_food);
			// The title is read only to fill the delete_food format in the dialog header; the
			// cursor is closed once the dialog has been built with it.
			Cursor c = db.rawQuery("select title from food where id = ?",
					new String[] { String.valueOf(info.id) });
			c.moveToFirst();
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(String.format(deleteFormat, c.getString(0)))
			.setCancelable(true)
			.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_dialog_alert))
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletion is soft: status 2 is excluded by every list query here.
					// status_change records the GMT time. The milliseconds are padded to three
					// digits, so 7 ms gives ".007".
					ContentValues cv = new ContentValues();
					
					cv.put("status", 2);
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + 
							String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
					cv.put("status_change", date);
					
					db.update("food", cv, "id=?", 
							new String[] { String.valueOf(info.id) });	
					
					// Refreshing after the update makes the soft-deleted row drop out of the list.
					onActivityResult(REFRESH, RESULT_OK, null);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			c.close();

			dlg.show();

			return true;
		case R.id.sort_by_title_menu:
			// Toggles title order: title asc becomes title desc, and any other value, including an
			// energy order, becomes title asc.
			if (sort == "title asc") {
				sort = "title desc";
			} else {
				sort = "title asc";
			}
			
			onActivityResult(REFRESH, RESULT_OK, null);

			return true;
		case R.id.sort_by_energy_menu:
			// Toggles energy order the same way: energy asc becomes energy desc, and anything
			// else, including a title order, becomes energy asc.
			if (sort == "energy asc") {
				sort = "energy desc";
			} else {
				sort = "energy asc";
			}
			
			onActivityResult(REFRESH, RESULT_OK, null);

			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);

		// Tapping a row opens the editor with that row's id, as the Edit context item does.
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
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSearchRequested() {
		LinearLayout panel = (LinearLayout) findViewById(R.id.quickSearchPanel);

		EditText edit = (EditText) findViewById(R.id.quickSearch);

		// The search key toggles the panel: showing it focuses the box and asks for the keyboard,
		// while hiding it clears the filter and reloads.
		if (panel.getVisibility() == View.GONE) {
			panel.setVisibility(View.VISIBLE);

			edit.requestFocus();

			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
		} else {
			panel.setVisibility(View.GONE);

			edit.setText("");

			filter = "";

			onActivityResult(REFRESH, RESULT_OK, null);
		}

		// super is not called, so no system search dialog opens; false reports that no search was
		// launched.
		return false;
	}

	/**
	 * Handles the search item by toggling the quick search panel; any other item returns false, so
	 * onOptionsItemSelected falls through to the default handling.
	 */
	public boolean applyMenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.searchmenu: {
			onSearchRequested();

			return true;
		}
		}

		return false;
	}
}
