/*
 * Tests barcode scanning on the food list and on the search screen. A fake scanner app is
 * registered in the package manager, and the goods page comes from the test server. scan presses
 * the button, checks the scanner intent and feeds the code back as the result. answer waits until
 * the lookup's progress dialog gives way to its final dialog, and addFrom presses that dialog's
 * positive button and returns the next started activity. The last test calls the lookup task's
 * callbacks directly to check how page text becomes a title and nutrients.
 */
package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class BarcodeTest extends AppTestBase
{
	/**
	 * Codes that the test server answers as a food, as a non-food, and not at all.
	 */
	static final String MILK = "4601234567890", SOAP = "4600987654321", UNKNOWN = "4000000000000";

	/** The scanner app of a device: a handler for its intent. */
	static void installScanner()
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.scanner";
		info.activityInfo.name = "Scan";
		// Registering a resolver for the SCAN action is what makes a scanner count as installed.
		// Before this call, the scan button only shows the missing-software dialog.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), info);
	}

	/** Presses the scan button and hands back the code as the scanner app does. */
	static void scan(Activity screen, int button, String code)
	{
		screen.findViewById(button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	/** Waits for the dialog the goods page lookup ends with. */
	static AlertDialog answer() throws Exception
	{
		// The lookup shows a ProgressDialog first. The latest dialog stops being one once the task
		// has posted its answer.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Intent addFrom(Activity screen, AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void scanningInTheFoodList() throws Exception
	{
		startApp();
		FoodListActivity list = Robolectric.setupActivity(FoodListActivity.class);
		list.findViewById(R.id.food_add_scan_button).performClick();
		assertEquals(list.getString(R.string.scanning_software_doesnt_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		installScanner();

		scan(list, R.id.food_add_scan_button, MILK);
		AlertDialog dialog = answer();
		assertEquals("Молоко 3,2%", shadowOf(dialog).getTitle().toString());
		assertEquals(String.format(list.getString(R.string.food_add_item), 2.9, 3.2, 4.7, 60.0), shadowOf(dialog).getMessage().toString());
		addFrom(list, dialog);
		assertEquals(1, count("select count(*) from food where barcode = ? and title = 'Молоко 3,2%' and energy = 60 and proteins = 2.9 and private = 1", MILK));

		// A second scan of a code that is already stored opens the editor for that food at once,
		// without a lookup dialog.
		scan(list, R.id.food_add_scan_button, MILK);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(count("select id from food where barcode = ?", MILK), edit.getLongExtra("id", 0));

		scan(list, R.id.food_add_scan_button, SOAP);
		dialog = answer();
		assertEquals(list.getString(R.string.bar_code_not_food), shadowOf(dialog).getMessage().toString());
		edit = addFrom(list, dialog);
		assertEquals(FoodEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(SOAP, edit.getStringExtra("barcode"));
		// For a non-food, the dialog's title is still passed to the editor as the proposed title.
		// For an unknown code, the title extra stays null.
		assertEquals(shadowOf(dialog).getTitle().toString(), edit.getStringExtra("title"));

		scan(list, R.id.food_add_scan_button, UNKNOWN);
		dialog = answer();
		assertEquals(String.format(list.getString(R.string.bar_code_dont_recognized), UNKNOWN), shadowOf(dialog).getMessage().toString());
		edit = addFrom(list, dialog);
		assertEquals(UNKNOWN, edit.getStringExtra("barcode"));
		assertNull(edit.getStringExtra("title"));

		// With no active network, the scan shows the internet-required message instead of starting
		// a lookup.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		scan(list, R.id.food_add_scan_button, UNKNOWN);
		assertEquals(list.getString(R.string.scan_internet_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void scanningInTheSearchLeadsToTheWeight() throws Exception
	{
		startApp();
		ContentValues cv = new ContentValues();
		cv.put("barcode", "123");
		// Food 3 gets barcode 123, so the scan finds it locally and opens its weight dialog right
		// away.
		db().update("food", cv, "id = 3", null);
		installScanner();
		FoodSearchActivity search = Robolectric.setupActivity(FoodSearchActivity.class);
		scan(search, R.id.food_select_scan_button, "123");
		assertEquals("Rye bread", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		scan(search, R.id.food_select_scan_button, MILK);
		addFrom(search, answer());
		AlertDialog weight = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Молоко 3,2%", shadowOf(weight).getTitle().toString());
		// Entering 250 ends the search, with the new food's id as its result.
		answerDialog("250", AlertDialog.BUTTON_POSITIVE);
		assertEquals(count("select id from food where barcode = ?", MILK), shadowOf(search).getResultIntent().getLongExtra("food", 0));
	}

	@Test
	public void theGoodsPageIsRead() throws Exception
	{
		startApp();
		FoodListActivity list = Robolectric.setupActivity(FoodListActivity.class);
		final Object[] got = new Object[5];
		BarCodeScanner.WebFoodFindTask task = new BarCodeScanner(list, 1).createScanTask((title, p, f, c, e) -> {
			got[0] = title; got[1] = p; got[2] = f; got[3] = c; got[4] = e;
		});
		String name = "<span id=\"_ctl0_ContentPH_GoodsName\" style=\"color:Black;\">СЫР ГОЛЛАНДСКИЙ</span>";
		String block = "<span id=\"_ctl0_ContentPH_ESL\" class=\"text\" style=\"color:Black;\">Белки: 26,0 г<br>Жиры: 26,8 г<br>Углеводы: 0 г<br>Энергетическая ценность: 352,5 ккал</span>";
		task.onPreExecute();
		// The title comes out in sentence case, and decimal commas are read as points, so "26,0"
		// becomes 26.0.
		task.onPostExecute(name + block);
		assertArrayEquals(new Object[] {"Сыр голландский", 26.0, 26.8, 0.0, 352.5}, got);
		// A non-numeric fat value becomes 0.0, while the other values are still read.
		task.onPostExecute(name + block.replace("26,8", "н/д"));
		assertArrayEquals(new Object[] {"Сыр голландский", 26.0, 0.0, 0.0, 352.5}, got);
		// Without the nutrient block every number is 0.0 but the title is kept. An empty page also
		// gives an empty title.
		task.onPostExecute(name + "Белки: 26,0 г");
		assertArrayEquals(new Object[] {"Сыр голландский", 0.0, 0.0, 0.0, 0.0}, got);
		task.onPostExecute("");
		assertArrayEquals(new Object[] {"", 0.0, 0.0, 0.0, 0.0}, got);
	}
}
