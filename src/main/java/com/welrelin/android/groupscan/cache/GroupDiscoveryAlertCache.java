/*
 * Caches the proximity state of each peer in the group chosen for discovery alerts, keyed by peer
 * address. init loads that group from Groups and hands off to update, which clears the map and,
 * when alerts are enabled, refills it from Peers for that group; callers change the alert group by
 * calling update directly. The unknownGroup flag records whether the alert group has id "1".
 * setAllOutOfRange keeps the tracked addresses but resets each state.
 */
package com.welrelin.android.groupscan.cache;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.Maps;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.model.ProximityState;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Peers;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public enum GroupDiscoveryAlertCache {
	INSTANCE;
	
	private final ConcurrentMap<String, ProximityState> map = Maps.newConcurrentMap();
	private boolean unknownGroup = false;
	
	public ConcurrentMap<String, ProximityState> getMap() {
		return map;
	}
	
	public HashMap<String, ProximityState> getMapCopy() {
		return Maps.newHashMap(map);
	}
	
	/**
	 * Overwrites values only, so the set of tracked addresses stays the same.
	 */
	public void setAllOutOfRange() {
    	for (String address : map.keySet()) {
    		map.put(address, ProximityState.OUT_OF_RANGE);
    	}
	}
	
	
	public void init(Context context) {
		Log.d("GroupDiscoveryAlertCache", "init... ");
		// Reset first so that with no alert group the flag reads false, since update(context,
		// false, null) also compares null with "1" and yields false.
		unknownGroup = false;
		Groups groups = new Groups(context);
		Group discoveryAlertGroup = groups.getDiscoveryAlertGroup();
		if (discoveryAlertGroup != null) {
			unknownGroup = "1".equals(discoveryAlertGroup.getId());
			update(context, true, discoveryAlertGroup.getId());
		} else {
			update(context, false, null);
		}
		
	}
	
	public void update(Context context, boolean enableAlert, String groupId) {
		Log.d("GroupDiscoveryAlertCache", "update...");
		unknownGroup = "1".equals(groupId);
		// Cleared on every call, so disabling the alert (enableAlert false) leaves the map empty.
		map.clear();
		if (enableAlert) {
			Peers peers = new Peers(context);
			List<Peer> peersInGroupList = peers.getListByGroup(groupId);
			for(Peer peer: peersInGroupList) {
				map.put(peer.getAddress(), peer.getProximityState());
			}
		}
	}
	
	public boolean isUnknownGroup() {
		return unknownGroup;
	}
	
}
