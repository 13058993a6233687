/*
 * Callbacks a login form uses to report results, hold its task and show progress.
 */
package com.galmetro;

import android.os.AsyncTask;

public interface LoginActivityInterface
{
	void done(boolean status, String message);

	void setTask(AsyncTask<String, Integer, Boolean> task);

	void showDialog();
}
