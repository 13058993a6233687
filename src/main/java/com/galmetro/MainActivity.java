/*
 * Hosts the meal, food and recipe tabs and drives synchronization with the site account. onCreate
 * applies the saved theme, sends users with no "com.galmetro" account to the welcome screen,
 * builds the tabs and may start a sync. synchronize reads the first account's credentials and
 * starts a SiteSynchronizerTask, which reports back through setMaxProgress, onProgress,
 * isCancelled and syncDone. The progress dialog and the sync field are shared state: the dialog is
 * reset and shown before each task starts, and syncDone dismisses it and clears the field so a new
 * run can begin. A WAIT_EVENT broadcast shows or hides the title-bar spinner, separately from the
 * dialog.
 */
package com.galmetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

public class MainActivity extends TabActivity implements Synchronizable
{
	/**
	 * Action the receiver below listens for; senders put a boolean "display" extra that shows or
	 * hides the window's indeterminate progress spinner.
	 */
	static public String WAIT_EVENT = "com.galmetro.WAIT";
	private ProgressDialog dialog = null;
	private SiteSynchronizerTask sync = null;
	/**
	 * Set only by the start-up path in onCreate, not by menu-driven syncs, and carried across
	 * recreation through onSaveInstanceState.
	 */
	private boolean wasSynchronized = false;
	private BroadcastReceiver waitReceiver = new BroadcastReceiver()
	{
	    public void onReceive(Context c, Intent i)
	    {
	    	boolean display = i.getExtras().getBoolean("display");	    	
			setProgressBarIndeterminateVisibility(display);	    	
	    	
	    }
	};
	
