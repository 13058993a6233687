/*
 * A login screen that collects a user name and password, starts a LoginTask when a network is
 * connected, and closes with RESULT_OK once the task reports success. The static initLoginPage
 * builds the form for any activity and hands task handling to a LoginActivityInterface. This
 * activity implements that interface with a cancelable progress dialog.
 */
package com.galmetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity implements LoginActivityInterface
{
	private ProgressDialog dialog = null;

	/**
	 * Set through setTask before the dialog is shown, so cancelling the dialog can reach the
	 * running task.
	 */
	private LoginTask loginTask = null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainApplication.setTheme(this);

		super.onCreate(savedInstanceState);

		setTitle(R.string.app_name);

		dialog = new ProgressDialog(this);

		dialog.setIndeterminate(true);

		dialog.setCancelable(true);

		dialog.setMessage(this.getResources().getString(R.string.login_wait));

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// cancel(true) may interrupt the background request. A cancelled AsyncTask skips
				// onPostExecute, so done is not called then.
				if (loginTask != null)
					loginTask.cancel(true);
			}
		});

		initLoginPage(this, this);
	}

	/* (non-Javadoc)
	 * @see LoginActivityInterface#done(boolean, java.lang.String)
	 */
	public void done(boolean status, String message)
	{
		dialog.dismiss();

		if (status)
		{
			Intent intent = new Intent();

			setResult(Activity.RESULT_OK, intent);

			finish();
		}
		else
		{
			// The task's error message is inserted into the login_error format string. The dialog
			// is dismissed on both paths, and on failure the form stays open for another try.
			String str = String.format(getResources().getString(R.string.login_error), message);

			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(getApplicationContext(), str, duration);

			toast.show();
		}
	}

	/* (non-Javadoc)
	 * @see LoginActivityInterface#setTask(android.os.AsyncTask)
	 */
	public void setTask(AsyncTask<String, Integer, Boolean> task)
	{
		// The cast requires a LoginTask; any other AsyncTask type throws ClassCastException here.
		loginTask = (LoginTask) task;
	}

	/* (non-Javadoc)
	 * @see LoginActivityInterface#showDialog()
	 */
	public void showDialog()
	{
		dialog.show();
	}

	/**
	 * Инициализация окна входа в сайт
	 */
	static public void initLoginPage(final Activity page, final LoginActivityInterface obj)
	{
		page.setContentView(R.layout.login_activity);

		AccountManager am = AccountManager.get(page.getApplicationContext());

		// В настоящий момент может быть зарегистрирована только одна учетная
		// запись
		Account[] accounts = am.getAccountsByType("com.galmetro");

		Account account;

		// Only the first com.galmetro account is used to prefill the user name; with none, the
		// field keeps its layout default.
		if (accounts.length > 0)
			account = am.getAccountsByType("com.galmetro")[0];
		else
			account = null;

		final EditText login = (EditText) page.findViewById(R.id.login_user_name);

		if (account != null)
			login.setText(account.name);

		final EditText pass = (EditText) page.findViewById(R.id.login_password);

		Button btn = (Button) page.findViewById(R.id.login_button);

		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Проверка доступности интернета
				ConnectivityManager network = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo networkInfo = network.getActiveNetworkInfo();

				// A request starts only when an active network is connected; otherwise the
				// wireless settings screen opens instead.
				if (networkInfo != null && networkInfo.isConnected())
				{
					LoginTask task = new LoginTask(v.getContext(), obj);

					// The task is handed to obj before the dialog appears, so a cancel from the
					// dialog can reach it. The parameters go in the order user name, then
					// password, which LoginTask reads by index.
					obj.setTask(task);

					obj.showDialog();

					task.execute(new String[] { login.getText().toString(), pass.getText().toString() });
				}
				else
				{
					// Интернет не доступен, обращаемся к настройкам
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);

					page.startActivity(intent);
				}
			}
		});
	}
}
