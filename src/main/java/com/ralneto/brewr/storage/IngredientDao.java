/*
 * Reads and writes stored grains, hops, styles and misc ingredients through the app's content
 * provider, using static methods that keep no state between calls. The has methods check for a row
 * with an exact name, the insert and update methods copy model fields into ContentValues, and the
 * query methods build new model lists from cursors sorted by name. All operations on misc
 * ingredients use yeastsUri. Every cursor is closed in a finally block, even when building the
 * result throws.
 */
package com.ralneto.brewr.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ralneto.brewr.ContentProvider;
import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Style;

import java.util.ArrayList;

public class IngredientDao 
{
	/**
	 * The name is passed as a selection argument, so quotes or other SQL characters in it are
	 * matched literally. Only _ID is fetched because only the row count matters, and any count
	 * above zero, including duplicate names, gives true.
	 */
	public static boolean hasGrain(Context ctx, String grainName)
	{
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(ContentProvider.grainsUri, new String[]{BaseColumns._ID}, "name=?", new String[]{grainName}, null);
		try
		{
			return c.getCount() > 0;
		}
		finally
		{
			c.close();
		}
	}

	public static boolean hasHop(Context ctx, String hopName)
	{
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(ContentProvider.hopsUri, new String[]{BaseColumns._ID}, "name=?", new String[]{hopName}, null);
		try
		{
			return c.getCount() > 0;
		}
		finally
		{
			c.close();
		}
	}

	public static boolean hasMiscIngredient(Context ctx, String miscIngredientName)
	{
		ContentResolver cr = ctx.getContentResolver();
		// Misc ingredients go through yeastsUri here and in the insert, query and update methods
		// below, so all four operations reach the same rows.
		Cursor c = cr.query(ContentProvider.yeastsUri, new String[]{BaseColumns._ID}, "name=?", new String[]{miscIngredientName}, null);
		try
		{
			return c.getCount() > 0;
		}
		finally
		{
			c.close();
		}
	}

	public static void insertGrain(Context ctx, Grain g)
	{
		ContentValues cv = new ContentValues();
		cv.put("color", g.color);
		cv.put("name", g.name);
		cv.put("gravity", g.gravity);
		cv.put("type", g.type);
		
		// The row id that insert returns is dropped, so the Grain passed in does not learn the id
		// of its new row; queryGrains is the way to get objects with ids.
		ctx.getContentResolver().insert(ContentProvider.grainsUri, cv);
	}

	public static void insertHop(Context ctx, Hop h)
	{
		ContentValues cv = new ContentValues();
		cv.put("alpha", h.alphaAcid);
		cv.put("name", h.name);
		// The hop's form index is stored in the column named type, and queryHops reads it back
		// into form.
		cv.put("type", h.form);
		
		ctx.getContentResolver().insert(ContentProvider.hopsUri, cv);
	}

	public static void insertMiscIngredient(Context ctx, Misc m)
	{
		ContentValues cv = new ContentValues();
		cv.put("name", m.name);
		cv.put("notes", m.notes);
		cv.put("type", m.miscType);
		
		ctx.getContentResolver().insert(ContentProvider.yeastsUri, cv);
	}

	public static ArrayList<Grain> queryGrains(Context ctx)
	{
		ArrayList<Grain> grains = new ArrayList<Grain>();
		ContentResolver cr = ctx.getContentResolver();
		// Rows are sorted by name, so the returned list is alphabetical.
		Cursor c = cr.query(ContentProvider.grainsUri,
				new String[]{BaseColumns._ID, "name", "color", "gravity", "type", "useType"},
				null, null, "name");
		try
		{
			// On an empty result moveToFirst is false, so an empty list is returned without
			// reading any row. Column indices are looked up once here rather than for every row.
			if (c.moveToFirst())
			{
				int idColumn = c.getColumnIndex(BaseColumns._ID);
				int nameColumn = c.getColumnIndex("name");
				int colorColumn = c.getColumnIndex("color");
				int gravityColumn = c.getColumnIndex("gravity");
				int typeColumn = c.getColumnIndex("type");
				int useColumn = c.getColumnIndex("useType");
				do
				{
					Grain g = new Grain();
					g.rowId = c.getLong(idColumn);
					g.color = c.getDouble(colorColumn);
					g.gravity = c.getDouble(gravityColumn);
					g.name = c.getString(nameColumn);
					g.type = c.getInt(typeColumn);
					g.useType = c.getInt(useColumn);
					
					grains.add(g);
				}
				while(c.moveToNext());
			}
		}
		finally
		{
			c.close();
		}
		
		return grains;
	}

