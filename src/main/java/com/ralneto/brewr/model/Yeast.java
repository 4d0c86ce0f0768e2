/*
 * Named yeast entry for an ingredient list, with type code 4.
 */
package com.ralneto.brewr.model;

public class Yeast implements Ingredient {
	public String name;

	public Yeast(String name) {
		this.name = name;
	}

	@Override
	public int getType() {
		return 4;
	}
}
