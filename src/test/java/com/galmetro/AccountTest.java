/*
 * Tests the account path end to end under Robolectric. Adding an account through the
 * authenticator's binder leads to the login screen, which then stores the account. A direct call
 * of the sync adapter synchronizes with the stored password and counts a wrong password as an auth
 * error. Database failures show up as the crash toast, and after an application restart the
 * signed-in name is in ACRA's custom data.
 */
package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.widget.EditText;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase
{
	@Test
	public void addingAnAccountFromTheSystemOpensTheLoginPage() throws Exception
	{
		startApp();
		String login = SyncTest.newUser();
		shadowOf(app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		SyncAuthService service = Robolectric.setupService(SyncAuthService.class);
		// The binder is wrapped through the AIDL stub, so addAccount goes through the same
		// interface the system uses instead of a direct method call.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
		// The one-slot array lets the anonymous response store its result where the test can read
		// it.
		final Bundle[] answer = new Bundle[1];
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub()
		{
			public void onResult(Bundle value) { answer[0] = value; }
			public void onRequestContinued() {}
			public void onError(int errorCode, String errorMessage) {}
		}, "com.galmetro", null, null, new Bundle());
		// The answer is read right after the call, which relies on addAccount reporting through
		// onResult before the call returns.
		Intent page = answer[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(SyncAuthActivity.class.getName(), page.getComponent().getClassName());

		SyncAuthActivity auth = Robolectric.buildActivity(SyncAuthActivity.class, page).setup().get();
		((EditText) auth.findViewById(R.id.login_user_name)).setText(login);
		((EditText) auth.findViewById(R.id.login_password)).setText("secret");
		auth.findViewById(R.id.login_button).performClick();
		// waitFor keeps idling the main looper until the login screen finishes, for up to 20
		// seconds.
		waitFor(auth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertEquals(login, AccountManager.get(app()).getAccountsByType("com.galmetro")[0].name);
	}

	@Test
	public void thePeriodicSyncSynchronizesTheStoredAccount() throws Exception
	{
		startApp();
		Account account = SyncTest.signIn(SyncTest.newUser(), "secret");
		long kefir = FoodTest.ownFood("Kefir", 50);
		SyncResult result = new SyncResult();
		new SyncService.SyncAdapter(app()).onPerformSync(account, new Bundle(), "com.galmetro", null, result);
		assertFalse(result.hasError());
		// The own food made before the sync has a server id afterwards, so the first sync got
		// through.
		assertEquals(0, count("select count(*) from food where id = ? and server_id is null", kefir));

		// The same SyncResult is reused, so numAuthExceptions being exactly 1 also shows that the
		// first sync counted none.
		AccountManager.get(app()).setPassword(account, "wrong");
		new SyncService.SyncAdapter(app()).onPerformSync(account, new Bundle(), "com.galmetro", null, result);
		assertEquals(1, result.stats.numAuthExceptions);
	}

	@Test
	public void failedInsertsAreReportedWithTheCrashToast() throws Exception
	{
		startApp();
		// These triggers make every insert into meal and dish_food abort, as a full disk would.
		db().execSQL("create trigger full_disk before insert on meal begin select raise(abort, 'disk full'); end");
		db().execSQL("create trigger full_disk_2 before insert on dish_food begin select raise(abort, 'disk full'); end");
		MealActivity meal = Robolectric.setupActivity(MealActivity.class);
		ShadowToast.reset();
		meal.findViewById(R.id.meal_add_button).performClick();
		shadowOf(meal).receiveResult(shadowOf(meal).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("food", 1L).putExtra("value", 100.0));
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		assertTrue(ShadowToast.showedToast(app().getString(R.string.crash_toast_text)));

		RecipeEditActivity editor = Robolectric.setupActivity(RecipeEditActivity.class);
		ShadowToast.reset();
		RecipeTest.addIngredient(editor, 1, 100);
		waitFor(() -> ShadowToast.showedToast(app().getString(R.string.crash_toast_text)));

		// the account's name goes into the reports from the application's start on
		SyncTest.signIn("ann", "pw");
		// ACRA's recorded application is cleared first, because ACRA refuses a second init and
		// onCreate inits it again.
		forgetAcra();
		app().onCreate();
		assertEquals("ann", ACRA.getErrorReporter().getCustomData("nickname"));
	}
}
