/*
 * Keeps an in-memory list of groups read through the provider and derives per-group counts of
 * peers in range. loadFromDb rebuilds the list in cursor order and gives each group a tab position
 * equal to its index. Lookups by id or tab position scan that list, so they see only what the last
 * load returned. updateCachedPeersInRangeCount reloads the list, counts in-range devices from the
 * cached scan result per group, and stores the groups in the shared GroupStatus map. The remaining
 * methods write to or query the groups table through the content resolver without touching the
 * list.
 */
package com.welrelin.android.groupscan.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.common.collect.Lists;
import com.welrelin.android.groupscan.cache.BluetoothDeviceScanResult;
import com.welrelin.android.groupscan.cache.GroupStatus;
import com.welrelin.android.groupscan.model.BluetoothRemoteDevice;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.GroupsTableMetaData;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Groups {
	
	private Context context;
	
	/**
	 * Filled only by loadFromDb; getList hands out this same list, so callers see it change on the
	 * next load.
	 */
	private final List<Group> list;
	
	public Groups(Context context) {
		this.context = context;
		this.list =	Lists.newLinkedList();
	}

	public void loadFromDb() {
		// Cleared first so that a reload replaces entries rather than appending; null projection,
		// selection and sort order return all columns in the provider's default _id order.
		list.clear();
		//read from db
		Uri groupsContentUri = GroupsTableMetaData.CONTENT_URI;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = contentResolver.query(groupsContentUri, null, null, null, null);
			final int idCol = c.getColumnIndex(GroupsTableMetaData._ID);
			final int nameCol = c.getColumnIndex(GroupsTableMetaData.GROUP_NAME);
			final int discoveryAlertCol = c.getColumnIndex(GroupsTableMetaData.GROUP_DISCOVERY_ALERT);
			
			// Tab position is the row index in _id order, so the seeded groups with _id 1 and 2
			// get positions 0 and 1.
			int tabPosition = 0;
			for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				String id = c.getString(idCol);
				String name = c.getString(nameCol);
				// Any non-zero stored value counts as the alert being enabled.
				boolean isDiscoveryAlert = (c.getInt(discoveryAlertCol) != 0);
				final Group group = new Group(id, name, isDiscoveryAlert, tabPosition);
				list.add(group);
				tabPosition++;
			}
		} 
		finally {
			if(c != null) {
				c.close();
			}
		}
		Log.v("Groups","{db} loaded records: Groups:" + list.toString());
	}
	
	public List<Group> getList() {
		return list;
	}
	
	public int getCount() {
		return list.size();
	}
	
	/**
	 * Linear search comparing ids as strings; returns null when no group matches, including before
	 * the first load.
	 */
	public Group getGroupById(String groupId) {
		Group group = null;
		for(Group g : list) {
			if(g.getId().equals(groupId)) {
				group = g;
				break;
			}
		}
		return group;
	}
	
	/**
	 * Returns the first group with this tab position, or null; after a load, positions run from 0
	 * to getCount()-1.
	 */
	public Group getGroupByTabPosition(int tabPosition) {
		Group tabGroup = null;
		
		for(Group g : list) {
			if(g.getTabPosition() == tabPosition) {
				tabGroup = g;
				break;
			}
		}
		return tabGroup;
	}
	
	/**
	 * Reloads the groups, zeroes their counts, then walks the cached scan result. Devices whose
	 * address is not a known peer count toward the unknown group: the in-range ones go into its
	 * in-range count, and all of them go into the total. Each known peer in range adds one to the
	 * group its group id names, and is skipped if that group is absent. For example, devices A
	 * (known, group 2, in range), B (unknown, in range) and C (unknown, out of range) give group 2
	 * a count of 1, unknown in range 1 and unknown total 2.
	 */
	public void updateCachedPeersInRangeCount() {
		loadFromDb();
		//clear counts
		for(Group group : this.getList()) {
			group.setPeersInRange(0);
		}
		
		int unknownInRangeCount = 0;
		int unknownTotalCount = 0;
		
		//update counts
		Collection<BluetoothRemoteDevice> scanResultDevices = 
			BluetoothDeviceScanResult.INSTANCE.getMapCopy().values();
		Log.i("Groups", "cached bluetooth scan result: " + scanResultDevices.toString());
		
		// Each scanned device is looked up in this map by its address; a missing entry marks it as
		// an unknown peer.
		Peers peers = new Peers(this.context);
		Map<String, Peer> peersMap = peers.getMap();
		
		for(BluetoothRemoteDevice device : scanResultDevices) {
			String deviceAddress = device.getAddress();
			Peer peer = peersMap.get(deviceAddress);
			boolean unknownPeer = (peer == null);
			if(unknownPeer) {
				//count to Unknown
				if(device.isInRange()) {
					unknownInRangeCount++;
				}
				unknownTotalCount++;
			}
			else {
				//add range to the group
				if(device.isInRange()) {
					String groupId = peer.getGroupId();
					Group group = getGroupById(groupId);
					if(group != null) {
						Log.d("Groups","updating peer count in group: " + group.getName());
						int count = group.getPeersInRange();
						count++;
						Log.v("Groups","new count = " + count);
						group.setPeersInRange(count);
					}
				}
			}
		}
		
		// the unknown group has id "1"
		Group unknownGroup = this.getGroupById("1");
		// The unknown group's in-range count is the number of unmatched devices found in range
		// during the loop.
		unknownGroup.setPeersInRange(unknownInRangeCount);
		
		//save group copies
		Map<String, Group> groupMap = GroupStatus.INSTANCE.getGroupMap();
		// Cleared and then refilled from this load, keyed by group id, so groups no longer in the
		// table drop out of the shared map.
		groupMap.clear();
		for(Group group : this.getList()) {
			groupMap.put(group.getId(), group.clone());
		}
		
		GroupStatus.INSTANCE.setUnknownGroupTotalCount(unknownTotalCount);
	}
	
	/**
	 * Inserts only the name, so the alert column stays NULL, which getDiscoveryAlertGroup's ='1'
	 * filter never matches. The list is not updated until the next loadFromDb.
	 */
	public void addNewGroup(String groupName) {
		Log.v("Groups","{db} addding new group: " + groupName);

		ContentValues cv = new ContentValues();
		cv.put(GroupsTableMetaData.GROUP_NAME, groupName);
		
		ContentResolver contentResolver = context.getContentResolver();
		Uri insertUri = GroupsTableMetaData.CONTENT_URI;
		Log.v("Groups","{db} insert uri: " + insertUri);
		Uri insertedUri = contentResolver.insert(insertUri, cv);
		Log.v("Groups","{db} inserted uri: " + insertedUri);
	}

	/**
	 * Leaves at most one group with the alert on. First every row is set to 0 through the table
	 * URI with no where clause; then, only if enabled, the row with the given _id is set to 1.
	 * Disabling therefore clears the alert from all groups, not just groupId.
	 */
	public void updateExclusiveDiscoveryAlert(String groupId, boolean enabled) {
		Log.v("Groups","{db} set disovery alert for the groupId=" + groupId + ", enable=" + enabled);
		//remove discovery alert from lists
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put(GroupsTableMetaData.GROUP_DISCOVERY_ALERT, 0);
		Uri updateUri = GroupsTableMetaData.CONTENT_URI;
		Log.v("Groups","{db} insert uri: " + updateUri);
		int updatedItemsCount = contentResolver.update(updateUri, cv, null, null);
		Log.v("Groups","{db} updated rows count: " + updatedItemsCount);
		
		if(enabled) {
			// Reuses the same ContentValues; this put overwrites the 0 with 1, since the branch
			// runs only when enabled is true.
			cv.put(GroupsTableMetaData.GROUP_DISCOVERY_ALERT, enabled?1:0);
			Log.v("Groups","{db} insert uri: " + updateUri);
			String whereClause = GroupsTableMetaData._ID + "=?";
			updatedItemsCount = contentResolver.update(updateUri, cv, whereClause, new String[] { String.valueOf(groupId) });
			Log.v("Groups","{db} updated rows count: " + updatedItemsCount);
		}
	}
	
	/**
	 * Queries rows whose alert column equals '1'; the column's INTEGER affinity makes the text
	 * literal compare equal to a stored 1. Returns a group only when exactly one row matches,
	 * otherwise null, and that group always gets tab position 0 rather than its index in the list.
	 */
	public Group getDiscoveryAlertGroup() {
		//find group with alert
		Group groupWithAlert = null;
		Log.v("Groups","{db} find group with discovery alert");
		Uri contentUri = GroupsTableMetaData.CONTENT_URI;
		ContentResolver contentResolver = context.getContentResolver();
		String whereClause = GroupsTableMetaData.GROUP_DISCOVERY_ALERT + "=\'1\'";
		Cursor c = null;
		try {
			c = contentResolver.query(contentUri, null, whereClause, null, null);
			final int idCol = c.getColumnIndex(GroupsTableMetaData._ID);
			final int nameCol = c.getColumnIndex(GroupsTableMetaData.GROUP_NAME);
			final int discoveryAlertCol = c.getColumnIndex(GroupsTableMetaData.GROUP_DISCOVERY_ALERT);
			
			int recordsFound = c.getCount();
			if(recordsFound == 1) {
				c.moveToFirst();
				String id = c.getString(idCol);
				String name = c.getString(nameCol);
				boolean isDiscoveryAlert = (c.getInt(discoveryAlertCol) != 0);
				groupWithAlert = new Group(id, name, isDiscoveryAlert, 0);
				Log.v("Groups","{db} found group with discovery alert: " + groupWithAlert);
			}
		}
		finally {
			if(c != null) {
				c.close();
			}
		}
		return groupWithAlert;
	}
}
