/*
 * Maps full Bluetooth device class numbers (major plus minor) to named constants and back. valueOf
 * turns a raw int into a constant by linear search. getMajorType and toMajorType clear the low
 * eight bits and then look up BluetoothDeviceClassMajor. An unmatched full value falls back to
 * COMPUTER_UNCATEGORIZED, and an unmatched major value falls back to UNCATEGORIZED.
 */
package com.welrelin.android.groupscan.model;

/**
 * An enumeration of Bluetooth Device Class Numbers (major and minor).
 * This implementation does not include Service Classes.
 */
public enum BluetoothDeviceClass {

	COMPUTER_UNCATEGORIZED(0x0100),

	COMPUTER_DESKTOP(0x0104),

	COMPUTER_SERVER(0x0108),

	COMPUTER_LAPTOP(0x010C),

	COMPUTER_HANDHELD_PC_PDA(0x0110),

	COMPUTER_PALM_SIZE_PC_PDA(0x0114),
	
	COMPUTER_WEARABLE(0x0118),

	PHONE_UNCATEGORIZED(0x0200),
	
	PHONE_CELLULAR(0x0204),

	PHONE_CORDLESS(0x0208),

	PHONE_SMART(0x020C),

	PHONE_MODEM_OR_GATEWAY(0x0210),
	
	PHONE_ISDN(0x0214),
	
	AUDIO_VIDEO_UNCATEGORIZED(0x0400),
	
	AUDIO_VIDEO_WEARABLE_HEADSET(0x0404),
	
	AUDIO_VIDEO_HANDSFREE(0x0408),
	
	AUDIO_VIDEO_MICROPHONE(0x0410),
	
	AUDIO_VIDEO_LOUDSPEAKER(0x0414),
	
	AUDIO_VIDEO_HEADPHONES(0x0418),
	
	AUDIO_VIDEO_PORTABLE_AUDIO(0x041C),
	
	AUDIO_VIDEO_CAR_AUDIO(0x0420),
	
	AUDIO_VIDEO_SET_TOP_BOX(0x0424),
	
	AUDIO_VIDEO_HIFI_AUDIO(0x0428),
	
	AUDIO_VIDEO_VCR(0x042C),
	
	AUDIO_VIDEO_VIDEO_CAMERA(0x0430),
	
	AUDIO_VIDEO_CAMCORDER(0x0434),
	
	AUDIO_VIDEO_VIDEO_MONITOR(0x0438),
	
	AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER(0x043C),
	
	AUDIO_VIDEO_VIDEO_CONFERENCING(0x0440),
	
	AUDIO_VIDEO_VIDEO_GAMING_TOY(0x0448),
	
	WEARABLE_UNCATEGORIZED(0x0700),
	
	WEARABLE_WRIST_WATCH(0x0704),
	
	WEARABLE_PAGER(0x0708),
	
	WEARABLE_JACKET(0x070C),
	
	WEARABLE_HELMET(0x0710),
	
	WEARABLE_GLASSES(0x0714),
	
	TOY_UNCATEGORIZED(0x0800),
	
	TOY_ROBOT(0x0804),
	
	TOY_VEHICLE(0x0808),
	
	TOY_DOLL_ACTION_FIGURE(0x080C),
	
	TOY_CONTROLLER(0x0810),
	
	TOY_GAME(0x0814),
	
	HEALTH_UNCATEGORIZED(0x900),
	
	HEALTH_BLOOD_PRESSURE(0x0904),
	
	HEALTH_THERMOMETER(0x0908),
	
	HEALTH_WEIGHING(0x090C),
	
	HEALTH_GLUCOSE(0x0910),
	
	HEALTH_PULSE_OXIMETER(0x0914),
	
	HEALTH_PULSE_RATE(0x0918),
	
	HEALTH_DATA_DISPLAY(0x091C)
	;
	
	private int value;

	BluetoothDeviceClass(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public BluetoothDeviceClassMajor getMajorType() {
		// Masking with ~0xFF drops the minor part in the low byte, so COMPUTER_LAPTOP's 0x010C
		// becomes 0x0100, which is COMPUTER.
		int majorValue = value & ~0xFF;
		return BluetoothDeviceClassMajor.valueOf(majorValue);
	}
	
	/**
	 * Works on any raw int, not only a listed constant: an unlisted 0x0304 still masks to 0x0300
	 * and gives NETWORKING. Bits above the major field are kept, so a value carrying them matches
	 * no major and gives UNCATEGORIZED.
	 */
	public static BluetoothDeviceClassMajor toMajorType(int value) {
		int majorValue = value & ~0xFF;
		return BluetoothDeviceClassMajor.valueOf(majorValue);
	}

	/**
	 * Overloads the enum's built-in valueOf(String). Each value is listed once, so the first match
	 * is the only match. An unknown value such as 0x0444 returns COMPUTER_UNCATEGORIZED rather
	 * than null, so a caller cannot tell it apart from a real uncategorized computer.
	 */
	public static BluetoothDeviceClass valueOf(int value) {
		BluetoothDeviceClass type = COMPUTER_UNCATEGORIZED;
		
		for (BluetoothDeviceClass deviceClassType : values()) {
			if (value == deviceClassType.value) {
				type = deviceClassType;
				break;
			}
		}
		
		return type;
	}

}
