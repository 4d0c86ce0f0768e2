/*
 * Checks Recipe's statistics, HTML output, ingredient ordering and unit conversion against numbers
 * worked by hand in the comments. grain, hop and recipe build fixtures by setting fields directly,
 * and withLateSugar adds a sugar added 15 minutes before the end of the boil. Each test starts
 * from a new fixture, so edits made in one test never reach another.
 */
package com.ralneto.brewr.model;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

/** Hand-worked: U(t) = (1 - e^(-0.04 t)) / 4.15: U60 0.219104, U45 0.201133; f(G) = 1.65 * 0.000125^(G - 1). */
@RunWith(RobolectricTestRunner.class)
public class RecipeTest {
	/**
	 * Only the given fields are set; isMetric keeps its default, so the weight counts as pounds.
	 */
	public static Grain grain(String name, double lb, double gravity, double srm, int type) {
		Grain g = new Grain();
		g.name = name; g.weightValue = lb; g.gravity = gravity; g.color = srm; g.type = type;
		return g;
	}

	public static Hop hop(String name, double oz, double alpha, double min) {
		Hop h = new Hop();
		h.name = name; h.amount = oz; h.alphaAcid = alpha; h.boilTime = min;
		return h;
	}

	/** 5 gal batch, 6 gal boil, 70 %: 8 lb pale (1.037, 3 SRM), 1 lb crystal (1.034, 60 SRM), 1 oz 10 % at 60. */
	public static Recipe recipe() {
		// Efficiency and type are left at the Recipe defaults, and the 70 % used in the
		// hand-worked numbers relies on that default.
		Recipe r = new Recipe();
		r.title = "Pale"; r.batchSize = 5; r.boilSize = 6;
		r.addFermentable(grain("Pale", 8, 1.037, 3, 0));
		r.addFermentable(grain("Crystal", 1, 1.034, 60, 0));
		r.addHop(hop("Magnum", 1, 10, 60));
		return r;
	}

	@Test
	public void publicCallsGiveStatsAndHtml() {
		Recipe r = recipe();
		Hop dry = hop("Cascade", 1, 5, 0);
		dry.isDryHop = true;
		r.addHop(dry);
		Misc m = new Misc();
		m.name = "Irish Moss"; m.isBoilAddition = true; m.time = 15;
		r.addMisc(m);
		// OG: 0.7 * (8*0.037 + 1*0.034) / 5 = 0.0462; FG keeps a quarter: 1.01155; ABV 0.03465 * 131.25
		assertEquals(1.0462, r.getOriginalGravity(), 1e-9);
		assertEquals(1.01155, r.estimateFinalGravity(), 1e-9);
		assertEquals(4.547813, r.getAbv(), 1e-5);
		// MCU (8*3 + 60)/5 = 16.8; 1.4922 * 16.8^0.6859 = 10.334
		assertEquals(10.334, r.getColor(), 1e-3);
		// boil gravity 1 + 0.0462*5/6 = 1.0385, f = 1.167387; 10 * 74.89/5 * f * U60 = 38.311; dry hop 0
		assertEquals(38.311, r.getIbu(), 1e-3);
		assertEquals(0, dry.ibu, 0);
		// The pale malt is 8 of the 9 lb grist, so its share is 8/9 expressed as a percentage,
		// about 88.89.
		assertEquals(800.0 / 9, r.fermentables.get(0).percent, 1e-9);
		String html = r.toHtml(RuntimeEnvironment.getApplication());
		// Amounts are printed with one decimal place and their unit; a dry hop shows "Dry hop" in
		// place of a time, and the misc, whose amount was never set, prints as 1.0 units.
		for (String s : new String[] {"Pale</td><td>8.0 lb", "Crystal</td><td>1.0 lb", "Magnum</td><td>1.0 oz @ 60 min",
				"Cascade</td><td>1.0 oz @ Dry hop", "Irish Moss</td><td>1.0 units @ 15 min"}) {
			assertTrue(s, html.contains(s));
		}
	}

	static Recipe withLateSugar() {
		Recipe r = recipe();
		// Type 3 is the sugar type, and isMashIngredient with a time of 15 marks it as a late
		// addition.
		Grain sugar = grain("Sugar", 1, 1.046, 0, 3);
		sugar.isMashIngredient = true;
		sugar.time = 15;
		r.addFermentable(sugar);
		return r;
	}

	@Test
	public void gravityByRecipeTypeAndLateAdditions() {
		Recipe r = withLateSugar();
		// types 0 and 1: 0.0462 + sugar in full 0.046/5 = 0.0554; at 60 min the sugar (added at 15) is left out
		for (int type : new int[] {0, 1}) {
			r.type = type;
			assertEquals(1.0554, r.getOriginalGravity(), 1e-9);
			assertEquals(1.0462, r.getGravityAt(60), 1e-9);
			assertEquals(1.0554, r.getGravityAt(15), 1e-9);
		}
		// Boil times are the distinct addition times, longest first: 60 for the hop and 15 for the
		// late sugar.
		assertArrayEquals(new double[] {60, 15}, r.getBoilTimes(), 0);
		// type 2 (extract) takes grains at 50 % whatever the efficiency: 0.5*0.33/5 + 0.0092 = 0.0422
		r.type = 2;
		// Efficiency is raised to show it has no effect on grains in an extract recipe, and at 15
		// minutes the gravity already equals the full original gravity.
		r.efficiency = 0.9;
		assertEquals(1.0422, r.getOriginalGravity(), 1e-9);
		assertEquals(1.0422, r.getGravityAt(15), 1e-9);
	}

