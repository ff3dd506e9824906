/*
 * Shows the details of one peer, passed in as a parcelable under the "peer_data" argument.
 * onCreate unpacks the peer once, and onCreateView fills the peer_detail layout from it. To turn
 * the peer's group id into a group name, it loads all groups from the database. When no peer was
 * passed, the layout is returned unfilled.
 */
package com.welrelin.android.groupscan.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.model.ProximityState;
import com.welrelin.android.groupscan.provider.Groups;

public class PeerDetailFragment extends Fragment {

	private Peer mPeer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bundle must be set; a missing "peer_data" key only leaves mPeer null.
		if (getArguments().containsKey("peer_data")) {
			mPeer = getArguments().getParcelable("peer_data");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.peer_detail, container,
				false);

		if (mPeer != null) {
			// get group name
			Groups groups = new Groups(getActivity());
			// Groups are reloaded from the database on each view creation. The peer's group id
			// must match a stored group, since the lookup result is used directly for its name.
			groups.loadFromDb();
			Group group = groups.getGroupById(mPeer.getGroupId());
			
			((ImageView) rootView.findViewById(R.id.imgPeerIcon)).setImageResource(
					mPeer.getIconId());
			((TextView) rootView.findViewById(R.id.txtPeerName)).setText(mPeer
					.getName());
			((TextView) rootView.findViewById(R.id.txtPeerDeviceName))
					.setText(mPeer.getDeviceName());
			((TextView) rootView.findViewById(R.id.txtPeerAddress)).setText(mPeer
					.getAddress());
			((TextView) rootView.findViewById(R.id.txtPeerGroup)).setText(group.getName());
			((TextView) rootView.findViewById(R.id.txtPeerLastSeen)).setText(mPeer.getLastSeenDate());
			// A signal strength is shown only for peers currently in range; any other state shows
			// "-".
			if(mPeer.getProximityState() == ProximityState.IN_RANGE){
				((TextView) rootView.findViewById(R.id.txtPeerRssi)).setText(""+mPeer.getRssi()); 
			} else{
				((TextView) rootView.findViewById(R.id.txtPeerRssi)).setText("-"); 
			}
			((TextView) rootView.findViewById(R.id.txtBluetoothDeviceClass)).setText(mPeer.getDeviceClass().toString());	
		}

		return rootView;
	}
}
