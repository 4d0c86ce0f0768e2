/*
 * Plain holder of a style's name and its low and high limits; it has no behaviour and checks
 * nothing.
 */
package com.ralneto.brewr.model;

/**
 * A beer style's ranges: gravities, IBU and SRM colour.
 */
public class Style {
	public String name;
	public double ogHigh;
	public double ogLow;
	public double fgHigh;
	public double fgLow;
	public double ibuHigh;
	public double ibuLow;
	public double srmHigh;
	public double srmLow;
}
