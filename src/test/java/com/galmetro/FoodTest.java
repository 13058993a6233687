/*
 * Tests food search and the food list and editor. ownFood inserts an own food together with its
 * food_title row. typed sets a filter text, moves the looper a second on, and waits until the
 * adapter holds a new cursor before reading titles. The tests cover what the search matches across
 * own foods, base foods and recipes, when the extended database is used, and sorting, quick
 * search, editing and deleting in the list. They also cover saving in the editor and the digit
 * limits of number fields.
 */
package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.app.ListActivity;
import android.widget.SimpleCursorAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FoodTest extends AppTestBase
{
	/** An own food as the editor stores it, with its title in the search index. */
	static long ownFood(String title, double energy)
	{
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("private", 1);
		cv.put("energy", energy);
		long id = db().insert("food", null, cv);
		db().execSQL("insert into food_title (title, food_id) values (?, ?)", new Object[] {title, id});
		return id;
	}

	/** Types into a list screen's filter and gives the titles it then lists. */
	static List<String> typed(ListActivity screen, int input, String text) throws Exception
	{
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) screen.getListAdapter();
		android.database.Cursor before = adapter.getCursor();
		((EditText) screen.findViewById(input)).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The cursors are compared by identity, so the wait ends at the swap even when the old
		// cursor already held the same rows.
		waitFor(() -> adapter.getCursor() != before);
		return titles(screen);
	}

	static List<String> titles(ListActivity screen)
	{
		android.database.Cursor c = ((SimpleCursorAdapter) screen.getListAdapter()).getCursor();
		List<String> titles = new ArrayList<>();
		// Walks the cursor from its first row; an empty cursor gives an empty list.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			titles.add(c.getString(c.getColumnIndex("title")));
		return titles;
	}

	@Test
	public void searchFindsOwnAndBaseFoodsAndRecipes() throws Exception
	{
		startApp();
		ownFood("Milkshake", 80);
		DiaryTest.recipe("Milk porridge", 400);
		FoodSearchActivity search = Robolectric.setupActivity(FoodSearchActivity.class);
		// A two-letter text yields no rows here. "MIL" in capitals then finds both foods and the
		// recipe, so case does not matter.
		assertEquals(List.of(), typed(search, R.id.food_select_input, "mi"));
		List<String> found = typed(search, R.id.food_select_input, "MIL");
		assertEquals(3, found.size());
		// The recipe is listed first, and its title carries a suffix in parentheses.
		assertTrue(found.get(0).startsWith("Milk porridge ("));
		assertTrue(found.containsAll(List.of("Milk 3.2%", "Milkshake")));
		assertEquals(List.of(), typed(search, R.id.food_select_input, "apricot"));
		// a brand is typed as it is printed, in quotes, on both screens
		ownFood("Juice \"Sadochok\" (apple)", 45);
		assertEquals(List.of("Juice \"Sadochok\" (apple)"), typed(search, R.id.food_select_input, "\"sadochok"));
		FoodListActivity list = Robolectric.setupActivity(FoodListActivity.class);
		// The list's cursor arrives later, so the test waits for it before opening quick search.
		waitFor(() -> ((SimpleCursorAdapter) list.getListAdapter()).getCursor() != null);
		list.onSearchRequested();
		assertEquals(List.of("Juice \"Sadochok\" (apple)"), typed(list, R.id.quickSearch, "\"sadochok"));

		search.findViewById(R.id.food_add_button).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(FoodEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		// A food id returned from the editor opens the weight dialog for that food. Id 2 is the
		// base food titled Apple.
		shadowOf(search).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("id", 2L));
		assertEquals("Apple", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		search.findViewById(R.id.food_select_help_unpayed).performClick();
		// The help line for the unpaid database leads to the options screen.
		assertEquals(OptionsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExtendedDatabaseIsSearchedOnlyWhenPaidAndChosen() throws Exception
	{
		startApp();
		// paid: what a bought extended database leaves in the settings
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("extended_database", true).commit();
		FoodSearchActivity search = Robolectric.setupActivity(FoodSearchActivity.class);
		assertEquals(View.VISIBLE, search.findViewById(R.id.food_select_help).getVisibility());
		// With the purchase flag set and use_extended_database not stored yet, the extended foods
		// are searched.
		assertEquals(List.of("Apricot jam"), typed(search, R.id.food_select_input, "apr"));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_extended_database", false).commit();
		// Turning use_extended_database off hides them again while the purchase flag stays set.
		assertEquals(List.of(), typed(search, R.id.food_select_input, "apri"));
	}

	@Test
	public void theFoodListShowsOwnFoodsSearchesSortsEditsAndDeletes() throws Exception
	{
		startApp();
		long kefir = ownFood("Kefir", 50);
		ownFood("Buckwheat pancakes", 200);
		FoodListActivity list = Robolectric.setupActivity(FoodListActivity.class);
		waitFor(() -> ((SimpleCursorAdapter) list.getListAdapter()).getCursor() != null);
		// Only own foods are listed, sorted by title at first.
		assertEquals(List.of("Buckwheat pancakes", "Kefir"), titles(list));
		// The first energy sort puts 50 before 200, and choosing it again reverses that.
		list.onContextItemSelected(contextItem(R.id.sort_by_energy_menu, null, 0));
		waitFor(() -> titles(list).equals(List.of("Kefir", "Buckwheat pancakes")));
		list.onContextItemSelected(contextItem(R.id.sort_by_energy_menu, null, 0));
		waitFor(() -> titles(list).equals(List.of("Buckwheat pancakes", "Kefir")));

		list.onSearchRequested();
		assertEquals(View.VISIBLE, list.findViewById(R.id.quickSearchPanel).getVisibility());
		// Quick search also reaches base foods, even though the list showed only own foods.
		assertEquals(List.of("Milk 3.2%"), typed(list, R.id.quickSearch, "mil"));
		assertEquals(List.of("Kefir"), typed(list, R.id.quickSearch, "kef"));
		list.findViewById(R.id.quickSearchButton).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.quickSearchPanel).getVisibility());

		list.onContextItemSelected(contextItem(R.id.editmenu, null, kefir));
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(kefir, edit.getLongExtra("id", 0));

		list.onContextItemSelected(contextItem(R.id.deletemenu, null, kefir));
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> titles(list).equals(List.of("Buckwheat pancakes")));
		// Deleting marks the food with status 2 but keeps the row, and the search no longer finds
		// it.
		assertEquals(2, count("select status from food where id = ?", kefir));
		FoodSearchActivity search = Robolectric.setupActivity(FoodSearchActivity.class);
		assertEquals(List.of(), typed(search, R.id.food_select_input, "kef"));
	}

	@Test
	public void theEditorAddsAndChangesFoods() throws Exception
	{
		startApp();
		FoodEditActivity add = Robolectric.setupActivity(FoodEditActivity.class);
		add.findViewById(R.id.food_edit_save_button).performClick();
		// Saving with no name shows the name hint as a toast.
		assertEquals(add.getString(R.string.food_edit_name_hint), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.food_edit_name_input)).setText("banana bread");
		((EditText) add.findViewById(R.id.food_edit_energy)).setText("300");
		add.findViewById(R.id.food_edit_save_button).performClick();
		waitFor(add::isFinishing);
		long id = shadowOf(add).getResultIntent().getLongExtra("id", 0);
		// The typed "banana bread" is stored as "Banana bread", with private 1 and status 0 for a
		// new own food.
		assertEquals(1, count("select count(*) from food where id = ? and title = 'Banana bread' and private = 1 and status = 0 and energy = 300", id));
		assertEquals(1, count("select count(*) from food_title where food_id = cast(? as integer) and title = 'Banana bread'", id));

		long meal = DiaryTest.eat(id, null, DiaryTest.day(0) + " 08:00:00", 200);
		FoodEditActivity edit = Robolectric.buildActivity(FoodEditActivity.class, new Intent().putExtra("id", id)).setup().get();
		assertEquals("Banana bread", ((EditText) edit.findViewById(R.id.food_edit_name_input)).getText().toString());
		((EditText) edit.findViewById(R.id.food_edit_name_input)).setText("banana loaf");
		((EditText) edit.findViewById(R.id.food_edit_energy)).setText("250");
		edit.findViewById(R.id.food_edit_save_button).performClick();
		waitFor(edit::isFinishing);
		assertEquals(1, count("select count(*) from food where id = ? and title = 'Banana loaf' and status = 1", id));
		assertEquals(1, count("select count(*) from food_title where food_id = cast(? as integer) and title = 'Banana loaf'", id));
		// Editing sets status 1, updates the food_title row and refreshes the diary entry: 250 per
		// 100 times 200 gives 500.
		assertEquals(1, count("select count(*) from vm_meal where id = ? and title = 'Banana loaf' and energy = 500", meal));
	}

	@Test
	public void numberFieldsTakeFiveDigitsBeforeThePointAndTwoAfter() throws Exception
	{
		startApp();
		FoodEditActivity edit = Robolectric.setupActivity(FoodEditActivity.class);
		EditText proteins = (EditText) edit.findViewById(R.id.food_edit_proteins);
		proteins.setText("12345.67");
		// A third decimal digit is refused, so the text stays 12345.67.
		proteins.append("8");
		assertEquals("12345.67", proteins.getText().toString());
		proteins.setText("123456");
		// Six digits before the point are refused. Since setText replaces the whole text, the
		// field ends up empty.
		assertEquals("", proteins.getText().toString());
		proteins.setText("1.5");
		assertEquals("1.5", proteins.getText().toString());
	}
}
