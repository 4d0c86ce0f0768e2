/*
 * Runs on every preference change, whatever the key, so the sync switch and the account row always
 * reflect the sync_reg flag and the current account name.
 */
package com.ralneto.brewr;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.ralneto.brewr.sync.SyncService;

/**
 * Keeps the Settings screen in step while a preference changes under it, and starts a full sync
 * when sync is turned on.
 */
public class SettingsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final Settings settings;

	public SettingsPreferenceListener(Settings settings) {
		this.settings = settings;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		boolean isRegistered = prefs.getBoolean("sync_reg", false);
		// Both sync options stay disabled until the device has registered with the server, which
		// SyncManager.register records as sync_reg.
		settings.findPreference("sync_enabled").setEnabled(isRegistered);
		Preference account = settings.findPreference("google_account");
		account.setEnabled(isRegistered);
		String accountName = Settings.getAccount(settings);
		if (accountName != null) {
			account.setSummary(accountName);
		} else {
			account.setSummary(R.string.select_account_summary);
		}

		// A full sync starts only when sync_enabled turns on, not when it turns off or another key
		// changes.
		if ("sync_enabled".equals(key) && prefs.getBoolean(key, false)) {
			SyncService.startFullSync(settings);
		}
	}
}
