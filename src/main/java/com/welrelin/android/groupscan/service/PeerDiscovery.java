package com.welrelin.android.groupscan.service;

import android.content.Context;
import android.util.Log;

import com.welrelin.android.groupscan.cache.GroupDiscoveryAlertCache;
import com.welrelin.android.groupscan.model.BluetoothRemoteDevice;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.model.ProximityState;
import com.welrelin.android.groupscan.provider.Peers;

import java.util.Map;

/**
 * Keeps the group-alert cache of proximity states up to date and reports whether any device came
 * newly into range.
 */
public class PeerDiscovery {
	
	/**
	 * Process new scan result of bluetooth devices.
	 * 
	 * @return TRUE if device newly in range FALSE if not
	 */
	public boolean processScanResult(Context context, Map<String, BluetoothRemoteDevice> currentScan) {
		boolean newDeviceDiscovery;
		// Unknown-group mode alerts on strangers; otherwise only the addresses already in the
		// cache are tracked.
		if (GroupDiscoveryAlertCache.INSTANCE.isUnknownGroup()) {
			newDeviceDiscovery = discoverUnknownPeers(context, currentScan);
		} else {
			newDeviceDiscovery = discoverKnownPeers(currentScan);
		}
		
		Log.d("PeerDiscovery", "updated cache:" + GroupDiscoveryAlertCache.INSTANCE.getMap().toString());
		return newDeviceDiscovery;
	}

	/**
	 * Discover peers that belong to a specific group.
	 * This method assumes that there is already a <key, value> in the cache map for each device 
	 * that is to participate (by discovering it) in the group alert.
	 * 
	 * @return True if device newly in range, false if not.
	 */
	private boolean discoverKnownPeers(Map<String, BluetoothRemoteDevice> currentScan) {
		// <key= address, value= proximity state>, previous states of the alert group members
		Map<String, ProximityState> alertMapCopy = GroupDiscoveryAlertCache.INSTANCE.getMapCopy();
		
		boolean newDeviceDiscovered = false;
		
		for (BluetoothRemoteDevice device : currentScan.values()) {
			String deviceAddressInRange = device.getAddress();
			// update with members that are in range
			if (alertMapCopy.containsKey(deviceAddressInRange)) {
				ProximityState previousState = alertMapCopy.get(deviceAddressInRange);
				// A member counts as new when it was JUST_LEFT_RANGE or OUT_OF_RANGE before this
				// cycle.
				if (previousState != ProximityState.IN_RANGE) {
					newDeviceDiscovered = true;
				}
				GroupDiscoveryAlertCache.INSTANCE.getMap().put(deviceAddressInRange, ProximityState.IN_RANGE);
				alertMapCopy.remove(deviceAddressInRange);
			}
		}
		// update with members that are out of range
		for (String deviceAddressOutOfRange : alertMapCopy.keySet()) {
			// Known members go straight to OUT_OF_RANGE, with no JUST_LEFT_RANGE step.
			GroupDiscoveryAlertCache.INSTANCE.getMap().put(deviceAddressOutOfRange, ProximityState.OUT_OF_RANGE);
		}

		return newDeviceDiscovered;
	}
	
	/**
	 * Discover peers that don't belong to any registered group.
	 * 
	 * @return True if device newly in range, false if not.
	 */
	private boolean discoverUnknownPeers(Context context, Map<String, BluetoothRemoteDevice> currentScan) {
		// <key= address, value= proximity state>, previous states of unknown devices
		Map<String, ProximityState> alertMapCopy = GroupDiscoveryAlertCache.INSTANCE.getMapCopy();
		// <key= address, value= peer>, known peers are filtered out from the bluetooth discovery result
		Map<String, Peer> peerMap = new Peers(context).getAsMap();
		// update with members that are in range
		boolean newDeviceDiscovered = false;
		for (BluetoothRemoteDevice device : currentScan.values()) {
			// Devices saved as peers are skipped, so only strangers are tracked and can trigger an
			// alert.
			if (!peerMap.containsKey(device.getAddress())) {
				String deviceAddressInRange = device.getAddress();
				if (alertMapCopy.containsKey(deviceAddressInRange)) {
					ProximityState previousState = alertMapCopy.get(deviceAddressInRange);
					if (previousState != ProximityState.IN_RANGE) {
						newDeviceDiscovered = true;
					}
				} else {
					// A stranger the cache has never held counts as newly discovered.
					newDeviceDiscovered = true;
				}
				GroupDiscoveryAlertCache.INSTANCE.getMap().put(deviceAddressInRange, ProximityState.IN_RANGE);
				alertMapCopy.remove(deviceAddressInRange);
			}
		}
		// update with members that are out of range
		for (String deviceAddressOutOfRange : alertMapCopy.keySet()) {
			// Strangers age in two steps: IN_RANGE becomes JUST_LEFT_RANGE, and any other state
			// becomes OUT_OF_RANGE. Entries are never removed.
			if (alertMapCopy.get(deviceAddressOutOfRange) == ProximityState.IN_RANGE) {
				GroupDiscoveryAlertCache.INSTANCE.getMap().put(deviceAddressOutOfRange, ProximityState.JUST_LEFT_RANGE);
			} else {
				GroupDiscoveryAlertCache.INSTANCE.getMap().put(deviceAddressOutOfRange, ProximityState.OUT_OF_RANGE);
			}
		}

		return newDeviceDiscovered;
	}
}
