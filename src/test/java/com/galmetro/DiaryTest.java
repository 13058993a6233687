/*
 * Tests the diary screen, MealActivity: listing a day's entries with totals, moving between days,
 * adding entries from the food search, and editing, sorting and deleting them. The helpers write
 * rows straight into the database, adding the vm_meal and vm_recipe rows built from the matching
 * queries, so a screen opened afterwards sees them. requestedDialog builds and shows dialogs
 * requested through showDialog, and the list helpers read the visible ListView without its headers
 * and footers.
 */
package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DiaryTest extends AppTestBase
{
	static String day(int offset)
	{
		// day(0) is today and day(-1) is yesterday, written as yyyy-MM-dd. Calendar handles month
		// and year ends.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, offset);
		return DateFormat.format("yyyy-MM-dd", c).toString();
	}

	/** A diary entry as MealActivity stores it: the meal row and its vm_meal row. */
	static long eat(Long food, Long dish, String recordDate, double quantity)
	{
		ContentValues cv = new ContentValues();
		cv.put("food", food);
		cv.put("dish", dish);
		cv.put("record_date", recordDate);
		cv.put("quantity", quantity);
		long id = db().insert("meal", null, cv);
		// The filter limits the copied row to the new meal. Two ids are bound, so the formatted
		// query holds two placeholders.
		db().execSQL("insert into vm_meal " + String.format(DatabaseHelper.V_MEAL, " and m.id = ? "), new Object[] {id, id});
		return id;
	}

	/** A recipe saved with two ingredients: 200 of milk and 200 of apple. */
	static long recipe(String title, double yield)
	{
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		long recipe = db().insert("dish_users", null, cv);
		cv = new ContentValues();
		cv.put("dish_user", recipe);
		cv.put("is_primary", 1);
		cv.put("yield", yield);
		cv.put("record_date", day(0) + " 10:00:00");
		long dish = db().insert("dish", null, cv);
		// Foods 1 and 2 are the base milk and apple, 200 of each. These quantities feed the
		// porridge energy check below.
		db().execSQL("insert into dish_food (dish, food, quantity) values (?, 1, 200), (?, 2, 200)", new Object[] {dish, dish});
		// Only this dish is copied from v_recipe into vm_recipe, which lets the search list the
		// recipe.
		db().execSQL("insert into vm_recipe select * from v_recipe where id = ?", new Object[] {dish});
		return dish;
	}

	/**
	 * The dialog the activity asked for with showDialog, made and shown as Android does.
	 * Robolectric's showDialog only calls onCreateDialog(int), which MealActivity leaves alone.
	 */
	static Dialog requestedDialog(MealActivity meal)
	{
		int id = shadowOf(meal).getLastShownDialogId();
		// The two-argument onCreateDialog and onPrepareDialog are called in Android's order, so
		// the dialog holds the values prepared for it.
		Dialog dialog = meal.onCreateDialog(id, null);
		meal.onPrepareDialog(id, dialog);
		dialog.show();
		return dialog;
	}

	static double energy(long mealId)
	{
		android.database.Cursor c = db().rawQuery("select energy from vm_meal where id = ?", new String[] {String.valueOf(mealId)});
		// Returns -1 when the meal has no vm_meal row.
		double e = c.moveToFirst() ? c.getDouble(0) : -1;
		c.close();
		return e;
	}

	/** Ids of the rows that the shown day lists, in order. */
	static List<Long> shownRows(MealActivity meal)
	{
		List<Long> ids = new ArrayList<>();
		ListView list = visibleList(meal.getWindow().getDecorView());
		// Positions start after the header rows and stop before the footer rows, so only entries
		// are collected.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			ids.add(list.getItemIdAtPosition(i));
		return ids;
	}

	static ListView visibleList(View root)
	{
		// The pager can hold several lists, and the VISIBLE one is taken as the shown day.
		return first(root, v -> v instanceof ListView && v.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aDayListsItsEntriesWithTotalsAndOtherDaysAreASwipeAway() throws Exception
	{
		startApp();
		eat(1L, null, day(0) + " 08:00:00", 150);
		eat(2L, null, day(0) + " 12:00:00", 200);
		eat(1L, null, day(-1) + " 09:00:00", 100);
		MealActivity meal = Robolectric.setupActivity(MealActivity.class);
		View root = meal.getWindow().getDecorView();
		assertNotNull(findText(root, "Milk 3.2%"));
		// 184.00 is today's energy total: 150 of milk at 60 per 100 gives 90, and 200 of apple at
		// 47 per 100 gives 94.
		assertNotNull(findText(root, "184.00"));

		ViewPager pager = (ViewPager) visibleList(root).getParent().getParent();
		// Page TOTAL_PAGES - 1 shows yesterday, and the calendar dialog then opens on that day.
		pager.setCurrentItem(MealActivity.TOTAL_PAGES - 1);
		shadowOf(meal).clickMenuItem(R.id.calendarmenu);
		DatePickerDialog dialog = (DatePickerDialog) requestedDialog(meal);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		assertEquals(yesterday.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
		dialog.dismiss();

		// Clicking today's date header asks for DATE_DIALOG_ID. The dialog built earlier is reused
		// to pick a date 30 days back.
		findText(root, DateFormat.format("d MMMM, yyyy", Calendar.getInstance()).toString()).performClick();
		assertEquals(MealActivity.DATE_DIALOG_ID, (int) shadowOf(meal).getLastShownDialogId());
		dialog.show();
		Calendar other = Calendar.getInstance();
		other.add(Calendar.DAY_OF_YEAR, -30);
		dialog.updateDate(other.get(Calendar.YEAR), other.get(Calendar.MONTH), other.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(findText(root, DateFormat.format("d MMMM, yyyy", other).toString()));
		// Nothing is stored for that day, so the 184.00 total is gone.
		assertNull(findText(root, "184.00"));
	}

	/** Types into the search screen and waits for its list. */
	static void search(FoodSearchActivity search, String text) throws Exception
	{
		((EditText) search.findViewById(R.id.food_select_input)).setText(text);
		// The looper clock moves on a second so that delayed work from the typing runs. The list
		// must then hold more than one row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> search.getListView().getCount() > 1);
	}

	@Test
	public void anEntryIsAddedFromTheSearchWithItsWeight() throws Exception
	{
		startApp();
		long dish = recipe("Apple porridge", 400);
		MealActivity meal = Robolectric.setupActivity(MealActivity.class);
		for (String text : new String[] {"milk", "appl"})
		{
			// the add button, and the menu's search
			if (text.equals("milk"))
				meal.findViewById(R.id.meal_add_button).performClick();
			else
				shadowOf(meal).clickMenuItem(R.id.searchmenu);
			ShadowActivity.IntentForResult request = shadowOf(meal).getNextStartedActivityForResult();
			assertEquals(FoodSearchActivity.class.getName(), request.intent.getComponent().getClassName());
			FoodSearchActivity search = Robolectric.buildActivity(FoodSearchActivity.class, request.intent).setup().get();
			search(search, text);
			ListView found = search.getListView();
			if (text.equals("appl"))
			{
				// the food Apple is picked, then cancelled: the recipe picked next is what is stored
				search.onListItemClick(found, null, 1, found.getItemIdAtPosition(1));
				answerDialog(null, AlertDialog.BUTTON_NEGATIVE);
			}
			search.onListItemClick(found, null, 0, found.getItemIdAtPosition(0));
			// An empty weight is refused with a toast and the search stays open; 150 then closes
			// it.
			answerDialog("", AlertDialog.BUTTON_POSITIVE);
			assertEquals(meal.getString(R.string.error_not_a_number), ShadowToast.getTextOfLatestToast());
			assertFalse(search.isFinishing());
			answerDialog("150", AlertDialog.BUTTON_POSITIVE);
			assertTrue(search.isFinishing());
			// Robolectric does not pass results between activities, so the search's result is
			// handed back here.
			shadowOf(meal).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		}
		waitFor(() -> count("select count(*) from vm_meal") == 2);
		long milk = count("select id from meal where food = 1");
		long porridge = count("select id from meal where dish = ?", dish);
		// Milk at 60 per 100, times 150 / 100, gives 90.
		assertEquals(60 * 150 / 100.0, energy(milk), 0.001);
		// (60 * 200 + 47 * 200) / 400 per 100, times 150 / 100
		assertEquals((60 * 200 + 47 * 200) / 400.0 * 1.5, energy(porridge), 0.001);
		assertEquals(1, count("select in_use from food where id = 1"));
		waitFor(() -> shownRows(meal).equals(List.of(milk, porridge)));
	}

	@Test
	public void entriesAreEditedDeletedAndSorted() throws Exception
	{
		startApp();
		long milk = eat(1L, null, day(0) + " 08:00:00", 150);
		long apple = eat(2L, null, day(0) + " 12:00:00", 200);
		MealActivity meal = Robolectric.setupActivity(MealActivity.class);
		View any = meal.getWindow().getDecorView();
		assertEquals(List.of(milk, apple), shownRows(meal));
		// The cursor shown before sorting. It must be closed once a sort swaps in a new cursor.
		android.database.Cursor shown = ((SimpleCursorAdapter) ((HeaderViewListAdapter) visibleList(any).getAdapter()).getWrappedAdapter()).getCursor();
		meal.onContextItemSelected(contextItem(R.id.sort_by_title_menu, any, 0));
		assertEquals(List.of(apple, milk), shownRows(meal));
		assertTrue(shown.isClosed());
		meal.onContextItemSelected(contextItem(R.id.sort_by_energy_menu, any, 0));
		assertEquals(List.of(milk, apple), shownRows(meal));
		// Choosing the energy sort again reverses the order.
		meal.onContextItemSelected(contextItem(R.id.sort_by_energy_menu, any, 0));
		assertEquals(List.of(apple, milk), shownRows(meal));
		meal.onContextItemSelected(contextItem(R.id.sort_by_time_menu, any, 0));
		assertEquals(List.of(milk, apple), shownRows(meal));

		meal.onContextItemSelected(contextItem(R.id.edit_weight_menu, any, milk));
		answerDialog("200", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> energy(milk) == 120);
		// The weight edit gives the meal status 1 and recomputes its energy: 60 per 100 times 200
		// is 120.
		assertEquals(1, count("select status from meal where id = ?", milk));

		meal.onContextItemSelected(contextItem(R.id.edit_time_menu, any, milk));
		TimePickerDialog time = (TimePickerDialog) requestedDialog(meal);
		time.updateTime(13, 45);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// At 13:45, milk moves after apple's 12:00 entry.
		waitFor(() -> shownRows(meal).equals(List.of(apple, milk)));
		assertEquals(1, count("select count(*) from vm_meal where id = ? and meal_time = '13:45'", milk));

		meal.onContextItemSelected(contextItem(R.id.deletemenu, any, apple));
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shownRows(meal).equals(List.of(milk)));
		// never synced, so nothing is left to tell the server
		assertEquals(0, count("select count(*) from meal where id = ?", apple));
	}
}