	public static ArrayList<Hop> queryHops(Context ctx)
	{
		ArrayList<Hop> hops = new ArrayList<Hop>();
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(ContentProvider.hopsUri,
				new String[]{BaseColumns._ID, "name", "alpha", "type"},
				null, null, "name");
		try
		{
			if (c.moveToFirst())
			{
				int idColumn = c.getColumnIndex(BaseColumns._ID);
				int nameColumn = c.getColumnIndex("name");
				int alphaColumn = c.getColumnIndex("alpha");
				int typeColumn = c.getColumnIndex("type");
				do
				{
					Hop h = new Hop();
					h.rowId = c.getLong(idColumn);
					h.alphaAcid = c.getDouble(alphaColumn);
					h.name = c.getString(nameColumn);
					h.form = c.getInt(typeColumn);
					hops.add(h);
				}
				while(c.moveToNext());
			}
		}
		finally
		{
			c.close();
		}
		
		return hops;
	}

	public static ArrayList<Style> queryStyles(Context ctx)
	{
		ArrayList<Style> styles = new ArrayList<Style>();
		ContentResolver cr = ctx.getContentResolver();
		// No _ID column is requested, so the styles built here get no database id.
		Cursor c = cr.query(ContentProvider.stylesUri,
				new String[]{BaseColumns._ID, "name", "fgHigh", "fgLow", "ibuHigh", "ibuLow",
						"ogHigh", "ogLow", "srmHigh", "srmLow"},
				null, null, "name");
		try
		{
			if (c.moveToFirst())
			{
				int nameColumn = c.getColumnIndex("name");
				int fgHColumn = c.getColumnIndex("fgHigh");
				int fgLColumn = c.getColumnIndex("fgLow");
				int ibuHColumn = c.getColumnIndex("ibuHigh");
				int ibuLColumn = c.getColumnIndex("ibuLow");
				int ogHColumn = c.getColumnIndex("ogHigh");
				int ogLColumn = c.getColumnIndex("ogLow");
				int srmHColumn = c.getColumnIndex("srmHigh");
				int srmLColumn = c.getColumnIndex("srmLow");
				do
				{
					Style s = new Style();
					s.name = c.getString(nameColumn);
					s.fgHigh = c.getDouble(fgHColumn);
					s.fgLow = c.getDouble(fgLColumn);
					s.ibuHigh = c.getDouble(ibuHColumn);
					s.ibuLow = c.getDouble(ibuLColumn);
					s.ogHigh = c.getDouble(ogHColumn);
					s.ogLow = c.getDouble(ogLColumn);
					s.srmHigh = c.getDouble(srmHColumn);
					s.srmLow = c.getDouble(srmLColumn);
					styles.add(s);
				}
				while(c.moveToNext());
			}
		}
		finally
		{
			c.close();
		}
		
		return styles;
	}

	public static ArrayList<Misc> queryMiscIngredients(Context ctx)
	{
		// The list is named yeasts but holds every Misc row from yeastsUri, whatever its miscType.
		ArrayList<Misc> yeasts = new ArrayList<Misc>();
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(ContentProvider.yeastsUri,
				new String[]{BaseColumns._ID, "name", "notes", "type"},
				null, null, "name");
		try
		{
			if (c.moveToFirst())
			{
				int idColumn = c.getColumnIndex(BaseColumns._ID);
				int nameColumn = c.getColumnIndex("name");
				int notesColumn = c.getColumnIndex("notes");
				int typeColumn = c.getColumnIndex("type");
				do
				{
					Misc y = new Misc();
					y.rowId = c.getLong(idColumn);
					y.name = c.getString(nameColumn);
					y.notes = c.getString(notesColumn);
					y.miscType = c.getInt(typeColumn);
					
					yeasts.add(y);
				}
				while(c.moveToNext());
			}
		}
		finally
		{
			c.close();
		}
		
		return yeasts;
	}

	public static void updateGrain(Context ctx, Grain g)
	{
		// withAppendedId adds the row id to the collection URI, so rowId 5 gives the grains URI
		// followed by /5. With a null selection, that id alone picks the row to change.
		Uri u = ContentUris.withAppendedId(ContentProvider.grainsUri, g.rowId);
		
		ContentValues cv = new ContentValues();
		cv.put("color", g.color);
		cv.put("name", g.name);
		cv.put("gravity", g.gravity);
		cv.put("type", g.type);
		
		ctx.getContentResolver().update(u, cv, null, null);
	}

	public static void updateHop(Context ctx, Hop h)
	{
		Uri u = ContentUris.withAppendedId(ContentProvider.hopsUri, h.rowId);
		
		ContentValues cv = new ContentValues();
		cv.put("alpha", h.alphaAcid);
		cv.put("name", h.name);
		cv.put("type", h.form);
		
		// Name, alpha and form overwrite the stored values, using the same column names as
		// insertHop.
		ctx.getContentResolver().update(u, cv, null, null);		
	}

	public static void updateMiscIngredient(Context ctx, Misc m)
	{
		Uri u = ContentUris.withAppendedId(ContentProvider.yeastsUri, m.rowId);
		
		ContentValues cv = new ContentValues();
		cv.put("name", m.name);
		cv.put("notes", m.notes);
		// notes is put as it stands, so a null notes value writes null over whatever the row held.
		cv.put("type", m.miscType);
		
		ctx.getContentResolver().update(u, cv, null, null);		
	}
}
