/*
 * Static accessors read and write single values in the app's default SharedPreferences. Each uses
 * a fixed key with a default for when the key is absent, and every setter writes synchronously
 * with commit. The same preferences back the settings screen loaded from R.xml.settings, so keys
 * such as sync_enabled are shared between the accessors and that screen. On resume the screen
 * registers a preference listener, enables the sync controls only when sync_reg is true, and shows
 * the stored account as the account summary.
 */
package com.ralneto.brewr;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity
{	
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SettingsPreferenceListener(this);	

	/**
	 * Returns true only on the first call ever, because that call stores false; every later call
	 * from any caller returns false. A caller that needs the answer more than once must keep the
	 * first result.
	 */
	public static boolean isFirstRun(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = prefs.getBoolean("isFirstRun", true);

		if (result)
		{
			prefs.edit().putBoolean("isFirstRun", false).commit();
		}	

		return result;
	}
	
	/**
	 * Metric and imperial values live under separate keys with their own defaults, 20 for metric
	 * and 5 otherwise. Switching isMetric therefore does not convert a stored value; each unit
	 * system keeps whatever was last saved for it.
	 */
	public static float getBoilVolume(Context context, boolean metric)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getFloat(metric ? "boilVolumeMetric" : "boilVolume", metric ? 20 : 5);
	}
	
	public static void setBoilVolume(Context context, float newVolume, boolean metric)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(metric ? "boilVolumeMetric" : "boilVolume", newVolume).commit();
	}

	/**
	 * Uses the same per-unit key scheme and defaults as the boil volume.
	 */
	public static float getBatchSize(Context context, boolean metric)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getFloat(metric ? "batchSizeMetric" : "batchSize", metric ? 20 : 5);
	}

	public static void setBatchSize(Context context, float newSize, boolean metric)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(metric ? "batchSizeMetric" : "batchSize", newSize).commit();
	}

	public static boolean isMetric(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("isMetric", false);
	}

	public static void setMetric(Context context, boolean metric)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isMetric", metric).commit();
	}

	public static int getSortMode(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("sortMode", 2);
	}

	public static void setSortMode(Context context, int newSort)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sortMode", newSort).commit();
	}

	public static String getFilterKeyword(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null until a filter has been saved.
		return prefs.getString("filterKeyword", null);
	}

	public static void setFilterKeyword(Context context, String newFilter)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filterKeyword", newFilter).commit();
	}

	public static float getEfficiency(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getFloat("efficiency", 0.7f);
	}

	/**
	 * Stores the value under efficiency, which getEfficiency reads back with a 0.7 default. Any
	 * float is accepted without a range check.
	 */
	public static void setEfficiency(Context context, float newVolume)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("efficiency", newVolume).commit();
	}
	
	public static boolean isShowingMore(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("isShowingMore", false);
	}

	public static void setShowingMore(Context context, boolean isMore)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isShowingMore", isMore).commit();
	}

	public static Uri getAlarmToneUri(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uriString = prefs.getString("alarmToneUri", null);
		// An absent key yields null instead of a Uri.
		return (uriString == null) ? null : Uri.parse(uriString);
	}

	public static void setAlarmToneUri(Context context, Uri newUri)
	{
		// A null newUri throws NullPointerException at toString, so this setter cannot clear the
		// stored tone.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("alarmToneUri", newUri.toString()).commit();
	}

	// Sync stuff
	public static boolean isNotificationLight(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("notification_light", true);
	}	
	
	public static boolean isNotificationVibration(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("notification_vibration", true);
	}	

	public static boolean isNotificationsEnabled(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("notifications_enabled", true);
	}	

	public static boolean isNotificationSound(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("notification_sound", true);
	}	

	public static boolean isSyncEnabled(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Sync starts off: the value is false until set, and the accounts screen sets it back to
		// false when no account is available.
		return prefs.getBoolean("sync_enabled", false);
	}	

	public static boolean isSyncReg(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the same sync_reg key as isSyncRegistered.
		return prefs.getBoolean("sync_reg", false);
	}
	
	public static boolean isSharePreferenceText(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("share_preference_text", true);
	}

	public static String getRegId(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Null until a registration id is stored, for example by GcmIntentService.onRegistered.
		return prefs.getString("regId", null);
	}
	
	public static void setRegId(Context context, String regId)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("regId", regId).commit();
	}

	public static String getAccount(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Null until an account name is stored. GcmIntentService treats null as a reason to
		// unregister and drop the message, and the settings screen then shows a prompt summary
		// instead.
		return prefs.getString("account", null);
	}
	
	public static void setAccount(Context context, String account)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("account", account).commit();
	}

	public static boolean isSyncRegistered(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("sync_reg", false);
	}

	public static void setSyncEnabled(Context context, boolean enabled)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_enabled", enabled).commit();
	}
	
	public static void setSharePreferenceText(Context context, boolean enabled)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("share_preference_text", enabled).commit();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// R.xml.settings must define the sync_enabled and google_account preferences that onResume
		// looks up. Otherwise findPreference returns null and the setEnabled calls fail.
		addPreferencesFromResource(R.xml.settings);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
    	super.onPause();

        if (isFinishing())
        {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }	
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered on every resume, while removal happens only in onPause when the screen is
		// finishing.
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);	
		
		// Both sync controls stay disabled until sync_reg is true, using the same default of false
		// as isSyncRegistered.
		boolean isEnabled = prefs.getBoolean("sync_reg", false);
		
		Preference syncEnabled = findPreference("sync_enabled");
		syncEnabled.setEnabled(isEnabled);
		
		Preference account = findPreference("google_account");
		account.setEnabled(isEnabled);
		
		String accountName = getAccount(this);
		
		if (accountName != null)
		{
			account.setSummary(accountName);
		}
		else
		{
			account.setSummary(R.string.select_account_summary);
		}
	}
}
