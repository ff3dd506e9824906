/*
 * Builds plain-text share content, either for a group chosen by tab position or for a single peer,
 * and wraps any such text in a send chooser intent. Each text method creates its own Groups, Peers
 * or Locations helper from the stored context on every call, so the output reflects the data at
 * that moment. The returned string is meant to be handed to getShareChooserIntent.
 */
package com.welrelin.android.groupscan.share;

import android.content.Context;
import android.content.Intent;

import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.model.LocationPoint;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.provider.Peers;

import java.util.List;

public class ShareContentBuilder {
	
	private Context mContext;
	
	public ShareContentBuilder(Context context) {
		mContext = context;
	}

	/**
	 * Reloads all groups from the database on every call. It then writes the group line, a
	 * peer-list label, and one two-line entry for each peer. A group with no peers gets the
	 * empty-list string instead, which has no trailing newline.
	 */
	public String getTextForTab(int position) {
		StringBuilder sb = new StringBuilder();
		Groups groups = new Groups(mContext);
		groups.loadFromDb();

		Group group = groups.getGroupByTabPosition(position);
		sb.append(mContext.getResources().getString(R.string.share_text_group_label))
				.append(group.getName()).append("\n");
		sb.append(mContext.getResources().getString(R.string.share_text_peer_list_label)).append("\n");

		Peers peers = new Peers(mContext);

		List<Peer> groupPeerList = peers.getListByGroup(group.getId());
		if (groupPeerList.size() > 0) {
			for (Peer p : groupPeerList) {
				sb.append(p.getName()).append("\n")
				  .append(p.getAddress()).append(" ")
				  .append(p.getDeviceName()).append(" ")
				  .append(p.getDeviceClass().toString()).append(" ")
				  .append(p.getLastSeenFormatted()).append("\n");
			}
		} else {
			sb.append(mContext.getResources().getString(R.string.list_empty));
		}
		
		return sb.toString();
	}
	
	/**
	 * A chooser of the apps that can send this text; if the task is reset from the launcher, the
	 * chosen app is cleared from this task.
	 */
	public Intent getShareChooserIntent(String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				mContext.getResources().getString(R.string.share_subject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		// Callers receive the chooser wrapping the send intent, not the send intent itself.
		return Intent.createChooser(shareIntent,
				mContext.getResources().getString(R.string.share_chooser_title));
	}

	/**
	 * Uses the same two-line peer header as the tab text, followed by one line per location point
	 * stored for the peer's address, as date, latitude and longitude. With no points, only the
	 * header is returned.
	 */
	public String getTextForPeer(Peer peer) {
		Locations locations = new Locations(mContext);
		List<LocationPoint> locationPoints = locations.getPeerLocationPoints(peer.getAddress());
		StringBuilder sb = new StringBuilder();
		sb.append(peer.getName()).append("\n")
		  .append(peer.getAddress()).append(" ")
		  .append(peer.getDeviceName()).append(" ")
		  .append(peer.getDeviceClass().toString()).append(" ")
		  .append(peer.getLastSeenFormatted()).append("\n");
		for (LocationPoint lp : locationPoints) {
			sb.append(lp.getDateFormatted());
			sb.append(" ");
			sb.append(lp.getLat());
			sb.append(" ");
			sb.append(lp.getLng());
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
