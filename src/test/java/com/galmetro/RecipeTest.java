/*
 * Tests the recipe list and the recipe editor through Robolectric, with recipes made by
 * DiaryTest.recipe and ingredient picks mostly fed back as activity results instead of running the
 * food search. The list test covers sorting, quick search, edit and delete. The editor tests cover
 * adding, changing and deleting ingredients, input checks on save, and the stored energy. The last
 * test shows the editor works on a copy of the recipe's dish: leaving unsaved keeps the primary
 * dish as it was, saving makes a new dish primary, and the diary computes from that dish.
 */
package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class RecipeTest extends AppTestBase
{
	/**
	 * DiaryTest.recipe returns a dish id; this reads that dish's dish_user, the id the list and
	 * editor work with.
	 */
	static long recipeOf(long dish)
	{
		return count("select dish_user from dish where id = ?", dish);
	}

	@Test
	public void theRecipeListShowsSearchesSortsEditsAndDeletes() throws Exception
	{
		startApp();
		long porridge = recipeOf(DiaryTest.recipe("Porridge", 400));
		long pie = recipeOf(DiaryTest.recipe("Apple pie", 200));
		RecipesListActivity list = Robolectric.setupActivity(RecipesListActivity.class);
		// Default order is by title; the energy sort then puts Porridge first.
		assertEquals(List.of("Apple pie", "Porridge"), FoodTest.titles(list));
		list.onContextItemSelected(contextItem(R.id.sort_by_energy_menu, null, 0));
		assertEquals(List.of("Porridge", "Apple pie"), FoodTest.titles(list));

		list.onSearchRequested();
		// The match ignores case: PIE finds Apple pie.
		assertEquals(List.of("Apple pie"), FoodTest.typed(list, R.id.rQuickSearch, "PIE"));
		// A second onSearchRequested closes the quick search and brings back the full list in its
		// last sort order.
		list.onSearchRequested();
		assertEquals(List.of("Porridge", "Apple pie"), FoodTest.titles(list));

		list.onContextItemSelected(contextItem(R.id.editmenu, null, pie));
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(RecipeEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(pie, edit.getLongExtra("id", 0));

		list.onContextItemSelected(contextItem(R.id.deletemenu, null, porridge));
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Apple pie"), FoodTest.titles(list));
		// Deletion keeps the dish_users row and sets its status to 2.
		assertEquals(2, count("select status from dish_users where id = ?", porridge));
	}

	/**
	 * Skips the search screen: checks that the add button asked FoodSearchActivity for a result,
	 * then replies as that screen would, with a food id under food and an amount under value.
	 */
	static void addIngredient(RecipeEditActivity editor, long food, double quantity)
	{
		editor.findViewById(R.id.recipe_edit_add_button).performClick();
		ShadowActivity.IntentForResult search = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(FoodSearchActivity.class.getName(), search.intent.getComponent().getClassName());
		shadowOf(editor).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("food", food).putExtra("value", quantity));
	}

	/**
	 * Results of the save button's checks show as toasts or as the editor finishing, which callers
	 * assert.
	 */
	static void save(RecipeEditActivity editor, String name, String yield)
	{
		((EditText) editor.findViewById(R.id.recipe_edit_name_input)).setText(name);
		((EditText) editor.findViewById(R.id.recipe_edit_yield)).setText(yield);
		editor.findViewById(R.id.recipe_edit_save_button).performClick();
	}

	@Test
	public void aNewRecipeIsSavedWithItsIngredients() throws Exception
	{
		startApp();
		DiaryTest.recipe("Apple pie", 200);
		RecipeEditActivity editor = Robolectric.setupActivity(RecipeEditActivity.class);
		ListView ingredients = (ListView) editor.findViewById(R.id.recipe_edit_food_list);
		// the ingredient search lists foods only
		editor.findViewById(R.id.recipe_edit_add_button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		// Here the search screen is really built from the editor's request, so its own filtering
		// applies.
		FoodSearchActivity search = Robolectric.buildActivity(FoodSearchActivity.class, request.intent).setup().get();
		DiaryTest.search(search, "appl");
		// Apple pie is a recipe and matches appl, but is not listed.
		assertEquals(List.of("Apple"), FoodTest.titles(search));
		search.onListItemClick(search.getListView(), null, 0, search.getListView().getItemIdAtPosition(0));
		answerDialog("200", AlertDialog.BUTTON_POSITIVE);
		// The search's own result code and intent are passed back, carrying the clicked item and
		// the amount typed in its dialog.
		shadowOf(editor).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		addIngredient(editor, 1, 100);
		addIngredient(editor, 5, 50);
		// Three rows: the searched one, then foods 1 and 5.
		assertEquals(3, ingredients.getCount());

		ingredients.performItemClick(null, 1, ingredients.getItemIdAtPosition(1));
		// An empty amount is refused with the not-a-number toast.
		answerDialog("", AlertDialog.BUTTON_POSITIVE);
		assertEquals(editor.getString(R.string.error_not_a_number), ShadowToast.getTextOfLatestToast());
		ingredients.performItemClick(null, 1, ingredients.getItemIdAtPosition(1));
		answerDialog("150", AlertDialog.BUTTON_POSITIVE);
		editor.onContextItemSelected(contextItem(R.id.deletemenu, null, ingredients.getItemIdAtPosition(2)));
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, ingredients.getCount());

		// Save checks in order: a missing name shows the name hint, a zero yield the not-a-number
		// toast, and only valid input finishes the editor.
		save(editor, "", "300");
		assertEquals(editor.getString(R.string.recipe_edit_name_hint), ShadowToast.getTextOfLatestToast());
		save(editor, "fruit salad", "0");
		assertEquals(editor.getString(R.string.error_not_a_number), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		save(editor, "fruit salad", "300");
		assertTrue(editor.isFinishing());

		RecipesListActivity list = Robolectric.setupActivity(RecipesListActivity.class);
		// The saved title comes back capitalised: fruit salad is listed as Fruit salad.
		assertEquals(List.of("Apple pie", "Fruit salad"), FoodTest.titles(list));
		// listed by title: apple 200, egg 150 (was 50), milk deleted; per 100: (47 * 200 + 157 * 150) / 300
		assertEquals(1, count("select count(*) from vm_recipe where title = 'Fruit salad' and abs(energy - ?) < 0.001", (47 * 200 + 157 * 150) / 300.0));
	}

	@Test
	public void editingWorksOnACopyThatOnlySavingMakesPrimary() throws Exception
	{
		startApp();
		long dish = DiaryTest.recipe("Porridge", 400);
		long recipe = recipeOf(dish);
		Intent open = new Intent().putExtra("id", recipe);

		// Opened with the recipe id; this editor is left by destroying it, never saving.
		ActivityController<RecipeEditActivity> left = Robolectric.buildActivity(RecipeEditActivity.class, open).setup();
		ListView ingredients = (ListView) left.get().findViewById(R.id.recipe_edit_food_list);
		assertEquals("Porridge", ((EditText) left.get().findViewById(R.id.recipe_edit_name_input)).getText().toString());
		left.get().onContextItemSelected(contextItem(R.id.deletemenu, null, ingredients.getItemIdAtPosition(0)));
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, ingredients.getCount());
		left.pause().stop().destroy();
		// Leaving unsaved keeps one dish for the recipe, and the original dish still has both
		// ingredients.
		assertEquals(1, count("select count(*) from dish where dish_user = ?", recipe));
		assertEquals(2, count("select count(*) from v_dish_food where dish = ?", dish));

		RecipeEditActivity editor = Robolectric.buildActivity(RecipeEditActivity.class, open).setup().get();
		addIngredient(editor, 5, 100);
		ingredients = (ListView) editor.findViewById(R.id.recipe_edit_food_list);
		editor.onContextItemSelected(contextItem(R.id.deletemenu, null, ingredients.getItemIdAtPosition(0)));
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		save(editor, "porridge", "500");
		// Saving adds a primary dish for the recipe and clears is_primary on the old one; the new
		// dish holds the two live ingredients.
		assertEquals(1, count("select count(*) from dish where dish_user = ? and is_primary = 1", recipe));
		assertEquals(0, count("select is_primary from dish where id = ?", dish));
		assertEquals(2, count("select count(*) from v_dish_food d join dish on dish.id = d.dish where dish.dish_user = ? and is_primary = 1", recipe));

		// the diary counts the live ingredients only: milk 200 and egg 100 (apple deleted) in 500, 200 eaten
		MealActivity meal = Robolectric.setupActivity(MealActivity.class);
		meal.findViewById(R.id.meal_add_button).performClick();
		// The meal screen's pick is answered directly with the recipe's primary dish and 200
		// eaten.
		shadowOf(meal).receiveResult(shadowOf(meal).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
			new Intent().putExtra("dish", count("select id from dish where dish_user = ? and is_primary = 1", recipe)).putExtra("value", 200.0));
		// The test waits until the meal row exists before checking its energy.
		waitFor(() -> count("select count(*) from vm_meal") == 1);
		assertEquals(1, count("select count(*) from vm_meal where abs(energy - ?) < 0.001", (60 * 200 + 157 * 100) / 500.0 * 2));

		// An editor opened with no id and closed unsaved must add no recipe: dish_users still has
		// only Porridge's row.
		ActivityController<RecipeEditActivity> unsaved = Robolectric.buildActivity(RecipeEditActivity.class).setup();
		unsaved.pause().stop().destroy();
		assertEquals(1, count("select count(*) from dish_users"));
	}
}
