package com.ralneto.brewr.storage;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.ralneto.brewr.BrewrApp;
import com.ralneto.brewr.R;
import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses R.xml.brewdb into static lists once, on first use by any getter. The getters return these
 * same list objects, so changes a caller makes are seen by every later caller.
 */
public class BrewDbLoader
{
	static ArrayList<Grain> grains = new ArrayList<Grain>();
	static ArrayList<Style> styles = new ArrayList<Style>();
	// Styles indexed by name
	static HashMap<String, Style> stylesByName = new HashMap<String, Style>();
	static ArrayList<Hop> hops = new ArrayList<Hop>();
	static ArrayList<Misc> miscIngredients = new ArrayList<Misc>();
	/**
	 * Set true only after a full pass reaches END_DOCUMENT. If parsing throws, it stays false and
	 * the next getter call parses again.
	 */
	private static boolean loaded;
	
	public static ArrayList<Grain> getGrains(Context ctx)
	{
		if(!loaded)
		{
			load(ctx);
		}
		return grains;
	}

	public static ArrayList<Hop> getHops(Context ctx)
	{
		if(!loaded)
		{
			load(ctx);
		}
		return hops;
	}
	
	public static Style getStyleByName(Context ctx, String name)
	{
		if(!loaded)
		{
			load(ctx);
		}
		return stylesByName.get(name);
	}

	public static ArrayList<Style> getStyles(Context ctx)
	{
		if(!loaded)
		{
			load(ctx);
		}
		return styles;
	}

	public static ArrayList<Misc> getMiscIngredients(Context ctx)
	{
		if(!loaded)
		{
			load(ctx);
		}
		return miscIngredients;
	}

