/*
 * Shows one day's meal records from the database as a list, with a header that shows the date and
 * a footer that holds an add button and the day's nutrient totals. The field calendar holds the
 * selected day. Intent extras, swipes and the date picker change it, and each change builds a new
 * page with createPage and swaps it into the ViewFlipper in place of the old one. Edits and
 * deletions change a meal row's quantity, status and status_change rather than removing the row.
 * New rows come back from FoodSearchActivity through onActivityResult, which broadcasts the
 * refresh event that this activity also listens for. The sort field supplies the order clause of
 * every page query.
 */
package com.galmetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.acra.ErrorReporter;

public class MealView extends Activity implements View.OnTouchListener {
	/**
	 * DATE_DIALOG_ID is the key passed to showDialog, and INSERT is the request code that
	 * onActivityResult checks.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int INSERT = 1;
	static final int REFRESH = 0;
	
	/**
	 * Opened in onCreate; every query, update and insert in this activity goes through it.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Holds the cursor of the page now shown, so createPage can close that cursor when it builds
	 * the next page with rows.
	 */
	private SimpleCursorAdapter adapter = null;
	/**
	 * The selected day. Only its year, month and day feed the queries, while its time fields stay
	 * as getInstance set them.
	 */
	private Calendar calendar;
	private ViewFlipper vf;
	
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private GestureDetector gestureDetector;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. On each refresh event it rebuilds the
	 * page, so rows added here or by the synchronizer appear.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        reloadCurrentView();
	    }
	};
	
	/**
	 * Concatenated into the order by clause of createPage. onContextItemSelected sets it to one of
	 * six literal column-and-direction pairs.
	 */
	private String sort = "record_date asc";
	
	@Override 
	protected void onDestroy()
	{
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Registration must pair with the unregister in onDestroy.
		this.registerReceiver(refreshReceiver, new IntentFilter(SiteSynchronizer.REFRESH_EVENT));
		db = Database.create(getApplicationContext());
		
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		// onTouch feeds this detector, and MyGestureListener turns flings into day changes.
		gestureDetector = new GestureDetector(new MyGestureListener());
		
		calendar = Calendar.getInstance();
		    
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The month extra is zero-based, as Calendar.set expects. A key missing from the
			// bundle reads as 0.
			calendar.set(extras.getInt("year"), extras.getInt("month"), extras.getInt("day"));
		}
		
		// The flipper holds a single page at a time; every day change adds a new page and removes
		// the old one.
		vf = new ViewFlipper(this);
		setContentView(vf);
		vf.setOnTouchListener(this);
		
		LinearLayout page = createPage();
		vf.addView(page);
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // Every touch on the flipper, header, footer and list is routed here, so a fling anywhere
	    // on the page changes the day.
	    if (event == null) {
	        return false;
	    }
	    boolean consumed = gestureDetector.onTouchEvent(event);
	    // Only the flipper itself reports the gesture as consumed. Other views get false, so their
	    // own click and scroll handling still runs.
	    if (v != vf) {
	    	return false;
	    }
	    return consumed;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meal_list, menu);
		menu.setHeaderTitle(R.string.meal_tab);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row's _id, which createPage aliases from the id column of v_meal.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
            case R.id.editmenu:
            	editItemDialog(info.id);
            	return true;
            case R.id.deletemenu:
            	String str = getResources().getString(R.string.delete_food);
            	// Reads the title for the dialog caption. The cursor is closed right after create,
            	// because the title has already been read.
            	Cursor c = db.rawQuery("select title from v_meal where id = ?", new String[] {
            		String.valueOf(info.id)
            	});
            	c.moveToFirst();            	
            	AlertDialog dlg = new AlertDialog.Builder(this)
            		.setTitle(String.format(str, c.getString(0)))
            		.setCancelable(true)
            		.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_dialog_alert))
            		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
               			public void onClick(DialogInterface dialog, int which) {
               				ContentValues cv = new ContentValues();
               				// Status 2 marks the row as deleted. The row itself stays, and
               				// status_change records when the status changed, in GMT.
               				cv.put("status", 2);
               				Calendar calendar = Calendar.getInstance(TimeZone
									.getTimeZone("GMT"));
			        		// Milliseconds are padded to three digits, so 7 ms gives "...:ss.007".
			        		// The digits pass through DateFormat as literal text.
			        		final CharSequence date =
			        			DateFormat.format("yyyy-MM-dd kk:mm:ss."+String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar);
			        		cv.put("status_change", date.toString());
               				db.update("meal", cv, "id=?", new String[] {
        			            String.valueOf(info.id)
			        		});
               				reloadCurrentView();
               			}
            		})
            		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               			public void onClick(DialogInterface dialog, int which) {
               				
               			}
            		})
            		.create();
            	c.close();
            	dlg.show();
            	return true;
            case R.id.sort_by_title_menu:
            	// Each sort item flips its column to descending if that column is already
            	// ascending, and otherwise sets it ascending. For example, "record_date asc"
            	// becomes "record_date desc", while choosing title from there gives "title asc".
            	if (sort == "title asc") {
            		sort = "title desc";
            	} else {
            		sort = "title asc";
            	}
            	reloadCurrentView();
            	return true;
            case R.id.sort_by_energy_menu:
            	if (sort == "energy asc") {
            		sort = "energy desc";
            	} else {
            		sort = "energy asc";
            	}
            	reloadCurrentView();
            	return true;
            case R.id.sort_by_time_menu:
            	if (sort == "record_date asc") {
            		sort = "record_date desc";
            	} else {
            		sort = "record_date asc";
            	}
            	reloadCurrentView();
            	return true;
		}
		return false;
	}
	
	/**
	 * Opens a dialog preloaded with the row's quantity. Saving writes the new quantity with status
	 * 1 and a GMT status_change, then rebuilds the page.
	 */
	private void editItemDialog(final long id) {
    	final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    	
    	Cursor c = db.rawQuery("select title, quantity from v_meal where id = ?", new String[] {
    		String.valueOf(id)
    	});
    	c.moveToFirst();
    	// The stored quantity text becomes the starting value, so the user edits the current
    	// amount.
    	input.setText(c.getString(1));
    	
    	AlertDialog.Builder dlg = new AlertDialog.Builder(this)
    		.setTitle(c.getString(0))
    		.setMessage(R.string.food_select_weight)
    	    .setView(input)
    	    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	ContentValues cv = new ContentValues();
    	        	// The number input type restricts the keys, but an empty field still reaches
    	        	// Double.valueOf; then a toast shows and nothing is saved.
    	        	try {
    	        		cv.put("quantity", Double.valueOf(input.getText().toString()));
    	        	} catch (NumberFormatException e) {
    	        		Toast.makeText(input.getContext(), R.string.error_not_a_number, Toast.LENGTH_SHORT).show();
    	        		return;
    	        	}
        			Calendar calendar = Calendar.getInstance(TimeZone
						.getTimeZone("GMT"));
	        		final CharSequence date =
	        			DateFormat.format("yyyy-MM-dd kk:mm:ss."+String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar);
	        		// Status 1 marks the row as edited, which sets it apart from 0 for inserted
	        		// rows and 2 for deleted ones.
	        		cv.put("status", 1);
        			cv.put("status_change", date.toString());
	        		db.update("meal", cv, "id=?", new String[] {
			            String.valueOf(id)
	        		});
	        		reloadCurrentView();
    	        }
    	    })
    	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	
    	        }
    	    });
    	 // Title and quantity are already read into the builder, so the cursor can be closed
    	 // before the dialog shows.
    	 c.close();
    	 dlg.show();
    }
	
	private void reloadCurrentView() {
		// Appends the rebuilt page after the old one, removes the old page at index 0, and shows
		// the page that remains. This keeps the same selected day and the current sort.
		LinearLayout page = createPage();
		vf.addView(page);
		vf.removeViewAt(0);
    	vf.showNext();
	}
	
	private android.widget.LinearLayout createPage() {
		// meal_date is compared for equality with this text, so rows match only if their meal_date
		// is stored in the same yyyy-MM-dd form.
		final String[] args = new String[] {
			DateFormat.format("yyyy-MM-dd", calendar).toString()
        };
		// This cursor becomes the adapter's cursor when the day has rows, and it is closed right
		// away when the day is empty.
		Cursor c = db.rawQuery(
				"select id as _id, meal_time, title, quantity, proteins, fats, " +
				"carbohydrates, water, energy from v_meal where meal_date = ? order by " + sort,
        		args
        );
		
        LinearLayout page = (LinearLayout)getLayoutInflater().inflate(R.layout.meal_page, null);
        
		final LinearLayout header =	(LinearLayout)getLayoutInflater().inflate(R.layout.meal_header, null);
        // Tapping the date header opens the picker, and onDateSet rebuilds the page for the chosen
        // day.
        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(DATE_DIALOG_ID);
            }
        });
        header.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return (v == header);
			}
        });
        // Flings on the header also reach the gesture detector.
        header.setOnTouchListener(this);
        
        TextView dateView = (TextView) header.findViewById(R.id.meal_date);
        dateView.setText(DateFormat.format("d MMMM, yyyy", calendar.getTime()));
        
        final LinearLayout footer = (LinearLayout)getLayoutInflater().inflate(R.layout.meal_footer, null);
        footer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return (v == footer);
			}
        });
        footer.setOnTouchListener(this);
        
        Button add_button = (Button) footer.findViewById(R.id.meal_add_button);
        add_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent insert = new Intent(getApplicationContext(), FoodSearchActivity.class);
                // The chosen food or dish returns through onActivityResult under the INSERT
                // request code.
                startActivityForResult(insert, INSERT);
	        }
	    });

    	TextView empty_msg = (TextView) page.findViewById(R.id.meal_empty);
        TableRow total = (TableRow) footer.findViewById(R.id.meal_item_total_row);
        
        // With no rows there is no list content, so the header and footer go straight into the
        // page, one above and one below it. The totals row is hidden, and the empty message shows.
        if (!c.moveToFirst()) {
        	c.close();
        	total.setVisibility(View.GONE);
        	empty_msg.setVisibility(View.VISIBLE);
        	page.addView(header, 0);
            page.addView(footer);
        } else {         	
        	empty_msg.setVisibility(View.GONE);
        	// Sums the nutrients over the same day with the same args, so the totals cover exactly
        	// the listed rows.
        	Cursor total_c = db.rawQuery(
            		"select sum(proteins) as proteins, sum(fats) as fats, sum(carbohydrates) as carbohydrates, "
                    + "sum(water) as water, sum(energy) as energy from v_meal where meal_date = ?",
            		args
            );
	        total_c.moveToFirst();
	        TextView txt = (TextView)total.findViewById(R.id.meal_item_total_proteins); 
	        // Two decimals, so 12.5 shows as "12.50". The decimal separator follows the default
	        // locale.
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
	        total.setVisibility(View.VISIBLE);
        	
        	ListView list = (ListView)page.findViewById(R.id.meal_list);
            // The header and footer are added before setAdapter, which older ListView versions
            // require.
            list.addHeaderView(header);
            list.addFooterView(footer);
            list.setOnTouchListener(this);
            
            // The page shown before goes; its cursor goes with it.
            if (adapter != null)
            	adapter.getCursor().close();
            // The adapter keeps c open for as long as the page is shown. createPage closes it on
            // the next rebuild.
            adapter = new SimpleCursorAdapter(
            		getApplicationContext(), 
            		R.layout.meal_item, 
            		c,
            		new String[]{ "meal_time", "title", "quantity", "proteins", "fats", 
            					  "carbohydrates", "water", "energy" }, 
            		new int[]{ R.id.meal_item_time, R.id.meal_item_title, R.id.meal_item_weight, 
            				   R.id.meal_item_proteins, R.id.meal_item_fats, R.id.meal_item_carbs,
            				   R.id.meal_item_water, R.id.meal_item_energy }
            );
            
            // Every column except title, meal_time included, shows as a float with two decimals;
            // for example, a quantity of 150 shows "150.00". Returning false for title leaves it
            // to the default text binding.
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					if (columnIndex != cursor.getColumnIndex("title")) {
						TextView textView = (TextView)view;
						textView.setText(String.format("%.2f", cursor.getFloat(columnIndex)));
						return true;
					}
					return false;
				}
			});
            
            list.setAdapter(adapter);
            // The id passed here is the row's _id, which opens the same edit dialog as the context
            // menu.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> v, View current, int pos, long id) {
                    editItemDialog(id);
                }
            });
            
            // A long press on a row opens the menu inflated in onCreateContextMenu.
            registerForContextMenu(list);
        }
		return page;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests, or cancelled searches, are ignored.
        if (requestCode == INSERT && resultCode == RESULT_OK) {
        	ContentValues values = new ContentValues();
        	// A nonzero food extra wins. Otherwise the dish extra is stored, and 0 means the extra
        	// was absent.
        	long code = data.getLongExtra("food", 0);
        	if (code != 0) {
        		values.put("food", code);
        	} else {
        		values.put("dish", data.getLongExtra("dish", 0));
        	}
        	// record_date takes the selected day, so the new row belongs to the page being viewed.
        	// Its time of day comes from the calendar's own fields.
        	final CharSequence date =
        		DateFormat.format("yyyy-MM-dd kk:mm:ss."+String.format(Locale.US, "%03d", this.calendar.get(Calendar.MILLISECOND)), this.calendar);
        	// status_change uses the current GMT time, as the edit and delete paths do.
        	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    		values.put("record_date", date.toString());
    		// A missing value extra stores a quantity of 0.
    		values.put("quantity", data.getDoubleExtra("value", 0));
    		values.put("status", 0);
    		values.put("status_change", 
    				DateFormat.format("yyyy-MM-dd kk:mm:ss."+String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), 
    				calendar).toString());
    		// insert returns -1 on failure. The failure is sent through the ACRA reporter, and the
    		// user sees no message.
    		if (db.insert("meal", null, values) == -1) {
    			ErrorReporter.getInstance().handleException(new Exception("Can't insert into meal table"));
    		}
    		// refreshReceiver gets this broadcast and rebuilds the page, so the new row shows.
    		final Intent refresh = new Intent(SiteSynchronizer.REFRESH_EVENT);
            sendBroadcast(refresh);
        }
    }

	/**
	 * The activity caches a dialog after its first creation. Later openings are set to calendar
	 * in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DATE_DIALOG_ID yields null.
		DatePickerDialog dialog = null;
		switch (id) {
        	case DATE_DIALOG_ID:
        		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
	        		public void onDateSet(
	        			DatePicker view,
	        			int year,
	        			int monthOfYear,
	        			int dayOfMonth
	        		) {
	        			// Only the date fields change, then the page is swapped the same way
	        			// reloadCurrentView does it.
	        			calendar.set(Calendar.YEAR, year);
	        			calendar.set(Calendar.MONTH, monthOfYear);
	        			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	        			
	        			LinearLayout page = createPage();
	        			vf.addView(page);
	        			vf.removeViewAt(0);
	        			vf.showNext();
	        		}
	        	};
	        	
	        	dialog = new DatePickerDialog(
	        		this,
	        		onDateSetListener,
	        		calendar.get(Calendar.YEAR),
	        		calendar.get(Calendar.MONTH),
	        		calendar.get(Calendar.DAY_OF_MONTH)
	        	);
	        	break;
        }
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DATE_DIALOG_ID)
			((DatePickerDialog) dialog).updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meal_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that applyMenuChoice doesn't handle fall through to the default handling.
		return applyMenuChoice(item) 
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the options menu. The search item starts the same INSERT request as the footer's add
	 * button.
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
	 * Turns horizontal flings into a move of one day forward or back, and rebuilds the page with a
	 * slide animation.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distances are in pixels and velocity in pixels per second. A drag 150 px to the left at
		 * 300 px/s with 40 px of vertical drift counts as a move to the next day.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event lets the detector go on tracking the gesture, so that it can
			// report onFling.
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			if (e1 == null || e2 == null) return false;
			// More than 250 px of vertical travel counts as a scroll, not a swipe.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// The next day's page is appended after the current one, the current page at index
				// 0 is removed, and the slide-left animations play.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				LinearLayout page = createPage();
    			vf.addView(page);
    			vf.removeViewAt(0);
				vf.setInAnimation(slideLeftIn);
				vf.setOutAnimation(slideLeftOut);
				vf.showNext();
				return true;
				
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// The previous day's page goes in at index 0, the old page (now last) is removed,
				// and showPrevious plays the slide-right animations.
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				LinearLayout page = createPage();
    			vf.addView(page, 0);
    			vf.removeViewAt(vf.getChildCount() - 1);
				vf.setInAnimation(slideRightIn);
				vf.setOutAnimation(slideRightOut);
				vf.showPrevious();
				return true;
			}
			return false;
		}
	}
}
