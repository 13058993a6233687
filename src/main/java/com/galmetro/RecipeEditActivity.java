/*
 * Lets the user create or edit a recipe by working on a fresh dish row with status 2, linked to a
 * dish_users row; the dish_users row is new when no extras arrive, or taken from the "id" extra.
 * In edit mode the foods of the user's current primary dish, those with status below 2, are copied
 * into that working dish, so the list, the quantity dialog, deletes and FoodSearchActivity results
 * all change only rows keyed by DishId. Save checks the title and yield, then in one transaction
 * renames dish_users, makes the working dish the only primary one and rebuilds its vm_recipe row.
 * If the activity is destroyed before saving, onDestroy removes the working dish, its foods and
 * its cache row, plus the dish_users row in add mode; the fields DishId, DishUserId, mode and
 * saved carry this state between the callbacks.
 */
package com.galmetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetro.util.DecimalDigitsInputFilter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.acra.ACRA;

public class RecipeEditActivity extends Activity {

	/**
	 * Request codes matched in onActivityResult; INSERT is the one used to start
	 * FoodSearchActivity, and a RESULT_OK under either code reloads the list.
	 */
	static final int REFRESH = 0;
	static final int INSERT = 1;
	
	private SQLiteDatabase db = null;
	private SimpleCursorAdapter adapter = null;
	
	/**
	 * Concatenated straight into the order by clause of both food list queries, so it must stay a
	 * valid ordering over v_dish_food columns.
	 */
	private String sort = "title asc";
	/**
	 * Set only after the save transaction has run; onDestroy deletes the working copy whenever
	 * this is still false.
	 */
	private boolean saved = false;
	/**
	 * Decides whether onDestroy also deletes the dish_users row and whether a food delete removes
	 * the row or marks it with status 2.
	 */
	private StartMode mode = StartMode.add; 
	
	
	private enum StartMode
	{
		add,
		edit
	}

	private ListView list = null;
	
