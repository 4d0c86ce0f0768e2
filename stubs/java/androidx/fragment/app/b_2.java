/*
 * Stand-in for a dialog fragment that the code names by obfuscated names; no registry serves it
 * under these names. It hands on to the platform's android.app.DialogFragment: E0 saves state,
 * m0 creates the view, z1 is the dialog, l the activity and x1 dismisses.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class b_2 extends DialogFragment {
	public void E0(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public View m0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public Dialog z1() {
		return getDialog();
	}

	public Activity l() {
		return getActivity();
	}

	public void x1() {
		dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		E0(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return m0(inflater, container, savedInstanceState);
	}
}
