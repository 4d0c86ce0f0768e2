/*
 * Drives the four ingredient editor screens (fermentable, hop, misc and notes) under Robolectric.
 * Each editor opens with an optional ingredient in its intent. The helpers pick spinner items and
 * type into fields, and save clicks Save and reads back the ingredient the editor returns as its
 * result. A picked catalogue entry fills in its stored values. The trailing "new" entry instead
 * takes typed values and adds the name to the ingredient database, which the IngredientDao checks
 * confirm.
 */
package com.ralneto.brewr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import com.ralneto.brewr.model.*;
import com.ralneto.brewr.storage.IngredientDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IngredientEditorsTest {
	static <T extends Activity> T start(Class<T> c, Ingredient i) {
		// The extra key is spelled exactly as the editors read and write it.
		T a = Robolectric.buildActivity(c, new Intent().putExtra("extra.INGREDIRENT", i)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Selects the named item, or the trailing "new" item when name is null. */
	static void pick(Activity a, int id, String name) {
		Spinner s = (Spinner) a.findViewById(id);
		// Scans upward from the last item. A null name stops at once on the last item; a name not
		// in the list runs below index 0 and fails.
		int i = s.getCount() - 1;
		while (name != null && !name.equals(s.getItemAtPosition(i).toString())) i--;
		s.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void check(Activity a, int id) {
		((CheckBox) a.findViewById(id)).setChecked(true);
	}

	/** Types id/text pairs. */
	static void type(Activity a, Object... fields) {
		// The arguments alternate view id and text, so an odd count fails on the missing text.
		for (int i = 0; i < fields.length; i += 2) ((TextView) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
	}

	/** Types, clicks Save and returns what the editor hands back. */
	@SuppressWarnings("unchecked")
	static <T> T save(Activity a, Object... fields) {
		type(a, fields);
		a.findViewById(R.id.button_save).performClick();
		// An editor that did not set RESULT_OK fails here, before its result is read.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return (T) shadowOf(a).getResultIntent().getSerializableExtra("extra.INGREDIRENT");
	}

	@Test
	public void fermentableSavesPickedOrNewGrain() {
		EditFermentable e = start(EditFermentable.class, null);
		pick(e, R.id.spinner_grains, "Munich Malt");
		// Picking Munich Malt fills gravity and colour from the catalogue.
		assertEquals("1.037 9.0", text(e, R.id.gravity) + " " + text(e, R.id.color));
		check(e, R.id.checkbox_late_addition);
		// The late-addition box is saved as isMashIngredient true, and the typed boil time goes to
		// time.
		Grain g = save(e, R.id.weight, "1", R.id.weight_oz, "8", R.id.boil_time, "15");
		// 1 lb + 8/16 lb
		assertEquals("Munich Malt 1.5 false 1.037 9.0 0 true 15",
				g.name + " " + g.weightValue + " " + g.isMetric + " " + g.gravity + " " + g.color + " " + g.type + " " + g.isMashIngredient + " " + g.time);
		// Metric mode is stored in preferences, so the next editor shows kg. The comma decimal
		// "0,5" is read as 0.5, and the type spinner position 3 is saved as type 3.
		AppPrefs.setMetric(e, true);
		e = start(EditFermentable.class, null);
		assertEquals("kg", text(e, R.id.lb_label));
		pick(e, R.id.spinner_grains, null);
		((Spinner) e.findViewById(R.id.spinner_type)).setSelection(3);
		g = save(e, R.id.grain_name, "Candi Sugar", R.id.weight, "0,5", R.id.gravity, "1.046", R.id.color, "1");
		assertEquals("Candi Sugar 0.5 true 1.046 1.0 3 false", g.name + " " + g.weightValue + " " + g.isMetric + " " + g.gravity
				+ " " + g.color + " " + g.type + " " + g.isMashIngredient);
		// A typed new name is added to the ingredient database.
		assertTrue(IngredientDao.hasGrain(e, "Candi Sugar"));
	}

	@Test
	public void hopSavesPickedOrNewHopAndDryHopForcesZero() {
		EditHop e = start(EditHop.class, null);
		pick(e, R.id.spinner_hops, "Cascade");
		// Cascade's alpha of 5.5 comes from the catalogue; the weight and time are the typed ones.
		Hop h = save(e, R.id.weight, "1.5", R.id.time, "20");
		assertEquals("Cascade 1.5 5.5 20.0 false", h.name + " " + h.amount + " " + h.alphaAcid + " " + h.boilTime + " " + h.isDryHop);
		// A picked hop brings its form (Saaz is Whole), and a change by hand afterwards wins.
		e = start(EditHop.class, null);
		pick(e, R.id.spinner_hops, "Saaz");
		assertEquals("Whole", ((Spinner) e.findViewById(R.id.spinner_hop_type)).getSelectedItem().toString());
		// The forms are saved by spinner position: Whole as 2 and Plug as 1.
		assertEquals(2, ((Hop) save(e)).form);
		e = start(EditHop.class, null);
		pick(e, R.id.spinner_hops, "Saaz");
		pick(e, R.id.spinner_hop_type, "Plug");
		assertEquals(1, ((Hop) save(e)).form);
		e = start(EditHop.class, h);
		// Checking dry hop sets the time to 0 and disables it. The saved hop keeps the name of the
		// hop passed in.
		check(e, R.id.checkbox_dry_hop);
		assertEquals("0 false", text(e, R.id.time) + " " + e.findViewById(R.id.time).isEnabled());
		h = save(e);
		assertEquals("Cascade 0.0 true", h.name + " " + h.boilTime + " " + h.isDryHop);
		e = start(EditHop.class, null);
		pick(e, R.id.spinner_hops, null);
		// A new hop saved without a typed time gets 60, and "12,5" is read as 12.5.
		h = save(e, R.id.hop_name, "Nelson", R.id.alpha, "12,5", R.id.weight, "2");
		assertEquals("Nelson 2.0 12.5 60.0", h.name + " " + h.amount + " " + h.alphaAcid + " " + h.boilTime);
		assertTrue(IngredientDao.hasHop(e, "Nelson"));
	}

	@Test
	public void miscSavesPickedOrNewItemWithBoilMinutes() {
		EditMisc e = start(EditMisc.class, null);
		pick(e, R.id.spinner_yeasts, "Irish Moss");
		check(e, R.id.checkbox_boil_addition);
		// Picking Irish Moss brings its type and notes. The boil box and the 15 minutes are saved
		// with it.
		Misc m = save(e, R.id.quantity, "1,5", R.id.boil_time, "15");
		assertEquals("Irish Moss 1.5 Fining Add 15 min before the end of the boil true 15",
				m.name + " " + m.amount + " " + m.getTypeName() + " " + m.notes + " " + m.isBoilAddition + " " + m.time);
		e = start(EditMisc.class, null);
		pick(e, R.id.spinner_yeasts, null);
		((Spinner) e.findViewById(R.id.spinner_misc_type)).setSelection(0);
		// A new item saved without the boil box gets time 0; spinner position 0 is the Spice type.
		m = save(e, R.id.misc_name, "Orange peel", R.id.quantity, "2", R.id.notes, "zest");
		assertEquals("Orange peel 2.0 Spice zest false 0", m.name + " " + m.amount + " " + m.getTypeName() + " " + m.notes
				+ " " + m.isBoilAddition + " " + m.time);
		assertTrue(IngredientDao.hasMiscIngredient(e, "Orange peel"));
	}

	@Test
	public void notesSaveAsRecipeOrBatchNotes() {
		// A Yeast opens as recipe notes with its name as the text, and saving writes the text back
		// into the name. A Notes opens as batch notes and saves into text.
		EditNotes e = start(EditNotes.class, new Yeast("old"));
		assertEquals("Recipe notes old", text(e, R.id.title) + " " + text(e, R.id.notes));
		Yeast y = save(e, R.id.notes, "Mash at 66C");
		assertEquals("Mash at 66C", y.name);
		e = start(EditNotes.class, new Notes("x"));
		assertEquals("Batch notes", text(e, R.id.title));
		Notes n = save(e, R.id.notes, "Brewed 1 May");
		assertEquals("Brewed 1 May", n.text);
	}
}
