/*
 * Application-wide setup and shared helpers: onCreate starts ACRA crash reporting, creates the
 * database helper, tags reports with the first account's name and sends any pending report. The
 * static theme, locale and tab-view helpers read the default shared preferences, so the "theme"
 * and "lang" values affect every activity that calls them. getDatabase opens one writable database
 * lazily and hands the same instance to each later caller; it relies on onCreate having created
 * the helper first.
 */
package com.galmetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are shown to the user as a toast and sent by mail, with an empty form key.
 */
@ReportsCrashes(formKey = "",					
				mailTo = "support@mail.example",
				mode = ReportingInteractionMode.TOAST,
		        resToastText = R.string.crash_toast_text)
public class MainApplication extends Application
{
	/**
	 * Static, so all callers share one helper and one open database for the whole process.
	 */
	private static DatabaseHelper dbOpenHelper = null;
    private static SQLiteDatabase database = null;
    
	public void onCreate()
	{
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		
		dbOpenHelper = new DatabaseHelper(this);

    	// Send nickname to ACRA
    	Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.galmetro");
    	if (accounts.length > 0)
    		ACRA.getErrorReporter().putCustomData("nickname", accounts[0].name);
		
    	// Send latest exception to dev if it exists
		ACRA.getErrorReporter().checkReportsOnApplicationStart();
		
		super.onCreate();
	}

	/**
	 * Unknown or missing "theme" values fall back to the blue style; this must run before the
	 * activity's super.onCreate and setContentView, as MainActivity does, for the style to take
	 * effect, and it also applies the locale.
	 */
	static public void setTheme(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String theme = prefs.getString("theme", "blue");
		if (theme.equals("default_dark"))
			activity.setTheme(R.style.black);
		else if (theme.equals("default_light"))
			activity.setTheme(R.style.light);
		else if (theme.equals("green"))
			activity.setTheme(R.style.green);
		else if (theme.equals("pink"))
			activity.setTheme(R.style.pink);
		else 
			activity.setTheme(R.style.blue);
		setLocale(activity);
	}
	
	static public void setLocale(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
		// The default is the system locale's country code; the stored value is compared with the
		// configuration's country and then used as the language of the new Locale. Example: "lang"
		// of "fr" against country "FR" differs in case, so the locale is replaced.
		String lang = prefs.getString("lang", Locale.getDefault().getCountry());
        String cfgCountry = config.locale.getCountry();
        if (lang.isEmpty() == false && !cfgCountry.equals(lang))
        {
            Locale locale = new Locale(lang);
            // Changes the process-wide default as well as this activity's resources, so later
            // Locale.getDefault() calls see the new locale.
            Locale.setDefault(locale);
            config.locale = locale;
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }		
	}
	
	static public View createTabView(Context context, Drawable icon, String text)
	{
		View view = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String theme = prefs.getString("theme", "blue");
		// Only blue, green and pink have custom tab layouts; other themes return null so the
		// caller builds the stock indicator.
		if (theme.equals("blue"))
			view = LayoutInflater.from(context).inflate(R.layout.tabs_blue, null);
		else if (theme.equals("green"))
			view = LayoutInflater.from(context).inflate(R.layout.tabs_green, null);
		else if (theme.equals("pink"))
			view = LayoutInflater.from(context).inflate(R.layout.tabs_pink, null);
		else
			return view;
		
		TextView tv = (TextView)view.findViewById(R.id.tabsText);
		tv.setText(text);
		ImageView ic = (ImageView)view.findViewById(R.id.tabsIcon);
		ic.setImageDrawable(icon);
		
		return view;
	}
	
    public synchronized SQLiteDatabase getDatabase()
    {
        // Synchronized so that concurrent first callers cannot both create and open the database.
        if(database != null)
            return database;

        try
        {
            // createDataBase runs before the first open; if it throws, the process exits instead
            // of opening a database.
            dbOpenHelper.createDataBase();
        }
        catch (Exception e)
        {
        	System.exit(0);
        }
        
        database = dbOpenHelper.getWritableDatabase();
        return database;
    }
}
