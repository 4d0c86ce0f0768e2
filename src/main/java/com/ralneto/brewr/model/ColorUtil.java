/*
 * Converts an integer SRM beer colour into a hex colour string.
 */
package com.ralneto.brewr.model;

public class ColorUtil {
	/**
	 * "#RRGGBB" for an SRM colour, from pale straw at 1 to near black at 40. Values outside
	 * 1..40 are clamped. Each channel fades exponentially, blue fastest and red slowest.
	 */
	public static String srmToHex(int srm) {
		int s = Math.max(1, Math.min(40, srm));
		int r = (int) Math.round(255 * Math.pow(0.965, s));
		int g = (int) Math.round(255 * Math.pow(0.88, s));
		int b = (int) Math.round(255 * Math.pow(0.7, s));
		// For srm 10, red is 255·0.965^10 ≈ 178.6 → 179, green ≈ 71.0 → 71 and blue ≈ 7.2 → 7,
		// giving "#B34707".
		return String.format("#%02X%02X%02X", r, g, b);
	}
}
