/*
 * Orders ingredients by their getType code, lowest first, then within grains, hops and misc items
 * by keys specific to each type. Any other type compares as equal to another of the same type.
 * Each branch sets a double, and only its sign is returned, so the result is always -1, 0 or 1.
 */
package com.ralneto.brewr.model;

public class IngredientComparator implements java.util.Comparator<Ingredient> {
	@Override
	public int compare(Ingredient i1, Ingredient i2) {
		int t1 = i1.getType();
		int t2 = i2.getType();
		
		double order;
		
		if (t1 != t2) {
			return t1 - t2;
		} else {
			order = 0;
			if (t1 == 1) {
				Grain g1 = (Grain)i1;
				Grain g2 = (Grain)i2;
				// Heavier grain comes first; at equal weight, a non-mash grain sorts before a mash
				// one.
				order = g2.weightValue - g1.weightValue;
				if (order == 0 && g1.isMashIngredient != g2.isMashIngredient) {
					order = g2.isMashIngredient ? -1 : 1;
				}
			} else if (t1 == 2) {
				Hop h1 = (Hop)i1;
				Hop h2 = (Hop)i2;
				// Longer boil comes first, dry hops go after boil hops whatever their time, and
				// the name breaks any tie.
				order = h2.boilTime - h1.boilTime;
				if (h1.isDryHop && !h2.isDryHop) order = 1;
				else if (h2.isDryHop && !h1.isDryHop) order = -1;
				if (order == 0) order = h1.name.compareTo(h2.name);
			} else if (t1 == 3) {
				Misc m1 = (Misc)i1;
				Misc m2 = (Misc)i2;
				// Boil additions come first, the later time first. Other items follow, sorted by
				// name.
				if (m1.isBoilAddition && m2.isBoilAddition) order = m2.time - m1.time;
				else if (m1.isBoilAddition != m2.isBoilAddition) order = m1.isBoilAddition ? -1 : 1;
				else order = m1.name.compareTo(m2.name);
			}
		}
		
		if (order > 0) return 1;
		else if (order < 0) return -1;
			
		return 0;
	}
}
