// Stand-in for the GCM client library's registrar (the push service itself is not rebuilt):
// registering makes a local id, keeps it, and delivers it to the app's receiver as GCM would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar
{
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar()
	{
	}

	/**
	 * Checks that the device can use GCM.
	 */
	public static void checkDevice(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Checks that the manifest declares a receiver for registration results in this package.
	 */
	public static void checkManifest(Context context)
	{
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (receivers == null || receivers.isEmpty())
		{
			throw new IllegalStateException("No receiver allowed to receive " + GCMBaseIntentService.ACTION_REGISTRATION + " in " + context.getPackageName());
		}
	}

	/**
	 * The stored registration id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
	}

	/**
	 * Registers with the sender: makes an id, stores it and delivers it to the app's receiver.
	 */
	public static void register(Context context, String senderId)
	{
		// Unlike the GCM library, which asks Google's GCM service for an id and waits for its
		// reply, this stub makes the id itself and broadcasts it at once.
		String regId = senderId + "-" + UUID.randomUUID();
		setRegistrationId(context, regId);

		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", regId);
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
	}
}
