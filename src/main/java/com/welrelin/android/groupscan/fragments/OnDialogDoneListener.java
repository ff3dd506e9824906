/*
 * Callback through which dialogs report their tag, cancel state and entered text.
 */
package com.welrelin.android.groupscan.fragments;

public interface OnDialogDoneListener {
	void onDialogDone(String tag, boolean cancelled, CharSequence message);
}
