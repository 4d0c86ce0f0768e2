/*
 * Static helpers that read and write app settings in the default SharedPreferences, opening the
 * store on each call and saving each write synchronously with commit. Batch and boil volumes have
 * separate keys for each unit system, so switching units keeps both stored values; the caller's
 * isMetric flag picks the key. Defaults apply until a key is written: imperial units, 5 (imperial)
 * or 20 (metric) for volumes, 0.7 efficiency, sort mode 2, and null for the alarm tone and the
 * filter keyword.
 */
package com.ralneto.brewr;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AppPrefs {
	public static boolean isMetric(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isMetric", false);
	}
	
	/**
	 * With isMetric true this reads "batchSizeMetric", falling back to 20; otherwise it reads
	 * "batchSize", falling back to 5.
	 */
	public static float getBatchSize(Context context, boolean isMetric) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(isMetric ? "batchSizeMetric" : "batchSize", isMetric ? 20f : 5f);
	}
	
	public static float getBoilVolume(Context context, boolean isMetric) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(isMetric ? "boilVolumeMetric" : "boilVolume", isMetric ? 20f : 5f);
	}
	
	public static void setMetric(Context context, boolean isMetric) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isMetric", isMetric).commit();
	}
	
	public static void setBoilVolume(Context context, float boilVolume, boolean isMetric) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(isMetric ? "boilVolumeMetric" : "boilVolume", boilVolume).commit();
	}
	
	public static void setBatchSize(Context context, float batchVolume, boolean isMetric) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(isMetric ? "batchSizeMetric" : "batchSize", batchVolume).commit();
	}
	
	public static void setEfficiency(Context context, float efficiency) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("efficiency", efficiency).commit();
	}
	
	public static float getEfficiency(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat("efficiency", 0.7f);
	}
	
	/**
	 * uri must not be null, because toString is called on it directly.
	 */
	public static void setAlarmToneUri(Context context, Uri uri) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("alarmToneUri", uri.toString()).commit();
	}
	
	/**
	 * Returns null until setAlarmToneUri has stored a value.
	 */
	public static Uri getAlarmToneUri(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("alarmToneUri", null);
		return value != null ? Uri.parse(value) : null;
	}
	
	/**
	 * Reads and clears the flag: the very first call returns true and stores false, so every later
	 * call returns false. A call made only to check the flag still uses it up.
	 */
	public static boolean isFirstRun(Context context) {
		boolean isFirstRun = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isFirstRun", true);
		if (isFirstRun) {
			//Only run this once
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isFirstRun", false).commit();
		}
		return isFirstRun;
	}
	
	/**
	 * Returns 2 until setSortMode has stored a value.
	 */
	public static int getSortMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("sortMode", 2);
	}
	
	public static String getFilterKeyword(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("filterKeyword", null);
	}
	
	public static void setFilterKeyword(Context context, String filterKeyword) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filterKeyword", filterKeyword).commit();
	}
	
	public static void setSortMode(Context context, int sortMode) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sortMode", sortMode).commit();
	}
}
