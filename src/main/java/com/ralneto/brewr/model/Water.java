/*
 * Named water entry for an ingredient list, with type code 0.
 */
package com.ralneto.brewr.model;

public class Water implements Ingredient {
	public String name;

	public Water() {}

	public Water(String name) {
		this.name = name;
	}

	@Override
	public int getType() {
		return 0;
	}

}