	/**
	 * Id of the working dish row inserted in onCreate; every food list query, insert and delete in
	 * this activity is keyed by it.
	 */
	private long DishId = 0;
	private long DishUserId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        MainApplication.setTheme(this);
        
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.recipe_edit_activity);
        
        
        setTitle(R.string.app_name);
        
        
        EditText edit_yield = (EditText) findViewById(R.id.recipe_edit_yield);
        edit_yield.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5, 2)});
        
        db = ((MainApplication) getApplication()).getDatabase();
        
       
        // The keyboard starts hidden so it does not cover the food list when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Bundle extras = getIntent().getExtras();
        
        // Stamped as status_change on the working dish here and on the dish_users row at save
        // time.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
        
		// The millisecond count is appended as literal text padded to three digits, so 7 ms gives
		// "...:05.007" and 70 ms gives "...:05.070".
		String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
		
		// Edits go into a fresh working copy of the dish, discarded in onDestroy unless saved
		if (extras == null)
        {
        	// With no values and "title" given as the null column, insert writes a row whose title
        	// is NULL; its row id becomes DishUserId and is filled in on save.
        	DishUserId = db.insert("dish_users", "title", null); 
        	
     		ContentValues cv = new ContentValues();
     	
     		cv.put("dish_user", DishUserId);
     		// The working dish keeps status 2 until save sets it to 0, and onDestroy deletes it if
     		// the activity closes first.
     		cv.put("status", 2);
     		cv.put("status_change", date);
     		DishId = db.insert("dish", null, cv);
     		
     		mode = StartMode.add;
        }
        else
        {
        	// Here "id" is a dish_users id, not a dish id; the primary dish for it is found below.
        	DishUserId = extras.getLong("id");
        	
        	ContentValues cv = new ContentValues();
         	
     		cv.put("dish_user", DishUserId);
     		cv.put("status", 2);
     		cv.put("status_change", date);
     		DishId = db.insert("dish", null, cv);
     		
        	mode = StartMode.edit;
        	
        	// Picks the user's primary dish; its dish_id column is the source of the food rows
        	// copied into the working dish.
        	Cursor c = db.rawQuery("select du.title, d.yield, d.id as dish_id from dish d join dish_users du on (d.dish_user = du.id) where d.is_primary = 1 and d.dish_user = ?", 
        			new String[] {String.valueOf(DishUserId)});
        	
        	
        	if (c.moveToFirst()) 
        	{
        		EditText txt = (EditText) findViewById(R.id.recipe_edit_name_input);
        		txt.setText(c.getString(0));
        		edit_yield.setText(c.getString(1));
        	
        		// Copies only food and quantity of rows with status below 2, so later edits change
        		// the copies and leave the primary dish's rows untouched until save.
        		db.execSQL("insert into dish_food (dish, food, quantity) select ?, food, quantity from dish_food where dish = ? and status < 2", new String[] {String.valueOf(DishId), c.getString(2)});        		
        	}
        	
        	c.close();
        	
        }
		
        list = (ListView) findViewById(R.id.recipe_edit_food_list);
    	// The id passed here is the dish_food id, because the list query aliases id as _id.
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	editFoodItem(parent.getContext(), id);
            	
            }
        });
    	
        
        registerForContextMenu(list);

        // id is aliased as _id because SimpleCursorAdapter requires a column of that name.
        Cursor c = db.rawQuery(
         		"select id as _id, title, quantity" + 
        		" from v_dish_food" +
        		" where dish = ?" +
         		" order by " + sort, new String[] {String.valueOf(DishId)}
        	);
        
        // moveToFirst returns false only for an empty result, which makes redrawList show the help
        // text instead of the list.
        boolean isEmpty = ! c.moveToFirst();
        
        adapter = new SimpleCursorAdapter(
            this, 		
            R.layout.recipe_edit_food,     
            c,         		
            new String[] {"title", "quantity"},         		
            new int[] {R.id.recipe_edit_food_title, R.id.recipe_edit_food_quantity});
    
        list.setAdapter(adapter);
        
        redrawList(isEmpty);
        
        Button btn = (Button) findViewById(R.id.recipe_edit_add_button);
        btn.setOnClickListener(new Button.OnClickListener() {
    		
    		public void onClick(View v) {
    			Intent intent = new Intent(getApplicationContext() , FoodSearchActivity.class);
    			intent.putExtra("food_only", true);
    			// The chosen food comes back in onActivityResult under INSERT and is added to the
    			// working dish there.
    			startActivityForResult(intent, INSERT);
    		}
    	});
        
        
        final Intent intent = getIntent();
        
        Button save_btn = (Button) findViewById(R.id.recipe_edit_save_button);
        save_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final EditText title = (EditText) findViewById(R.id.recipe_edit_name_input);
				
				
				// An empty title blocks the save; focus moves to the field and a hint is shown.
				if (title.getText().length() == 0)
				{
					title.requestFocus();
					Toast.makeText(title.getContext(), R.string.recipe_edit_name_hint, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Double yield = 0.0;
					
					try
					{
						yield = Double.valueOf(edit_yield.getText().toString());
						
						// Values below 0.001 are rejected the same way as unparsable text, so "0"
						// or "-2" fails while "0.01" passes; an empty field fails in
						// Double.valueOf.
						if (yield < 0.001)
						{
							throw new NumberFormatException();
						}
					}
					catch (NumberFormatException nfe)
					{
						edit_yield.requestFocus();
						Toast.makeText(edit_yield.getContext(), R.string.error_not_a_number, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// All updates below commit together; if one throws, endTransaction runs
					// without setTransactionSuccessful, everything rolls back and saved stays
					// false.
					db.beginTransaction();
					try
					{
						ContentValues cv = new ContentValues();
						
						String foodTitle = title.getText().toString();
						// The empty title check above guarantees a first character to upper-case,
						// so "soup" is stored as "Soup".
						cv.put("title", foodTitle.substring(0,1).toUpperCase() + foodTitle.substring(1));
						
						cv.put("status", 1);
						cv.put("status_change", date);
						
						db.update("dish_users", cv, "id=?", new String[] {String.valueOf(DishUserId)});
						
						// Clears is_primary on every dish of this user, the working one included,
						// before the update below sets it back to 1 on the working dish alone.
						db.execSQL("update dish set is_primary = 0 where dish_user = ?", new String[] {String.valueOf(DishUserId)});
						// Drops the user's cached vm_recipe rows; the row for the new primary dish
						// is rebuilt from v_recipe at the end of the transaction.
						db.delete("vm_recipe", "dish_user = ?", new String[] {String.valueOf(DishUserId)});
						
						
						
						cv = new ContentValues();  
						
						cv.put("yield", yield);  
						
						Calendar calendar = Calendar.getInstance();
						
						// This local-time string without milliseconds shadows the GMT one from
						// onCreate and is used for record_date; status_change is stamped in GMT.
						String date = DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar).toString();

						// calendar is switched to GMT for status_change, while record_date above
						// keeps local time.
						calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						cv.put("record_date", date);
						
						cv.put("is_primary", 1);
						
						cv.put("dish_user", DishUserId);
						cv.put("status", 0);
						// Status 0 replaces the working status 2 set in onCreate.
						cv.put("status_change", DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString());
						
		     		
						db.update("dish", cv, "id=?", new String[] {String.valueOf(DishId)});
						
						db.delete("vm_recipe", "id = ?", new String[] {String.valueOf(DishId)});
						db.execSQL("insert into vm_recipe select * from v_recipe where id = ? and status < 2", new String[] {String.valueOf(DishId)});
						
						db.setTransactionSuccessful();
					}
					finally
					{
						db.endTransaction();
					}
					
					// Set after the transaction so onDestroy keeps the saved rows.
					saved = true;
					
					setResult(RESULT_OK, intent);
					finish(); 
				}
			}
		});
    }
	
	@Override
	protected void onDestroy() {
		
		// Foods and the cache row are deleted before the dish they point to; in edit mode the
		// dish_users row and its earlier dishes stay as they were.
		if ((db != null) && 
			(! saved))
		{
			db.delete("vm_recipe", "id = ?", new String[] {String.valueOf(DishId)});
			db.delete("dish_food", "dish = ?", new String[] {String.valueOf(DishId)});
			db.delete("dish", "id = ?", new String[] {String.valueOf(DishId)});
			
			if (mode == StartMode.add)
			{
				db.delete("dish_users", "id = ?", new String[] {String.valueOf(DishUserId)});
			}
		}
		
		super.onDestroy();
	}
	
	
	
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
    	
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recipe_edit_list, menu);
        menu.setHeaderTitle(R.string.food_tab);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean r = true;
		
		// info.id is the _id of the long-pressed row, that is, a dish_food id.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
	    switch (item.getItemId()) {
        
	    	case R.id.editmenu:
        		
	    		editFoodItem(this, info.id);
	    		
                break;
                
            case R.id.deletemenu:
            	
            	String str = getResources().getString(R.string.delete_food);
            	
            	Cursor c = db.rawQuery("select title from v_dish_food where id = ?", new String[] {String.valueOf(info.id)});
            	
            	c.moveToFirst();
            	
				// The delete_food string is expected to hold one format slot, filled with the
				// food's title.
				final String title = String.format(str, c.getString(0));
				
				c.close();
				
	        	AlertDialog dlg = new AlertDialog.Builder(this)
	            .setTitle(title)
	            .setCancelable(true)
	            .setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_dialog_alert))
	            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			                  
			             public void onClick(DialogInterface dialog, int which) {
			            	 
			            	 // In add mode the row is removed outright; in edit mode it is kept
			            	 // and marked with status 2 and a GMT status_change.
			            	 if (mode == StartMode.add)
			            	 {
			            		 db.delete("dish_food", 
			     							"id=?", 
			     							new String[]{String.valueOf(info.id)}
			     						);
			            	 }
			            	 else
			            	 {
			            		 ContentValues cv = new ContentValues();
			            	
			            		 Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			            		 String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
			            		  
			            		 cv.put("status", 2);
			            		 cv.put("status_change", date);
			     		
			            		 db.update("dish_food", 
			     							cv, 
			     							"id=?", 
			     							new String[]{String.valueOf(info.id)}
			     						);
			            	 }
			            	 
			            	 reloadFoodView();
			             }
			             
			          })
			          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			                  
			             public void onClick(DialogInterface dialog, int which) {
			            	 return;
			             }
			     })
			     .create();
				dlg.show();
			
        		break;
        		
        	default:
            	r = false;
        }	
		
		return r;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Adds a dish_food row to the working dish; a missing "food" or "value" extra falls back
    	// to 0.
    	if (requestCode == INSERT && resultCode == RESULT_OK)
    	{
    		ContentValues cv = new ContentValues();
    		
    		
    		cv.put("food", data.getLongExtra("food", 0));
    		cv.put("dish", DishId);
    		cv.put("quantity", data.getDoubleExtra("value", 0));
    		 	
    		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    		cv.put("status", 0);
    		cv.put("status_change", DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString());
    		
    		try
    		{
    			db.insertOrThrow("dish_food", null, cv);
    		}
    		catch (SQLException e)
    		{
    		    // A failed insert is only reported through ACRA; the list still reloads and the
    		    // broadcast is still sent.
    		    ACRA.getErrorReporter().handleException(e);
    		}
    		
    		reloadFoodView();

    		// Tells receivers of SiteSynchronizer.REFRESH_EVENT that data changed.
    		Intent refresh = new Intent(SiteSynchronizer.REFRESH_EVENT);
    		sendBroadcast(refresh);
    		
    	}
    	
    	if (requestCode == REFRESH && resultCode == RESULT_OK)
    	{
    		reloadFoodView();
    	}
    }

	/**
	 * Opens a dialog with a decimal input titled by the food's name; Save parses the value, and on
	 * success writes quantity, status 1 and a GMT status_change to that dish_food row, then
	 * reloads the list. Unparsable or empty text shows a toast and closes the dialog without
	 * changing anything, and unlike yield, zero is accepted.
	 */
	private void editFoodItem(Context ctx, final long id)
	{
		final EditText input = new EditText(ctx);
		input.setHint(R.string.food_select_weight);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5, 2)});
		
		
 		Cursor c = db.rawQuery("select title from v_dish_food where id = ?", new String[] {String.valueOf(id)});
 		c.moveToFirst();
 		String title = c.getString(0);
 		c.close();
 		
 		AlertDialog dlg = new AlertDialog.Builder(ctx)
 		.setTitle(title)
 		.setView(input)
 		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() 
 		{
 			public void onClick(DialogInterface dialog, int whichButton) 
 			{
 				String value = input.getText().toString();
 		
 				Double quantity;
 				try
 				{
 					quantity = Double.valueOf(value);
 				}
 				catch (NumberFormatException nfe)
 				{
 					Toast.makeText(input.getContext(), R.string.error_not_a_number, Toast.LENGTH_SHORT).show();
 					return;
 				}
 		
 				ContentValues cv = new ContentValues();
 					
 				cv.put("quantity", quantity);
 				cv.put("status", 1);
 					
 				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
 				String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
 				
 				cv.put("status_change", date);
 			
 				db.update("dish_food", cv, "id=?", new String[]{String.valueOf(id)});		
 			
 				reloadFoodView();   			
 			}
 		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int whichButton) 
 			{
 				return;
 			}
 		}).create();
 	
	
		// The keyboard is forced visible so the number can be typed at once.
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
		);
	
		dlg.show();
	}

 	/**
 	 * Shows the help text for an empty list; otherwise sets the list height to the sum of the row
 	 * heights plus one divider between each pair of rows, so the list is as tall as all its rows.
 	 * For example, 3 rows of 40 px with 1 px dividers give 2*1+120=122 px.
 	 */
 	private void redrawList(boolean isEmpty)
    {
    	TextView empty_msg = (TextView) findViewById(R.id.recipe_edit_add_help);
		
 		if (! isEmpty)
		{
 			empty_msg.setVisibility(View.GONE);
 			
 			// Size the list to its full content height
			int totalHeight = 0;
	        for (int i = 0; i < adapter.getCount(); i++) 
	        {
	            View listItem = adapter.getView(i, null, list);
	            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
	            // natural height.
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }

	        ViewGroup.LayoutParams params = list.getLayoutParams();
	        params.height = (list.getDividerHeight() * (adapter.getCount() - 1)) + totalHeight;
	        
	        
	        list.setLayoutParams(params);
	        
	        list.setVisibility(View.VISIBLE);
		} 		
		else
		{
			empty_msg.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
    }
    
	/**
	 * Re-runs the list query for the working dish, swaps the new cursor into the adapter and
	 * resizes the list to match.
	 */
	private void reloadFoodView()
	{
		Cursor c =  db.rawQuery(
         		"select id as _id, title, quantity" + 
        		" from v_dish_food" +
        		" where dish = ?" +
         		" order by " + sort, new String[] {String.valueOf(DishId)}
          	 );
			
			boolean isEmpty = ! c.moveToFirst();
			
			adapter.getCursor().close();
			adapter.changeCursor(c);
			
			
			redrawList(isEmpty);
	}	
}
