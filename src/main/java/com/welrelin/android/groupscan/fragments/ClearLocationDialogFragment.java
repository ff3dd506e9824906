/*
 * Asks for confirmation, then clears location history and tells the host activity whether it was
 * done or cancelled. Subclasses change what is cleared and what the dialog says by overriding
 * getTitle, getMessageId and clearLocationHistory. The base class deletes one peer's rows by
 * address. The address and name travel in the fragment arguments, so they survive recreation.
 */
package com.welrelin.android.groupscan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.provider.Locations;

/**
 * Confirmation dialog that deletes one peer's location history; the host activity hears the
 * outcome through OnDialogDoneListener.
 */
public class ClearLocationDialogFragment extends DialogFragment {

	private OnDialogDoneListener mListener;

	/**
	 * As in ClearGroupLocationDialogFragment, the listener is the host activity, set in onAttach.
	 */
	public static ClearLocationDialogFragment newInstance(String peerAddress, String peerName, OnDialogDoneListener listener) {
		ClearLocationDialogFragment frag = new ClearLocationDialogFragment();
		Bundle args = new Bundle();
		args.putString("peer_address", peerAddress);
		args.putString("peer_name", peerName);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(getTitle())
			.setMessage(getMessageId())
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// History is deleted before the listener is told, so the host sees the rows
					// already gone.
					clearLocationHistory(new Locations(getActivity()));
					mListener.onDialogDone(getTag(), false, null);
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// A cancel reports cancelled as true and deletes nothing.
					mListener.onDialogDone(getTag(), true, null);
				}
			})
			.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnDialogDoneListener, or this cast throws
		// ClassCastException.
		mListener = (OnDialogDoneListener) activity;
	}

	protected CharSequence getTitle() {
		// The base title is the peer's name taken from the arguments.
		return getArguments().getString("peer_name");
	}

	protected int getMessageId() {
		return R.string.clear_location_dialog_message;
	}

	protected void clearLocationHistory(Locations locations) {
		locations.deleteByAddress(getArguments().getString("peer_address"));
	}
}
