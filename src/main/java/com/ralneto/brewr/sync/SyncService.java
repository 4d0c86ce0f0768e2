/*
 * Queues sync work through an IntentService. The static starters pack an action and extras into an
 * intent addressed to this class. onHandleIntent runs these intents one at a time on the service's
 * worker thread, unpacks them and calls the matching SyncManager method. The SyncManager is
 * created in onCreate, which the platform runs before any intent is handled, and it is reused for
 * every intent this instance handles.
 */
package com.ralneto.brewr.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class SyncService extends IntentService
{
	private static final String ACTION_SYNC = "action_sync";
	private static final String ACTION_SHARE = "action_share";
	private static final String ACTION_PUSH = "action_push";
	private static final String ACTION_DELETE = "action_delete";
	private static final String ACTION_REGISTER = "action_register";
	private static final String ACTION_UNREGISTER = "action_unregister";

	private static final String KEY_FILE_NAME = "file_name";
	/**
	 * The retry flag is stored under the key immediate. The starters and the handler must both use
	 * this constant, because a mismatched key silently reads the default of false.
	 */
	private static final String KEY_RETRY = "immediate";
	private static final String KEY_REGISTRATION_ID = "regId";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_FILE_DATE = "file_date";
	private static final String KEY_IF_MODIFIED = "if-modified";
	private static final String KEY_FILE_MD5 = "file_md5";

	public static void startSync(Context context)
	{
		Intent intent = new Intent(ACTION_SYNC);
		intent.setClass(context, SyncService.class);
		context.startService(intent);
    }

	/**
	 * Differs from startSync only by storing false under if-modified. startSync leaves that extra
	 * absent, so the handler reads its default of true.
	 */
	public static void startFullSync(Context context)
	{
		Intent intent = new Intent(ACTION_SYNC);
		intent.setClass(context, SyncService.class);
		intent.putExtra(KEY_IF_MODIFIED, false);
		context.startService(intent);
    }

	public static void shareFile(Context context, String emailAddress, String fileName)
	{
		Intent intent = new Intent(ACTION_SHARE);
		intent.setClass(context, SyncService.class);
		intent.putExtra(KEY_FILE_NAME, fileName);
		intent.putExtra(KEY_EMAIL, emailAddress);
		context.startService(intent);
    }

	public static void deleteFile(Context context, String fileName, long lastModified, String md5, boolean retry)
	{
		// A null context or file name makes this a silent no-op, and no intent is sent.
		if (context != null && fileName != null)
		{
			Intent intent = new Intent(ACTION_DELETE);
			intent.setClass(context, SyncService.class);
			intent.putExtra(KEY_FILE_NAME, fileName);
			intent.putExtra(KEY_FILE_DATE, lastModified);
			intent.putExtra(KEY_FILE_MD5, md5);
			intent.putExtra(KEY_RETRY, retry);
			context.startService(intent);
		}
	}

	public static void pushFile(Context context, String fileName, boolean retry)
	{
		if (context != null && fileName != null)
		{
			Intent intent = new Intent(ACTION_PUSH);
			intent.setClass(context, SyncService.class);
			intent.putExtra(KEY_FILE_NAME, fileName);
			intent.putExtra(KEY_RETRY, retry);
			context.startService(intent);
		}
	}

	public static void register(Context context, String regId)
	{
		Intent intent = new Intent(ACTION_REGISTER);
		intent.setClass(context, SyncService.class);
		intent.putExtra(KEY_REGISTRATION_ID, regId);
		context.startService(intent);
    }

	public static void unregister(Context context, String regId)
	{
		Intent intent = new Intent(ACTION_UNREGISTER);
		intent.setClass(context, SyncService.class);
		intent.putExtra(KEY_REGISTRATION_ID, regId);
		context.startService(intent);
    }

	public SyncService()
	{
		super("BrewR_SyncService");
	}

	public SyncService(String name)
	{
		super(name);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		if (syncer == null)
		{
			syncer = new SyncManager(this);
		}
	}
	
	SyncManager syncer;

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    // An action that no branch names is ignored, as is a push or delete intent without a file
	    // name.
	    String action = intent.getAction();
	    	    
	    String fileName = intent.getStringExtra(KEY_FILE_NAME);
	    boolean retry = intent.getBooleanExtra(KEY_RETRY, false);

	    if (ACTION_PUSH.equals(action))
	    {
		    if (fileName != null)
		    {
		    	syncer.push(fileName, null, true, retry);
		    }
	    }
	    else if (ACTION_DELETE.equals(action))
	    {
		    if (fileName != null)
		    {
		    	// Without a date extra the delete passes 0 as the last-modified time, and md5 may
		    	// be null.
		    	long lastModified = intent.getLongExtra(KEY_FILE_DATE, 0);
		    	String md5 = intent.getStringExtra(KEY_FILE_MD5);
		    	syncer.delete(fileName, lastModified, md5, true, retry);
		    }
	    }
	    else if (ACTION_SYNC.equals(action))
	    {
		    boolean ifModified = intent.getBooleanExtra(KEY_IF_MODIFIED, true);
	    	syncer.sync(ifModified);
	    }
	    else if (ACTION_UNREGISTER.equals(action))
	    {
		    String registrationId = intent.getStringExtra(KEY_REGISTRATION_ID);
		    if (registrationId != null)
		    {
		    	// The unregistered timestamp is recorded once the unregister call returns. An
		    	// intent without a registration id records nothing.
		    	syncer.unregister(registrationId, null, false, true);
		    	PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("unregistered", System.currentTimeMillis()).commit();
		    }
	    }
	    else if (ACTION_REGISTER.equals(action))
	    {
		    String registrationId = intent.getStringExtra(KEY_REGISTRATION_ID);
		    if (registrationId != null)
		    {
		    	syncer.register(registrationId, true);
		    }
	    }
	    else if (ACTION_SHARE.equals(action))
	    {
		    String email = intent.getStringExtra(KEY_EMAIL);
	    	// Share has no null checks, so a missing email or file name reaches SyncManager.share
	    	// as null.
	    	syncer.share(email, fileName, true);
	    }
	}
}
