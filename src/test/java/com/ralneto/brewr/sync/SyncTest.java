/*
 * Drives the sync layer end to end under Robolectric against an in-process SyncServer. Each test
 * queues work through SyncService's static starters or a GCM broadcast, then runNextService runs
 * the started IntentService on the test thread, and assertions read the server's maps or the files
 * under the BrewR folder. setUp builds the state every test starts from: mounted storage, the
 * folder, a running server, account ME, reg id r1 and sync enabled. tearDown stops whatever
 * instance the server field holds, so a test that restarts the server must store the new one
 * there.
 */
package com.ralneto.brewr.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.ralneto.brewr.BrewRMain;
import com.ralneto.brewr.ContentProvider;
import com.ralneto.brewr.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Two accounts, so that sharing and cross-account messages can be checked; the server keys
	 * accounts by their lower-cased form.
	 */
	static final String ME = "me@example.com", YOU = "you@example.com";
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The folder the test writes recipes into and reads them back from through read().
	 */
	File dir = new File(Environment.getExternalStorageDirectory(), "BrewR");
	SyncServer server;

	/** Runs the next service the app started, as its IntentService thread would. */
	public static void runNextService() throws Exception {
		// Each call takes one recorded start, oldest first, so calls must match the starts in
		// number and order. With none queued, intent is null and the next line throws
		// NullPointerException.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Class c = Class.forName(intent.getComponent().getClassName());
		// create() runs onCreate but not onStartCommand, so no worker thread starts and the intent
		// is handled only by the reflective call below.
		IntentService service = (IntentService) Robolectric.buildService(c, intent).create().get();
		// onHandleIntent is protected in IntentService; invoking the base method through
		// reflection still dispatches to the subclass override.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir.mkdirs();
		// The port is fixed, so it must be free, and a test that restarts the server binds the
		// same one.
		server = SyncServer.start(8765);
		Settings.setAccount(app, ME);
		Settings.setRegId(app, "r1");
		Settings.setSyncEnabled(app, true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	String read(String name) throws Exception {
		File file = new File(dir, name);
		// null stands for a missing file, so assertNull on read() checks that the file is absent.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
	}

	@Test
	public void syncActionsChangeWhatTheServerHolds() throws Exception {
		SyncService.register(app, "r1");
		runNextService();
		assertEquals("[r1]", server.registrations(ME).toString());
		assertTrue(Settings.isSyncReg(app));

		Files.write(new File(dir, "a.qbrew").toPath(), "ale".getBytes("UTF-8"));
		SyncService.pushFile(app, "a.qbrew", true);
		runNextService();
		assertEquals("ale", server.file(ME, "a.qbrew"));

		SyncService.shareFile(app, YOU, "a.qbrew");
		runNextService();
		assertEquals("ale", server.file(YOU, "a.qbrew"));

		// The local modification time goes as the delete's date. The server refuses with 409 only
		// when that date is positive and its copy's date is later, so here the delete is expected
		// to go through.
		SyncService.deleteFile(app, "a.qbrew", new File(dir, "a.qbrew").lastModified(), null, true);
		runNextService();
		assertNull(server.file(ME, "a.qbrew"));

		// sync pulls what the server holds; a later sync only what changed since, a full sync all
		Files.write(new File(dir, "b.qbrew").toPath(), "bock".getBytes("UTF-8"));
		SyncService.pushFile(app, "b.qbrew", true);
		runNextService();
		new File(dir, "b.qbrew").delete();
		// The pause puts a later millisecond between the push and this sync. A since value taken
		// at this sync then lies past b's updated stamp, so the next incremental listing (updated
		// >= since) leaves b out.
		Thread.sleep(2);
		SyncService.startSync(app);
		runNextService();
		assertEquals("bock", read("b.qbrew"));
		new File(dir, "b.qbrew").delete();
		SyncService.startSync(app);
		runNextService();
		// The incremental sync does not bring back a file deleted locally after it was pulled;
		// only the full sync at the next step does.
		assertNull(read("b.qbrew"));
		SyncService.startFullSync(app);
		runNextService();
		assertEquals("bock", read("b.qbrew"));

		SyncService.unregister(app, "r1");
		runNextService();
		assertTrue(server.registrations(ME).isEmpty());
		assertFalse(Settings.isSyncReg(app));
	}

	@Test
	public void aPushTheServerMissesIsQueuedAndTheNextSyncDeliversIt() throws Exception {
		// With the server down the push fails, and the test expects it to be kept as one row in
		// the sync transaction table.
		server.stop();
		Files.write(new File(dir, "q.qbrew").toPath(), "stout".getBytes("UTF-8"));
		SyncService.pushFile(app, "q.qbrew", true);
		runNextService();
		Cursor xa = app.getContentResolver().query(ContentProvider.syncXaUri, new String[] { "xaName", "fileName" }, null, null, null);
		assertTrue(xa.moveToFirst());
		// Joins xaName, fileName and the row count, so "push q.qbrew 1" means exactly one queued
		// push for q.qbrew.
		assertEquals("push q.qbrew 1", xa.getString(0) + " " + xa.getString(1) + " " + xa.getCount());
		xa.close();

		// The new instance starts with empty maps, so the file can only reach it by replaying the
		// queued push. Assigning the field makes tearDown stop this instance.
		server = SyncServer.start(8765);
		SyncService.startSync(app);
		runNextService();
		assertEquals("stout", server.file(ME, "q.qbrew"));
		xa = app.getContentResolver().query(ContentProvider.syncXaUri, null, null, null, null);
		assertEquals(0, xa.getCount());
		xa.close();
	}

	void message(String action, String value, String acid) throws Exception {
		// Builds the RECEIVE broadcast GCM would deliver, limited to this app's package. Idling
		// the main looper runs the receiver, which starts the service, and runNextService then
		// handles it. acid names the account the message is meant for.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("action", action).putExtra("value", value).putExtra("acid", acid).putExtra("sharedBy", YOU);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		runNextService();
	}

	@Test
	public void gcmMessagesAndRegistration() throws Exception {
		// Switching the account around these calls makes the push and the share act as YOU,
		// leaving x.qbrew in ME's files on the server.
		SyncManager you = new SyncManager(app);
		Settings.setAccount(app, YOU);
		you.push("x.qbrew", "porter", true, false);
		you.share(ME, "x.qbrew", false);
		Settings.setAccount(app, ME);

		message("pull", "x.qbrew", ME);
		assertEquals("porter", read("x.qbrew"));
		message("delete", "x.qbrew", ME);
		assertNull(read("x.qbrew"));

		message("share", "x.qbrew", ME);
		assertEquals("porter", read("x.qbrew"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Recipe shared by " + YOU, n.extras.getString(Notification.EXTRA_TITLE));

		// With sync disabled, the test expects a pull message to leave the folder untouched.
		Settings.setSyncEnabled(app, false);
		new File(dir, "x.qbrew").delete();
		message("pull", "x.qbrew", ME);
		assertNull(read("x.qbrew"));

		// a message for an account other than the current one: the device leaves that account
		// and stays registered, as sync_reg says, under the current one
		Settings.setSyncEnabled(app, true);
		SyncService.register(app, "r1");
		runNextService();
		Settings.setAccount(app, YOU);
		SyncService.register(app, "r1");
		runNextService();
		// acid ME while the device is on YOU: the test expects ME's registration to be dropped and
		// YOU's kept.
		message("pull", "x.qbrew", ME);
		assertNull(read("x.qbrew"));
		assertTrue(server.registrations(ME).isEmpty());
		assertEquals("[r1]", server.registrations(YOU).toString());
		assertTrue(Settings.isSyncReg(app));

		// BrewRMain's start registers the device through GCM
		SyncService.unregister(app, "r1");
		runNextService();
		// Clearing the reg id and adding a com.google authenticator lets the activity's start take
		// the GCM registration path.
		Settings.setRegId(app, null);
		shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
		Robolectric.buildActivity(BrewRMain.class).setup();
		// Idling delivers the registration broadcast that GCMRegistrar.register sent, and
		// runNextService handles it so the id reaches the server.
		shadowOf(Looper.getMainLooper()).idle();
		runNextService();
		String regId = Settings.getRegId(app);
		// The registrar builds ids as senderId + "-" + a random UUID, so the prefix checks the
		// sender id the app passed.
		assertTrue(regId, regId.startsWith("YOUR_GCM_SENDER_ID-"));
		assertEquals("[" + regId + "]", server.registrations(YOU).toString());
		assertTrue(Settings.isSyncReg(app));
	}
}
