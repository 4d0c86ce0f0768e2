/*
 * Exposes a local SQLite database of grains, hops, yeasts, styles and sync_xa records through
 * content URIs whose first path segment names the table. BrewrDatabaseHelper creates the schema at
 * version 3 and seeds it with bundled data from BrewDbLoader unless skipSeeding is set. It also
 * upgrades older databases in cumulative steps. Each provider call builds a QueryParams from its
 * URI to pick the table and selection, then runs the operation on the writable database. After a
 * change it notifies observers of the URI, unless the URI's notify query parameter asks it not to.
 */
package com.ralneto.brewr;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Style;
import com.ralneto.brewr.storage.BrewDbLoader;

public class ContentProvider extends android.content.ContentProvider {
	private static class BrewrDatabaseHelper extends SQLiteOpenHelper {
		private final Context context;

		BrewrDatabaseHelper(Context context) {
			// The third argument is the schema version. New databases go through onCreate, while
			// databases created with a lower version go through onUpgrade.
			super(context, "brewr.db", null, 3);
			this.context = context;
		}

		// Fills the new tables with the bundled grains, hops, yeasts and styles.
		private void seedDatabase(SQLiteDatabase db) {

			// The flag is read only while the helper's onCreate runs, so it must be set before the
			// database is first opened.
			if (skipSeeding) {
				return;
			}

			// A single ContentValues is reused for every row, and clearing it first keeps columns
			// from the previous row out of the next insert.
			ContentValues values = new ContentValues();

			for (Grain grain : BrewDbLoader.getGrains(context)) {
				values.clear();
				values.put("name", grain.name);
				values.put("color", grain.color);
				values.put("gravity", grain.gravity);
				values.put("type", grain.type);
				values.put("useType", grain.useType);
				db.insert("grains", null, values);
			}

			for (Hop hop : BrewDbLoader.getHops(context)) {
				values.clear();
				values.put("name", hop.name);
				values.put("alpha", hop.alphaAcid);
				values.put("type", hop.form);
				db.insert("hops", null, values);
			}

			// Misc ingredients go into the yeasts table, with miscType stored in the type column.
			for (Misc misc : BrewDbLoader.getMiscIngredients(context)) {
				values.clear();
				values.put("name", misc.name);
				values.put("notes", misc.notes);
				values.put("type", misc.miscType);
				db.insert("yeasts", null, values);
			}

			for (Style style : BrewDbLoader.getStyles(context)) {
				values.clear();
				values.put("fgHigh", style.fgHigh);
				values.put("fgLow", style.fgLow);
				values.put("ibuHigh", style.ibuHigh);
				values.put("ibuLow", style.ibuLow);
				values.put("name", style.name);
				values.put("ogHigh", style.ogHigh);
				values.put("ogLow", style.ogLow);
				values.put("srmHigh", style.srmHigh);
				values.put("srmLow", style.srmLow);
				db.insert("styles", null, values);
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "creating new database");
			db.execSQL("CREATE TABLE grains (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name TEXT," +
				"color FLOAT," +
				"gravity FLOAT," +
				"type INTEGER NOT NULL DEFAULT 0," +
				"useType INTEGER NOT NULL DEFAULT 0" +
				");");
			db.execSQL("CREATE TABLE hops (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," + "name TEXT," +
				"alpha FLOAT," +
				"type INTEGER NOT NULL DEFAULT 0" +
				");");
			db.execSQL("CREATE TABLE yeasts (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name TEXT," +
				"notes TEXT," +
				"type INTEGER NOT NULL DEFAULT 0" +
				");");
			db.execSQL("CREATE TABLE styles (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name TEXT," +
				"ogHigh FLOAT," +
				"ogLow FLOAT," +
				"fgHigh FLOAT," +
				"fgLow FLOAT," +
				"ibuLow FLOAT," +
				"ibuHigh FLOAT," +
				"srmLow FLOAT," +
				"srmHigh FLOAT" +
				");");
			// sync_xa is created here as well as in onUpgrade, so fresh installs and upgraded ones
			// end up with the same tables.
			createSyncXaTable(db);
			seedDatabase(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The checks are cumulative: a version 1 database has all its style rows replaced with
			// the bundled list and then also gets sync_xa below.
			if (oldVersion < 2) {
				db.execSQL("DELETE FROM styles;");
				ContentValues values = new ContentValues();
				for (Style style : BrewDbLoader.getStyles(context)) {
					values.clear();
					values.put("fgHigh", style.fgHigh);
					values.put("fgLow", style.fgLow);
					values.put("ibuHigh", style.ibuHigh);
					values.put("ibuLow", style.ibuLow);
					values.put("name", style.name);
					values.put("ogHigh", style.ogHigh);
					values.put("ogLow", style.ogLow);
					values.put("srmHigh", style.srmHigh);
					values.put("srmLow", style.srmLow);
					db.insert("styles", null, values);
				}
			}
			if (oldVersion < 3) {
				createSyncXaTable(db);
			}
		}

		private void createSyncXaTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE sync_xa (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"xaName TEXT," +
				"fileName TEXT," +
				"fileContent TEXT," +
				"fileDate NUMBER," +
				"failedAttempts NUMBER," +
				"lastFailedDate NUMBER);");
		}
	}

