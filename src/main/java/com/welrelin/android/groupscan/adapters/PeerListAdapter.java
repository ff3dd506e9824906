/*
 * Backs a peer list with two lists. mAllPeers holds everything last passed to setData, and mPeers
 * the subset left after the current name search. setData and the filter both go through
 * keepMatching, and mConstraint remembers the last published search so that a reload applies it
 * again. Each row shows the peer's icon, names, last-seen time, proximity icon and a signal bar
 * built from Rssi.
 */
package com.welrelin.android.groupscan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.model.Rssi;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the peers of one group; the filter keeps the peers whose name holds the typed text.
 */
public class PeerListAdapter extends BaseAdapter implements Filterable {

	private final Context mContext;
	/**
	 * Both lists start empty rather than null, so getCount and the filter work before the first
	 * setData.
	 */
	private List<Peer> mAllPeers = Collections.emptyList();
	private List<Peer> mPeers = Collections.emptyList();
	/**
	 * Stays null until a filter result is published. Null or empty means no filtering.
	 */
	private CharSequence mConstraint;

	public PeerListAdapter(Context context) {
		mContext = context;
	}

	/** A reload keeps the current search. */
	public void setData(List<Peer> data) {
		mAllPeers = data;
		// setData does not call notifyDataSetChanged, so callers refresh the list themselves.
		mPeers = keepMatching(data, mConstraint);
	}

	@Override
	public int getCount() {
		return mPeers.size();
	}

	@Override
	public Peer getItem(int position) {
		// A position past the end gives null instead of throwing.
		return position < mPeers.size() ? mPeers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when the search narrows the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.peer_list_item, parent, false);
		}
		Peer peer = getItem(position);
		Rssi rssi = new Rssi(peer.getRssi());
		((ImageView) row.findViewById(R.id.imgPeerIcon)).setImageResource(peer.getIconId());
		((TextView) row.findViewById(R.id.txtPeerName)).setText(peer.getName());
		((TextView) row.findViewById(R.id.txtPeerDeviceName)).setText(peer.getDeviceName());
		((TextView) row.findViewById(R.id.txtPeerLastSeen)).setText(peer.getLastSeenFormatted());
		((ImageView) row.findViewById(R.id.imgPeerState)).setImageResource(peer.getProximityState().getIconId());
		ProgressBar signal = (ProgressBar) row.findViewById(R.id.progressPeerSignal);
		// The max is set before the progress so the new value is not clamped to the old max.
		signal.setMax(rssi.getMaxQuality());
		signal.setProgress(rssi.getQuality());
		return row;
	}

	/**
	 * Matches case-insensitively in the default locale. For example, "AR" becomes "ar" and keeps a
	 * peer named "Carol". A peer with a null name never matches a non-empty search. An empty
	 * search returns the same list instance, not a copy.
	 */
	private static List<Peer> keepMatching(List<Peer> peers, CharSequence constraint) {
		if (constraint == null || constraint.length() == 0) {
			return peers;
		}
		String text = constraint.toString().toLowerCase(Locale.getDefault());
		List<Peer> kept = Lists.newArrayList();
		for (Peer peer : peers) {
			if (peer.getName() != null && peer.getName().toLowerCase(Locale.getDefault()).contains(text)) {
				kept.add(peer);
			}
		}
		return kept;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<Peer> kept = keepMatching(mAllPeers, constraint);
				results.values = kept;
				results.count = kept.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Stored together with the results on the UI thread, so later setData calls filter
				// by the same text.
				mConstraint = constraint;
				mPeers = (List<Peer>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
