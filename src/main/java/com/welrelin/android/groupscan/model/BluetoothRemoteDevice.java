/*
 * Holds one sighting of a remote Bluetooth device: its name, address, signal strength, raw class
 * number and proximity state, stamped with the wall-clock time at construction. Only rssi and
 * proximity state can change afterwards. toString lists every field through Guava's MoreObjects
 * helper.
 */
package com.welrelin.android.groupscan.model;

import com.google.common.base.MoreObjects;

/**
 * A class containing information about a remote Bluetooth device.
 */
public final class BluetoothRemoteDevice {

    private String name;

    private String address;
    
    private long when;

    private int rssi;
    
    /**
     * A raw int rather than a BluetoothDeviceClass; convert it with BluetoothDeviceClass.valueOf
     * or toMajorType.
     */
    private int deviceClass;
    
    private ProximityState proximityState;
    
    public BluetoothRemoteDevice(String name, String address, int rssi, int deviceClass) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        // Set once here in epoch milliseconds; a later setRssi or setProximityState does not
        // refresh it.
        this.when = System.currentTimeMillis();
        this.deviceClass = deviceClass;
        // A new sighting counts as in range until setProximityState changes it, so isInRange
        // starts out true.
        this.proximityState = ProximityState.IN_RANGE;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public long getWhen() {
        return when;
    }

    public int getRssi() {
        return rssi;
    }
    
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

	public int getDeviceClass() {
		return deviceClass;
	}
	
	public ProximityState getProximityState() {
		return proximityState;
	}

	public void setProximityState(ProximityState proximityState) {
		this.proximityState = proximityState;
	}
	
	public boolean isInRange() {
		return (this.proximityState == ProximityState.IN_RANGE);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this.getClass())
			.add("name", name)
			.add("address", address)
			.add("rssi", rssi)
			.add("deviceClass", this.deviceClass)
			.add("when", when)
			.add("proximityState", proximityState)
			.toString()
			;
	}
}
