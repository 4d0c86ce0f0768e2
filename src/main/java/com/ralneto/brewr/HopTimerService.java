/*
 * Runs a boil countdown as a foreground service, with a worker thread that does the timing. Each
 * second the worker works out the time left from the wall clock, redraws the ongoing notification
 * and calls every listener. When a hop or boil misc is due, or the boil ends, it plays an alarm,
 * wakes the screen and opens the timer activity. State is shared through static volatile fields.
 * stopTimer() and later start commands only change those fields, and the worker reacts to them at
 * its next check.
 */
package com.ralneto.brewr;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Recipe;

import java.util.concurrent.CopyOnWriteArrayList;

public class HopTimerService extends Service {
    /**
     * Set true when a run starts and false by stopTimer() or when the worker ends. While it is
     * true, a start command only records its start id.
     */
    private static volatile boolean running;
    /**
     * Read by the worker's loop and again after it. When set, the run ends quietly and skips the
     * final alarm.
     */
    private static volatile boolean stopRequested;
    // Counts the runs started, so a worker thread can tell that a newer run has taken over.
    private static volatile int runs;
    /**
     * Read on the worker thread each tick by isAdditionDue and updateNotification.
     */
    private static Recipe currentRecipe;
    private RemoteViews notificationViews;
    /**
     * Written only by the worker. It can be zero or negative once boilSeconds has passed. Until a
     * run's first tick it still holds the value the previous run left, or 0 on the first run.
     */
    private static long secondsRemaining;
    private Handler handler;
    private long timeStarted;
    private long boilSeconds;
    /**
     * Volatile because the worker thread reads it when it calls stopSelf.
     */
    private volatile int lastStartId;
    /**
     * The partial lock keeps the CPU running through the worker's one-second sleeps. The screen
     * lock is only taken for 30 seconds at each alert.
     */
    PowerManager.WakeLock wakeLock;
    PowerManager.WakeLock screenWakeLock;
    Ringtone ringtone;

