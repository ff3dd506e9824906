/*
 * Dialog for renaming a peer and moving it to another group. newInstance places the Peer as a
 * parcelable argument and sets the target fragment; onCreateView fills the name field and builds a
 * group spinner from the groups loaded from the database. On save, the selected spinner position
 * indexes mGroupList, the peer is updated through Peers, and the target's onDialogDone is called
 * before dismissal. Cancel reports cancelled with a null message.
 */
package com.welrelin.android.groupscan.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.common.collect.Lists;
import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Peers;

import java.util.ArrayList;
import java.util.List;

public class AddPeerToGroupDialogFragment extends DialogFragment implements OnClickListener  {
	private EditText inputText;
	/**
	 * Peer unpacked from the arguments in onCreateView; onClick edits and saves this instance.
	 */
	private Peer mPeer;
	/**
	 * Groups shown in the spinner, in the same order, so a spinner position is a direct index into
	 * this list.
	 */
	private ArrayList<Group> mGroupList;
	
    public static AddPeerToGroupDialogFragment newInstance(String title, Peer peer, OnDialogDoneListener target) {
    	AddPeerToGroupDialogFragment f = new AddPeerToGroupDialogFragment();
	    Bundle args = new Bundle();
	    args.putString("title", title);
	    args.putParcelable("com.welrelin.android.groupscan.model.Peer", peer);
	    f.setArguments(args);
	    f.setTargetFragment((Fragment) target, 1234);
	    return f;
    }
    
    @Override
	public void onAttach(Activity act) {
		super.onAttach(act);
	}

	@Override 
    public void onCreate(Bundle state) {
		super.onCreate(state);
		
		setCancelable(true);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

		View v = inflater.inflate(R.layout.add_peer_to_group_dialog, container, false);
		getDialog().setTitle(getArguments().getString("title"));
		
		Button cancelBtn = (Button) v.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(this);
		Button saveBtn = (Button) v.findViewById(R.id.btn_save);
		saveBtn.setOnClickListener(this);

		inputText = (EditText) v.findViewById(R.id.input_text);

		mPeer = getArguments().getParcelable("com.welrelin.android.groupscan.model.Peer");
		// The peer's current name is the default, replaced below by saved text when the dialog is
		// recreated.
		inputText.setText(mPeer.getName());
		
		if (state != null) {
			inputText.setText(state.getCharSequence("input"));
		}
		
		Spinner groupListSpinner = (Spinner) v.findViewById(R.id.group_list_spinner);
		// Assumes the peer has a non-null group id, since it is compared with equals.
		initGroupListSpinner(groupListSpinner, mPeer.getGroupId());
		
		return v;
	}
	
	private void initGroupListSpinner(Spinner groupListSpinner, String peerGroupId) {
		Groups groups = new Groups(getActivity());
		groups.loadFromDb();
		
		mGroupList = Lists.newArrayList(groups.getList());
		// The first loaded group is left out, so it is never offered as a choice; the list must
		// hold at least one group here.
		mGroupList.remove(0);
		
		List<String> groupNameList = Lists.newArrayList();
		int selectedIndex = 0, currentIndex = 0;
		for (Group group: mGroupList) {
			groupNameList.add(group.getName());
			if (peerGroupId.equals(group.getId())) {
				// If no remaining group matches the peer's group, selection stays at index 0, the
				// first offered group.
				selectedIndex = currentIndex; 
			}
			currentIndex++;
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),  
				android.R.layout.simple_spinner_item, groupNameList);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupListSpinner.setAdapter(dataAdapter);
		groupListSpinner.setSelection(selectedIndex);
	}

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putCharSequence("input", inputText.getText());
        super.onSaveInstanceState(state);
    }

	@Override
    public void onCancel(DialogInterface dialog) {
        Log.v("AddPeerToGroupDialogFragment", "onCancel()");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.v("AddPeerToGroupDialogFragment", "onDismiss()");
        super.onDismiss(dialog);
    }    

	@Override
	public void onClick(View v) {
		Fragment parent = getTargetFragment();
		if (v.getId() == R.id.btn_save) {
			Spinner groupListSpinner = (Spinner) getView().findViewById(R.id.group_list_spinner);
			int position = groupListSpinner.getSelectedItemPosition();
			// Position comes straight from the spinner whose adapter was built from mGroupList, so
			// the two stay aligned.
			Group selectedGroup = mGroupList.get(position);
			Log.v("AddPeerToGroupDialogFragment", "selected group:" + selectedGroup);
			CharSequence peerNewName = inputText.getText();
			Log.v("AddPeerToGroupDialogFragment", "saving... Peer Name:" + peerNewName + " group: " + selectedGroup.getName() + " address: " + mPeer.getAddress());
			// The database is updated before the listener is notified, so the listener sees the
			// saved state.
			addUpdatePeer(mPeer, peerNewName.toString(), selectedGroup);
			((OnDialogDoneListener) parent).onDialogDone(getTag(), false, inputText.getText());
			dismiss();
		} else if (v.getId() == R.id.btn_cancel) {
			((OnDialogDoneListener) parent).onDialogDone(getTag(), true, null);
			dismiss();
		}
	}

	/**
	 * Mutates the passed Peer in place, then writes it through Peers.update.
	 */
	private void addUpdatePeer(Peer peer, String peerNewName, Group selectedGroup) {
		Peers peers = new Peers(getActivity());

		peer.setGroupId(selectedGroup.getId());
		peer.setName(peerNewName);
		peers.update(peer);
	}

	
}