	@Override
	public void onDestroy()
	{
		try
		{
			// Unregistering a receiver that is not registered throws, so the failure is swallowed
			// to let the rest of the teardown run.
			unregisterReceiver(waitReceiver);
		}
		catch(Exception e) {}
		// A running sync goes with the screen, and so does its dialog.
		if (sync != null)
			sync.cancel(false);
		dialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainApplication.setTheme(this);
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, or requestWindowFeature throws; it enables the
		// spinner that the WAIT_EVENT receiver toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		setContentView(R.layout.main_activity);
		setTitle(R.string.app_name);
		
		registerReceiver(waitReceiver, new IntentFilter(WAIT_EVENT));
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(true);
		dialog.setMessage(getResources().getString(R.string.synchronizing_wait));
		// Cancelling the dialog with the back key asks a running task to stop without interrupting
		// its thread; the task notices through its cancelled state.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if (sync != null)
					sync.cancel(false);
			}
		});
		
		// Only on a fresh start, not on recreation, so the welcome screen is not stacked again
		// after a rotation.
		if (savedInstanceState == null)
		{
	    	// No accounts? Run welcome
	    	Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.galmetro");
	    	if (accounts.length == 0)
	    	{			
	    		Intent welcome = new Intent(getApplicationContext(), WelcomeActivity.class);
	    		startActivityForResult(welcome, 0);
	    	}
		}
		
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost();  // The activity TabHost
		tabHost.getTabWidget().setDividerDrawable(android.R.drawable.divider_horizontal_dark);
		
		Intent intent;
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		intent = new Intent().setClass(this, MealActivity.class);
		// The tag strings identify each tab in the TabHost; the first tab added, the meal tab, is
		// the one shown initially.
		setupTab(tabHost, intent, res.getDrawable(R.drawable.ic_tab_diary), "meal", res.getString(R.string.meal_tab));
		
		intent = new Intent().setClass(this, FoodListActivity.class);
		setupTab(tabHost, intent, res.getDrawable(R.drawable.ic_tab_food), "food", res.getString(R.string.food_tab));

		intent = new Intent().setClass(this, RecipesListActivity.class);
		setupTab(tabHost, intent, res.getDrawable(R.drawable.ic_tab_recipes), "recipes", res.getString(R.string.recipes_tab));
		
		// Synchronize
    	Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.galmetro");
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// Synchronization on start needs three things: an account, the "synchronize_on_start"
    	// preference, and a connected network. It runs once: a recreated screen finds it started
    	// in its saved state.
    	if ((savedInstanceState == null || !savedInstanceState.getBoolean("was_synchronized", false))
    			&& accounts.length != 0 && prefs.getBoolean("synchronize_on_start", false))
    	{
    		ConnectivityManager network = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo networkInfo = network.getActiveNetworkInfo();
    		if (networkInfo != null && networkInfo.isConnected())
    		{
    			// Set before the task starts, so even a sync that later fails or is cancelled is
    			// not run again when the screen is recreated.
    			wasSynchronized = true;
    			synchronize();
    		}
    	}		

	}
	
	/**
	 * Callback from the sync task; the dialog's max stays 0 from synchronize until the task
	 * reports its step count, and later progress values count those steps.
	 */
	public void setMaxProgress(int steps)
	{
		dialog.setMax(steps);
	}	
	
	public void onProgress(int progress)
	{
		dialog.setProgress(progress);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Written under the same key onCreate reads, so the start-up check sees it when the
		// activity is recreated.
		savedInstanceState.putBoolean("was_synchronized", wasSynchronized);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate, which already read the key itself; restoring the field keeps it
		// true so the next save passes it on again.
		wasSynchronized = savedInstanceState.getBoolean("was_synchronized", false);
	}
	
	private void synchronize()
	{
		try
		{
			// Get username and password from the account manager
			String login; String password;
	    	// A missing account or an empty login or password throws into the catch below, which
	    	// opens LoginActivity instead of syncing; only the first account of the type is used.
	    	AccountManager am = AccountManager.get(getApplicationContext());
	    	Account[] accounts = am.getAccountsByType("com.galmetro");
	    	if (accounts.length == 0)
	    		throw new Exception();
	    	Account account = am.getAccountsByType("com.galmetro")[0];
	    	login = account.name;
	    	password = am.getPassword(account);
	    	if (login.length() == 0 || password.length() == 0)
	    		throw new Exception();
	    									
			// Run synchronization in background
			if (sync == null || sync.getStatus() != AsyncTask.Status.RUNNING)
			{
				dialog.setProgress(0);
				dialog.setMax(0);
				dialog.show();
				
				sync = new SiteSynchronizerTask(getApplication(), this, this);
				sync.execute(login, password);
			}
		}
		catch(Exception e)
		{
            Intent loginActivity = new Intent(getApplicationContext(),
                    LoginActivity.class);
            startActivity(loginActivity);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that applyMenuChoice does not handle fall back to the default handling.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void syncDone(SiteSynchronizer.SyncStatus status)
	{
		// Dismiss failures are ignored so that sync is still cleared below; clearing it makes
		// isCancelled report true and lets synchronize start a new task.
		try { dialog.dismiss(); } catch (Exception e) {}
		sync = null;
		
		int resId = 0;
		switch (status)
		{
			// A rejected login opens LoginActivity and leaves resId at 0, so no toast follows; any
			// status not listed shows none either.
			case LOGINFAILED:
			{
	            Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
	            startActivity(loginActivity);
	            break;
			}
			case FAILURE:
				resId = R.string.sync_error;
				break;
			case DONE:
				resId = R.string.sync_success;
				break;
			case CANCELLED:
				resId = R.string.sync_canceled;
				break;
		}
		
		if (resId > 0)
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show(); 
	}
	
	@Override
	public boolean isCancelled()
	{
		// Reports true both when no task is held and when the held task was cancelled from the
		// dialog or onDestroy.
		return sync == null || sync.isCancelled();
	}
	
	private void setupTab(TabHost tabHost, Intent intent, Drawable icon, String tagName, String label)
	{
		TabHost.TabSpec tabSpec;
		// createTabView returns null for themes without a custom tab layout, and then the stock
		// label-and-icon indicator is used.
		View tabview = MainApplication.createTabView(tabHost.getContext(), icon, label);
		if (tabview != null)
			tabSpec = tabHost.newTabSpec(tagName).setIndicator(tabview).setContent(intent);
		else
			tabSpec = tabHost.newTabSpec(tagName).setIndicator(label, icon).setContent(intent);
		tabHost.addTab(tabSpec);

	}	

	/**
	 * Returns whether the item was handled; menu sync opens the wireless settings when no network
	 * is connected, and unlike start-up sync it checks neither wasSynchronized nor the preference.
	 */
	private boolean applyMenuChoice(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.synchronizemenu:
			{
				ConnectivityManager network = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = network.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
					synchronize();
				else
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				}
				break;
			}
			case R.id.aboutmenu:
			{
	            Intent about = new Intent(getApplicationContext(), AboutActivity.class);
	            startActivity(about);
				break;
			}
			case R.id.optionsmenu:
			{
	            Intent options = new Intent(getApplicationContext(), OptionsActivity.class);
	            startActivity(options);
				break;
			}
			default:
				result = false;
		}
		return result;
	}	
}
