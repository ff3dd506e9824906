/*
 * Process-wide singleton holding Bluetooth scan results keyed by string, shared by every caller
 * through INSTANCE; the backing map is concurrent so readers and writers on different threads can
 * use it together.
 */
package com.welrelin.android.groupscan.cache;

import com.google.common.collect.Maps;
import com.welrelin.android.groupscan.model.BluetoothRemoteDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public enum BluetoothDeviceScanResult {
	
	INSTANCE;
	
	private final ConcurrentMap<String, BluetoothRemoteDevice> map = Maps.newConcurrentMap();
	
	public Map<String, BluetoothRemoteDevice> getMap() {
		return map;
	}
	
	/**
	 * Returns a plain snapshot, so iterating it is unaffected by later writes to the live map.
	 */
	public Map<String, BluetoothRemoteDevice> getMapCopy() {
		return new HashMap<String, BluetoothRemoteDevice>(map);
	}

}
