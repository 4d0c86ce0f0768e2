/*
 * Misc ingredient record; getTypeName looks up miscType in the miscTypes string array, so miscType
 * must be a valid index.
 */
package com.ralneto.brewr.model;

import com.ralneto.brewr.BrewrApp;
import com.ralneto.brewr.R;

public class Misc implements Ingredient {
	public String name;
	public double amount = 1;
	public String notes;
	public int time;
	public boolean isBoilAddition;
	public long rowId;
	public int miscType;
	
	public String getTypeName() {
		return BrewrApp.getAppContext().getResources().getStringArray(R.array.miscTypes)[miscType];
	}
	
	@Override
	public int getType() {
		return 3;
	}
}
