/*
 * Shows the user's own food entries (private = 1, status < 2) in a list loaded from SQLite by a
 * background task, with quick full-text search, sorting, barcode lookup, editing and soft delete.
 * After the first load, reloads go through onActivityResult(REFRESH, RESULT_OK, null), which is
 * called by the search panel, the delayed search field, menus, the broadcast receiver and finished
 * editor screens. That call builds a query from the shared sort and filter fields and hands it to
 * CursorInitTask, which swaps the adapter's cursor and broadcasts WAIT_EVENT before and after. A
 * scanned barcode is first looked up in the local food table and, if absent, passed to
 * BarCodeScanner's web task, whose answer decides whether to open the editor or insert the product
 * directly.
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
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FoodListActivity extends ListActivity
{
  /**
   * Its cursor is owned by this screen: CursorInitTask closes the previous one when it installs a
   * new one, and onDestroy closes the last.
   */
  private SimpleCursorAdapter adapter;
  /**
   * The application's shared database, queried on the main thread here and on a background thread
   * in CursorInitTask.
   */
  private SQLiteDatabase db;
  private BarCodeScanner scanner;
  /**
   * Posts the delayed search refresh back to the main thread, where list and adapter changes must
   * happen.
   */
  private Handler updateHandler = new Handler();

  /**
   * Any REFRESH_EVENT broadcast, including the one sent after a scanned product is inserted,
   * reloads the list the same way an editor result does.
   */
  private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      onActivityResult(REFRESH, RESULT_OK, null);
    }
  };

  @Override
  public void onDestroy()
  {
    // Exceptions from unregistering are swallowed so that teardown always reaches the cursor close
    // and super.onDestroy().
    try
    {
      unregisterReceiver(refreshReceiver);
    }
    catch (Exception e) {}
    // The list's last cursor goes with the screen.
    if (adapter.getCursor() != null)
      adapter.getCursor().close();

    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The theme is applied before super.onCreate and setContentView, so the layout inflates with
    // it.
    MainApplication.setTheme(this);
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.food_list_activity);
    setTitle(R.string.app_name);

    TextView empty_msg = (TextView)findViewById(R.id.food_empty);
    // Lets a long empty-list message scroll instead of being cut off.
    empty_msg.setMovementMethod(ScrollingMovementMethod.getInstance());

    scanner = new BarCodeScanner(this, SCAN_COMPLETE);
    registerReceiver(refreshReceiver, new IntentFilter(SiteSynchronizer.REFRESH_EVENT));

    db = ((MainApplication)getApplication()).getDatabase();
    // Initial unfiltered load. Its onPostExecute runs on the main thread after onCreate returns,
    // so the adapter created further down already exists when the cursor is installed.
    new CursorInitTask()
      .execute("select id as _id, title, proteins, fats, carbohydrates, energy from food where private = 1 and status < 2 order by " + sort);

    ImageButton btn = (ImageButton)findViewById(R.id.quickSearchButton);
    btn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        // Closing the panel hides the keyboard, clears the field and the filter, and reloads the
        // full list.
        EditText edit = (EditText)findViewById(R.id.quickSearch);
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        ((ViewGroup)findViewById(R.id.quickSearchPanel)).setVisibility(View.GONE);
        edit.setText("");
        filter = "";
        onActivityResult(REFRESH, RESULT_OK, null);
      }
    });

    EditText edit = (EditText)findViewById(R.id.quickSearch);
    edit.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s)
      {
        // Typing only records the filter; the query runs 1000 ms later and reads filter as it
        // stands then, so it searches the latest text.
        filter = s.toString();
        updateHandler.removeMessages(REFRESH);
        updateHandler.postDelayed(new Runnable() {
          public void run() {
            onActivityResult(REFRESH, RESULT_OK, null);
          }
        }, 1000L);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });

    // Long-pressing a row opens the delete, edit and sort menu.
    registerForContextMenu(getListView());

    Button add_button = (Button)findViewById(R.id.food_add_button);
    add_button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
        startActivityForResult(edit, REFRESH);
      }
    });

    ImageButton scanButton = (ImageButton)findViewById(R.id.food_add_scan_button);
    scanButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        scanner.scan();
      }
    });

    // Starts with no cursor; CursorInitTask supplies one. The _id alias in every query gives the
    // row id passed to clicks and context menus.
    adapter = new SimpleCursorAdapter(this,
      R.layout.food_item,
      null,
      new String[] {"title", "proteins", "fats", "carbohydrates", "energy"},
      new int[] {R.id.food_title, R.id.food_proteins, R.id.food_fats, R.id.food_carbs, R.id.food_energy});
    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
      public boolean setViewValue(View view, Cursor cursor, int columnIndex)
      {
        // Every column except title is shown with two decimals in the device locale, so 3.5
        // appears as "3.50". Returning false for title leaves it to the adapter's default text
        // binding.
        if (columnIndex != cursor.getColumnIndex("title"))
          ((TextView)view).setText(String.format("%.2f", cursor.getFloat(columnIndex)));
        else
          return false;

        return true;
      }
    });
    setListAdapter(adapter);
  }

  /**
   * REFRESH serves both as the request code for editor screens and as the internal reload signal.
   */
  static final int REFRESH = 0, SCAN_COMPLETE = 1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode)
    {
      case REFRESH:
        if (resultCode == RESULT_OK)
        {
          // With no search text, only private rows with status below 2 are listed, in the current
          // sort order.
          if (filter.length() == 0)
            new CursorInitTask()
              .execute("select id as _id, title, proteins, fats, carbohydrates, energy from food where private = 1 and status < 2 order by " + sort);
          else
          {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String pFilter;
            // When both preferences are true, every food row may match the search; otherwise
            // matches are limited to rows with private = 1 or user_id = 5.
            if (prefs.getBoolean("extended_database", false) &&
                prefs.getBoolean("use_extended_database", true))
              pFilter = "";
            else
              pFilter = "(private = 1 or user_id = 5) and ";
            // This runs only when filter is non-empty, as checked above, so substring(0, 1) always
            // has a character. For "apple" the MATCH argument becomes "apple*" OR "Apple*",
            // matching titles that start with either case. A double quote would end the phrase
            // early, so quotes are left out of the MATCH argument.
            String filterCapitalized = filter.substring(0, 1).toUpperCase() + filter.substring(1);
            String[] args = { "\"" + filter.replace("\"", "") + "*\" OR \"" + filterCapitalized.replace("\"", "") + "*\"" };
            // The search joins food with the food_title table on id = food_id and binds the MATCH
            // argument through the task, so the search text never enters the SQL string.
            new CursorInitTask(args)
                .execute("select id as _id, food.title as title, proteins, fats, carbohydrates, energy " +
                         "from food, food_title ft " +
                         "where id = food_id and status < 2 and " + pFilter + " ft.title match ? " +
                         "order by " + sort);
          }
        }
        break;
      case SCAN_COMPLETE:
        if (resultCode == RESULT_OK)
        {
          // Only a RESULT_OK scan is handled; a null SCAN_RESULT is ignored.
          String text = intent.getExtras().getString("SCAN_RESULT");
          if (text != null)
          {
            // A barcode already in the local table opens that food in the editor. The cursor is
            // closed on both branches before moving on.
            Cursor c = db.rawQuery("select id from food where barcode = ?",
                                   new String[] { text });
            if (c.moveToFirst())
            {
              long id = c.getLong(0);

              c.close();
              Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
              edit.putExtra("id", id);
              startActivityForResult(edit, REFRESH);
            }
            else
            {
              c.close();
              // The callback decides in three ways: an empty title means the barcode was not
              // recognized, zero energy means the product is not food, and anything else is shown
              // with its nutrients for direct insertion.
              final BarCodeScanner.WebFoodFindTask task = scanner.createScanTask(new BarCodeScanner.OnBarCodeRecognized() {
                public void productRecognized(final String title, final double proteins, final double fats, final double carbohydrates, final double energy)
                {
                  if (title.length() == 0)
                  {
                    // Offers to add the food by hand, with the editor pre-filled with the barcode
                    // only.
                    new AlertDialog.Builder(FoodListActivity.this)
                      .setMessage(String.format(getResources().getString(R.string.bar_code_dont_recognized), text))
                      .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which)
                          {
                            Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
                            edit.putExtra("barcode", text);
                            startActivityForResult(edit, REFRESH);
                          }
                        }
                      )
                      .setNegativeButton(android.R.string.cancel, null)
                      .show();
                  }
                  else if (energy == 0)
                  {
                    // The product is known but has zero energy, so the editor opens with barcode
                    // and title and the nutrients are left to the user.
                    new AlertDialog.Builder(FoodListActivity.this)
                      .setTitle(title)
                      .setMessage(R.string.bar_code_not_food)
                      .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which)
                          {
                            Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
                            edit.putExtra("barcode", text);
                            edit.putExtra("title", title);
                            startActivityForResult(edit, REFRESH);
                          }
                        }
                      )
                      .setNegativeButton(android.R.string.cancel, null)
                      .show();
                  }
                  else
                  {
                    new AlertDialog.Builder(FoodListActivity.this)
                      .setTitle(title)
                      .setMessage(String.format(getResources().getString(R.string.food_add_item), proteins, fats, carbohydrates, energy))
                      .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which)
                          {
                            // Inserts a private entry with status 0 and water 0, without opening
                            // the editor.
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
                            // The timestamp is in GMT. Milliseconds are padded to three digits,
                            // so 7 ms gives a suffix of ".007".
                            String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString(); 
                            cv.put("status_change", date); 
                             
                            // insert returns -1 on failure, so the refresh broadcast is sent only
                            // for a stored row; refreshReceiver then reloads the list.
                            if (db.insert("food", null, cv) != -1)
                            { 
                              Intent refresh = new Intent(SiteSynchronizer.REFRESH_EVENT);
                              sendBroadcast(refresh);
                            }
                          }
                        }
                      )
                      .setNegativeButton(android.R.string.cancel, null)
                      .show();
                  }
                }
              });
              // When createScanTask returns null, nothing else happens for this scan.
              if (task != null)
                task.execute(new String[] {text});
            }
          }
        }
    }
  }

  /**
   * Shared by all queries: sort is appended as the ORDER BY clause, and filter selects between the
   * plain and the search query.
   */
  private String sort = "food.title asc", filter = "";

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // The menu header shows the title text of the pressed row.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    TextView tv = (TextView)info.targetView.findViewById(R.id.food_title);
    String selectedWord = tv.getText().toString();
    menu.setHeaderTitle(selectedWord);

    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.food_list, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

    switch (item.getItemId())
    {
      case R.id.deletemenu:
        String str = getResources().getString(R.string.delete_food);
        // Reads the title by id for the confirmation text; moveToFirst's result is not checked, so
        // the row is expected to exist.
        Cursor c = db.rawQuery("select title from food where id = ?",
                               new String[] { String.valueOf(info.id) });
        c.moveToFirst();
        String title = String.format(str, c.getString(0));
        c.close();
        AlertDialog dlg = new AlertDialog.Builder(this)
          .setTitle(title)
          .setCancelable(true)
          .setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_dialog_alert))
          .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // Soft delete: status 2 removes the row from both list queries (status < 2), and the
              // timestamp is stamped in GMT in the same format as inserts.
              ContentValues cv = new ContentValues();
              cv.put("status", 2);
              cv.putNull("user_id");
              cv.put("private", 0);
              Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
              String date = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)), calendar).toString();
              cv.put("status_change", date);
              db.update("food", cv, "id=?", new String[] { String.valueOf(info.id) });

              onActivityResult(REFRESH, RESULT_OK, null);
            }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
          })
          .create();
        dlg.show();
        return true;
      case R.id.sort_by_title_menu:
        // "food.title" resolves both in the plain list query and in the search query
        if (sort == "food.title asc")
          sort = "food.title desc";
        else
          sort = "food.title asc";
        onActivityResult(REFRESH, RESULT_OK, null);
        return true;
      case R.id.sort_by_energy_menu:
        // Energy sort toggles only when already ascending, so from any other order the first
        // choice gives ascending and the next gives descending.
        if (sort == "energy asc")
          sort = "energy desc";
        else
          sort = "energy asc";
        onActivityResult(REFRESH, RESULT_OK, null);
        return true;
      case R.id.editmenu:
        Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
        edit.putExtra("id", info.id);
        startActivityForResult(edit, REFRESH);
        return true;
    }
    return false;
  }

  /**
   * Single-use AsyncTask: each reload creates a new instance, and the SQL comes in as params[0].
   */
  private class CursorInitTask extends AsyncTask<String, Void, Cursor>
  {
    public CursorInitTask() {}
    public CursorInitTask(String[] queryArgs)
    {
      args = queryArgs;
    }

    /**
     * Set on the background thread and read in onPostExecute, which the task runs after
     * doInBackground has finished.
     */
    private boolean nonEmptyCursor = false;
    /**
     * Values for the ? placeholders; null for the plain list query, which has none.
     */
    private String[] args = null;

    protected void onPreExecute()
    {
      // Tells listeners that loading has begun; the matching broadcast with display false follows
      // once the cursor is installed.
      Intent intent = new Intent(MainActivity.WAIT_EVENT);
      intent.putExtra("display", true);
      sendBroadcast(intent);
    }

    protected Cursor doInBackground(String... params)
    {
      Cursor c = db.rawQuery(params[0], args);
      // Moving to the first row fetches data here, off the main thread, and tells whether anything
      // matched.
      nonEmptyCursor = c.moveToFirst();

      return c;
    }

    protected void onPostExecute(Cursor c)
    {
      TextView empty_msg = (TextView)findViewById(R.id.food_empty);
      // With no rows, the message replaces the list; otherwise the list is shown and the message
      // hidden.
      if (!nonEmptyCursor)
      {
        empty_msg.setVisibility(View.VISIBLE);
        getListView().setVisibility(View.GONE);
      }
      else
      {
        empty_msg.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
      }

      // The previous cursor is closed before the new one is installed, so only the current result
      // stays open.
      if (adapter.getCursor() != null)
        adapter.getCursor().close();
      adapter.changeCursor(c);
      Intent intent = new Intent(MainActivity.WAIT_EVENT);
      intent.putExtra("display", false);
      sendBroadcast(intent);
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // A tap opens the editor for that row, and its result reloads the list.
    Intent edit = new Intent(getApplicationContext(), FoodEditActivity.class);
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
    // Items that applyMenuChoice does not handle are passed on to the framework.
    return applyMenuChoice(item) || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onSearchRequested()
  {
    ViewGroup panel = (ViewGroup)findViewById(R.id.quickSearchPanel);
    EditText edit = (EditText)findViewById(R.id.quickSearch);

    // The first request opens the panel and shows the keyboard; a second one closes it, clears the
    // filter and reloads the full list.
    if (panel.getVisibility() == View.GONE)
    {
      panel.setVisibility(View.VISIBLE);
      edit.requestFocus();
      InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }
    else
    {
      panel.setVisibility(View.GONE);
      edit.setText("");
      filter = "";
      onActivityResult(REFRESH, RESULT_OK, null);
    }

    // Returning false reports that no system search was started, so the in-screen panel is the
    // only search UI.
    return false;
  }

  public boolean applyMenuChoice(MenuItem item)
  {
    // Only the search item is handled here; any other id returns false.
    switch (item.getItemId())
    {
      case R.id.searchmenu:
        onSearchRequested();
        return true;
      default:
        return false;
    }
  }
}
