// Stand-in for the GCM client library's base intent service (the push service itself is not
// rebuilt): it sorts the intents GCMBroadcastReceiver hands over into the callbacks below.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String senderId)
	{
		super("GCMIntentService-" + senderId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action))
		{
			String regId = intent.getStringExtra("registration_id");
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(this);
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, oldId);
			}
			else if (intent.getStringExtra("error") != null)
			{
				onError(this, intent.getStringExtra("error"));
			}
		}
		else if (ACTION_RECEIVE.equals(action))
		{
			// Every RECEIVE intent goes to onMessage here; the GCM library routes a
			// deleted_messages message type to onDeletedMessages instead.
			onMessage(this, intent);
		}
	}

	/** A message arrived. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Registering or unregistering failed. */
	protected abstract void onError(Context context, String errorId);

	/** The device got a registration id. */
	protected abstract void onRegistered(Context context, String regId);

	/** The device's registration id was dropped. */
	protected abstract void onUnregistered(Context context, String regId);
}
