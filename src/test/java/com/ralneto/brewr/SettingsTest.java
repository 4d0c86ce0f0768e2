/*
 * Robolectric tests that drive the Settings preference screen and the GoogleAccounts chooser
 * through their views and the default shared preferences. settingsScreen checks which entries are
 * listed and enabled. It also checks that the sync and account entries follow the "sync_reg"
 * preference, and that checking sync starts the sync service. googleAccounts walks the chooser
 * from no account type, to no accounts, to picking one of two accounts. It then runs the queued
 * sync service against a local SyncServer, which must file the registration id under the chosen
 * account. Each activity reads the preferences as they stand when it is built, so the order of
 * setup steps matters.
 */
package com.ralneto.brewr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralneto.brewr.sync.SyncServer;
import com.ralneto.brewr.sync.SyncTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsScreen() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Runs work posted during setup so the preference list is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.preference.Preference p = (android.preference.Preference) list.getAdapter().getItem(i);
			// Each entry becomes its key followed by "+ " when enabled or "- " when disabled, so
			// the expected string shows both sync entries disabled while sync_reg is unset.
			shown.append(p.getKey()).append(p.isEnabled() ? "+ " : "- ");
		}
		assertEquals("sync_enabled- google_account- notifications_enabled+ notification_sound+ notification_vibration+ notification_light+ share_preference_text+ ", shown.toString());
		assertEquals("Select the Google account to sync with", settings.findPreference("google_account").getSummary());

		// The screen reacts to the sync_reg change without being rebuilt, which enables both the
		// sync box and the account entry.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_reg", true).commit();
		CheckBoxPreference sync = (CheckBoxPreference) settings.findPreference("sync_enabled");
		assertTrue(sync.isEnabled() && settings.findPreference("google_account").isEnabled());
		sync.setChecked(true);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("action_sync", started.getAction());
		// The default of true makes this fail both when the extra is absent and when it is true,
		// so the service must be told explicitly not to use if-modified.
		assertFalse(started.getBooleanExtra("if-modified", true));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_reg", false).commit();
		assertFalse(sync.isEnabled() || settings.findPreference("google_account").isEnabled());
	}

	GoogleAccounts accounts() {
		return Robolectric.buildActivity(GoogleAccounts.class).setup().get();
	}

	@Test
	public void googleAccounts() throws Exception {
		AccountManager am = AccountManager.get(app);
		// Sync is switched on first so the test can see the chooser switch it off when the device
		// has no Google account type.
		Settings.setSyncEnabled(app, true);
		GoogleAccounts none = accounts();
		assertEquals("This device has no Google account type", ((TextView) none.findViewById(R.id.title)).getText());
		assertFalse(Settings.isSyncEnabled(app));
		Button ok = none.findViewById(R.id.button_select);
		assertEquals("OK", ok.getText());
		ok.performClick();
		assertTrue(none.isFinishing());
		// Once the account type is registered, a fresh chooser reports that there are no accounts
		// instead.
		shadowOf(am).addAuthenticator("com.google");
		assertEquals("No Google accounts found on this device", ((TextView) accounts().findViewById(R.id.title)).getText());

		shadowOf(am).addAccount(new Account("a@example.com", "com.google"));
		shadowOf(am).addAccount(new Account("b@example.com", "com.google"));
		// The stored account is the second one, so the chooser should preselect position 1;
		// sync_reg true keeps the account entry enabled and clickable.
		Settings.setAccount(app, "b@example.com");
		Settings.setRegId(app, "r1");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_reg", true).commit();
		ActivityController<Settings> sc = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = sc.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is the account entry, following the list order checked in settingsScreen.
		settings.getListView().performItemClick(null, 1, 1);
		Intent open = shadowOf(settings).getNextStartedActivity();
		assertEquals(GoogleAccounts.class.getName(), open.getComponent().getClassName());
		// Settings is paused while the chooser is in front, so that resuming it later has to
		// refresh the account summary.
		sc.pause();
		GoogleAccounts chooser = Robolectric.buildActivity(GoogleAccounts.class, open).setup().get();
		ListView list = chooser.findViewById(R.id.account_list);
		assertEquals(2, list.getCount());
		assertEquals(1, list.getCheckedItemPosition());
		list.setItemChecked(0, true);
		chooser.findViewById(R.id.button_select).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals("a@example.com", Settings.getAccount(app));

		// The selection change left a service intent queued; runNextService runs it against this
		// local server, and the server must then list r1 under the newly chosen account. The
		// server is stopped in finally, so it stops even when the assert fails.
		SyncServer server = SyncServer.start(8765);
		try {
			SyncTest.runNextService();
			assertEquals("[r1]", server.registrations("a@example.com").toString());
		} finally {
			server.stop();
		}
		// After resuming, the summary shows the chosen account in place of the prompt text.
		sc.resume();
		assertEquals("a@example.com", settings.findPreference("google_account").getSummary());
	}
}