	@Test
	public void ibuSumsEachBoilIntervalAtItsGravity() {
		Recipe r = withLateSugar();
		// elapsed 0-45 at 1 + 0.0462*5/6 = 1.0385 (f 1.167387), 45-60 at 1 + 0.0554*5/6 = 1.046167 (f 1.089661):
		// 149.78 * (1.167387*U45 + 1.089661*(U60 - U45)) = 149.78 * (0.234800 + 0.019582) = 38.101
		assertEquals(38.101, r.getIbu(), 1e-3);
		// any form but pellet counts at 90 %: 34.291
		r.hops.get(0).form = 1;
		// Form 1 is Plug, going by the form names checked in the storage tests.
		assertEquals(34.291, r.getIbu(), 1e-3);
		assertEquals(34.291, r.hops.get(0).ibu, 1e-3);
		// a hop put in 15 minutes before the end boils only at the later gravity: 149.78 * 1.089661 * U15 (0.108720) = 17.744
		Hop late = hop("Cascade", 1, 10, 15);
		r.addHop(late);
		// The return value is ignored; the call is made because it fills in each hop's ibu field.
		r.getIbu();
		assertEquals(17.744, late.ibu, 1e-3);
	}

	@Test
	public void comparatorOrdersByTypeThenEachTypesRule() {
		Grain pale = grain("Pale", 8, 0, 0, 0), crystal = grain("Crystal", 1, 0, 0, 0),
				sugar = grain("Sugar", 1, 0, 0, 3), oats = grain("Oats", 0.5, 0, 0, 2);
		sugar.isMashIngredient = true;
		// This dry hop has the longest time in the list but is still expected after the boiled
		// hops.
		Hop dry = hop("Cascade", 1, 5, 90);
		dry.isDryHop = true;
		Misc early = new Misc(), late = new Misc();
		early.name = "Zest"; early.isBoilAddition = true; early.time = 15;
		late.name = "Coriander"; late.isBoilAddition = true; late.time = 5;
		List<Ingredient> want = Arrays.asList(new Water(), pale, crystal, sugar, oats, hop("Magnum", 1, 10, 60),
				hop("Amarillo", 1, 8, 15), hop("Saaz", 1, 3, 15), dry, early, late, new Yeast("y"), new Notes("n"));
		List<Ingredient> got = new ArrayList<Ingredient>(want);
		// Reversing puts every pair out of order, so the sort must restore the whole expected list
		// by itself.
		Collections.reverse(got);
		Collections.sort(got, new IngredientComparator());
		assertEquals(want, got);
	}

	@Test
	public void unitConversionKeepsStatsAndMixedUnitsCount() {
		Recipe r = recipe();
		Recipe.toMetric(r);
		// The second call must leave values that are already metric unchanged, so the expected
		// figures are single conversions.
		Recipe.toMetric(r);
		// 5 gal = 18.927059 l, 6 gal = 22.712471 l, 8 lb = 3.628739 kg, 1 oz = 28.349523 g
		assertEquals("18.927059 22.712471 3.628739 28.349523 true true", String.format(Locale.US, "%.6f %.6f %.6f %.6f %b %b",
				r.batchSize, r.boilSize, r.fermentables.get(0).weightValue, r.hops.get(0).amount, r.hops.get(0).isMetric, r.fermentables.get(1).isMetric));
		assertEquals(1.0462, r.getOriginalGravity(), 1e-9);
		assertEquals(10.334, r.getColor(), 1e-3);
		assertEquals(38.311, r.getIbu(), 1e-3);
		// an ounce hop in a litre recipe counts as 28.35 g
		r.hops.get(0).isMetric = false;
		r.hops.get(0).amount = 1;
		assertEquals(38.311, r.getIbu(), 1e-3);
		Recipe.toImperial(r);
		assertEquals("5.000000 6.000000 8.000000 1.000000 false", String.format(Locale.US, "%.6f %.6f %.6f %.6f %b",
				r.batchSize, r.boilSize, r.fermentables.get(0).weightValue, r.hops.get(0).amount, r.fermentables.get(0).isMetric));
		// a kilogram grain and a gram hop in a gallon recipe
		r.fermentables.get(0).isMetric = true;
		r.fermentables.get(0).weightValue = 3.62873896;
		r.hops.get(0).isMetric = true;
		r.hops.get(0).amount = 28.3495231;
		assertEquals(1.0462, r.getOriginalGravity(), 1e-9);
		assertEquals(10.334, r.getColor(), 1e-3);
		assertEquals(38.311, r.getIbu(), 1e-3);
	}
}