	// Resolves the table and selection from a content URI; a second path segment is taken as the row id.
	static class QueryParams {
		public final String[] selectionArgs;
		public final String table;
		public final String selection;

		QueryParams(Uri uri) {
			if (uri.getPathSegments().size() != 1) {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			} else {
				table = uri.getPathSegments().get(0);
				selection = null;
				selectionArgs = null;
			}
		}

		/**
		 * For .../hops/7 this gives table hops and selection "_id=7". A caller selection on an id
		 * URI throws instead of being merged with the id.
		 */
		QueryParams(Uri uri, String selection, String[] selectionArgs) {
			if (uri.getPathSegments().size() == 1) {
				table = uri.getPathSegments().get(0);
				this.selection = selection;
				this.selectionArgs = selectionArgs;
			} else if (uri.getPathSegments().size() != 2) {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			} else if (!TextUtils.isEmpty(selection)) {
				throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
			} else {
				table = uri.getPathSegments().get(0);
				// parseId reads the last path segment as a number, so a non-numeric id makes it
				// throw.
				this.selection = "_id=" + ContentUris.parseId(uri);
				this.selectionArgs = null;
			}
		}
	}

	private static final String TAG = "BrewR";

	public static final Uri grainsUri = Uri.parse("content://com.ralneto.brewr/grains");
	public static final Uri hopsUri = Uri.parse("content://com.ralneto.brewr/hops");
	public static final Uri yeastsUri = Uri.parse("content://com.ralneto.brewr/yeasts");
	public static final Uri stylesUri = Uri.parse("content://com.ralneto.brewr/styles");
	public static final Uri syncXaUri = Uri.parse("content://com.ralneto.brewr/sync_xa");
	/**
	 * Created in onCreate. The database file itself is opened only on the first
	 * getWritableDatabase call.
	 */
	private SQLiteOpenHelper dbHelper;

	// When set, a newly created database is left without the bundled data.
	static boolean skipSeeding = false;

	private void notifyChangeIfRequested(Uri uri) {
		// A missing notify parameter counts as true. Only an explicit value other than "true",
		// such as notify=false, suppresses the change notification.
		String notify = uri.getQueryParameter("notify");
		if (notify == null || "true".equals(notify)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		QueryParams params = new QueryParams(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All inserts run in one transaction. Returning early skips setTransactionSuccessful, so
		// endTransaction rolls back every row already inserted, no notification is sent, and the
		// caller gets 0.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insert(params.table, null, value) < 0) {
					return 0;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChangeIfRequested(uri);
		// On success the count equals the number of supplied values, since every one was inserted.
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		QueryParams params = new QueryParams(uri, selection, selectionArgs);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int result = db.delete(params.table, params.selection, params.selectionArgs);
		// Observers are told only when at least one row was removed.
		if (result > 0) {
			notifyChangeIfRequested(uri);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		// An id URI sets a selection and so yields an item type, while a bare table URI yields a
		// dir type, for example vnd.android.cursor.dir/com.ralneto.brewr.hops.
		QueryParams params = new QueryParams(uri, null, null);
		return TextUtils.isEmpty(params.selection)
			? "vnd.android.cursor.dir/com.ralneto.brewr." + params.table
			: "vnd.android.cursor.item/com.ralneto.brewr." + params.table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		QueryParams params = new QueryParams(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = db.insert(params.table, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and this check also treats a row id of 0 as
		// failure, returning null without notifying.
		if (rowId <= 0) {
			return null;
		}
		// Observers are notified on the new row's URI, for example .../grains/12, rather than on
		// the table URI the caller passed.
		Uri newUri = ContentUris.withAppendedId(uri, rowId);
		notifyChangeIfRequested(newUri);
		return newUri;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new BrewrDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		QueryParams params = new QueryParams(uri, selection, selectionArgs);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(params.table);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, params.selection, params.selectionArgs, null, null, sortOrder);
		// The cursor watches the request URI, so notifyChange calls made by the write methods let
		// its observers know to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		QueryParams params = new QueryParams(uri, selection, selectionArgs);
		// As in delete, observers are notified only when at least one row actually changed.
		int result = dbHelper.getWritableDatabase().update(params.table, values, params.selection, params.selectionArgs);
		if (result > 0) {
			notifyChangeIfRequested(uri);
		}
		return result;
	}
}
