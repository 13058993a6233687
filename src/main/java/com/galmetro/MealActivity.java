/*
 * Shows one day's meal records per page in a horizontally swiped pager and lets the user add,
 * re-weigh, re-time, delete and re-sort them. Every page is built by querying the vm_meal table
 * for its date, and each change is written on a background task to the meal table, after which the
 * matching vm_meal row is rebuilt. The pager is then told to redraw every page, so each page
 * re-queries with the current sort. The fields calendar (the centre day) and calendarSelected (the
 * day now on screen) are shared by the pager, the dialogs and the insert path.
 */
package com.galmetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galmetro.util.DecimalDigitsInputFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.TimeZone;

import org.acra.ACRA;

public class MealActivity extends Activity {
	
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	static final int REFRESH = 0;
	static final int INSERT = 1;

	/**
	 * Pages run from 365 days before the centre date to 364 days after it, with the centre date at
	 * position 365.
	 */
	static final int TOTAL_PAGES = 365;

	
	/**
	 * The only content view; it is given a fresh adapter whenever a new centre date is picked.
	 */
	private ViewPager viewPager;
	/**
	 * Date of the centre page (position TOTAL_PAGES); each page's date is this plus its offset
	 * from the centre.
	 */
	private Calendar calendar;
	/**
	 * Day of the page now on screen; new meals get this date, and the date dialog opens on it.
	 */
	private Calendar calendarSelected;
	/**
	 * Inserted as-is after "order by" in each page query. Only the literal values set in
	 * onContextItemSelected are ever assigned.
	 */
	private String sort = "record_date asc";
	/**
	 * Holds the row "id" and its current "date" in epoch milliseconds for the time dialog. The
	 * dialog is created once and reused, so its callbacks read from here each time.
	 */
	private Bundle timePickerDialogArgs = new Bundle(2);
	private PagesAdapter pagesAdapter = new PagesAdapter();
	private SQLiteDatabase db = null;
	/**
	 * Overwritten by each page that has meals, so it refers to the adapter of the most recently
	 * built page.
	 */
	private SimpleCursorAdapter adapter = null;
	
	/**
	 * Builds pages lazily around the centre date and is the single point through which all pages
	 * get refreshed.
	 */
	private class PagesAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Position 365 gives the centre date itself, 364 the day before, and 0 the day 365
			// days earlier.
			Calendar c = (Calendar)calendar.clone();
			c.add(Calendar.DAY_OF_YEAR, position-TOTAL_PAGES);
			
