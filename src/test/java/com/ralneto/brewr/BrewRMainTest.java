/*
 * Robolectric tests that drive BrewRMain and its screens against real recipe files in the shadow
 * external storage. Each test writes fixtures with save, builds the activity, and then checks the
 * list, started intents, dialogs and files on disk. idle drains the main looper so that posted
 * clicks and dialogs take effect before the assertions run.
 */
package com.ralneto.brewr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Recipe;
import com.ralneto.brewr.storage.RecipeStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrewRMainTest {
	File dir;

	@Before
	public void mount() {
		// Storage is marked mounted before every test; dir is the folder BrewRMain lists and
		// RecipeStorage writes into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "BrewR");
	}

	/** Saves a metric recipe, batch 20 l, boil 25 l, with 4 kg of a grain, 30 of a hop, 1 of a misc. */
	static void save(String title) {
		Recipe r = new Recipe();
		r.title = title;
		r.style = "Porter";
		r.isMetric = true;
		r.batchSize = 20;
		r.boilSize = 25;
		Grain g = new Grain();
		g.name = "Pale";
		g.isMetric = true;
		g.weightValue = 4;
		r.addFermentable(g);
		Hop h = new Hop();
		h.name = "Fuggle";
		h.amount = 30;
		r.addHop(h);
		Misc m = new Misc();
		m.name = "Moss";
		r.addMisc(m);
		// The file name is the title plus .qbrew, so "Amber" lands in dir as Amber.qbrew.
		assertTrue(RecipeStorage.saveRecipe(r, title + ".qbrew"));
	}

	static void idle() {
		// Runs everything queued on the main looper, such as dialogs being shown and the results
		// of clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(BrewRMain main) {
		ListView list = (ListView) main.findViewById(R.id.list);
		// populateItems creates the row views, without which getChildAt would find no row to
		// long-press.
		shadowOf(list).populateItems();
		return list;
	}

	static String titles(BrewRMain main) {
		ListView list = list(main);
		String s = "";
		// Each title is followed by ';', so two rows give "Amber;Stout;" and an empty list gives
		// "".
		for (int i = 0; i < list.getCount(); i++) s += list.getItemAtPosition(i) + ";";
		return s;
	}

	/** Long-presses row `row` and picks `item` from the real context menu. */
	static void longPress(BrewRMain main, int row, int item) {
		assertTrue(list(main).getChildAt(row).performLongClick());
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// item is a position in the context menu dialog; these tests use 1 to scale and 2 to
		// delete.
		menu.getListView().performItemClick(null, item, 0);
		idle();
	}

	@Test
	public void startListsRecipesAndOpensScreens() {
		save("Stout");
		save("Amber");
		BrewRMain main = Robolectric.buildActivity(BrewRMain.class).setup().get();
		// Stout was saved first but is listed second, because BrewRMain sorts by file name.
		assertEquals("Amber;Stout;", titles(main));
		// Building the activity requests storage permission with request code 231.
		assertEquals(231, shadowOf(main).getLastRequestedPermission().requestCode);

		// Position 1 is Stout, so the editor must receive that recipe.
		list(main).performItemClick(null, 1, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(RecipeCreator.class.getName(), open.getComponent().getClassName());
		assertEquals("Stout", ((Recipe) open.getSerializableExtra("extra.RECIPE")).title);

		int[] items = {R.id.new_recipe, R.id.ingredient_database, R.id.settings};
		Class<?>[] screens = {RecipeCreator.class, Ingredients.class, Settings.class};
		for (int i = 0; i < 3; i++) {
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Each menu entry starts its screen with no recipe extra.
			assertNull(started.getExtras());
		}

		// A denied storage permission shows the exit dialog, and its positive button finishes the
		// activity.
		main.onRequestPermissionsResult(231, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
		idle();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Application Will Exit", shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void importFromViewIntentIsSavedWhenEditorCloses() {
		save("Import Me");
		File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Import Me.qbrew");
		// Moving the file out of dir makes the editor import it from outside, rather than open a
		// file already in the folder.
		assertTrue(new File(dir, "Import Me.qbrew").renameTo(outside));
		// Uri.encode with "/" allowed keeps the path separators while escaping the space in
		// "Import Me".
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + Uri.encode(outside.getPath(), "/")));
		ActivityController<RecipeCreator> editor = Robolectric.buildActivity(RecipeCreator.class, view).setup();
		// Opening the editor does not write the recipe. The asserts after finish and destroy show
		// it is saved only when the editor closes, with its title and weight intact.
		assertFalse(new File(dir, "Import Me.qbrew").exists());
		editor.get().finish();
		editor.pause().stop().destroy();
		Recipe saved = RecipeStorage.loadRecipe("Import Me.qbrew");
		assertEquals("Import Me", saved.title);
		assertEquals(4, saved.fermentables.get(0).weightValue, 1e-9);
	}

	@Test
	public void deleteFromLongPressRemovesFileAndRow() {
		save("Amber");
		save("Stout");
		BrewRMain main = Robolectric.buildActivity(BrewRMain.class).setup().get();
		// Sync is turned on after setup so that the delete also starts the sync service.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("sync_enabled", true).commit();
		// After sorting, row 0 is Amber; item 2 is delete.
		longPress(main, 0, 2);
		assertFalse(new File(dir, "Amber.qbrew").exists());
		assertEquals("Stout;", titles(main));
		Intent sync = shadowOf(main.getApplication()).getNextStartedService();
		// The started service carries action_delete and the deleted file's name.
		assertEquals("action_delete Amber.qbrew", sync.getAction() + " " + sync.getStringExtra("file_name"));
	}

	@Test
	public void scaleFromLongPress() {
		save("Amber");
		BrewRMain main = Robolectric.buildActivity(BrewRMain.class).setup().get();

		longPress(main, 0, 1);
		Dialog d = ((ScaleRecipeDialog) main.getFragmentManager().findFragmentByTag("scale")).getDialog();
		TextView title = d.findViewById(R.id.title), batch = d.findViewById(R.id.batch_size),
				boil = d.findViewById(R.id.boil_size);
		assertEquals("Amber", title.getText().toString());
		// The dialog starts from the recipe: its title, batch and boil sizes to three decimals,
		// and litres for this metric recipe.
		assertEquals("20.000", batch.getText().toString());
		assertEquals("25.000", boil.getText().toString());
		assertEquals("l", ((TextView) d.findViewById(R.id.units_label)).getText().toString());
		d.findViewById(R.id.button_cancel).performClick();
		idle();
		assertEquals("Amber;", titles(main));
		// Cancel writes nothing, so the folder still holds one file.
		assertEquals(1, dir.list().length);

		longPress(main, 0, 1);
		d = ((ScaleRecipeDialog) main.getFragmentManager().findFragmentByTag("scale")).getDialog();
		// A cleared size is not taken: the dialog stays open and nothing is written.
		((TextView) d.findViewById(R.id.batch_size)).setText("");
		d.findViewById(R.id.button_ok).performClick();
		idle();
		assertTrue(d.isShowing());
		assertEquals(1, dir.list().length);
		SeekBar slider = d.findViewById(R.id.resize_slider);
		// One right step raises both sizes by the same ratio: 20 to 22 and 25 to 27.5 are both
		// ×1.1.
		slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("22.0", ((TextView) d.findViewById(R.id.batch_size)).getText().toString());
		assertEquals("27.5", ((TextView) d.findViewById(R.id.boil_size)).getText().toString());
		d.findViewById(R.id.button_ok).performClick();
		idle();
		// The copy is listed first because "Amber-2.qbrew" sorts before "Amber.qbrew" ('-' comes
		// before '.').
		assertEquals("Amber-2;Amber;", titles(main));
		Recipe scaled = RecipeStorage.loadRecipe("Amber-2.qbrew");
		assertEquals(22, scaled.batchSize, 1e-9);
		assertEquals(27.5, scaled.boilSize, 1e-9);
		// Every amount is scaled by 22 / 20 = 1.1: 4 → 4.4, 30 → 33 and 1 → 1.1.
		assertEquals(4.4, scaled.fermentables.get(0).weightValue, 1e-9);
		assertEquals(33, scaled.hops.get(0).amount, 1e-9);
		assertEquals(1.1, scaled.miscs.get(0).amount, 1e-9);
		// The original file keeps its batch size of 20.
		assertEquals(20, RecipeStorage.loadRecipe("Amber.qbrew").batchSize, 1e-9);
	}
}
