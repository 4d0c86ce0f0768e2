/*
 * Keeps the application context in a static field, which stays null until onCreate runs.
 */
package com.ralneto.brewr;

import android.app.Application;
import android.content.Context;

public class BrewrApp extends Application {
	static Context appContext = null;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}
}
