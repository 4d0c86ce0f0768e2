/*
 * Lets the user pick one of the device's accounts of type com.google from a single-choice list,
 * with the account stored by Settings.getAccount checked in advance. The list is rebuilt on every
 * resume, so accounts added while the screen was hidden appear. When no authenticator for that
 * type exists, or it has no accounts, the screen shows a status message instead, turns sync off
 * and makes the button close the screen. A preference listener is registered in onCreate and
 * removed in onPause only when the activity is finishing.
 */
package com.ralneto.brewr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class GoogleAccounts extends Activity
{
	AccountManager accountManager;
	ProgressDialog progressDialog;
    Account[] accounts;
    String[] accountNames;
    ListView accountList;


	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new AccountsPreferenceListener(this);

	private void loadAccounts()
	{
		// Two empty cases are told apart. With no authenticator for the type, false is passed and
		// the no-authenticator message is shown. With an authenticator but zero accounts, true is
		// passed.
		if (!hasGoogleAccount(this))
		{
			showStatus(false);
		}
		else
		{
			accountManager = AccountManager.get(this);
	        accounts = accountManager.getAccountsByType("com.google");

	        if (accounts.length == 0)
	        {
	        	showStatus(true);
	        }
	        else
	        {
		        accountNames = new String[accounts.length];
		        // Row 0 is the fallback when the stored account is null or no longer on the
		        // device. Example: with names {a, b} and stored b, selected becomes 1; with stored
		        // c, row 0 stays checked. If two names matched, the later index would win.
		        int selected = 0;
		        String currentAccount = Settings.getAccount(this);

		        for (int i=0; i<accounts.length; i++)
		        {
		        	accountNames[i] = accounts[i].name;

		        	if (accountNames[i].equals(currentAccount))
		        	{
		        		selected = i;
		        	}
		        }

		        accountList = (ListView) findViewById(R.id.account_list);
		        Button select = (Button) findViewById(R.id.button_select);

		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, accountNames);
				accountList.setAdapter(adapter);
				accountList.setItemsCanFocus(true);
				accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Checking a row relies on the single-choice mode set just above. The adapter is
				// rebuilt on each resume, so the checked row follows the currently stored account.
				accountList.setItemChecked(selected, true);

				select.setOnClickListener(new SelectAccountClickListener(this));
	        }
		}
	}

	public static boolean hasGoogleAccount(Context context)
	{
		boolean result = false;
		// Checks installed authenticator types rather than accounts, so it returns true even when
		// no account of that type has been added yet.
		AuthenticatorDescription[] accountTypes = AccountManager.get(context).getAuthenticatorTypes();

		for (AuthenticatorDescription accountType : accountTypes)
		{
		    if (accountType.type.equals("com.google"))
		    {
		    	result = true;
		    	break;
		    }
		}

		return result;
	}

	void showStatus(boolean isNoAccounts)
	{
		// Both empty cases clear the sync flag, so sync stays off while there is no account to
		// use.
		Settings.setSyncEnabled(getApplicationContext(), false);

		TextView status = (TextView) findViewById (R.id.title);
		status.setText(isNoAccounts ? R.string.zero_google_accounts_found : R.string.no_google_accounts);

        Button select = (Button) findViewById(R.id.button_select);
        select.setText(android.R.string.ok);
        select.setOnClickListener(new CloseClickListener(this));
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_accounts);

        if (savedInstanceState != null)
        {
        	newAccount = savedInstanceState.getString("newAccount");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
    	super.onPause();

        if (isFinishing())
        {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
        loadAccounts();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);

    	if (newAccount != null)
    	{
    		outState.putString("newAccount", newAccount);
    	}
    }

	String newAccount;
}
