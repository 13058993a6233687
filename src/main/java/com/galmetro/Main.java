/*
 * Hosts the three main tabs (meal diary, food list and recipes) and drives synchronization with
 * the site. On a fresh start of an unconfigured app it opens the welcome screen. When configured
 * with sync on start and a live connection, it starts a SiteSynchronizerTask at launch, and the
 * options menu can start one too. The task reports back through the Synchronizable methods here:
 * setMaxProgress and onProgress feed the progress dialog, isCancelled lets the task stop, and
 * syncDone closes the dialog and reports the outcome. wasSynchronized is saved with the instance
 * state so that a recreated screen does not sync again.
 */
package com.galmetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

public class Main extends TabActivity implements Synchronizable {
	/**
	 * Progress dialog shared by every sync run; it is built once in onCreate and shown by
	 * synchronize.
	 */
	private ProgressDialog dialog = null;

	/**
	 * The current task, or null when none exists; syncDone resets it to null.
	 */
	private SiteSynchronizerTask sync = null;
	
	/**
	 * Set once the start-up sync has launched; saved in the bundle so that recreating the screen
	 * does not repeat it.
	 */
	private boolean wasSynchronized = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.app_name);

		dialog = new ProgressDialog(this);

		dialog.setProgress(0);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Placeholder maximum, used until the task calls setMaxProgress.
		dialog.setMax(12);
		dialog.setCancelable(true);
		dialog.setMessage(getResources().getString(R.string.synchronizing_wait));
		// Cancelling the dialog, for example with the back key, cancels the task and allows its
		// thread to be interrupted.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (sync != null) {
					sync.cancel(true);
				}
			}
		});

		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// The welcome screen opens only on a fresh start of an unconfigured app, not when the
		// activity is recreated.
		if (savedInstanceState == null && !prefs.getBoolean("configured", false)) {
			Intent welcome = new Intent(getApplicationContext(), WelcomeActivity.class);
			startActivityForResult(welcome, 0);					
		}
		
		setContentView(R.layout.main_activity);
		
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, MealView.class);
		setupTab(tabHost, intent, res.getDrawable(R.drawable.ic_tab_diary), "meal", res.getString(R.string.meal_tab));

		// Same again for the second tab...
		intent = new Intent().setClass(this, FoodView.class);
		setupTab(tabHost, intent, res.getDrawable(R.drawable.ic_tab_food), "food", res.getString(R.string.food_tab));

		intent = new Intent().setClass(this, RecipesView.class);
		setupTab(tabHost, intent, res.getDrawable(R.drawable.ic_tab_recipes), "recipes", res.getString(R.string.recipes_tab));

		// Sync on start needs configuration, the option enabled and an active connection, and runs
		// once: a recreated screen finds it started in its saved state.
		if ((savedInstanceState == null || !savedInstanceState.getBoolean("was_synchronized", false))
				&& prefs.getBoolean("configured", false) && prefs.getBoolean("synchronize_on_start", false)) {
			ConnectivityManager network = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = network.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {
				wasSynchronized = true;
				synchronize();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// A running sync goes with the screen, and so does its dialog.
		if (sync != null) {
			sync.cancel(true);
		}
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void setMaxProgress(int steps) {
		dialog.setMax(steps);
	}

	@Override
	public boolean isCancelled() {
		// No task counts as cancelled, so this returns true both after a cancel and after syncDone
		// has cleared sync.
		return sync == null || sync.isCancelled();
	}

	@Override
	public void onProgress(int progress) {
		dialog.setProgress(progress);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("was_synchronized", wasSynchronized);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// This runs after onCreate has already done its start-up check, which read the same key
		// from the bundle directly.
		wasSynchronized = savedInstanceState.getBoolean("was_synchronized", false);
	}

	
	private void synchronize() {
		String login;
		String password;

		// Credentials come from the first account of the app's account type; no account, or any
		// exception while reading it, opens the login screen instead of syncing.
		try {
			AccountManager am = AccountManager.get(getApplicationContext());

			Account[] accounts = am.getAccountsByType("com.galmetro");

			if (accounts.length == 0) { throw new Exception(); }

			android.accounts.Account account = am.getAccountsByType("com.galmetro")[0];

			login = account.name;

			password = am.getPassword(account);
		} catch (Exception e) {
			Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(loginActivity);

			return;
		}

		// Only a task in the RUNNING state blocks a new start; a finished or pending one is
		// replaced.
		boolean notRunning = true;

		if (sync != null) {
			notRunning = sync.getStatus() != AsyncTask.Status.RUNNING;
		}

		// An empty login or password skips syncing without any message.
		if (login.length() > 0 && password.length() > 0 && notRunning) {
			dialog.show();

			// A new task is built for each run, because an AsyncTask can execute only once.
			sync = new SiteSynchronizerTask(getApplication(), this, this);

			sync.execute(login, password);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void syncDone(SiteSynchronizer.SyncStatus status) {
		// Closes the dialog and clears sync, so the next request can start a new task.
		dialog.dismiss();

		sync = null;

		int resId = 0;

		// A failed login opens the login screen with no toast; FAILURE and DONE show a long toast;
		// any other status leaves resId at 0 and shows nothing.
		switch (status) {
		case LOGINFAILED:
			Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(loginActivity);
			break;
		case FAILURE:
			resId = R.string.sync_error;
			break;
		case DONE:
			resId = R.string.sync_success;
			break;
		default:
			break;
		}

		if (resId > 0) {
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each tab gets a custom indicator view with an icon and a label, and launches its activity as
	 * the tab's content.
	 */
	private void setupTab(TabHost tabHost, Intent intent, Drawable icon, String tagName, String label) {
		View tabview = createTabView(tabHost.getContext(), icon, label);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tagName).setIndicator(tabview)
				.setContent(intent);
		tabHost.addTab(tabSpec);
	}

	private static View createTabView(final Context context,
			Drawable icon, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_blue, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		ImageView iconView = (ImageView) view.findViewById(R.id.tabsIcon);
		iconView.setImageDrawable(icon);
		return view;
	}

	private boolean applyMenuChoice(MenuItem item) {
		switch (item.getItemId())
		{
		// With no active connection, the wireless settings screen opens instead of a sync.
		case R.id.synchronizemenu:
		{
			ConnectivityManager network = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = network.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {
				synchronize();
			} else { // Network is not available
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
			}

			return true;
		}
		case R.id.aboutmenu: {
			Intent about = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(about);
			return true;
		}
		case R.id.optionsmenu: {
			Intent options = new Intent(getApplicationContext(), OptionsActivity.class);
			startActivity(options);
			return true;
		}
		}

		// Unhandled items fall through to the superclass handler in onOptionsItemSelected.
		return false;
	}
}
