/*
 * Points the GCM library's receiver at the service named by this package plus
 * .sync.GcmIntentService.
 */
package com.ralneto.brewr.sync;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GcmBroadcastReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return context.getPackageName() + ".sync.GcmIntentService";
	}
}
