/*
 * Registers a user with the site off the main thread. It posts the form fields and the device's
 * time zone offsets through SiteSynchronizer.register. On success it stores the login and password
 * as the device account, adding or replacing it as needed, and saves the returned id in the
 * default shared preferences. Any exception, including a response whose success is 0, makes the
 * result false and keeps the exception's message. onPostExecute passes both to the
 * LoginActivityInterface on the main thread.
 */
package com.galmetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask<String, Integer, Boolean>
{
    private LoginActivityInterface onDone = null;
    private SiteSynchronizer sync = null;
    private Context context = null;
    private String message;
    
    public RegisterTask(Context ctx, LoginActivityInterface obj)
    {
    	onDone = obj;
    	context = ctx;
	sync = new SiteSynchronizer(ctx);
    }
    
    @Override
    protected Boolean doInBackground(String... params)
    {
	boolean result = true;
	try
	{
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
	    
	    nameValuePairs.add(new BasicNameValuePair("invite", "INVITE_CODE_PLACEHOLDER"));
	    nameValuePairs.add(new BasicNameValuePair("login", params[0]));            
	    nameValuePairs.add(new BasicNameValuePair("password", params[1]));
	    nameValuePairs.add(new BasicNameValuePair("email", params[2]));
	    nameValuePairs.add(new BasicNameValuePair("confirm", params[3]));
	    	
	    Calendar rightNow = Calendar.getInstance();
	    // Offsets are sent in hours as doubles. A raw offset of 10800000 ms gives "3.0", and a
	    // daylight saving of 3600000 ms gives "1.0". The raw offset leaves out daylight saving,
	    // which is why it is sent separately.
	    nameValuePairs.add(new BasicNameValuePair("timezone", String.valueOf((double)rightNow.getTimeZone().getRawOffset()/3600000)));
     	nameValuePairs.add(new BasicNameValuePair("dst", String.valueOf((double)rightNow.getTimeZone().getDSTSavings()/3600000)));     	
            
	    JSONObject rslt = sync.register(nameValuePairs);
	    // A zero success flag is turned into an exception, so the catch below records the server's
	    // message.
	    if(rslt.getInt("success") == 0)
	    {
		throw new Exception(rslt.getString("message"));
	    }
	    AccountManager am = AccountManager.get(context);
	    
	    Account[] accounts = am.getAccountsByType("com.galmetro");
	    Account account = null;
	    // Only the first account of the app's type is considered.
	    if(accounts.length != 0)
	    {
		account = am.getAccountsByType("com.galmetro")[0];
	    }	
	
	    if(account != null)
	    {    		
		// A different user name replaces the old account, and the same name only updates the
		// password. New accounts have automatic sync turned off.
		if(!account.name.equals(params[0]))
		{
		    am.removeAccount(account, null, null);
		    Account newAccount = new Account(params[0], "com.galmetro");
		    am.addAccountExplicitly(newAccount, params[1], null);
		    am.setPassword(newAccount, params[1]);
		    ContentResolver.setSyncAutomatically(newAccount, "com.galmetro", false);
		}
		else
		{
		    am.setPassword(account, params[1]);
		}
	    }
  	    else
	    {
		Account newAccount = new Account(params[0], "com.galmetro");
		am.addAccountExplicitly(newAccount, params[1], null);
		am.setPassword(newAccount, params[1]);
		ContentResolver.setSyncAutomatically(newAccount, "com.galmetro", false);
	    }
	    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    // The server's id is saved under blog_id, and commit writes it synchronously on this
	    // background thread.
	    editor.putString("blog_id", rslt.getString("id"));	    
	    editor.commit();
	}
	catch(Exception e)
	{
	    message = e.getMessage();
	    result = false;
	}
	return result;
    }
    
    @Override
    protected void onPostExecute(Boolean result) 
    {
	// The result is delivered only when a listener was given.
	if(onDone != null)
	{
    	    onDone.done(result, message);
	}
    }
}
