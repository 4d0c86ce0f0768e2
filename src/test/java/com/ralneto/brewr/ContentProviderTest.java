/*
 * Exercises the app's content provider through the application ContentResolver under Robolectric,
 * relying on the hop and grain rows it seeds. uriRules checks how a collection URI and a
 * single-row URI differ for query, type, update, delete, insert and bulk insert.
 * bulkInsertAndNotify checks two things: a failing bulk insert leaves the table unchanged, and the
 * notify query parameter decides which URIs get change notifications. The helpers names and
 * notified turn query results and the shadow resolver's notification log into strings and lists
 * that can be compared.
 */
package com.ralneto.brewr;

import static com.ralneto.brewr.ContentProvider.grainsUri;
import static com.ralneto.brewr.ContentProvider.hopsUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
	final ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Returns the name column of the matching rows, sorted by name, with each name followed by
	 * "|". No rows gives "", and two rows read "A|B|".
	 */
	String names(Uri uri, String selection, String... args) {
		try (Cursor c = r.query(uri, new String[]{"name"}, selection, args, "name")) {
			String s = "";
			while (c.moveToNext()) s += c.getString(0) + "|";
			return s;
		}
	}

	/**
	 * Collects, in order, every URI this resolver's shadow recorded a change notification for.
	 * Duplicates are kept, so the test can count one notification per change.
	 */
	List<Uri> notified() {
		List<Uri> uris = new ArrayList<>();
		for (ShadowContentResolver.NotifiedUri n : shadowOf(r).getNotifiedUris()) uris.add(n.uri);
		return uris;
	}

	static ContentValues named(String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		return v;
	}

	@Test
	public void uriRules() {
		// The "10" is bound as a selection argument. Of the seeded hops, only these two pass the
		// alpha filter.
		assertEquals("Centennial|Magnum|", names(hopsUri, "alpha>=?", "10"));
		long id;
		try (Cursor c = r.query(hopsUri, new String[]{"_id"}, "name=?", new String[]{"Saaz"}, null)) {
			c.moveToFirst();
			id = c.getLong(0);
		}
		// The item URI ends in the row id, which the provider turns into its own row filter.
		Uri saaz = ContentUris.withAppendedId(hopsUri, id);
		assertEquals("Saaz|", names(saaz, null));
		assertEquals("vnd.android.cursor.item/com.ralneto.brewr.hops", r.getType(saaz));
		assertEquals("vnd.android.cursor.dir/com.ralneto.brewr.hops", r.getType(hopsUri));
		assertEquals(1, r.update(saaz, named("Saaz CZ"), null, null));
		assertEquals("Saaz CZ|", names(saaz, null));

		// An item URI takes no selection of its own, so querying or deleting with one throws.
		// Inserting or bulk inserting on an item URI, or using an unknown path, is rejected as a
		// bad argument.
		assertThrows(UnsupportedOperationException.class, () -> names(saaz, "name=?", "Cascade"));
		assertThrows(UnsupportedOperationException.class, () -> r.delete(saaz, "name=?", new String[]{"Cascade"}));
		assertThrows(IllegalArgumentException.class, () -> r.insert(saaz, named("x")));
		assertThrows(IllegalArgumentException.class, () -> names(Uri.parse("content://com.ralneto.brewr/hops/1/x"), null));
		assertThrows(IllegalArgumentException.class, () -> r.bulkInsert(saaz, new ContentValues[]{named("x")}));

		assertEquals(1, r.delete(saaz, null, null));
		// With Saaz gone, the like pattern matches the two seeded names starting with C.
		assertEquals(2, r.delete(hopsUri, "name like ?", new String[]{"C%"}));
		assertEquals("Fuggles|Magnum|", names(hopsUri, null));
	}

	@Test
	public void bulkInsertAndNotify() {
		// Snapshot of the seeded grains, used to prove that the failed batch below leaves nothing
		// behind.
		String seeded = names(grainsUri, null);
		ContentValues bad = named("Bad");
		bad.put("nope", 1);
		// The second row has an unknown column, so the whole batch returns 0 and Spelt is not kept
		// either. A failed batch also sends no notification.
		assertEquals(0, r.bulkInsert(grainsUri, new ContentValues[]{named("Spelt"), bad}));
		assertEquals(seeded, names(grainsUri, null));
		assertEquals(List.of(), notified());

		assertEquals(2, r.bulkInsert(grainsUri, new ContentValues[]{named("Spelt"), named("Rye")}));
		// Assumes six seeded grains, so both new rows get ids above 6.
		assertEquals("Rye|Spelt|", names(grainsUri, "_id>?", "6"));
		// A successful bulk insert sends one notification on the collection URI, not one per row.
		assertEquals(List.of(grainsUri), notified());

		Uri quiet = grainsUri.buildUpon().appendQueryParameter("notify", "false").build();
		Uri loud = grainsUri.buildUpon().appendQueryParameter("notify", "true").build();
		Uri teff = r.insert(quiet, named("Teff"));
		assertEquals(1, r.delete(quiet, "name=?", new String[]{"Rye"}));
		// Rye is already gone, so this delete returns 0, and the update below matches nothing.
		// Changes of zero rows send no notification, so the log still holds only the bulk-insert
		// entry.
		assertEquals(0, r.delete(loud, "name=?", new String[]{"Rye"}));
		assertEquals(0, r.update(grainsUri, named("x"), "name=?", new String[]{"Rye"}));
		assertEquals(List.of(grainsUri), notified());
		Uri emmer = r.insert(grainsUri, named("Emmer"));
		assertEquals(1, r.delete(loud, "name=?", new String[]{"Spelt"}));
		assertEquals(1, r.update(teff, named("Teff grain"), null, null));
		assertEquals(1, r.update(emmer, named("Emmer grain"), null, null));
		// The log holds, in order: the bulk insert, the Emmer insert (on the new row's URI), the
		// loud delete (on the URI as given, parameter and all) and the Emmer update. The Teff
		// update, made through the URI the quiet insert returned, adds nothing.
		assertEquals(List.of(grainsUri, emmer, loud, emmer), notified());
		// A single insert with an unknown column returns null instead of throwing.
		assertNull(r.insert(grainsUri, bad));
	}
}
