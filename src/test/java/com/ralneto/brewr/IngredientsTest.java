/*
 * Drives the ingredient database screen, reached from the main menu, through its three lists:
 * fermentables, hops and yeasts/others. Each list starts with an add row followed by rows sorted
 * by name. Tapping a row opens an edit dialog whose buttons write through the content provider.
 * The list then refreshes off the UI thread, so press and changed wait for the drawn titles to
 * change. The RealDialogs shadow gives these dialogs Android's own showDialog behaviour, and
 * stored queries the provider directly to check what was written.
 */
package com.ralneto.brewr;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IngredientsTest.RealDialogs.class)
public class IngredientsTest {
	// Robolectric's showDialog prepares a dialog before its content exists and only once; this
	// runs Android's own showDialog instead.
	@Implements(TabActivity.class)
	public static class RealDialogs extends ShadowTabActivity {
		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Forwards to the real Activity.showDialog on the activity this shadow wraps.
			return reflector(Real.class, realActivity).showDialog(id, args);
		}
	}

	Ingredients a;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Opens the options menu and picks the item, as a user would.
	static void menu(Activity activity, int item) {
		// A fresh RoboMenu filled by the activity's own onCreateOptionsMenu, so the picked item
		// must exist in that menu.
		RoboMenu m = new RoboMenu(activity);
		activity.onCreateOptionsMenu(m);
		activity.onOptionsItemSelected(m.findItem(item));
		idle();
	}

	// The titles of a tab's rows, as its adapter draws them.
	String rows(int list) {
		// Builds each row's view from the adapter and reads its title view, joining the titles
		// with "|".
		ListView l = a.findViewById(list);
		String s = "";
		for (int i = 0; i < l.getCount(); i++)
			s += ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.title)).getText() + "|";
		return s;
	}

	// Waits for the list refresh that runs off the UI thread.
	String changed(int list, String before) throws InterruptedException {
		// Polls for up to 500 × 10 ms until the rows differ from before. If they never change, it
		// returns them unchanged and the caller's assertion fails.
		for (int i = 0; i < 500 && rows(list).equals(before); i++) {
			Thread.sleep(10);
			idle();
		}
		return rows(list);
	}

	AlertDialog click(int list, int position) {
		((ListView) a.findViewById(list)).performItemClick(null, position, position);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String press(int list, AlertDialog d, int button) throws InterruptedException {
		String before = rows(list);
		d.getButton(button).performClick();
		idle();
		return changed(list, before);
	}

	/**
	 * Reads one column of the row with that name. Floats go through getDouble, so a stored 1.06
	 * reads "1.06"; other types are read as text.
	 */
	String stored(Uri uri, String name, String column) {
		try (Cursor c = a.getContentResolver().query(uri, new String[]{column}, "name=?", new String[]{name}, null)) {
			c.moveToFirst();
			return c.getType(0) == Cursor.FIELD_TYPE_FLOAT ? "" + c.getDouble(0) : c.getString(0);
		}
	}

	@Test
	public void databaseScreen() throws Exception {
		BrewRMain main = Robolectric.buildActivity(BrewRMain.class).setup().get();
		menu(main, R.id.ingredient_database);
		a = Robolectric.buildActivity(Ingredients.class, shadowOf(main).getNextStartedActivity()).setup().get();
		int[] lists = {R.id.list1, R.id.list2, R.id.list3};
		String[] seeded = {
				"Add fermentable|Corn Sugar|Crystal 60L|Flaked Oats|Light Dry Malt Extract|Munich Malt|Two-row (US)|",
				"Add hop|Cascade|Centennial|Fuggles|Magnum|Saaz|",
				"Add yeast/other|Coriander|Gypsum|Irish Moss|US-05 Safale|"};
		// Each list is first compared against "", so changed waits for its initial load.
		for (int t = 0; t < 3; t++) assertEquals(seeded[t], changed(lists[t], ""));
		assertEquals("1.06", stored(ContentProvider.stylesUri, "American Pale Ale", "ogHigh"));

		Uri[] uris = {ContentProvider.grainsUri, ContentProvider.hopsUri, ContentProvider.yeastsUri};
		int[][] fields = {{R.id.gravity, R.id.color}, {R.id.alpha}, {R.id.notes}};
		String[][] columns = {{"gravity", "color"}, {"alpha"}, {"notes"}};
		// Text that is not a number ("abc", "", " ") is stored as 1.0 for gravity and colour and
		// as 5.0 for alpha. Edited numbers are stored parsed, so 1.030 becomes 1.03 and 4 becomes
		// 4.0.
		String[][] typed = {{"abc", ""}, {" "}, {"Clean"}}, kept = {{"1.0", "1.0"}, {"5.0"}, {"Clean"}};
		String[][] edited = {{"1.030", "4"}, {"8.5"}, {"Belgian"}}, keptEdit = {{"1.03", "4.0"}, {"8.5"}, {"Belgian"}};
		String[] added = {"Acid Malt", "Amarillo", "Abbey Ale"}, renamed = {"Amber Malt", "Apollo", "Ale Yeast"};
		for (int t = 0; t < 3; t++) {
			// Row 0 is the add row, which opens an empty dialog.
			AlertDialog d = click(lists[t], 0);
			((TextView) d.findViewById(R.id.name)).setText(added[t]);
			for (int f = 0; f < fields[t].length; f++) ((TextView) d.findViewById(fields[t][f])).setText(typed[t][f]);
			((Spinner) d.findViewById(R.id.spinner_type)).setSelection(2);
			// Each new name starts with A, so it sorts first after the add row. The expected
			// string inserts it right after the first "|".
			assertEquals(seeded[t].replaceFirst("\\|", "|" + added[t] + "|"), press(lists[t], d, BUTTON_POSITIVE));
			for (int f = 0; f < fields[t].length; f++) assertEquals(kept[t][f], stored(uris[t], added[t], columns[t][f]));
			// Type spinner position 2 is stored as type 2.
			assertEquals("2", stored(uris[t], added[t], "type"));

			// Row 1 is now the added item; its dialog shows the saved name and type.
			d = click(lists[t], 1);
			assertEquals(added[t], ((TextView) d.findViewById(R.id.name)).getText().toString());
			Spinner type = d.findViewById(R.id.spinner_type);
			assertEquals(2, type.getSelectedItemPosition());
			((TextView) d.findViewById(R.id.name)).setText(renamed[t]);
			for (int f = 0; f < fields[t].length; f++) ((TextView) d.findViewById(fields[t][f])).setText(edited[t][f]);
			type.setSelection(1);
			assertEquals(seeded[t].replaceFirst("\\|", "|" + renamed[t] + "|"), press(lists[t], d, BUTTON_POSITIVE));
			for (int f = 0; f < fields[t].length; f++) assertEquals(keptEdit[t][f], stored(uris[t], renamed[t], columns[t][f]));
			assertEquals("1", stored(uris[t], renamed[t], "type"));

			// Deletes the last seeded row: Delete in the edit dialog, then confirm.
			int last = ((ListView) a.findViewById(lists[t])).getCount() - 1;
			// The neutral Delete button opens a confirmation, whose positive button deletes the
			// row.
			click(lists[t], last).getButton(BUTTON_NEUTRAL).performClick();
			idle();
			String left = press(lists[t], ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
			// The expected rows drop the final "name|" from the string.
			assertEquals(seeded[t].replaceFirst("\\|", "|" + renamed[t] + "|").replaceFirst("[^|]+\\|$", ""), left);
		}

		menu(a, R.id.reset_defaults);
		// press waits only for list1 to change; the other two lists are read directly afterwards.
		press(R.id.list1, ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
		for (int t = 0; t < 3; t++) assertEquals(seeded[t], rows(lists[t]));
	}
}
