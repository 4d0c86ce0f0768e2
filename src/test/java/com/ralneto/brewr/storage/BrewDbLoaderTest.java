/*
 * Tests BrewDbLoader's parsing of single grain, hop, misc and style elements, and the reload of
 * its ingredient list after a load that fails part way. at builds a one-element document with a
 * trailing sibling and leaves a pull parser on the element's start tag, which is where each parse
 * method starts. The last test swaps in a context whose XML resource parser throws after a few
 * events, then checks that a later load with the real context gives the full count.
 */
package com.ralneto.brewr.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import android.util.Xml;

import com.ralneto.brewr.R;
import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class BrewDbLoaderTest {
	/**
	 * The trailing <next/> element lets a test check that parsing stops at the element's own end
	 * tag.
	 */
	static XmlPullParser at(String tag, String attributes, String text) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader("<" + tag + " " + attributes + ">" + text + "</" + tag + "><next/>"));
		p.nextTag();
		return p;
	}

	static Grain grain(String attributes) throws Exception {
		return BrewDbLoader.parseGrain(at("grain", attributes, "Malt"));
	}

	@Test
	public void typeAndUseWords() throws Exception {
		String[] types = {"Grain", "Extract", "Adjunct", "Sugar", "Other"}, uses = {"Mashed", "Steeped", "Extract", "Other"};
		// Use index for each type when no use attribute is given: Grain gives Mashed, Extract and
		// Sugar give Extract, Adjunct and Other give Other.
		int[] defaultUse = {0, 2, 3, 2, 3};
		for (int t = 0; t < 5; t++) {
			Grain g = grain("type='" + types[t] + "'");
			assertEquals(t, g.type);
			assertEquals(defaultUse[t], g.useType);
			for (int u = 0; u < 4; u++) {
				g = grain("type='" + types[t] + "' use='" + uses[u] + "'");
				// Packing type and use as type * 10 + use checks both fields in one compare; for
				// example, Sugar with Steeped must give 31.
				assertEquals(t * 10 + u, g.type * 10 + g.useType);
			}
		}
		Grain g = grain("type='Malt' use='Boiled'");
		// Unknown words fall to the last index of each table: type 4 and use 3, so 43.
		assertEquals(43, g.type * 10 + g.useType);

		assertEquals(2, BrewDbLoader.parseHop(at("hop", "type='Whole'", "Saaz")).form);
		assertEquals(0, BrewDbLoader.parseHop(at("hop", "type='Leaf'", "Saaz")).form);
		assertEquals(5, BrewDbLoader.parseMiscIngredient(at("miscingredient", "type='Yeast'", "S-04")).miscType);
	}

	@Test
	public void unitsAndNumbers() throws Exception {
		// The tabs, CR and LF in the text must collapse to single spaces and be trimmed, giving
		// "Pale Malt".
		XmlPullParser p = at("grain", "quantity='2 kg' color='3.5' extract='1.040' late-add='true' time='15'", "\n\tPale\r\n\tMalt ");
		Grain g = BrewDbLoader.parseGrain(p);
		assertEquals("Pale Malt", g.name);
		assertEquals(XmlPullParser.END_TAG, p.getEventType());
		assertEquals("next", p.nextTag() == XmlPullParser.START_TAG ? p.getName() : null);
		assertEquals("2.0 true 3.5 1.04 true 15", g.weightValue + " " + g.isMetric + " " + g.color + " " + g.gravity + " " + g.isMashIngredient + " " + g.time);
		g = grain("quantity='0.25 lb' color='dark' extract='' time='60.5'");
		// Numbers that fail to parse become 0, and a grain time of 60.5 also gives 0, while a misc
		// boil-time of 15.9 below gives 15.
		assertEquals("0.25 false 0.0 0.0 false 0", g.weightValue + " " + g.isMetric + " " + g.color + " " + g.gravity + " " + g.isMashIngredient + " " + g.time);
		assertEquals(0.25, grain("quantity='0.25'").weightValue, 0);
		g = grain("quantity='lots kg'");
		// The unit is still read when the number fails, so the weight is 0 but isMetric is true.
		assertEquals("0.0 true 0.0 0.0", g.weightValue + " " + g.isMetric + " " + g.color + " " + g.gravity);

		Hop h = BrewDbLoader.parseHop(at("hop", "quantity='28 g' alpha='5.5' time='60' dry-hop='true'", "Cascade"));
		assertEquals("28.0 true 5.5 60.0 true Cascade", h.amount + " " + h.isMetric + " " + h.alphaAcid + " " + h.boilTime + " " + h.isDryHop + " " + h.name);
		h = BrewDbLoader.parseHop(at("hop", "quantity='1.5 oz' alpha='high' time=''", "Cascade"));
		assertEquals("1.5 false 0.0 0.0 false", h.amount + " " + h.isMetric + " " + h.alphaAcid + " " + h.boilTime + " " + h.isDryHop);
		assertEquals(0, BrewDbLoader.parseHop(at("hop", "quantity='some oz'", "x")).amount, 0);

		Misc m = BrewDbLoader.parseMiscIngredient(at("miscingredient", "quantity='3 unit' add-to-boil='true' boil-time='15.9' notes='Late'", "Irish Moss"));
		assertEquals("3.0 true 15 Late Irish Moss", m.amount + " " + m.isBoilAddition + " " + m.time + " " + m.notes + " " + m.name);
		m = BrewDbLoader.parseMiscIngredient(at("miscingredient", "quantity='a unit' boil-time='soon'", "x"));
		// A misc quantity that fails to parse defaults to 1, not 0.
		assertEquals(1, m.amount, 0);
		assertEquals(0, m.time);
		assertFalse(m.isBoilAddition);

		Style s = BrewDbLoader.parseStyle(at("style", "oglow='1.045' oghigh='1.060' fglow='1.010' fghigh='x' ibulow='30' ibuhigh='50' srmlow='5'", "American\nPale Ale"));
		// The unparsable fghigh and the absent srmhigh both come out as 0, and the newline in the
		// name becomes a space.
		assertEquals("American Pale Ale 1.045 1.06 1.01 0.0 30.0 50.0 5.0 0.0", s.name + " " + s.ogLow + " " + s.ogHigh + " " + s.fgLow + " " + s.fgHigh + " " + s.ibuLow + " " + s.ibuHigh + " " + s.srmLow + " " + s.srmHigh);
	}

	@Test
	public void aLoadCutShortIsParsedAgainWholeWithoutDuplicates() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		int grains = 0;
		XmlResourceParser whole = res.getXml(R.xml.brewdb);
		// Counts the grain elements in the whole resource to get the expected list size.
		for (int e; (e = whole.next()) != XmlPullParser.END_DOCUMENT; ) {
			if (e == XmlPullParser.START_TAG && "grain".equals(whole.getName())) grains++;
		}
		// A parser that fails after 4 events, in the middle of the grains.
		XmlResourceParser real = res.getXml(R.xml.brewdb);
		// A one-element array gives the lambda a counter it can change.
		int[] events = {0};
		XmlResourceParser cut = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {XmlResourceParser.class}, (proxy, m, args) -> {
					if (m.getName().equals("next") && ++events[0] > 4) throw new XmlPullParserException("cut short");
					return m.invoke(real, args);
				});
		Context broken = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public XmlResourceParser getXml(int id) {
						return cut;
					}
				};
			}
		};
		// Clears the loader's loaded flag so the next getGrains call parses again instead of
		// reusing a list from an earlier test.
		ReflectionHelpers.setStaticField(BrewDbLoader.class, "loaded", false);
		assertTrue(BrewDbLoader.getGrains(broken).size() < grains);
		// The full load must replace the partial list, not add to it, or the grains kept from the
		// failed load would appear twice.
		assertEquals(grains, BrewDbLoader.getGrains(app).size());
	}
}
