/*
 * Drives the recipe creator screen, its ingredient editors and its dialogs under Robolectric. open
 * builds the creator from an intent. add and edit tap a list row, take the editor intent the
 * creator started for a result, and build that editor; back then returns the editor's result to
 * the creator. The creator recomputes its sorted list and its stats (gravity, final gravity, ABV,
 * bitterness, colour) with their in-range colours. Other tests cover the style and details
 * dialogs, unit conversion from the menu, and how leaving the screen saves the recipe file to a
 * BrewR folder on external storage. setUp mounts that storage and grants write permission for it.
 */
package com.ralneto.brewr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.ralneto.brewr.model.*;
import com.ralneto.brewr.storage.RecipeStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecipeCreatorTest {
	ActivityController<RecipeCreator> c;
	RecipeCreator rc;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void open(Intent i) {
		c = Robolectric.buildActivity(RecipeCreator.class, i).setup();
		rc = c.get();
	}

	/** 5 gal, 6 gal boil, 70 %: 8 lb pale (1.037, 3 SRM), 1 lb crystal (1.034, 60 SRM), 1 oz 10 % at 60, a dry hop. */
	void openRecipe() {
		Recipe r = RecipeTest.recipe();
		Hop dry = RecipeTest.hop("Cascade", 1, 5, 0);
		dry.isDryHop = true;
		r.addHop(dry);
		open(new Intent().putExtra("extra.RECIPE", r));
	}

	String text(int id) {
		return ((TextView) rc.findViewById(id)).getText().toString();
	}

	String stats() {
		return text(R.id.gravity) + " " + text(R.id.estimated_fg) + " " + text(R.id.abv) + " " + text(R.id.bitterness) + " " + text(R.id.color);
	}

	ListView list() {
		ListView l = (ListView) rc.findViewById(R.id.list);
		// Makes the list create its rows, so counts and clicks work.
		shadowOf(l).populateItems();
		return l;
	}

	/** All texts of a list row. */
	String row(int position) {
		StringBuilder sb = new StringBuilder();
		texts(list().getAdapter().getView(position, null, list()), sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		// Walks depth-first, appending each TextView's text followed by "|", so an empty text
		// still leaves its "|".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Starts the editor the creator asked for. */
	<T extends Activity> T editor(Class<T> type) {
		// Takes the latest activity started for a result, and fails if the creator started a
		// different editor.
		Intent i = shadowOf(rc).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), i.getComponent().getClassName());
		T e = Robolectric.buildActivity(type, i).setup().get();
		idle();
		return e;
	}

	/** Taps the add row, then the dialog's button. */
	<T extends Activity> T add(int button, Class<T> type) {
		// Row 0 is the add row; its dialog holds one button per kind of ingredient.
		shadowOf(list()).performItemClick(0);
		idle();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return editor(type);
	}

	<T extends Activity> T edit(int position, Class<T> type) {
		shadowOf(list()).performItemClick(position);
		return editor(type);
	}

	/** Hands the editor's result back to the creator, after a click on Save with id/text pairs when given. */
	void back(Activity e, Object... fields) {
		IngredientEditorsTest.type(e, fields);
		// Cancel or Delete may already have finished the editor; only then is Save skipped. The
		// creator then receives the editor's original intent, result code and data, as
		// onActivityResult would.
		if (!e.isFinishing()) e.findViewById(R.id.button_save).performClick();
		shadowOf(rc).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		idle();
	}

	/** Robolectric's showDialog prepares a dialog before its onCreate; this follows Activity.showDialog. */
	AlertDialog details() {
		AlertDialog d = (AlertDialog) rc.onCreateDialog(3);
		d.create();
		rc.onPrepareDialog(3, d);
		d.show();
		return d;
	}

	int colour(int res) {
		return rc.getResources().getColor(res);
	}

	@Test
	public void newRecipeListsEditorResultsSortedWithColouredStats() {
		BrewRMain main = Robolectric.buildActivity(BrewRMain.class).setup().get();
		// These preferences become the new recipe's sizes and efficiency, which the assert below
		// expects along with US units.
		AppPrefs.setBatchSize(main, 5.5f, false);
		AppPrefs.setBoilVolume(main, 6.5f, false);
		AppPrefs.setEfficiency(main, 0.75f);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.new_recipe));
		open(shadowOf(main).getNextStartedActivity());
		Recipe r = rc.recipe;
		assertEquals("Untitled beer 5.5 6.5 0.75 false American Pale Ale",
				r.title + " " + r.batchSize + " " + r.boilSize + " " + r.efficiency + " " + r.isMetric + " " + text(R.id.style));
		// The hop is added first, yet the list shows fermentables first, heaviest first, then hops
		// with the longest time first.
		back(add(R.id.button_add_hop, EditHop.class), R.id.weight, "0.5", R.id.time, "15");
		back(add(R.id.button_add_fermentable, EditFermentable.class), R.id.weight, "10");
		EditFermentable munich = add(R.id.button_add_fermentable, EditFermentable.class);
		IngredientEditorsTest.pick(munich, R.id.spinner_grains, "Munich Malt");
		back(munich, R.id.weight, "1", R.id.weight_oz, "8");
		// Editors saved untouched give defaults: Generic Hops at 1 oz, 60 min and 10 %, and
		// Generic ingredient at 1 unit.
		back(add(R.id.button_add_hop, EditHop.class));
		back(add(R.id.button_add_yeast, EditMisc.class));
		// OG 0.75 * 11.5 lb * 0.037 / 5.5 = 0.058023; boil 1 + 0.058023*5.5/6.5 = 1.049096, f 1.061347;
		// 10 % hops: 1 oz at 60: 136.16 * f * 0.219104 = 31.66; 0.5 oz at 15: 68.08 * f * 0.108720 = 7.86
		String want = "Add ingredient|\n10.000 lb|Two-row (US)|87.0%|1.037, 1.8 SRM|\n1.500 lb|Munich Malt|13.0%|1.037, 9.0 SRM|\n"
				+ "1.00 oz|Generic Hops|60 min|Alpha 10.0%, 31.7 IBU|\n0.50 oz|Generic Hops|15 min|Alpha 10.0%, 7.9 IBU|\n"
				+ "1.0 unit(s)|Generic ingredient||Other|\nRecipe notes||\nBatch notes||\n";
		StringBuilder got = new StringBuilder();
		for (int i = 0; i < list().getCount(); i++) got.append(row(i)).append('\n');
		assertEquals(want, got.toString());
		// FG 1 + 0.058023/4 = 1.014506, ABV 0.043517 * 131.25 = 5.71; MCU (10*1.8 + 1.5*9)/5.5 = 5.7273 -> 4.94 SRM
		assertEquals("1.058 1.015 5.7% 39.5 4.9", stats());
		// Only the colour, 4.9 SRM, falls outside the default style's range.
		int in = colour(R.color.textValueInRange), out = colour(R.color.textValueOutOfRange);
		assertArrayEquals(new int[] {in, in, in, out}, new int[] {rc.gravityText.getCurrentTextColor(),
				rc.estimatedFgText.getCurrentTextColor(), rc.bitternessText.getCurrentTextColor(), rc.colorText.getCurrentTextColor()});
		// swatch for SRM 4: 255 * (0.965, 0.88, 0.7)^4 = 221, 153, 61
		assertEquals(0xFFDD993D, ((ColorDrawable) rc.colorIcon.getBackground()).getColor());
	}

	@Test
	public void editorCancelChangesNothingAndDeleteRemovesTheRow() {
		openRecipe();
		String before = stats();
		// Row 1 is the first fermentable, the 8 lb pale.
		EditFermentable e = edit(1, EditFermentable.class);
		((TextView) e.findViewById(R.id.weight)).setText("99");
		e.findViewById(R.id.button_cancel).performClick();
		back(e);
		assertEquals(before, stats());
		// Cancel leaves both the stats and the modified flag untouched.
		assertFalse(rc.modified);
		// Rows run: add, pale, crystal, Magnum, then the dry hop at row 4.
		EditHop dry = edit(4, EditHop.class);
		dry.findViewById(R.id.button_delete).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		back(dry);
		// Delete returns result code 1000, and the creator removes the row. Six rows remain (add,
		// two grains, Magnum and the two notes rows), so row 4 becomes the recipe notes.
		assertEquals(1000, shadowOf(dry).getResultCode());
		assertEquals("6 Magnum Recipe notes||", list().getCount() + " " + rc.recipe.hops.get(0).name + " " + row(4));
		assertTrue(rc.modified);
	}

	@Test
	public void styleAndDetailsDialogsChangeRangesAndRecipe() {
		openRecipe();
		assertEquals(colour(R.color.textValueInRange), rc.gravityText.getCurrentTextColor());
		rc.styleButton.performClick();
		idle();
		ListView styles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int i = 0;
		while (!"American IPA".equals(styles.getItemAtPosition(i))) i++;
		shadowOf(styles).performItemClick(i);
		idle();
		assertEquals("American IPA 1.056-1.070 (1.008-1.014) 40-70 6-14", text(R.id.style) + " " + text(R.id.style_gravity) + " "
				+ text(R.id.style_fg) + " " + text(R.id.style_bitterness) + " " + text(R.id.style_color));
		// OG 1.046 is below the IPA's 1.056
		assertEquals(colour(R.color.textValueOutOfRange), rc.gravityText.getCurrentTextColor());
		AlertDialog d = details();
		int[] ids = {R.id.title, R.id.batch_size, R.id.boil_size, R.id.efficiency, R.id.boil_time, R.id.units_label};
		String shown = "";
		for (int id : ids) shown += ((TextView) d.findViewById(id)).getText() + " ";
		// Efficiency shows as a percentage (70), and the units label follows the recipe's US
		// units.
		assertEquals("Pale 5.000 6.000 70 60 gal ", shown);
		((Spinner) d.findViewById(R.id.spinner_recipe_type)).setSelection(2);
		// Recipe type 2 disables the efficiency field, though the text typed into it is still
		// saved.
		idle();
		assertFalse(d.findViewById(R.id.efficiency).isEnabled());
		String[] typed = {"Extract Pale", "5.5", "six", "80", "90"};
		// "six" for the boil size is not a number, so the boil size stays 6.0; efficiency 80 is
		// saved as 0.8.
		for (i = 0; i < 5; i++) ((TextView) d.findViewById(ids[i])).setText(typed[i]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Recipe r = rc.recipe;
		assertEquals("Extract Pale 5.5 6.0 0.8 2 90", text(R.id.recipe_name) + " " + r.batchSize + " " + r.boilSize + " "
				+ r.efficiency + " " + r.type + " " + r.boilTime);
		// type 2 takes grains at 50 %: 0.5 * (8*0.037 + 0.034) / 5.5 = 0.030
		assertEquals("1.030", text(R.id.gravity));
	}

	@Test
	public void menuConvertsAmountsBothWaysAndKeepsStats() {
		openRecipe();
		String before = stats();
		// Converting also sets the metric preference, and the stats stay exactly as before.
		shadowOf(rc).clickMenuItem(R.id.convert_to_metric);
		// 8 lb = 3.629 kg, 1 oz = 28 g, 5 gal = 18.927 l
		assertEquals("3.629 kg|Pale| 28 g|Magnum| 18927", row(1).substring(0, 14) + " " + row(3).substring(0, 12) + " "
				+ Math.round(rc.recipe.batchSize * 1000));
		assertEquals(before, stats());
		assertTrue(AppPrefs.isMetric(rc));
		shadowOf(rc).clickMenuItem(R.id.convert_to_us);
		// Converting back restores 8.000 lb, 1.00 oz and 5 gal.
		assertEquals("8.000 lb|Pale| 1.00 oz|Magnum| 5000", row(1).substring(0, 14) + " " + row(3).substring(0, 15) + " "
				+ Math.round(rc.recipe.batchSize * 1000));
		assertEquals(before, stats());
	}

	@Test
	public void leavingSavesNewOnFinishAndExistingOnPauseUnderItsTitle() {
		File dir = new File(Environment.getExternalStorageDirectory(), "BrewR");
		open(new Intent());
		back(add(R.id.button_add_fermentable, EditFermentable.class));
		// A new recipe is not saved on a plain pause; the file appears only when the pause follows
		// finish.
		c.pause();
		assertFalse(dir.exists());
		c.resume();
		rc.finish();
		c.pause();
		// The file is named from the default title "Untitled beer".
		assertEquals("[Untitled beer.qbrew] Recipe saved", Arrays.toString(dir.list()) + " " + ShadowToast.getTextOfLatestToast());
		BrewRMain main = Robolectric.buildActivity(BrewRMain.class).setup().get();
		ListView recipes = (ListView) main.findViewById(R.id.list);
		shadowOf(recipes).populateItems();
		// Row 0 reopens the saved recipe. After renaming it to Pale, the next pause saves it under
		// the new title and leaves no file under the old one.
		shadowOf(recipes).performItemClick(0);
		open(shadowOf(main).getNextStartedActivity());
		AlertDialog d = details();
		((TextView) d.findViewById(R.id.title)).setText("Pale");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		c.pause();
		Recipe saved = RecipeStorage.loadRecipe("Pale.qbrew");
		assertEquals("[Pale.qbrew] Pale Two-row (US)", Arrays.toString(dir.list()) + " " + saved.title + " " + saved.fermentables.get(0).name);
	}

	@Test
	public void renamedToATakenNameWhileStorageIsOutLeavesTheOtherFile() {
		Recipe pale = RecipeTest.recipe(), amber = RecipeTest.recipe();
		pale.style = amber.style = "Bitter";
		// Two recipe files exist before the creator renames Amber to the taken name Pale.
		assertTrue(RecipeStorage.saveRecipe(pale, "Pale.qbrew"));
		amber.title = "Amber";
		amber.batchSize = 10;
		assertTrue(RecipeStorage.saveRecipe(amber, "Amber.qbrew"));
		open(new Intent().putExtra("extra.RECIPE", amber));
		AlertDialog d = details();
		((TextView) d.findViewById(R.id.title)).setText("Pale");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With storage unmounted, the pause shows the not-saved toast. After remounting, the next
		// pause saves Amber as Pale-2.qbrew, leaving the original Pale (batch 5) as it was.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		c.pause();
		assertEquals(rc.getString(R.string.message_not_saved), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		c.resume();
		c.pause();
		assertEquals(5, RecipeStorage.loadRecipe("Pale.qbrew").batchSize, 0);
		assertEquals(10, RecipeStorage.loadRecipe("Pale-2.qbrew").batchSize, 0);
	}
}
