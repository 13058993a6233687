/*
 * Runs SiteSynchronizer.synchronize on an AsyncTask background thread and reports the result to
 * the Synchronizable on the UI thread.
 */
package com.galmetro;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

public class SiteSynchronizerTask extends AsyncTask<String, Integer, SiteSynchronizer.SyncStatus> 
{
    private Synchronizable callee = null;
    private SiteSynchronizer sync = null;
    private Application application = null;
    
    public SiteSynchronizerTask(Application app, Context context, Synchronizable obj)
    {
    	callee = obj;
    	application = app;
    	sync = new SiteSynchronizer(context);
    }
    
    protected SiteSynchronizer.SyncStatus doInBackground(String... params) 
    {
    	// The first two execute parameters are the login and the password, in that order.
    	return sync.synchronize(application, params[0], params[1], callee);
    }

    protected void onProgressUpdate(Integer... values) 
    {
    	callee.onProgress(values[0]);
    }

    protected void onPostExecute(SiteSynchronizer.SyncStatus result)
    {
    	if (callee != null)
    		callee.syncDone(result);
    	sync = null;
    }

    protected void onCancelled()
    {
    	// A cancelled task reports CANCELLED instead of the result.
    	if (callee != null)
    		callee.syncDone(SiteSynchronizer.SyncStatus.CANCELLED);
    	sync = null;
    }
}
