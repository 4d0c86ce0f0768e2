/*
 * Click handler for the GoogleAccounts screen. It indexes accountNames by the list's checked
 * position, so the list rows must follow accountNames' order.
 */
package com.ralneto.brewr;

import android.view.View;

/**
 * Makes the checked account of the list the account, then closes the screen.
 */
public class SelectAccountClickListener implements View.OnClickListener {
	final GoogleAccounts activity;

	public SelectAccountClickListener(GoogleAccounts activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Settings.setAccount(activity, activity.accountNames[activity.accountList.getCheckedItemPosition()]);
		activity.finish();
	}
}
