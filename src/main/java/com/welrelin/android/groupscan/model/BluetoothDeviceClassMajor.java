/*
 * Names each Bluetooth major device class by its class number with the low byte cleared, and pairs
 * it with a drawable resource id for display. valueOf finds a constant by linear search and
 * returns UNCATEGORIZED when nothing matches.
 */
package com.welrelin.android.groupscan.model;

import com.welrelin.android.groupscan.R;

/**
 * A representation of the Major Device Class for Bluetooth devices.
 */
public enum BluetoothDeviceClassMajor {
	
	MISC(0x0000, R.drawable.ic_tags),

	COMPUTER(0x0100, R.drawable.ic_laptop),

	PHONE(0x0200, R.drawable.ic_phone),
	
	NETWORKING(0x0300, R.drawable.ic_laptop),
	
	AUDIO_VIDEO(0x0400, R.drawable.ic_headphones),
	
	PERIPHERAL(0x0500, R.drawable.ic_tv),
	
	IMAGING(0x0600, R.drawable.ic_video),
	
	WEARABLE(0x0700, R.drawable.ic_tags),
	
	TOY(0x0800, R.drawable.ic_gamepad),
	
	HEALTH(0x900, R.drawable.ic_laptop),
	
	UNCATEGORIZED(0x1F00, R.drawable.ic_storage);
	
	private final int value;
	private final int iconId;

	BluetoothDeviceClassMajor(int value, int iconResId) {
		this.value = value;
		this.iconId = iconResId;
	}
	
	public int getIconId() {
		return iconId;
	}
	
	/**
	 * The argument must already have its minor bits cleared: 0x0104 matches no constant and yields
	 * UNCATEGORIZED, not COMPUTER.
	 */
	public static BluetoothDeviceClassMajor valueOf(int value) {
		BluetoothDeviceClassMajor type = UNCATEGORIZED;
		
		for (BluetoothDeviceClassMajor deviceClassType : values()) {
			if (value == deviceClassType.value) {
				type = deviceClassType;
				break;
			}
		}
		
		return type;
	}
}
