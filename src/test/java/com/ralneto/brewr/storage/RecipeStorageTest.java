package com.ralneto.brewr.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Recipe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RecipeStorageTest {
	File dir;

	@Before
	public void mount() {
		// RecipeStorage reads and writes only while storage is mounted, so each test starts
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "BrewR");
		dir.mkdirs();
	}

	/**
	 * Wraps the given elements in a minimal recipe, writes it to t.qbrew, and loads it by bare
	 * name, which resolves inside the BrewR folder.
	 */
	Recipe load(String batch) throws Exception {
		String xml = "<recipe><title>T</title>" + batch + "</recipe>";
		try (FileWriter w = new FileWriter(new File(dir, "t.qbrew"))) {
			w.write(xml);
		}
		return RecipeStorage.loadRecipe("t.qbrew");
	}

	@Test
	public void saveThenLoadKeepsEveryField() {
		Recipe r = new Recipe();
		r.title = "Big IPA";
		r.style = "American IPA";
		r.isMetric = true;
		r.batchSize = 20.5;
		r.boilSize = 24.5;
		r.boilTime = 75;
		r.efficiency = 0.68;
		r.type = 1;
		r.notes = "recipe notes";
		r.date = "batch notes";
		Grain g = new Grain();
		g.name = "Crystal 40";
		g.weightValue = 0.45;
		g.isMetric = true;
		g.gravity = 1.034;
		g.color = 40;
		g.type = 2;
		g.useType = 1;
		g.isMashIngredient = true;
		g.time = 15;
		r.addFermentable(g);
		Hop h = new Hop();
		h.name = "Citra";
		h.amount = 28.5;
		h.isMetric = true;
		h.alphaAcid = 12.5;
		h.boilTime = 10;
		h.isDryHop = true;
		h.form = 2;
		r.addHop(h);
		Misc m = new Misc();
		m.name = "Irish moss";
		m.amount = 2.5;
		m.miscType = 1;
		m.notes = "rehydrate";
		m.isBoilAddition = true;
		m.time = 12;
		r.addMisc(m);
		assertTrue(RecipeStorage.saveRecipe(r, "big.qbrew"));

		Recipe l = RecipeStorage.loadRecipe("big.qbrew");
		// After a load, tags holds the name of the file the recipe came from.
		assertEquals("big.qbrew", l.tags);
		assertEquals("Big IPA|American IPA|true|20.5|24.5|75|0.68|1|recipe notes|batch notes",
				l.title + "|" + l.style + "|" + l.isMetric + "|" + l.batchSize + "|" + l.boilSize + "|"
						+ l.boilTime + "|" + l.efficiency + "|" + l.type + "|" + l.notes + "|" + l.date);
		g = l.fermentables.get(0);
		assertEquals("Crystal 40|0.45|true|1.034|40.0|2|1|true|15", g.name + "|" + g.weightValue + "|"
				+ g.isMetric + "|" + g.gravity + "|" + g.color + "|" + g.type + "|" + g.useType + "|"
				+ g.isMashIngredient + "|" + g.time);
		h = l.hops.get(0);
		assertEquals("Citra|28.5|true|12.5|10.0|true|2", h.name + "|" + h.amount + "|" + h.isMetric
				+ "|" + h.alphaAcid + "|" + h.boilTime + "|" + h.isDryHop + "|" + h.form);
		m = l.miscs.get(0);
		assertEquals("Irish moss|2.5|1|rehydrate|true|12", m.name + "|" + m.amount + "|" + m.miscType
				+ "|" + m.notes + "|" + m.isBoilAddition + "|" + m.time);
	}

	@Test
	public void volumeAttributes() throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader("<b g='5.5 gal' l='19.5 l' L='19 L' bare='19' e='' bad='x gal'/>"));
		p.next();
		// Only numbers followed by "gal" or a lowercase "l" are read; uppercase L, a bare number,
		// an empty value, a bad number and a missing attribute all give the default.
		assertEquals(5.5, RecipeStorage.parseVolumeAttribute(p, "g", 1), 0);
		assertEquals(19.5, RecipeStorage.parseVolumeAttribute(p, "l", 1), 0);
		for (String a : new String[] {"L", "bare", "e", "bad", "missing"}) {
			assertEquals(a, 1, RecipeStorage.parseVolumeAttribute(p, a, 1), 0);
		}
		Recipe r = load("<batch quantity='6 gal' boil-time='0' efficiency='high'/><type>EXTRACT</type>");
		// gal makes the recipe imperial; the missing boil-size takes the batch size, boil time 0
		// gives 60, efficiency "high" gives 0.7, and EXTRACT matches type 2 regardless of case.
		assertEquals("false 6.0 6.0 60 0.7 2", r.isMetric + " " + r.batchSize + " " + r.boilSize + " "
				+ r.boilTime + " " + r.efficiency + " " + r.type);
		// litres make the recipe metric, and an unknown type word such as Lager gives type 0.
		r = load("<batch quantity='19 l' boil-size='23 l' efficiency='0.65'/><type>Lager</type>");
		assertEquals("true 19.0 23.0 60 0.65 0", r.isMetric + " " + r.batchSize + " " + r.boilSize + " "
				+ r.boilTime + " " + r.efficiency + " " + r.type);
		// A batch element with no quantity gives a batch size of 5.
		assertEquals(5, load("<batch/>").batchSize, 0);
	}

	@Test
	public void typeNames() {
		Recipe r = new Recipe();
		r.type = 2;
		assertEquals("Extract", r.getTypeName());
		assertEquals(2, RecipeStorage.recipeTypeIndex("extract"));
		// A null name gives type 0, not an exception.
		assertEquals(0, RecipeStorage.recipeTypeIndex(null));
		Grain g = new Grain();
		g.type = 3;
		g.useType = 0;
		assertEquals("Sugar Mashed", g.getTypeName() + " " + g.getUseName());
		Hop h = new Hop();
		h.form = 1;
		assertEquals("Plug", h.getFormName());
		h.form = 3;
		// A form index outside the table gives null.
		assertNull(h.getFormName());
	}

	@Test
	public void uniqueFileNames() {
		Recipe r = new Recipe();
		r.title = "IPA";
		r.style = "";
		assertEquals("IPA.qbrew", r.getUniqueFileName());
		RecipeStorage.saveRecipe(r, "IPA.qbrew");
		// When the file exists, a counter is appended and the title is renamed to match.
		assertEquals("IPA-2.qbrew", r.getUniqueFileName());
		assertEquals("IPA-2", r.title);
		RecipeStorage.saveRecipe(r, "IPA-2.qbrew");
		// A numeric counter already at the end of the title is raised (IPA-2 becomes IPA-3)
		// instead of a second one being appended.
		assertEquals("IPA-3.qbrew", r.getUniqueFileName());
		assertEquals("IPA-3", r.title);
		r.title = "Half-Life";
		RecipeStorage.saveRecipe(r, "Half-Life.qbrew");
		// A hyphen followed by non-numeric text is not taken as a counter, so the whole title is
		// kept and -2 is appended.
		assertEquals("Half-Life-2.qbrew", r.getUniqueFileName());
		assertEquals("Half-Life-2", r.title);
		r.title = "a/b.c";
		// Slashes and dots in the title become underscores.
		assertEquals("a_b_c.qbrew", r.getUniqueFileName());
	}

	@Test
	public void loadSourcesAndUnmountedStorage() throws Exception {
		Recipe r = new Recipe();
		r.title = "Mild";
		r.style = "";
		RecipeStorage.saveRecipe(r, "Mild.qbrew");
		File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.qbrew");
		assertTrue(new File(dir, "Mild.qbrew").renameTo(outside));
		assertEquals("Mild", RecipeStorage.loadRecipe("file://" + outside.getPath()).title);
		assertNull(RecipeStorage.loadRecipe("Mild.qbrew"));

		Uri uri = Uri.parse("content://mail/attachment/1");
		// A content URI is read through the content resolver, and the recipe still gets a file
		// name ending in .qbrew.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream("<recipe><title>Gose</title></recipe>".getBytes()));
		r = RecipeStorage.loadRecipe(uri.toString());
		assertEquals("Gose", r.title);
		assertTrue(r.tags.endsWith(".qbrew"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// When storage is unmounted, even a file outside the recipe folder is not loaded, and a
		// save reports failure and writes nothing.
		assertNull(RecipeStorage.loadRecipe("file://" + outside.getPath()));
		assertFalse(RecipeStorage.saveRecipe(r, "Gose.qbrew"));
		assertFalse(new File(dir, "Gose.qbrew").exists());

		// A write that fails on a full volume is no save, and the recipe keeps its file name.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file name is linked to /dev/full, where every write fails for lack of space, so
		// saveRecipe must return false and leave tags at its earlier name.
		Files.createSymbolicLink(new File(dir, "full.qbrew").toPath(), Paths.get("/dev/full"));
		String name = r.tags;
		r.style = "Gose";
		assertFalse(RecipeStorage.saveRecipe(r, "full.qbrew"));
		assertEquals(name, r.tags);
	}
}
