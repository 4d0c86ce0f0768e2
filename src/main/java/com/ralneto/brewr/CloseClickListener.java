/*
 * Click handler that finishes the GoogleAccounts screen it was built with, changing no preference.
 */
package com.ralneto.brewr;

import android.view.View;

/**
 * Closes the screen.
 */
public class CloseClickListener implements View.OnClickListener {
	final GoogleAccounts activity;

	public CloseClickListener(GoogleAccounts activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
