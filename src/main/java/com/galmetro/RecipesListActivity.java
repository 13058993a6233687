/*
 * Shows the user's recipes from the SQLite database as a list, with a quick title search, sort
 * toggles, and edit or delete from a context menu. Every refresh goes through onActivityResult
 * with REFRESH and RESULT_OK: the sync broadcast, the search box, the sort items, a returning edit
 * screen and a confirmed delete all use it. That method rebuilds the vm_recipe table from v_recipe
 * and swaps a new cursor into the adapter. The fields sort and filter carry the current order and
 * search text between these calls. onCreate must run first, because it creates the adapter that
 * every later refresh and onDestroy use.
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
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RecipesListActivity extends ListActivity 
{
    /**
     * Request code for edit screens started for a result, and also the signal that
     * onActivityResult treats as "rebuild and requery" when called directly.
     */
    static final int REFRESH = 0;
    
    private SQLiteDatabase db = null;
    private SimpleCursorAdapter adapter = null;
    /**
     * Created while the activity is constructed on the main thread, so its delayed runnables also
     * run there and may touch the adapter and views.
     */
    private Handler updateHandler = new Handler();
    
    /**
     * Registered in onCreate for SiteSynchronizer.REFRESH_EVENT, so data that arrives from a sync
     * is reloaded without any user action.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    RecipesListActivity.this.onActivityResult(REFRESH, RESULT_OK, null);
	}
    };
    
    /**
     * Appended straight into each ORDER BY clause, and only ever set to one of four fixed strings
     * in onContextItemSelected.
     */
    private String sort = "title asc";
    /**
     * An empty string means no title filter, and onActivityResult then runs the unfiltered query.
     */
    private String filter = "";
    
    @Override
    public void onDestroy()
    {
	try
	{
	    unregisterReceiver(refreshReceiver);
	}
	catch(Exception e)
	{
	    //receiver may not be registered yet
	}
	// The list's last cursor goes with the screen.
	adapter.getCursor().close();
	super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	// Applied before super.onCreate and setContentView, so the layout is inflated with the chosen
	// theme.
	MainApplication.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipes_list_activity);
        setTitle(R.string.app_name);
                
        
	registerReceiver(refreshReceiver, new IntentFilter(SiteSynchronizer.REFRESH_EVENT));
        
	// This first query reads vm_recipe as the last refresh left it and does not rebuild it.
	// dish_user is aliased to _id because SimpleCursorAdapter needs that column, and it becomes
	// the id passed to item clicks and context menus.
	db = ((MainApplication)getApplication()).getDatabase();
	Cursor c = db.rawQuery("select dish_user as _id, title, record_date,"+
	                              " proteins, fats, carbohydrates, energy"+                                                                  
	                              " from vm_recipe where status < 2 order by "+sort, null);
	TextView empty_msg = (TextView)findViewById(R.id.recipe_empty);
	
	empty_msg.setMovementMethod(ScrollingMovementMethod.getInstance());
	
	// moveToFirst returns false only when there are no rows, and then the empty-state text
	// replaces the list.
	if(!c.moveToFirst())
	{
	    empty_msg.setVisibility(View.VISIBLE);
	    getListView().setVisibility(View.GONE);
	}
	else
	{
	    empty_msg.setVisibility(View.GONE);
	    getListView().setVisibility(View.VISIBLE);	    
	}
	
	// The close button hides the keyboard and the panel, clears the text and the filter, then
	// refreshes the full list. Setting the text to empty also fires afterTextChanged, which
	// schedules one more refresh a second later.
	ImageButton btn = (ImageButton)findViewById(R.id.rQuickSearchButton);
	btn.setOnClickListener(new View.OnClickListener() 
	{			
	    public void onClick(View v) 
	    {
		EditText edit = (EditText)findViewById(R.id.rQuickSearch);				
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		ViewGroup panel = (ViewGroup)findViewById(R.id.rQuickSearchPanel);
		panel.setVisibility(View.GONE);
		edit.setText("");
		filter = "";
		onActivityResult(REFRESH, RESULT_OK, null);
	    }
	});	
	
	EditText edit = (EditText)findViewById(R.id.rQuickSearch);
	edit.addTextChangedListener(new TextWatcher() 
	{
		
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			//Do nothing
		}		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
			//Do nothing
		}		
		public void afterTextChanged(Editable s) 
		{		    
			// The filter is stored at once, but the query runs only when the runnable fires, 1000
			// ms later, so it reads whatever filter holds at that moment.
			filter = s.toString();
			
			updateHandler.removeMessages(REFRESH);
		    updateHandler.postDelayed(new Runnable()
		    {
				public void run() 
				{
					onActivityResult(REFRESH, RESULT_OK, null);
				}				
			}, 1000);
		}
	});
	
	// Long-pressing a row opens the menu built in onCreateContextMenu.
	registerForContextMenu(getListView());
	Button add_button = (Button)findViewById(R.id.recipe_add_button);
	add_button.setOnClickListener(new View.OnClickListener()
	{			
	    public void onClick(View v) 
	    {
		// Starts the editor with no "id" extra. A RESULT_OK return under REFRESH reloads the list.
		Intent edit = new Intent(getApplicationContext(), RecipeEditActivity.class);
		startActivityForResult(edit, REFRESH);
	    }
	});
	
        adapter = new SimpleCursorAdapter(this, R.layout.recipe_item, c,
        		new String[]{"title", "record_date", "proteins", "fats", "carbohydrates", "energy"},
        		new int[]{R.id.recipe_title, R.id.recipe_date, R.id.recipe_proteins, R.id.recipe_fats,
        		R.id.recipe_carbs, R.id.recipe_energy});
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
        	// Returning true means this binder set the view itself. Title returns false, so the
        	// adapter binds it as plain text. record_date is parsed as yyyy-MM-dd and shown with
        	// the "d MMMM, yyyy" pattern. Every other column is a nutrient shown with two
        	// decimals, so 3.5 becomes "3.50", with a decimal sign that follows the default
        	// locale.
        	public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        	{
        		boolean result = true;
        		if(columnIndex == cursor.getColumnIndex("record_date"))
        		{
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        			try
        			{
						((TextView)view).setText(DateFormat.format("d MMMM, yyyy", sdf.parse(cursor.getString(columnIndex))));
					}
        			catch (ParseException e)
					{
						//a malformed date leaves the view unchanged
					}
        		}
        		else if(columnIndex != cursor.getColumnIndex("title"))
        		{
        			((TextView)view).setText(String.format("%.2f", cursor.getFloat(columnIndex)));
        		}
        		else result = false;
        		return result;	
        	}
        });
        setListAdapter(adapter);   
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	// Cancelled edits and any other request code leave the list as it is.
	if(requestCode == REFRESH && resultCode == RESULT_OK)
	{
	    // Rebuilds the snapshot that every query in this class reads, copying only rows with
	    // status below 2 and re-creating both indexes each time.
	    db.execSQL("drop table if exists vm_recipe");
	    db.execSQL("create table vm_recipe as select * from v_recipe where status < 2");
	    db.execSQL("CREATE UNIQUE INDEX i_vm_recipe_id on vm_recipe(id)");
	    db.execSQL("CREATE INDEX i_vm_recipe_title on vm_recipe(title)");
	
	    Cursor c;
	    if(filter.length() == 0)
	    {
	    	c = db.rawQuery("select dish_user as _id, title, record_date, "+
        			"proteins, fats, carbohydrates, energy "+
        			"from vm_recipe where status < 2 order by "+sort, null);
	    }
	    else
	    {
	    	// filter is not empty here, so substring(0,1) is safe. For example, "soup" gives
	    	// "Soup", and both are tried with LIKE, because SQLite's LIKE ignores case only for
	    	// ASCII letters.
	    	String filterCapitalized = new StringBuilder().append(filter.substring(0,1).toUpperCase()).append(filter.substring(1)).toString();
	    	
	    	c = db.rawQuery("select dish_user as _id, title, record_date, "+
        			"proteins, fats, carbohydrates, energy "+
        			"from vm_recipe where status < 2 and (title like ? or title like ?) order by "+sort,
        			new String[]{"%"+filter+"%", "%"+filterCapitalized+"%"});
	    }
        	
	    TextView empty_msg = (TextView)findViewById(R.id.recipe_empty);  
        	
	    // The empty-state message appears only when no filter is set. A search with no matches
	    // shows an empty list instead.
	    if(!c.moveToFirst() && filter.length() == 0)
	    {
	    	empty_msg.setVisibility(View.VISIBLE);
	    	getListView().setVisibility(View.GONE);
	    }
	    else
	    {
	    	empty_msg.setVisibility(View.GONE);
	    	getListView().setVisibility(View.VISIBLE);	    
	    }        	
	    // From here the adapter holds the new cursor, which the next refresh or onDestroy closes.
	    adapter.getCursor().close();
	    adapter.changeCursor(c);
	}
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {	
	// The header shows the title read from the long-pressed row's own view.
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	TextView item = (TextView)info.targetView.findViewById(R.id.recipe_title);
	String selectedWord = item.getText().toString();	
	menu.setHeaderTitle(selectedWord);
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.recipe_list, menu);
    }   

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
	boolean result = true;
	// info.id is the row's _id, which is dish_user.
	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	switch (item.getItemId()) 
        {
    	    case R.id.editmenu: 
	    {
    		Intent edit = new Intent(getApplicationContext(), RecipeEditActivity.class);
		edit.putExtra("id", info.id);
		startActivityForResult(edit, REFRESH);
		break;
	    }    	 		
	    case R.id.deletemenu:            		
	    {
		String str = getResources().getString(R.string.delete_food);		
		// Looks up the title by dish_user so the confirmation dialog can name the recipe through
		// the delete_food format string.
		final Cursor c = db.rawQuery("select title from vm_recipe where dish_user = ?", new String[]{String.valueOf(info.id)});
	        c.moveToFirst();
	        String title = String.format(str, c.getString(0));
	        c.close();
	        AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(title)
			.setCancelable(true)
			.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_dialog_alert))
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which) 
			    {
				c.close();
				// The delete is soft. The dish_users row gets status 2 and a GMT timestamp, and
				// the rebuild's status < 2 filter then drops it from the list.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			        // GMT time. Milliseconds are padded to three digits, so 7 ms gives ".007".
			        String date = DateFormat.format("yyyy-MM-dd kk:mm:ss."+String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
				ContentValues cv = new ContentValues();
				cv.put("status", 2);
				cv.put("status_change", date);									    
				db.update("dish_users", cv, "id=?", new String[]{String.valueOf(info.id)});
				onActivityResult(REFRESH, RESULT_OK, null);
			    }
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			}).create();
		dlg.show();
		break;
	    }   
    	    case R.id.sort_by_title_menu:
	    {
		// Toggles the title order. Any other current order, such as an energy sort, switches to
		// "title asc".
		if(sort == "title asc")
		{
		    sort = "title desc";
		}
		else
		{
		    sort = "title asc";
		}
		this.onActivityResult(REFRESH, RESULT_OK, null);
		break;
	    }
    	    case R.id.sort_by_energy_menu:
	    {
		// Same toggle for energy. From a title sort, the first choice gives "energy asc".
		if(sort == "energy asc")
		{
		    sort = "energy desc";
		}
		else
		{
		    sort = "energy asc";
		}
		this.onActivityResult(REFRESH, RESULT_OK, null);
		break;
	    }
    	    default:
    	    {
		result = false;
	    }
	}	
	    
	return result;
    }    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
	// A tap opens the editor for that row's _id and reloads on a RESULT_OK return.
	Intent edit = new Intent(getApplicationContext(), RecipeEditActivity.class);
	edit.putExtra("id", id);
	startActivityForResult(edit, REFRESH);
    }    
    
    @Override    
    public boolean onCreateOptionsMenu(Menu menu) 
    {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.food_menu, menu);
	return super.onCreateOptionsMenu(menu);
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
	// applyMenuChoice handles only the search item, and everything else goes to the superclass.
	return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onSearchRequested()
    {
    	ViewGroup panel = (ViewGroup)findViewById(R.id.rQuickSearchPanel);
    	EditText edit = (EditText)findViewById(R.id.rQuickSearch);
    	
    	// Toggles the panel. Opening it focuses the box and shows the keyboard. Closing it clears
    	// the filter and refreshes. The method returns false, so no system search UI is launched.
    	if(panel.getVisibility() == View.GONE)
    	{    	
    		panel.setVisibility(View.VISIBLE);
    		edit.requestFocus();				
    		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    	}
    	else
    	{
    		panel.setVisibility(View.GONE);
    		edit.setText("");
    		filter = "";
    		this.onActivityResult(REFRESH, RESULT_OK, null);
    	}
    	return false;
    }
    
    /**
     * Returns true only for searchmenu.
     */
    public boolean applyMenuChoice(MenuItem item) 
    {
    	boolean result = true;
    	switch (item.getItemId()) 
    	{
    		case R.id.searchmenu:
    		{
    			onSearchRequested();
    	    	break;
    		}
    		
    		default:
    		{
    			result = false;
    		}
    	}
    	return result;
    }
}