    /**
     * Posted by playRingtone to run ten seconds later, which caps each alarm. It also ends the
     * worker's final wait for the tone to finish.
     */
    final Runnable stopRingtoneTask = new Runnable() {

        @Override
        public void run() {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();

            }
        }
    };


    /////////////////////////////// Public API ///////////////////////////////

    public static Recipe getRecipe() {
        return currentRecipe;
    }

    public static long getSecondsRemaining() {
        return secondsRemaining;
    }

    // Iterated on the worker thread while the activity adds and removes listeners on the main thread.
    static CopyOnWriteArrayList<TimerListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(TimerListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only sets flags, so the worker notices within about a second. Clearing running at once lets
     * a new start begin while the old worker is still sleeping.
     */
    public static void stopTimer() {
        HopTimerService.running = false;
        HopTimerService.stopRequested = true;
    }

    public static boolean isRunning() {
        return HopTimerService.running;
    }

    /////////////////////////////// Internal ///////////////////////////////

    private void acquireWakeLock() {
        // Both locks are created on the first call and reused after that.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brewr:TimerWakeLock");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when launchTimerActivity acquires this
            // lock.
            screenWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "brewr:TimerWakeLock");
        }
        try {
            // Wake locks are reference counted by default. Acquiring only when the lock is not
            // held keeps the count at one, so the single release at the end of a run frees it.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            Log.e("BrewR", "", e);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e("BrewR", "", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "Brewing Timer";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel("brewr_timer", name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.setSound(null, null);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }

        return "brewr_timer";
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so runnables posted to it run there.
        handler = new Handler();
        // One RemoteViews is kept and has its text overwritten on each update.
        notificationViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded on every start, including ones ignored while running. That way the final
        // stopSelf matches the newest start.
        lastStartId = startId;
        if (intent != null) {
            if (!HopTimerService.running) {
                HopTimerService.running = true;
                // Clears any earlier stopTimer() so it cannot end this new run. A worker of the
                // stopped run that is still sleeping ends on the new run number instead.
                HopTimerService.stopRequested = false;
                final int thisRun = ++runs;
                // timeStarted is in wall-clock milliseconds. Missing extras default to 0.
                HopTimerService.currentRecipe = (Recipe) intent.getSerializableExtra("extra.RECIPE");
                this.timeStarted = intent.getLongExtra("timeStarted", 0L);
                boilSeconds = intent.getLongExtra("boilTime", 0L);
                acquireWakeLock();

                new Thread() {
                    public void run() {
                        int min = (int) secondsRemaining / 60;
                        int sec = 0;
                        Notification notification = updateNotification(min, sec);

                        // Uses notification id 1, the same id that updateNotification reposts, so
                        // each tick replaces this foreground notification.
                        startForeground(1, notification);
                        // Seconds left at the tick before, 0 on the first.
                        long lastTick = 0;
                        // A do-while always publishes at least one tick, even when boilSeconds has
                        // already passed.
                        do {
                            long millis = System.currentTimeMillis();
                            // Remaining time comes from the wall clock, not a tick count, so sleep
                            // drift does not build up. For example, 90,500 ms after timeStarted
                            // with boilSeconds 3600 this gives 3510 seconds, shown as 58:30.
                            long secondsSinceStart = (millis - timeStarted) / 1000;
                            secondsRemaining = boilSeconds - secondsSinceStart;

                            min = (int) secondsRemaining / 60;
                            sec = (int) secondsRemaining % 60;
                            updateNotification(min, sec);

                            for (TimerListener listener : listeners) {
                                listener.onTick(min, sec);
                            }

                            // Check for hops that need to be added
                            if (isAdditionDue(lastTick)) {
                                loadRingtone();
                                playRingtone();
                                launchTimerActivity();
                            }
                            lastTick = secondsRemaining;

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {

                            }
                        } while (!stopRequested && thisRun == runs && secondsRemaining > 0);
                        // A newer run has taken over the service, its fields and its wake lock.
                        if (thisRun != runs) {
                            return;
                        }

                        // Reached only when the boil ran out. Stops by stopTimer() go to the else
                        // branch.
                        if (!stopRequested) {
                            loadRingtone();
                            playRingtone();
                            launchTimerActivity();
                            for (TimerListener listener : listeners) {
                                listener.onFinished();
                            }
                            // Polls every 250 ms. stopRingtoneTask ends the tone after at most ten
                            // seconds.
                            while (ringtone != null && ringtone.isPlaying()) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {

                                }
                            }

                        } else {
                            if (ringtone != null && ringtone.isPlaying()) {
                                ringtone.stop();
                            }

                        }
                        // Releases the wake lock, then removes the notification, then stops the
                        // service for the latest start, which may be one ignored while running.
                        HopTimerService.running = false;
                        releaseWakeLock();

                        // Removes the notification along with the foreground state.
                        stopForeground(true);
                        stopSelf(lastStartId);
                    }
                }.start();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Example: lastTick 902 and secondsRemaining 899 give above 902. A hop with boilTime 15 (900
     * seconds) passes, since 899 ≤ 900 < 902. On the next tick, lastTick is 899, so the same hop
     * does not ring again.
     */
    boolean isAdditionDue(long lastTick) {
        // Each tick rings for the additions from its own second up to, not including, the tick
        // before, so one that falls on a skipped second rings on the next tick. The first tick
        // (lastTick 0) matches its own second only.
        long above = lastTick > secondsRemaining ? lastTick : secondsRemaining + 1;
        for (Hop hop : HopTimerService.currentRecipe.hops) {
            if (!hop.isDryHop) {
                // A hop with boilTime 15 is due at 900 seconds remaining. Dry hops and non-boil
                // miscs never trigger.
                if (hop.boilTime * 60.0 >= HopTimerService.secondsRemaining && hop.boilTime * 60.0 < above) {
                    return true;
                }
            }
        }
        // Boil miscs use the same window as hops, with time in minutes.
        for (Misc misc : HopTimerService.currentRecipe.miscs) {
            if (misc.isBoilAddition) {
                if (misc.time * 60 >= HopTimerService.secondsRemaining && misc.time * 60 < above) {
                    return true;
                }
            }
        }
        return false;
    }

    void loadRingtone() {
        // Falls back to the system default alarm tone when no tone is set in AppPrefs.
        Uri alarmSound = AppPrefs.getAlarmToneUri(this);
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        // Reloaded at each alert, so a changed preference applies to the next one.
        ringtone = RingtoneManager.getRingtone(this, alarmSound);
    }

    void playRingtone() {
        // Skips playing when the tone is already sounding, so no second stop task is posted.
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.setStreamType(AudioManager.STREAM_ALARM);
            ringtone.play();
            // Posts the stop to the main-thread handler ten seconds after play.
            handler.postDelayed(this.stopRingtoneTask, 10000);
        }
    }

    void launchTimerActivity() {
        try {
            // Wake up the phone for 30 seconds.
            screenWakeLock.acquire(30_000);
        } catch (RuntimeException ex) {
            // Ignore failures to acquire the screen wake lock.
        }
        // The resumed check and the activity start both run on the main thread through the
        // handler.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Start the activity unless it is already showing
                if (!HopTimer.resumed) {
                    startActivity(createActivityIntent());
                }
            }
        });
    }

    Intent createActivityIntent() {
        Intent activityIntent = new Intent(this, HopTimer.class);
        activityIntent.setAction("ACTION_SHOW_ONGOING_TIMER");
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. CLEAR_TOP
        // reuses an existing HopTimer in the task instead of stacking another one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return activityIntent;
    }

    public Notification buildNotification(RemoteViews notificationViews,
                                          PendingIntent intent) {
        // Before Android O there are no channels, and the empty id is ignored.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification Channel needed
            channelId = createChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.stat_icon)
                .setContentTitle("Brewing In Progress")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContent(notificationViews)
                .setContentIntent(intent);

        return builder.build();
    }

    Notification updateNotification(int min, int sec) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every update builds a fresh PendingIntent for the same activity intent, with request
        // code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, createActivityIntent(), 0);

        String title = "Unnamed Recipe";
        if (HopTimerService.currentRecipe.title != null && !HopTimerService.currentRecipe.title.isEmpty()) {
            title = HopTimerService.currentRecipe.title;
        }
        // Minutes and seconds are zero-padded, so 5 and 7 show as 05:07.
        String remaining = String.format("%02d:%02d", min, sec);

        notificationViews.setTextViewText(R.id.textView, title);
        notificationViews.setTextViewText(R.id.textViewTimeRemaining,
                remaining);

        Notification notification = buildNotification(notificationViews, contentIntent);
        notificationManager.notify(1, notification);
        return notification;
    }

    /**
     * Both callbacks are called on the worker thread, not the main thread.
     */
    interface TimerListener {
        void onTick(int min, int sec);
        void onFinished();
    }
}
