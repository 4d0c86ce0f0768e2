/*
 * Re-registers the stored registration id with the sync server whenever the "account" preference
 * changes, so the server links this device to the newly chosen account. Nothing is sent until an
 * id has been stored.
 */
package com.ralneto.brewr;

import android.content.SharedPreferences;

import com.ralneto.brewr.sync.SyncService;

/**
 * While GoogleAccounts shows: when the account changes, registers this device's registration id
 * with the server for the new account.
 */
public class AccountsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final GoogleAccounts activity;

	public AccountsPreferenceListener(GoogleAccounts activity) {
		this.activity = activity;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		String regId = Settings.getRegId(activity);
		if ("account".equals(key) && regId != null) {
			SyncService.register(activity, regId);
		}
	}
}
