/*
 * Drives the HopTimer boil-timer screen and HopTimerService together under Robolectric. The
 * screen's Start only asks for the service. The run helper takes that recorded intent, adds a
 * start time and boil length, and creates the service by hand. Each service is kept in services,
 * so stopTimers can wait for every one to stop itself after each test. The service holds static
 * state shared with the screen (listeners, secondsRemaining, currentRecipe), which stopTimers
 * resets so one test cannot leak into the next. Timing checks poll with waitFor, because the
 * countdown runs on its own thread and posts its updates to the main looper.
 */
package com.ralneto.brewr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralneto.brewr.model.*;
import com.ralneto.brewr.storage.RecipeStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HopTimerTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A content URI that setUp registers with the shadow media player, so the service can prepare
	 * and play it.
	 */
	final Uri tone = Uri.parse("content://media/internal/audio/media/7");
	/**
	 * Every service created by run, in start order. Its size also supplies the next start id.
	 */
	final ArrayList<HopTimerService> services = new ArrayList<>();

	/** Hops at 15, dry and 60, a boil and a non-boil misc, a late and a mashed fermentable. */
	static Recipe recipe() {
		Recipe r = new Recipe();
		r.title = "Citra Test";
		r.style = "IPA";
		r.hops.add(hop("Citra", 15, false));
		r.hops.add(hop("Mosaic", 0, true));
		r.hops.add(hop("Magnum", 60, false));
		r.miscs.add(misc("Irish Moss", 10, true));
		r.miscs.add(misc("Gypsum", 120, false));
		r.fermentables.add(grain("Corn Sugar", 5, true));
		r.fermentables.add(grain("Pale", 0, false));
		return r;
	}

	static Hop hop(String name, double time, boolean dry) {
		Hop h = new Hop();
		h.name = name;
		h.boilTime = time;
		h.isDryHop = dry;
		return h;
	}

	static Misc misc(String name, int time, boolean boil) {
		Misc m = new Misc();
		m.name = name;
		m.time = time;
		m.isBoilAddition = boil;
		return m;
	}

	static Grain grain(String name, int time, boolean late) {
		Grain g = new Grain();
		g.name = name;
		g.time = time;
		// The late flag is stored in isMashIngredient. In recipe(), Corn Sugar (true) is listed by
		// the screen as a boil addition and Pale (false) is not.
		g.isMashIngredient = late;
		return g;
	}

	/**
	 * Runs everything already queued on the main looper, without advancing its clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s). Each pass drains the main looper, so posts
	 * from the countdown thread get run. It then fails if the condition still does not hold.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	ActivityController<HopTimer> open(Recipe r) {
		return Robolectric.buildActivity(HopTimer.class, new Intent(app, HopTimer.class).putExtra("extra.RECIPE", r)).setup();
	}

	/** Runs the service the screen's Start asked for, as if started at timeStarted for boilTime seconds. */
	HopTimerService run(long timeStarted, long boilTime) {
		// Taking the next started service consumes the intent, so each Start click can be run only
		// once.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(HopTimerService.class.getName(), start.getComponent().getClassName());
		start.putExtra("timeStarted", timeStarted).putExtra("boilTime", boilTime);
		// The start id is services.size() + 1, so the first service gets 1 and a second gets 2.
		HopTimerService s = Robolectric.buildService(HopTimerService.class, start).create().startCommand(0, services.size() + 1).get();
		services.add(s);
		return s;
	}

	/** The row's background: the "throw now" drawable marks a due addition. */
	static int background(HopTimer a, int position, int viewId) {
		// Builds a fresh row view, so its background reflects the current secondsLeft. The shadow
		// reports the drawable resource that background was created from.
		View row = a.adapter.getView(position, null, null);
		return shadowOf(row.findViewById(viewId).getBackground()).getCreatedFromResId();
	}

	@Before
	public void setUp() {
		// Each test starts with storage mounted, the tone registered as a 5000 ms medium, and a
		// nonzero alarm stream volume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(5000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
	}

	@After
	public void stopTimers() throws Exception {
		// Stops any countdown, then lets ten seconds of main-looper work run, so each service
		// reaches its own stop. Waiting on every service keeps one test's thread from ticking into
		// the next test.
		HopTimerService.stopTimer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		for (HopTimerService s : services) {
			waitFor(() -> shadowOf(s).isStoppedBySelf());
		}
		// Both fields are static, so they are cleared by hand; secondsRemaining is private and is
		// reset through reflection.
		HopTimerService.listeners.clear();
		ReflectionHelpers.setStaticField(HopTimerService.class, "secondsRemaining", 0L);
	}

	@Test
	public void timerScreenCountsDownWithItsService() throws Exception {
		ActivityController<HopTimer> c = open(recipe());
		HopTimer a = c.get();
		TextView clock = a.findViewById(R.id.time);
		Button start = a.findViewById(R.id.button_start), stop = a.findViewById(R.id.button_stop);
		// Sixty minutes comes from the longest boil addition, Magnum at 60.
		assertEquals("60:00", clock.getText().toString());

		// The alarm tone picker's choice is stored and is the tone the service plays.
		shadowOf(a).clickMenuItem(R.id.alarm_tone);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		// Feeds the picker's result back as if the user had chosen tone.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone, AppPrefs.getAlarmToneUri(a));

		// Start, then leave the screen; 44:59 has boiled, so the 15-minute hop is due in a second.
		start.performClick();
		// Start disables itself at once, before any service runs.
		assertFalse(start.isEnabled());
		c.pause();
		// The boil started 2,699,000 ms ago and lasts 3600 s. That leaves 3600 − 2699 = 901 s, so
		// the next tick reaches Citra's 900 s.
		HopTimerService s = run(System.currentTimeMillis() - 2_699_000, 3600);
		// The ring starts on the countdown thread, so it is polled for.
		waitFor(() -> s.ringtone != null && s.ringtone.isPlaying());
		assertEquals(tone, s.ringtone.getUri());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing notification with id 1 uses a custom content view. Inflating it shows the
		// recipe title and 15:00 left.
		View note = shadowOf(nm).getNotification(1).contentView.apply(a, null);
		assertEquals("Citra Test", text(note, R.id.textView));
		assertEquals("15:00", text(note, R.id.textViewTimeRemaining));
		idle();
		// Draining the looper lets the service bring the timer screen up with the ongoing-timer
		// action.
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals("ACTION_SHOW_ONGOING_TIMER", up.getAction());
		assertEquals(HopTimer.class.getName(), up.getComponent().getClassName());

		// Back on the screen, ticks arrive and the 15-minute hop (row 1) is highlighted.
		c.resume();
		// Waits for a tick to reach the resumed screen's listener; 14:5x means the countdown has
		// passed 15:00.
		waitFor(() -> clock.getText().toString().startsWith("14:5"));
		// Row 0 is Magnum (60 min) and is not due. Row 1 is Citra, which is due.
		assertEquals(R.drawable.hop_bg, background(a, 0, R.id.hop_view));
		assertEquals(R.drawable.hop_bg_throw_now, background(a, 1, R.id.hop_view));

		// Stop asks first, then stops the service and resets the clock.
		stop.performClick();
		idle();
		// Stop first shows a confirmation dialog; only its positive button stops the service.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop timer", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		idle();
		assertEquals("60:00", clock.getText().toString());
		assertTrue(start.isEnabled());
		assertFalse(stop.isEnabled());
		// Stopping also silences the ring and removes the notification.
		assertFalse(s.ringtone.isPlaying());
		assertEquals(0, shadowOf(nm).size());

		// A 2-second boil: at zero the alarm plays and Stop becomes Reset.
		start.performClick();
		// A 2 s boil from now ends well inside the waitFor window.
		HopTimerService s2 = run(System.currentTimeMillis(), 2);
		// At zero the Stop button shows the reset text while the ring keeps playing. Clicking it
		// resets the clock and re-enables Start straight away.
		waitFor(() -> stop.getText().toString().equals(a.getString(R.string.reset_timer)));
		assertEquals("00:00", clock.getText().toString());
		assertTrue(s2.ringtone.isPlaying());
		stop.performClick();
		assertEquals("60:00", clock.getText().toString());
		assertTrue(start.isEnabled());
	}

	@Test
	public void oneCountdownSurvivesListenerChangesAndAQuickRestart() throws Exception {
		ActivityController<HopTimer> c = open(recipe());
		HopTimer a = c.get();
		Button start = a.findViewById(R.id.button_start);
		start.performClick();
		c.pause();
		// The listener blocks its first onTick until back is released, holding the countdown
		// thread inside its call to the listeners. That lets the screen's resume add its own
		// listener at exactly that moment. The clock check after release shows the countdown kept
		// running and reached the screen.
		CountDownLatch inTick = new CountDownLatch(1), back = new CountDownLatch(1);
		// Counts onFinished calls across both countdowns.
		AtomicInteger finished = new AtomicInteger();
		HopTimerService.addListener(new HopTimerService.TimerListener() {
			public void onTick(int min, int sec) {
				inTick.countDown();
				try {
					back.await();
				} catch (InterruptedException e) {
				}
			}

			public void onFinished() {
				finished.incrementAndGet();
			}
		});
		// No boilTime extra is given here; the clock check below still expects the countdown to
		// start from 60:00.
		Intent first = shadowOf(app).getNextStartedService().putExtra("timeStarted", System.currentTimeMillis());
		ServiceController<HopTimerService> s = Robolectric.buildService(HopTimerService.class, first).create().startCommand(0, 1);
		services.add(s.get());

		// The screen comes back, adding its listener, while the countdown thread calls the listeners.
		inTick.await();
		c.resume();
		back.countDown();
		TextView clock = a.findViewById(R.id.time);
		waitFor(() -> clock.getText().toString().startsWith("59:5"));

		// Stopped and started again within the second: only the new 2-second countdown runs and ends.
		a.stopTimer();
		start.performClick();
		Intent second = shadowOf(app).getNextStartedService().putExtra("timeStarted", System.currentTimeMillis()).putExtra("boilTime", 2L);
		s.withIntent(second).startCommand(0, 2);
		// onFinished must fire exactly once: the stopped first countdown never finishes, and the
		// new one finishes only once. The extra 1.5 s gives a stray countdown time to reach
		// another tick.
		waitFor(() -> finished.get() > 0);
		Thread.sleep(1500);
		assertEquals(1, finished.get());
	}

	@Test
	public void startWhileAnotherTimerRunsOffersToStopOrShowIt() throws Exception {
		open(recipe()).get().findViewById(R.id.button_start).performClick();
		HopTimerService s = run(System.currentTimeMillis(), 3600);
		// Waits until the countdown has really begun, so the service counts as running.
		waitFor(() -> HopTimerService.getSecondsRemaining() > 3590);
		Recipe other = recipe();
		other.title = "Stout";
		HopTimer b = open(other).get();
		Button start = b.findViewById(R.id.button_start);
		// With another timer running, Start on this recipe's screen shows the "Timer running"
		// dialog instead of starting.
		start.performClick();
		idle();
		AlertDialog running = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Timer running", shadowOf(running).getTitle());

		// "Show running" reopens the running timer's screen.
		running.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent show = shadowOf(b).getNextStartedActivity();
		assertEquals("ACTION_SHOW_ONGOING_TIMER", show.getAction());
		// That intent alone is enough to rebuild a screen for the running recipe: its title, a
		// clock near the start, Start disabled and Stop enabled.
		HopTimer shown = Robolectric.buildActivity(HopTimer.class, show).setup().get();
		assertEquals("Citra Test", shown.recipe.title);
		// Either 60:00 or 59:5x, depending on whether a tick has passed yet.
		assertTrue(text(shown.findViewById(android.R.id.content), R.id.time).matches("60:00|59:5\\d"));
		assertFalse(shown.findViewById(R.id.button_start).isEnabled());
		assertTrue(shown.findViewById(R.id.button_stop).isEnabled());

		// "Stop running" stops it and starts this one 1.1 s later.
		start.performClick();
		idle();
		running.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		assertFalse(HopTimerService.isRunning());
		// Advances the main-looper clock 1.1 s so the delayed start runs. The intent it starts
		// carries the Stout recipe.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent next = shadowOf(app).getNextStartedService();
		assertEquals("Stout", ((Recipe) next.getSerializableExtra("extra.RECIPE")).title);
		assertTrue(b.findViewById(R.id.button_stop).isEnabled());
	}

	@Test
	public void boilTimeDialogsSetTheClockAndSaveTheRecipe() throws Exception {
		Recipe r = recipe();
		// The recipe is saved first, so the dialog's choice can be written back to this file.
		assertTrue(RecipeStorage.saveRecipe(r, "citra.qbrew"));
		HopTimer a = open(r).get();
		TextView clock = a.findViewById(R.id.time);
		clock.performClick();
		idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 of the boil-time list gives 45 minutes.
		shadowOf(list).clickOnItem(3);
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("45:00", clock.getText().toString());
		// The choice is also written into the saved recipe file.
		assertEquals(45, RecipeStorage.loadRecipe("citra.qbrew").boilTime);

		// Reopened, the list marks the current time, and OK keeps it though "90" was tapped and cancelled.
		shadowOf(a).clickMenuItem(R.id.boil_time);
		shadowOf(list).clickOnItem(0);
		list.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(a).clickMenuItem(R.id.boil_time);
		a.onPrepareDialog(0, list); // Android's showDialog does so each time, Robolectric's only once
		// The checked item follows the recipe's time (45, item 3), not the cancelled tap on item
		// 0.
		assertEquals(3, list.getListView().getCheckedItemPosition());
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("45:00", clock.getText().toString());

		// The last entry asks for minutes; a non-number is ignored.
		for (String minutes : new String[] { "20", "abc" }) {
			clock.performClick();
			// Item 9, the last, opens a dialog for typing minutes.
			shadowOf(list).clickOnItem(9);
			list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			AlertDialog own = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) own.findViewById(R.id.entry_boil_time)).setText(minutes);
			own.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Both rounds expect 20, because "abc" leaves the clock and the saved time as the
			// first round set them.
			assertEquals("20:00", clock.getText().toString());
			assertEquals(20, RecipeStorage.loadRecipe("citra.qbrew").boilTime);
		}
	}

	@Test
	public void listsBoilAdditionsLongestFirstAndHighlightsDueOnes() {
		// Without a recipe extra, the screen finishes at once.
		assertTrue(Robolectric.buildActivity(HopTimer.class).setup().get().isFinishing());
		HopTimer a = open(recipe()).get();
		// Only boil additions are listed, longest time first: Magnum 60, Citra 15, Irish Moss 10,
		// Corn Sugar 5. The dry hop, the non-boil Gypsum and the unflagged Pale are left out.
		String[] names = { "Magnum", "Citra", "Irish Moss", "Corn Sugar" };
		assertEquals(names.length, a.adapter.getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(a.adapter.getView(i, null, null), R.id.title));
		}

		// Rows 1-3 fall due at 900, 600 and 300 s left and show "throw now" for the minute after.
		int[][] rows = { { 1, 900, R.id.hop_view, R.drawable.hop_bg, R.drawable.hop_bg_throw_now },
				{ 2, 600, R.id.yeast_view, R.drawable.yeast_bg, R.drawable.yeast_bg_throw_now },
				{ 3, 300, R.id.grain_view, R.drawable.grain_bg, R.drawable.grain_bg_throw_now } };
		for (int[] row : rows) {
			// For each row, checks 0, 1, 59 and 60 s past its due second. At due, say 900, the row
			// is plain; at 899 and 841 it shows throw-now; at 840 it is plain again.
			int[] left = { row[1], row[1] - 1, row[1] - 59, row[1] - 60 };
			for (int i = 0; i < left.length; i++) {
				a.secondsLeft = left[i];
				assertEquals(i == 1 || i == 2 ? row[4] : row[3], background(a, row[0], row[2]));
			}
		}

		// The service rings on the second of a boil hop or boil misc, or on the tick after a skipped one
		// (seconds left, then those of the tick before, 0 on the first).
		ReflectionHelpers.setStaticField(HopTimerService.class, "currentRecipe", recipe());
		// Pairs are seconds left and the previous tick's seconds. 3600, 900 and 600 are Magnum,
		// Citra and Irish Moss, and 899 after 901 catches the skipped 900. Not due: 899 on a first
		// tick; 0; 7200, which is Gypsum's 120 min but Gypsum is not a boil misc; and 898 after
		// 899, where nothing lies between.
		long[][] due = { { 3600, 0 }, { 900, 0 }, { 600, 0 }, { 899, 901 } }, notDue = { { 899, 0 }, { 0, 0 }, { 7200, 0 }, { 898, 899 } };
		for (long[] left : due) {
			ReflectionHelpers.setStaticField(HopTimerService.class, "secondsRemaining", left[0]);
			assertTrue(new HopTimerService().isAdditionDue(left[1]));
		}
		for (long[] left : notDue) {
			ReflectionHelpers.setStaticField(HopTimerService.class, "secondsRemaining", left[0]);
			assertFalse(new HopTimerService().isAdditionDue(left[1]));
		}
	}

	@Test
	public void boilSecondsAreTheLongerOfBoilTimeAndLongestAddition() {
		HopTimer a = open(recipe()).get();
		assertEquals(3600, a.computeBoilSeconds());
		// The result is 60 times the larger of the recipe's boilTime and its longest boil
		// addition. Warrior at 75 gives 4500, Irish Moss at 90 gives 5400, and a boilTime of 100
		// gives 6000.
		a.recipe.hops.add(hop("Warrior", 75, false));
		assertEquals(4500, a.computeBoilSeconds());
		a.recipe.miscs.get(0).time = 90;
		assertEquals(5400, a.computeBoilSeconds());
		a.recipe.boilTime = 100;
		assertEquals(6000, a.computeBoilSeconds());
	}
}
