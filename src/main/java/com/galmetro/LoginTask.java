/*
 * Sends a login request in the background and, on success, stores the credentials as the
 * com.galmetro account and saves the returned id. doInBackground takes the user name and password
 * in that order and sends them through SiteSynchronizer. Any failure, including a reply with
 * success 0, becomes false plus a message. onPostExecute passes the result and message to the
 * LoginActivityInterface given to the constructor.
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Integer, Boolean>
{
	private LoginActivityInterface onDone = null;

	private SiteSynchronizer sync = null;

	private Context context = null;

	private String message;

	public LoginTask(Context ctx, LoginActivityInterface obj)
	{
		onDone = obj;

		context = ctx;

		sync = new SiteSynchronizer(ctx);
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		Boolean b;

		try
		{
			// Отправка запроса на авторизацию пользователя
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair("login", params[0]));

			nameValuePairs.add(new BasicNameValuePair("password", params[1]));

			JSONObject rslt = sync.login(nameValuePairs);

			// A success value of 0 is turned into an exception so the server's message reaches the
			// catch block and then done.
			if (rslt.getInt("success") == 0)
				throw new Exception(rslt.getString("message"));
			else
			{
				AccountManager am = AccountManager.get(context);

				// В настоящий момент может быть зарегистрирована только одна
				// учетная запись
				Account[] accounts = am.getAccountsByType("com.galmetro");

				Account account;

				if (accounts.length != 0)
					account = am.getAccountsByType("com.galmetro")[0];
				else
					account = null;

				// There are three cases. An existing account with another name is removed and
				// replaced, an account with the same name only gets the new password, and with no
				// account a new one is added. New accounts have automatic sync turned off.
				if (account != null)
				{
					if (!account.name.equals(params[0]))
					{
						am.removeAccount(account, null, null);

						Account newAccount = new Account(params[0], "com.galmetro");

						am.addAccountExplicitly(newAccount, params[1], null);

						am.setPassword(newAccount, params[1]);

						ContentResolver.setSyncAutomatically(newAccount, "com.galmetro", false);
					}
					else
						am.setPassword(account, params[1]);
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

				// The reply's id is saved as blog_id and committed synchronously before the task
				// reports success.
				editor.putString("blog_id", rslt.getString("id"));

				editor.commit();

				b = true;
			}
		}
		catch (Exception ex)
		{
			// Any exception ends here as false with its message, including JSON errors from a
			// reply that lacks success, message or id.
			message = ex.getMessage();

			b = false;
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		// On success, message was never set, so done receives null.
		if (onDone != null)
			onDone.done(result, message);
	}
}
