// Stand-in for the GCM client library's broadcast receiver (the push service itself is not
// rebuilt): it hands every intent it gets to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		// Starts the service directly, without the wake lock that the GCM library's receiver takes
		// first.
		context.startService(intent);
	}

	/**
	 * The class name of the service that handles the intents.
	 */
	protected String getGCMIntentServiceClassName(Context context)
	{
		return context.getPackageName() + ".GCMIntentService";
	}
}
