/*
 * Handles GCM callbacks. Registration ids are stored and passed to SyncManager. Incoming messages
 * carry action, value and acid extras and are applied only when sync is on and the message matches
 * the stored account. pull and share fetch the named file through SyncManager, delete removes it
 * locally, and share can also post a notification.
 */
package com.ralneto.brewr.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ralneto.brewr.BrewRMain;
import com.ralneto.brewr.R;
import com.ralneto.brewr.RecipeFiles;
import com.ralneto.brewr.Settings;

public class GcmIntentService extends GCMBaseIntentService
{
	/**
	 * Checks device support and manifest setup before asking for a registration. Those
	 * GCMRegistrar checks throw when they fail, so register is never reached on a device or
	 * manifest that fails them.
	 */
	public static void ensureRegistered(Context context)
	{
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		if (GCMRegistrar.getRegistrationId(context).equals(""))
		{
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		}
	}

	public GcmIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context, android.content.Intent)
	 */
	@Override
	protected void onMessage(Context context, Intent intent)
	{
	    // Messages that arrive while sync is off are dropped before any extra is read, and the
	    // modified timestamp is left untouched.
	    if (!Settings.isSyncEnabled(context))
	    {
	    	Log.v("BrewR", "Dropping message -- sync is off");
	    	return;
	    }
	    
		String action = intent.getStringExtra("action");
		String value = intent.getStringExtra("value");
		String acid = intent.getStringExtra("acid");

		String account = Settings.getAccount(context);
		// A missing acid matches any stored account, and the comparison ignores case: acid Alpha
		// with stored alpha proceeds. No stored account, or a different one, unregisters the
		// stored id without touching any files.
		if (account == null || (acid != null && !acid.equalsIgnoreCase(account)))
		{
			new SyncManager(context).unregister(Settings.getRegId(context), acid, false, true);
			
			return;
		}
		
		if ("pull".equals(action) && value != null)
		{
			new SyncManager(context).pull(value, true);
		}
		else if ("delete".equals(action) && value != null)
		{
			RecipeFiles.delete(value, false);
		}
		else if ("share".equals(action) && value != null)
		{
			new SyncManager(context).pull(value, true);

			if (Settings.isNotificationsEnabled(context))
			{
				Notification notification = new Notification(R.drawable.ic_notification, null, System.currentTimeMillis());
				
				// Older HTC devices get a dedicated notification icon
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.MANUFACTURER.toLowerCase().contains("htc"))
				{
					notification.icon = R.drawable.ic_notification_htc;
				}
				
				// Each enabled preference ORs in its flag. With light and sound on and vibration
				// off, defaults ends as DEFAULT_LIGHTS | DEFAULT_SOUND, which the builder reuses.
				notification.defaults |= Settings.isNotificationLight(context) ? Notification.DEFAULT_LIGHTS : 0;
				notification.defaults |= Settings.isNotificationSound(context) ? Notification.DEFAULT_SOUND : 0;
				notification.defaults |= Settings.isNotificationVibration(context) ? Notification.DEFAULT_VIBRATE : 0;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				Intent intentBrewR = new Intent(context, BrewRMain.class);
				intentBrewR.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pending = PendingIntent.getActivity(context, 0, intentBrewR, 0);

				notification = new Notification.Builder(context)
						.setSmallIcon(notification.icon)
						.setContentTitle(context.getString(R.string.notification_title_prefix) + " " + intent.getStringExtra("sharedBy"))
						.setContentText("" + value)
						.setContentIntent(pending)
						.setDefaults(notification.defaults)
						.setAutoCancel(true)
						.build();

				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(value.hashCode(), notification);
			}
		}

		// Written for every message that passes the account check, including unknown actions and a
		// null value; the early returns skip it.
		PreferenceManager.getDefaultSharedPreferences(context).
			edit().putLong("modified", System.currentTimeMillis()).commit();
	}

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onError(Context context, String errorId)
	{
		Log.e("BrewR", "Error from GCM: " + errorId);
	}

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onRegistered(Context context, String regId)
	{
		Settings.setRegId(context, regId);
		// The id is committed before SyncManager.register runs, so getRegId already returns it
		// during that call.
		new SyncManager(context).register(regId, true);
	}

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onUnregistered(Context context, String regId)
	{
		new SyncManager(context).unregister(regId, null, true, true);
	}
}
