/*
 * Runs the login screen for the account authenticator flow. onCreate builds a cancelable,
 * indeterminate progress dialog and passes this activity to LoginActivity.initLoginPage as both
 * context and LoginActivityInterface callback. setTask stores the running login task so cancelling
 * the dialog can cancel it, and showDialog displays that dialog. done dismisses the dialog, then
 * either returns RESULT_OK and finishes or shows an error toast and leaves the page open for
 * another try.
 */
package com.galmetro;

import android.accounts.AccountAuthenticatorActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

public class SyncAuthActivity extends AccountAuthenticatorActivity implements LoginActivityInterface
{
	public static final String PARAM_USERNAME = "login";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_CONFIRM_CREDENTIALS = "confirm";
	public static final String PARAM_AUTHTOKEN_TYPE = "auth.token";
	public static final String ACCOUNT_TYPE = "com.galmetro";
	public static final String AUTHTOKEN_TYPE = "com.galmetro";

	private ProgressDialog dialog = null;
	private LoginTask loginTask = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		MainApplication.setTheme(this);
		super.onCreate(icicle);
		setTitle(R.string.app_name);
		
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.login_wait));
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels the login task; loginTask is null until setTask runs.
                if (loginTask != null) loginTask.cancel(true);
            }
        });
		
		LoginActivity.initLoginPage(this, this);
	}
	
	@Override
	public void done(boolean status, String message)
	{
		dialog.dismiss();
        if(status)
        {
            Intent intent = new Intent();
            // The result intent carries no extras, only the OK code.
            setResult(RESULT_OK, intent);
            finish(); 
        }
		else
		{
			// The failure message is substituted into the login_error format string.
			String errorMessage = String.format(getResources().getString(R.string.login_error), message);
			Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	public void setTask(AsyncTask<String, Integer, Boolean> task)
	{
		// Any task that is not a LoginTask throws ClassCastException here.
		loginTask = (LoginTask)task;
	}
	
	public void showDialog()
	{
		dialog.show();
	}
}