			View v = createPage(c);
			((ViewPager)container).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
	       ((ViewPager) container).removeView((View) object);
	       // A page with meals takes its list's cursor with it.
	       ListView list = (ListView)((View) object).findViewById(R.id.meal_list);
	       // Empty days have no adapter set, and their cursor was already closed in createPage.
	       // Otherwise the header was added before setAdapter, which is why the list adapter is a
	       // HeaderViewListAdapter that must be unwrapped to reach the cursor.
	       if (list.getAdapter() != null)
	    	   ((SimpleCursorAdapter)((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor().close();
		}

		@Override
		public int getCount() {
			// 365 << 1 is 730 pages, with the centre at index 365.
			return (TOTAL_PAGES << 1);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
	        return view.equals(object);
		}
		
		/**
		 * Returning POSITION_NONE makes every notifyDataSetChanged discard all live pages and
		 * rebuild them through instantiateItem. That rebuild is how new data and a new sort order
		 * reach the screen.
		 */
		@Override
		public int getItemPosition(Object object) {
	        return POSITION_NONE;
	    }
	}

	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme has to be applied before super.onCreate so the activity's views are created
		// with it.
		MainApplication.setTheme(this);

		super.onCreate(savedInstanceState);
		
		// When the synchroniser broadcasts a refresh, all pages are rebuilt from the database.
		registerReceiver(refreshReceiver, new IntentFilter(SiteSynchronizer.REFRESH_EVENT));
		db = ((MainApplication) getApplication()).getDatabase();

		calendar = Calendar.getInstance();
		Bundle extras = getIntent().getExtras(); 
		// Extras are optional; month is passed straight to Calendar.set, so it must be 0-based.
		if(extras != null)
		    calendar.set(extras.getInt("year"),extras.getInt("month"), extras.getInt("day"));
		
	    calendarSelected = (Calendar)calendar.clone();
	    
	    viewPager = new ViewPager(this);
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Re-derived from the centre date on every page change, in the same way
				// instantiateItem derives page dates.
				calendarSelected = (Calendar)calendar.clone();
				calendarSelected.add(Calendar.DAY_OF_YEAR, pos-TOTAL_PAGES);
			}
	    });
		
	    viewPager.setAdapter(pagesAdapter);
	    // Keeps three pages alive on each side, so up to seven day cursors can be open at once.
	    viewPager.setOffscreenPageLimit(3);
	    // Starts on the centre page, which is the date from the extras or today.
	    viewPager.setCurrentItem(TOTAL_PAGES);
	    setContentView(viewPager);
	    setTitle(R.string.app_name);
	}

	@Override
	public void onDestroy() {
		try {
			// Any exception from unregistering is swallowed, so onDestroy always reaches
			// super.onDestroy.
			unregisterReceiver(refreshReceiver);
		} catch (Exception ex) {}
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // The header shows the food or dish title of the long-pressed row, read from its bound
        // view rather than from the database.
        String selectedWord = ((TextView)info.targetView.findViewById(R.id.meal_item_title)).getText().toString();
        
		menu.setHeaderTitle(selectedWord);
	
		// Inflate the menu from xml.
		getMenuInflater().inflate(R.menu.meal_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Unknown menu ids fall through the switch and report false.
	    boolean success = false;
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		
		case R.id.edit_weight_menu:
			// The row id from the context menu is the vm_meal id, because the page query aliases
			// id as _id.
			editItemWeightDialog(info.id);
			success = true;
			break;
		case R.id.edit_time_menu:
			// Stored before showDialog so that onPrepareDialog and onTimeSet can find which row to
			// change.
			timePickerDialogArgs.putLong("id", info.id);
			// SQLite datetime() returns "yyyy-MM-dd HH:mm:ss", which the pattern below parses; for
			// example "2020-03-04 13:05:00" becomes 13:05 on that day.
			Cursor c = db.rawQuery("select datetime(record_date) AS record_date from vm_meal where id = ?", new String[] {String.valueOf(info.id)});
			c.moveToFirst();
			String dateStr = c.getString(0);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            Date dateSelected;
			try {
				dateSelected = df.parse(dateStr);
			} catch (ParseException e) {
				// If the stored value cannot be parsed, the time dialog falls back to the date of
				// the page on screen.
				dateSelected = calendarSelected.getTime();
			}
			timePickerDialogArgs.putLong("date", dateSelected.getTime());
			c.close();
			showDialog(TIME_DIALOG_ID);
			success = true;
			break;
		case R.id.deletemenu:
		    String str = getResources().getString(R.string.delete_food);
	        // The title fills the %s placeholder of the delete_food string resource.
	        c = db.rawQuery("select title from vm_meal where id = ?", new String[] {String.valueOf(info.id)});
		    c.moveToFirst();
            String title = String.format(str, c.getString(0));
            c.close();
		    AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(title)
				.setCancelable(true)
				.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_dialog_alert))
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	ContentValues cv = new ContentValues();
				    	// Status 2 marks the row as deleted. TableUpdateTask then drops it from
				    	// vm_meal, and from meal too if it was never synced.
				    	cv.put("status", 2);
				    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				    	// status_change is GMT time with the millisecond count padded to three
				    	// digits, e.g. 5 ms gives "...:07.005".
				    	String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
				    	cv.put("status_change", date);
				    	cv.put("id", info.id);
				    	new TableUpdateTask().execute(new ContentValues[] {cv});
				    } 
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    } 
				}).create();
		    dlg.show();
			success = true;
			break;
		case R.id.sort_by_time_menu:
			// Choosing the same key again flips its direction, while switching to another key
			// always starts ascending. The same pattern is used for title and energy below.
			if (sort == "record_date asc")
			    sort = "record_date desc";
			else
			    sort = "record_date asc";
			// Pages are rebuilt, so every live page re-runs its query with the new order.
			pagesAdapter.notifyDataSetChanged();
			success = true;
			break;
		case R.id.sort_by_title_menu:
			if (sort == "title asc")
			    sort = "title desc";
			else
			    sort = "title asc";
			pagesAdapter.notifyDataSetChanged();
			success = true;
			break;

		case R.id.sort_by_energy_menu:
			if (sort == "energy asc")
			    sort = "energy desc";
			else
			    sort = "energy asc";
			pagesAdapter.notifyDataSetChanged();
			success = true;
			break;
		}
	    return success;
	}
	
	/**
	 * Opens a numeric prompt pre-filled with the row's current quantity and, on save, queues an
	 * update that sets the new quantity and marks the row as changed (status 1).
	 */
	private void editItemWeightDialog(final long id) {
	    final EditText input = new EditText(this);
	    input.setHint(R.string.food_select_weight);
	    input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    input.setFilters(new InputFilter[] {
	    	    new DecimalDigitsInputFilter(5,2)
	    	});
	    // If the row is missing, the dialog opens with an empty title and an empty field.
	    Cursor c = db.rawQuery("select title, quantity from vm_meal where id = ?", new String[] {String.valueOf(id)});
	    String title = "";
	    if (c.moveToFirst()) {
	    	title = c.getString(0);
		    input.setText(c.getString(1));
	    }
	    c.close();
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(title)
			.setView(input)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	ContentValues cv = new ContentValues();
			    	try {
				    	// Parsing is done before any other value is set, so non-numeric input
				    	// sends no update and only shows the toast.
				    	cv.put("quantity", Double.valueOf(input.getText().toString()));
				    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				    	String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
				    	cv.put("status", 1);
				    	cv.put("status_change", date);
				    	cv.put("id", id);
				    	new TableUpdateTask().execute(new ContentValues[] {cv});
			    	}
			    	catch (NumberFormatException ex) {
			    		input.requestFocus();
			    		Toast.makeText(input.getContext(), R.string.error_not_a_number, Toast.LENGTH_SHORT).show();
			    	}
			    } 
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    } 
			}).create();
		// Forces the soft keyboard open so the number can be typed at once.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    dlg.show();
	}

	
	/**
	 * Builds one day's page. An empty day shows a message with the header added to the page
	 * itself; otherwise the list gets the header, a totals footer and a cursor adapter. The cursor
	 * stays open for the life of the page and is closed in destroyItem.
	 */
	private View createPage(Calendar cal) {
		final String[] args = new String[] {DateFormat.format("yyyy-MM-dd", cal).toString()};
		// meal_date is matched as a "yyyy-MM-dd" string, the format SQLite's date() gives when
		// vm_meal rows are built.
		Cursor c = db.rawQuery("select id as _id, meal_time, title, quantity, proteins, fats, carbohydrates, water, energy from vm_meal where meal_date = ? order by " + sort, args);
		ViewGroup page = (ViewGroup)getLayoutInflater().inflate(R.layout.meal_page, null);
		View header = getLayoutInflater().inflate(R.layout.meal_header, null);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping a page's date header opens the date picker.
				showDialog(DATE_DIALOG_ID);
			}
			
		});
		TextView t = (TextView)header.findViewById(R.id.meal_date);
		t.setText(DateFormat.format("d MMMM, yyyy", cal.getTime()));
		
		View footer = getLayoutInflater().inflate(R.layout.meal_footer, null);
		Button add_button = (Button)page.findViewById(R.id.meal_add_button);
		add_button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent insert = new Intent(getApplicationContext(), FoodSearchActivity.class);
				// The chosen food or dish comes back in onActivityResult under request code
				// INSERT.
				startActivityForResult(insert, INSERT);
			}
		});
		
		TextView empty_msg = (TextView)page.findViewById(R.id.meal_empty);
		empty_msg.setMovementMethod(ScrollingMovementMethod.getInstance());
		TableRow total = (TableRow)footer.findViewById(R.id.meal_item_total_row);
		ListView list = (ListView)page.findViewById(R.id.meal_list);
		// An empty result closes the cursor right away, which is why destroyItem skips lists that
		// have no adapter.
		if (!c.moveToFirst()) {
			c.close();
			list.setVisibility(View.GONE);
			empty_msg.setVisibility(View.VISIBLE);
			
			//Add header to page
			page.addView(header, 0);
		}
		else {
			// The sums use the same date argument and return one row, and nutrients of all rows
			// for that day are added up.
			Cursor total_c = db.rawQuery("select sum(proteins) as proteins, sum(fats) as fats, sum(carbohydrates) as carbohydrates, sum(water) as water, sum(energy) as energy from vm_meal where meal_date = ?", args);
			total_c.moveToFirst();
			TextView txt = (TextView)total.findViewById(R.id.meal_item_total_proteins);
			txt.setText(String.format("%.2f", total_c.getDouble(0)));
			TextView txt1 = (TextView)total.findViewById(R.id.meal_item_total_fats);
			txt1.setText(String.format("%.2f", total_c.getDouble(1)));
			TextView txt2 = (TextView)total.findViewById(R.id.meal_item_total_carbs);
			txt2.setText(String.format("%.2f", total_c.getDouble(2)));
			TextView txt3 = (TextView)total.findViewById(R.id.meal_item_total_water);
			txt3.setText(String.format("%.2f", total_c.getDouble(3)));
			TextView txt4 = (TextView)total.findViewById(R.id.meal_item_total_energy);
			txt4.setText(String.format("%.2f", total_c.getDouble(4)));
			total_c.close();
			
			// Both views are added before setAdapter, so the list wraps the adapter in a
			// HeaderViewListAdapter. The false flag makes them non-selectable.
			list.addHeaderView(header, null, false);
			list.addFooterView(footer, null, false);
		    adapter = new
		    		SimpleCursorAdapter(this, R.layout.meal_item,
		    				c,
		    new String[] {"meal_time", "title", "quantity", "proteins", "fats", "carbohydrates", "water", "energy"},
		    new int[] {R.id.meal_item_time, R.id.meal_item_title, R.id.meal_item_weight, R.id.meal_item_proteins, R.id.meal_item_fats, R.id.meal_item_carbs, R.id.meal_item_water, R.id.meal_item_energy});
		    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor c, int column) {
					// Time and title keep the default text binding. Every other column is shown
					// with two decimals; for example, 12.5 is shown as "12.50".
					if (column == c.getColumnIndex("meal_time") || column == c.getColumnIndex("title"))
						return false;
					((TextView)view).setText(String.format("%.2f", c.getFloat(column)));
					return true;
				}
				
		    });
		    list.setAdapter(adapter);
		    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The id here is the _id of the tapped row, the same one used for context menu
					// edits.
					editItemWeightDialog(id);
				}
		    	
		    });
			// Long press on a row opens the meal_list context menu built in onCreateContextMenu.
			registerForContextMenu(list);
			empty_msg.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
	    }

		return page;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
	    	case (INSERT): {
	    		if (resultCode == Activity.RESULT_OK) {
	                ContentValues v = new ContentValues();
	    		    // A non-zero "food" extra means a single food was picked; otherwise the row
	    		    // refers to the "dish" extra.
	    		    long code = data.getLongExtra("food", 0);
	    		    if (code != 0)
	    		    	v.put("food", code);
	    		    else v.put("dish", data.getLongExtra("dish", 0));
	    		    Calendar now = Calendar.getInstance();
	    		    // The new meal is placed on the page's day at the current time of day.
	    		    // Milliseconds are taken from calendarSelected as they stand.
	    		    calendarSelected.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
	    		    calendarSelected.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
	    		    calendarSelected.set(Calendar.SECOND, now.get(Calendar.SECOND));
	    		    // record_date uses the local time zone, while status_change below uses GMT.
	    		    String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendarSelected.get(Calendar.MILLISECOND)), calendarSelected).toString();
	    		    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    			v.put("record_date", date);
	    			v.put("quantity", data.getDoubleExtra("value", 0));
	    			// Status 0 marks a freshly inserted row.
	    			v.put("status", 0);
	    			v.put("status_change", DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString());
	    			new TableInsertTask().execute(new ContentValues[] {v});
	    		}
	    	}
	    }
	    
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TIME_DIALOG_ID:
			Date curDate = new Date(timePickerDialogArgs.getLong("date"));
			((TimePickerDialog) dialog).updateTime(curDate.getHours(), curDate.getMinutes());
			break;
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(calendarSelected.get(Calendar.YEAR), calendarSelected.get(Calendar.MONTH), calendarSelected.get(Calendar.DAY_OF_MONTH));
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		super.onCreateDialog(id, args);

		Dialog dialog = null;
		switch(id) {
		case DATE_DIALOG_ID:
	        DatePickerDialog.OnDateSetListener onDateSetListener = 
	        		new DatePickerDialog.OnDateSetListener() {
	            public void onDateSet(DatePicker view, int year, 
	                                  int monthOfYear, int dayOfMonth) {
				    // Moves the centre date to the chosen day and installs a new adapter, so the
				    // pager re-centres on position TOTAL_PAGES around that day.
				    calendar.set(Calendar.YEAR, year);
				    calendar.set(Calendar.MONTH, monthOfYear);
				    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				    calendarSelected = (Calendar)calendar.clone();
				    pagesAdapter = new PagesAdapter();
				    viewPager.setAdapter(pagesAdapter);
					viewPager.setOffscreenPageLimit(3);
				    viewPager.setCurrentItem(TOTAL_PAGES);
	            }
	        };
	        dialog = new DatePickerDialog(this,
	                    onDateSetListener,
	                    calendarSelected.get(Calendar.YEAR),
	                    calendarSelected.get(Calendar.MONTH),
	                    calendarSelected.get(Calendar.DAY_OF_MONTH));
	        break;
	    case TIME_DIALOG_ID:
			// Only the starting time comes from here; onPrepareDialog resets it on later shows.
			Date curDate = new Date(timePickerDialogArgs.getLong("date"));
	        dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker v, int hour, int minute) {
					// Keeps the row's original day and seconds, changes only hour and minute, and
					// writes zero milliseconds.
					Date dateSelected = new Date(timePickerDialogArgs.getLong("date"));
					ContentValues cv = new ContentValues();
	                dateSelected.setHours(hour);
	                dateSelected.setMinutes(minute);
	                String newDate = DateFormat.format("yyyy-MM-dd kk:mm:ss.000", dateSelected).toString();
	                cv.put("record_date", newDate);
			    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			    	cv.put("status_change", DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString());
			    	cv.put("status", 1);
                    cv.put("id", timePickerDialogArgs.getLong("id"));
					new TableUpdateTask().execute(new ContentValues[] {cv});
				}
	        	
	        }, curDate.getHours(), curDate.getMinutes(), true);
	        // Only the time dialog is set cancelable here.
	        dialog.setCancelable(true);

		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.meal_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(applyMenuChoice(item))
			return true;
		
		return super.onOptionsItemSelected(item);
	} 
	
	/**
	 * Public so menu choices can be applied outside onOptionsItemSelected; it returns true only
	 * for the search and calendar items.
	 */
	public boolean applyMenuChoice(MenuItem item) {
	  switch (item.getItemId()) {
	    case R.id.searchmenu:
		    startActivityForResult(new Intent(getApplicationContext(), FoodSearchActivity.class), INSERT);
	        return true;
	    case R.id.calendarmenu:
		    showDialog(DATE_DIALOG_ID);
	    	return true;
	  }
	
	  return false;
	}
	
	/**
	 * Inserts a new meal row and its vm_meal row in one transaction on a background thread, then
	 * rebuilds the pages on the UI thread.
	 */
	private class TableInsertTask extends AsyncTask<ContentValues, Void, Void> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(MealActivity.this, R.string.saving, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Void doInBackground(ContentValues... params) {
			ContentValues cv = params[0];
			db.beginTransaction();
			try {
				// insertOrThrow gives the new row id, which both the vm_meal insert and the in_use
				// increment depend on.
				long id = db.insertOrThrow("meal", null, cv);
				
				// Food rows store nutrients per 100 units, so for protein 20 and quantity 150 the
				// meal gets 20*150/100 = 30. A dish sums food value × part quantity / dish yield ×
				// meal quantity / 100; for example, 10*200/500*250/100 = 10. Each %1$s becomes "
				// and m.id = ? ", and %% gives the literal % that strftime needs, so there are two
				// binds, both the id.
				db.execSQL("insert into vm_meal " + 
					String.format(" SELECT m.id, m.record_date, \t date(m.record_date) as meal_date, \t strftime('%%H:%%M', m.record_date) AS meal_time, \t f.title, \t m.quantity, \t cast(f.proteins as real) * cast(m.quantity as real) / 100 as proteins, \t cast(f.fats as real) * cast(m.quantity as real) / 100 as fats, \t cast(f.carbohydrates as real) * cast(m.quantity as real) / 100 as carbohydrates, \t cast(f.water as real) * cast(m.quantity as real) / 100 as water, \t cast(f.energy as real) * cast(m.quantity as real) / 100 as energy \tFROM meal m \tJOIN food f ON f.id = m.food \tWHERE m.status < 2 %1$s \tUNION \tSELECT m.id, m.record_date, \t date(m.record_date) as meal_date, \t strftime('%%H:%%M', m.record_date) AS meal_time, \t du.title as title, \t m.quantity, \t sum(cast(fo.proteins as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as proteins, \t sum(cast(fo.fats as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as fats, \t sum(cast(fo.carbohydrates as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as carbohydrates, \t sum(cast(fo.water as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as water, \t sum(cast(fo.energy as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as energy \tFROM meal m \tJOIN dish f ON f.id = m.dish \tJOIN dish_food df ON df.dish = f.id and df.status < 2 \tJOIN dish_users du ON du.id = f.dish_user \tJOIN food fo ON fo.id = df.food \tWHERE m.status < 2 %1$s \tGROUP BY m.id, f.record_date, m.record_date, du.title, m.quantity ", " and m.id = ? "),
					new String[] {String.valueOf(id), String.valueOf(id)});
				
				db.execSQL("update food set in_use = in_use + 1 where id = ?", new String[] {String.valueOf(cv.getAsInteger("food"))});
				db.setTransactionSuccessful();
			}
			catch (SQLException ex)
			{
				// On an SQL error the report goes to ACRA and the transaction is never marked
				// successful, so endTransaction rolls it back.
				ACRA.getErrorReporter().handleException(ex);
			}
			finally {
				db.endTransaction();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pagesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies a change to one meal row, drops it if needed, and rebuilds its vm_meal row, all in
	 * one transaction. The "id" entry names the row and is removed before the update, so it is not
	 * written as a column.
	 */
	private class TableUpdateTask extends AsyncTask<ContentValues, Void, Void> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(MealActivity.this, R.string.saving, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Void doInBackground(ContentValues... params) {
			ContentValues cv = params[0];
			long id = cv.getAsLong("id");
			cv.remove("id");
			db.beginTransaction();
			try {
				// The other values in cv (quantity, record_date or status, plus status_change)
				// come from whichever dialog queued the task.
				db.update("meal", cv, "id = ?", new String[] {String.valueOf(id)});
				// A row deleted before it ever reached the server is dropped outright.
				db.delete("meal", "server_id is null and status = 2 and id = ?", new String[] {String.valueOf(id)});
				// The old view row is always removed. The re-insert filters on status < 2, so a
				// deleted meal gets no new vm_meal row.
				db.delete("vm_meal", "id = ?", new String[] {String.valueOf(id)});
				db.execSQL("insert into vm_meal " + 
					String.format(" SELECT m.id, m.record_date, \t date(m.record_date) as meal_date, \t strftime('%%H:%%M', m.record_date) AS meal_time, \t f.title, \t m.quantity, \t cast(f.proteins as real) * cast(m.quantity as real) / 100 as proteins, \t cast(f.fats as real) * cast(m.quantity as real) / 100 as fats, \t cast(f.carbohydrates as real) * cast(m.quantity as real) / 100 as carbohydrates, \t cast(f.water as real) * cast(m.quantity as real) / 100 as water, \t cast(f.energy as real) * cast(m.quantity as real) / 100 as energy \tFROM meal m \tJOIN food f ON f.id = m.food \tWHERE m.status < 2 %1$s \tUNION \tSELECT m.id, m.record_date, \t date(m.record_date) as meal_date, \t strftime('%%H:%%M', m.record_date) AS meal_time, \t du.title as title, \t m.quantity, \t sum(cast(fo.proteins as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as proteins, \t sum(cast(fo.fats as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as fats, \t sum(cast(fo.carbohydrates as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as carbohydrates, \t sum(cast(fo.water as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as water, \t sum(cast(fo.energy as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as energy \tFROM meal m \tJOIN dish f ON f.id = m.dish \tJOIN dish_food df ON df.dish = f.id and df.status < 2 \tJOIN dish_users du ON du.id = f.dish_user \tJOIN food fo ON fo.id = df.food \tWHERE m.status < 2 %1$s \tGROUP BY m.id, f.record_date, m.record_date, du.title, m.quantity ", " and m.id = ? "),
					new String[] {String.valueOf(id), String.valueOf(id)});
				
				db.execSQL("update food set in_use = in_use + 1 where id = ?", new String[] {String.valueOf(cv.getAsInteger("food"))});
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pagesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; it rebuilds all pages so synced data
	 * shows up.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pagesAdapter.notifyDataSetChanged();
		}
	};

}
