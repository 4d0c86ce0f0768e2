/*
 * Free-text notes entry for an ingredient list, with type code 5.
 */
package com.ralneto.brewr.model;

public class Notes implements Ingredient {
	public String text;
	
	public Notes(String text) {
		this.text = text;
	}

	@Override
	public int getType() {
		return 5;
	}

}