	/**
	 * Empties the static lists, then fills them, so a pass after a failed one adds no duplicates.
	 * Each parse method reads attributes first and calls nextText last, so the parser sits on the
	 * element's end tag and the loop's next() moves on to the following element.
	 */
	public static void load(Context ctx)
	{
		XmlResourceParser parser = ctx.getResources().getXml(R.xml.brewdb);
		int eventType;
		grains.clear();
		styles.clear();
		stylesByName.clear();
		hops.clear();
		miscIngredients.clear();
		try
		{
			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				// For text and end events getName may be null. The literal.equals(name) checks
				// below treat null as no match.
				String name = parser.getName();
				// Starting a tag
				if (eventType == XmlPullParser.START_TAG)
				{
					if ("grain".equals(name))
					{
						grains.add(parseGrain(parser));
					}
					else if ("hop".equals(name))
					{
						hops.add(parseHop(parser));
					}
					else if ("style".equals(name))
					{
						Style s = parseStyle(parser);
						styles.add(s);
						// If two styles share a name, both stay in the list, but the map keeps
						// only the later one.
						stylesByName.put(s.name, s);
					}
					else if ("miscingredient".equals(name))
					{
						miscIngredients.add(parseMiscIngredient(parser));
					}
				}
			}
			loaded = true;
		}
		catch(Exception e)
		{
			Log.e("BrewR", "Error parsing the brewdb", e);
		}
		finally
		{
			parser.close();
		}
	}

	/**
	 * Number fields that are missing or unreadable keep the Grain defaults. Called on a START_TAG;
	 * returns with the parser on the matching END_TAG.
	 */
	public static Grain parseGrain(XmlPullParser parser) throws XmlPullParserException,
			IOException
	{
		Grain g = new Grain();

		try
		{
			g.color = Double.parseDouble(parser.getAttributeValue(null, "color"));
		}
		catch (RuntimeException ex)
		{
			// Do nothing. Color stays 0;
		}

		try
		{
			g.gravity = Double.parseDouble(parser.getAttributeValue(null, "extract"));
		}
		catch (RuntimeException ex)
		{
			// Do nothing. Gravity stays 0;
		}

		// type: 0 grain, 1 extract, 2 adjunct, 3 sugar, 4 other
		// useType: 0 mashed, 1 steeped, 2 extract, 3 other
		String type = parser.getAttributeValue(null, "type");
		if ("Grain".equals(type))
		{
			g.type = 0;
			g.useType = 0;
		}
		else if ("Extract".equals(type))
		{
			g.type = 1;
			g.useType = 2;
		}
		else if ("Adjunct".equals(type))
		{
			g.type = 2;
			g.useType = 3;
		}
		else if ("Sugar".equals(type))
		{
			g.type = 3;
			g.useType = 2;
		}
		else
		{
			g.type = 4;
			g.useType = 3;
		}

		// A recognised use value overrides the useType set from type; any other value keeps it.
		// For example, type="Sugar" with no use gives type 3, useType 2.
		String use = parser.getAttributeValue(null, "use");
		if ("Mashed".equals(use))
		{
			g.useType = 0;
		}
		else if ("Steeped".equals(use))
		{
			g.useType = 1;
		}
		else if ("Extract".equals(use))
		{
			g.useType = 2;
		}
		else if ("Other".equals(use))
		{
			g.useType = 3;
		}

		String quantity = parser.getAttributeValue(null, "quantity");
		// strip the " kg" or " lb" unit from quantity. example "0.25 lb"
		if (quantity != null && quantity.length() > 0)
		{
			// "2 kg" gives amount 2.0 with isMetric true. "0.25 lb" gives 0.25 with isMetric
			// false, and so does a bare "0.25".
			if (quantity.endsWith(" kg"))
			{
				g.isMetric = true;
				quantity = quantity.replaceFirst(" kg", "");
			}

			try
			{
				g.weightValue = Double.parseDouble(quantity.replaceFirst(" lb", ""));
			}
			catch (RuntimeException ex)
			{
				// Do nothing. Amount stays at zero.
			}
		}

		String lateAddStr = parser.getAttributeValue(null, "late-add");
		if ("true".equals(lateAddStr))
		{
			g.isMashIngredient = true;
		}

		String timeStr = parser.getAttributeValue(null, "time");
		if (timeStr != null)
		{
			try
			{
				// Whole minutes only: "60" parses, but "60.5" leaves time at 0.
				g.time = Integer.parseInt(timeStr.trim());
			}
			catch (Exception e)
			{
				// Do Nothing. Time remains 0.
			}
		}

		// the grain name is the text content of the tag
		g.name = parser.nextText().trim();

		// remove line breaks and tabs from the name
		g.name = g.name.replace("\n", " ");
		// "Pale\r\nMalt" becomes "Pale Malt", since the newline turns into a space and the CR is
		// dropped.
		g.name = g.name.replace("\r", "");
		g.name = g.name.replace("\t", "");

		return g;
	}

	public static Hop parseHop(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		Hop h = new Hop();

		// alpha acid doesn't come as "#%" its just "#" so we don't need to modify it
		h.alphaAcid = readDouble(parser, "alpha");

		String quantity = parser.getAttributeValue(null, "quantity");
		// strip the " g" or " oz" unit from quantity. example "0.25 oz"
		if (quantity != null && quantity.length() > 0)
		{
			if (quantity.endsWith(" g"))
			{
				h.isMetric = true;
				quantity = quantity.replaceFirst(" g", "");
			}
			try
			{
				h.amount = Double.parseDouble(quantity.replaceFirst(" oz", ""));
			}
			catch (RuntimeException ex)
			{
				// no amount. do nothing
			}
		}
		String type = parser.getAttributeValue(null, "type");
		// Form is the index of the first exact match in R.array.hopTypes. With no match, form
		// keeps its Hop default.
		String[] typeStrings = BrewrApp.getAppContext().getResources()
				.getStringArray(R.array.hopTypes);
		for(int i=0; i<typeStrings.length; i++)
		{
			if(typeStrings[i].equals(type))
			{
				h.form = i;
				break;
			}
		}

		h.boilTime = readDouble(parser, "time");

		String dryHopStr = parser.getAttributeValue(null, "dry-hop");
		h.isDryHop = "true".equals(dryHopStr);

		// the hop name is the text content of the tag
		h.name = parser.nextText().trim();

		// remove line breaks and tabs from the name
		h.name = h.name.replace("\n", " ");
		h.name = h.name.replace("\r", "");
		h.name = h.name.replace("\t", "");

		return h;

	}

	public static Style parseStyle(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		Style s = new Style();

		s.fgHigh = readDouble(parser, "fghigh");
		s.fgLow = readDouble(parser, "fglow");

		s.ibuHigh = readDouble(parser, "ibuhigh");
		s.ibuLow = readDouble(parser, "ibulow");

		s.ogHigh = readDouble(parser, "oghigh");
		s.ogLow = readDouble(parser, "oglow");

		s.srmHigh = readDouble(parser, "srmhigh");
		s.srmLow = readDouble(parser, "srmlow");

		// the style name is the text content of the tag
		s.name = parser.nextText().trim();

		// remove extra junk in string if its there
		s.name = s.name.replace("\n", " ");
		s.name = s.name.replace("\r", "");
		s.name = s.name.replace("\t", "");

		return s;
	}

	public static Misc parseMiscIngredient(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		Misc m = new Misc();

		String quantity = parser.getAttributeValue(null, "quantity");
		// strip the " unit" part of quantity
		if (quantity != null && quantity.length() > 0)
		{
			try
			{
				m.amount = Double.parseDouble(quantity.replaceFirst(" unit", ""));
			}
			catch (RuntimeException ex)
			{
				// Do nothing. Amount stays at zero.
			}
		}

		String type = parser.getAttributeValue(null, "type");
		String[] typeStrings = BrewrApp.getAppContext().getResources()
				.getStringArray(R.array.miscTypes);
		for(int i=0; i<typeStrings.length; i++)
		{
			if(typeStrings[i].equals(type))
			{
				m.miscType = i;
				break;
			}
		}

		String boilAddStr = parser.getAttributeValue(null, "add-to-boil");
		m.isBoilAddition = "true".equals(boilAddStr);

		// Truncates toward zero, so "15.9" gives 15.
		m.time = (int)readDouble(parser, "boil-time");
		m.notes = parser.getAttributeValue(null, "notes");

		// the misc name is the text content of the tag
		m.name = parser.nextText().trim();

		m.name = m.name.replace("\n", " ");
		m.name = m.name.replace("\r", "");
		m.name = m.name.replace("\t", "");

		return m;

	}

	/**
	 * Returns 0 when the attribute is absent, empty or not a number, so 0 cannot be told apart
	 * from a missing value.
	 */
	static double readDouble(XmlPullParser parser, String attribute)
	{
		String value = parser.getAttributeValue(null, attribute);
		if (value != null && value.length() > 0)
		{
			try
			{
				return Double.parseDouble(value);
			}
			catch (NumberFormatException e)
			{
				// Do Nothing. Falls through to 0.
			}
		}
		return 0;
	}
}
