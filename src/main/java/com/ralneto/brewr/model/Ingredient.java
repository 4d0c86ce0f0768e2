package com.ralneto.brewr.model;

import java.io.Serializable;

/**
 * IngredientComparator sorts by these codes, lowest first.
 */
public interface Ingredient extends Serializable {
	/**
	 * @return 0-Water, 1-Grain, 2-Hops, 3-Misc, 4-Yeast, 5-Notes
	 */
	int getType();
}
