/*
 * Data holder for one fermentable, used both as a line of a recipe and as a row of the ingredient
 * database.
 */
package com.ralneto.brewr.model;

import java.util.Locale;

/**
 * A fermentable. type: 0 grain, 1 extract, 2 adjunct, 3 sugar, 4 other. useType: 0 mashed,
 * 1 steeped, 2 extract, 3 other. isMashIngredient marks a late addition, added time minutes
 * before the end of the boil.
 */
public class Grain implements Ingredient {
	/**
	 * Both arrays are indexed directly by type and useType, so a value outside 0..4 or 0..3 makes
	 * the getters throw ArrayIndexOutOfBoundsException.
	 */
	static final String[] TYPE_NAMES = {"Grain", "Extract", "Adjunct", "Sugar", "Other"};
	static final String[] USE_NAMES = {"Mashed", "Steeped", "Extract", "Other"};

	public String name;
	/**
	 * In kg when isMetric, else in lb.
	 */
	public double weightValue;
	public boolean isMetric;
	/**
	 * A gravity such as 1.037.
	 */
	public double gravity;
	/**
	 * SRM.
	 */
	public double color;
	public int type;
	public int useType;
	public boolean isMashIngredient;
	public int time;
	public double percent;
	public int flags;
	public long rowId;

	/**
	 * The words BrewDbLoader.parseGrain reads back.
	 */
	public String getTypeName() {
		return TYPE_NAMES[type];
	}

	public String getUseName() {
		return USE_NAMES[useType];
	}

	/**
	 * Empty for a weightless grain, such as a database row.
	 */
	public String getWeightText() {
		if (weightValue == 0) return "";
		// Locale.US keeps a dot as the decimal separator whatever the device locale; 4 kg metric
		// gives "4.000 kg".
		return String.format(Locale.US, "%.3f %s", weightValue, isMetric ? "kg" : "lb");
	}

	@Override
	public int getType() {
		return 1;
	}
}
