/*
 * Confirmation dialog that clears stored location history for all peers in one group. The group is
 * identified by its tab position, passed in the arguments; OK deletes the locations and reports to
 * the host activity, while Cancel only reports. The host activity must implement
 * OnDialogDoneListener, checked in onAttach.
 */
package com.welrelin.android.groupscan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.provider.Peers;

import java.util.List;

public class ClearGroupLocationDialogFragment extends DialogFragment {
	
	/**
	 * Set from the host activity in onAttach; both buttons call it with this class's name as tag.
	 */
	private OnDialogDoneListener mListener;

	public static ClearGroupLocationDialogFragment newInstance(int groupTabPosition, String groupName, OnDialogDoneListener listener) {
		ClearGroupLocationDialogFragment frag = new ClearGroupLocationDialogFragment();
		
        Bundle args = new Bundle();
        args.putInt("group_tab_position", groupTabPosition);
        args.putString("group_name", groupName);
        frag.setArguments(args);
        
        return frag;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Defaults to position 0 if the argument is absent.
		final int groupTabPosition = getArguments().getInt("group_tab_position", 0);
		String groupName = getArguments().getString("group_name");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(groupName)
			.setMessage(R.string.clear_location_group_dialog_title)
			.setPositiveButton(R.string.btn_ok, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					clearLocationHistoryForGroup(groupTabPosition);
					// Deletion runs before the listener is told, so the listener sees cleared
					// data.
					mListener.onDialogDone("ClearGroupLocationDialogFragment", false, null);
				}
			}
		)
		.setNegativeButton(R.string.btn_cancel, 
				new DialogInterface.OnClickListener() {
					@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogDone("ClearGroupLocationDialogFragment", true, null);
			}
		});
		
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            mListener = (OnDialogDoneListener) activity;
        }
        catch (final ClassCastException e) {
            // Rethrown with a message naming the activity, so a misconfigured host fails on attach
            // rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement OnDialogDoneListener");
        }
	}
	
	/**
	 * Reloads groups from the database to map the tab position to a group, then deletes location
	 * entries address by address for every peer in that group.
	 */
	private void clearLocationHistoryForGroup(int groupTabPosition) {
		Groups groups = new Groups(getActivity());
		groups.loadFromDb();
		Group group = groups.getGroupByTabPosition(groupTabPosition);
		
        Locations locations = new Locations(getActivity());
        Peers peers = new Peers(getActivity());
		List<Peer> peersInGroupList = peers.getListByGroup(group.getId());
		for (Peer peer: peersInGroupList) {
			locations.deleteByAddress(peer.getAddress());
		}
	}

}
