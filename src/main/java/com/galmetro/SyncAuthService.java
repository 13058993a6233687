/*
 * Serves the account authenticator for the app's account type through a bound service. onCreate
 * builds one Authenticator with the service as its context, and onBind hands its binder to the
 * system, so onCreate has to run before any bind. When asked to add an account, the authenticator
 * answers with an intent for SyncAuthActivity that carries the caller's response object, so the
 * activity can report its result back. The credential, token and label requests return null,
 * editing properties throws, and feature checks report false.
 */
package com.galmetro;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account authenticator for the "com.galmetro" account type (res/xml/sync_auth.xml). Adding an
 * account from the system opens the login page of SyncAuthActivity.
 */
public class SyncAuthService extends Service
{
	private Authenticator authenticator = null;

	@Override
	public void onCreate()
	{
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return authenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator
	{
		private final Context context;

		public Authenticator(Context context)
		{
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
		{
			Intent intent = new Intent(context, SyncAuthActivity.class);
			// Without the response in the extras, the activity could not return the new account to
			// the AccountManager caller that is waiting on it.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			Bundle result = new Bundle();
			// Answers false whatever features are asked for, an empty list included.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
