package com.welrelin.android.groupscan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.cache.GroupStatus;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Peers;

/**
 * Rows of the stored groups in tab order; a row's id is the group's id. Each row shows the group's
 * peers in range of its total and whether its discovery alert is on.
 */
public class GroupListAdapter extends BaseAdapter {

	private final Context mContext;
	private final Groups mGroups;

	public GroupListAdapter(Context context) {
		mContext = context;
		mGroups = new Groups(context);
		reloadGroups();
	}

	public Groups getGroups() {
		return mGroups;
	}

	public void reloadGroups() {
		mGroups.loadFromDb();
	}

	@Override
	public int getCount() {
		return mGroups.getCount();
	}

	@Override
	public Group getItem(int position) {
		return mGroups.getGroupByTabPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return Long.parseLong(getItem(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Group group = getItem(position);
		// in-range counts are cached by Groups.updateCachedPeersInRangeCount on each scan
		Group status = GroupStatus.INSTANCE.getGroupMap().get(group.getId());
		int inRange = (status == null) ? 0 : status.getPeersInRange();
		int total = "1".equals(group.getId()) ? GroupStatus.INSTANCE.getUnknownGroupTotalCount()
				: new Peers(mContext).getPeerCountByGroup(group.getId());
		String text = mContext.getString(R.string.group_row_status, inRange, total);
		if (group.isDiscoveryAlert()) {
			text += mContext.getString(R.string.group_row_alert);
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(group.getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(text);
		return row;
	}
}
