/*
 * Runs the periodic sync for the app's authority. onCreate builds one SyncAdapter on the
 * application context, and onBind returns that adapter's binder to the sync framework. Each sync
 * reads the account's stored password from AccountManager, passes the account name and password to
 * SiteSynchronizer, and turns the status it returns into the SyncResult counters that the
 * framework reads.
 */
package com.galmetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The sync adapter for authority "com.galmetro" (res/xml/sync_service.xml) that the periodic sync
 * option switches on: it synchronizes the account with its stored password.
 */
public class SyncService extends Service
{
	private SyncAdapter adapter = null;

	@Override
	public void onCreate()
	{
		adapter = new SyncAdapter(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return adapter.getSyncAdapterBinder();
	}

	public static class SyncAdapter extends AbstractThreadedSyncAdapter
	{
		public SyncAdapter(Context context)
		{
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
		{
			String password = AccountManager.get(getContext()).getPassword(account);
			SiteSynchronizer.SyncStatus status = new SiteSynchronizer(getContext())
				.synchronize((Application) getContext().getApplicationContext(), account.name, password, null);
			// A login failure counts as an auth error, and any status other than DONE counts as an
			// I/O error. DONE leaves both counters untouched, so hasError stays false.
			if (status == SiteSynchronizer.SyncStatus.LOGINFAILED)
				syncResult.stats.numAuthExceptions++;
			else if (status != SiteSynchronizer.SyncStatus.DONE)
				syncResult.stats.numIoExceptions++;
		}
	}
}
