package com.welrelin.android.groupscan.model;

/**
 * An encapsulation of the Received Signal Strength Indicator (RSSI)
 * for a remote peer.
 */
public class Rssi {
    private int value;

    public Rssi(int value) {
        setValue(value);
    }

	public void setValue(int value) {
		this.value = value;
	}
	
	/**
	 * The maximum quality value.
	 * 
	 * @return the maximum quality value
	 */
	public int getMaxQuality() {
		return 160;
	}
	
	/**
	 * Returns the quality derived from the RSSI value.
	 * 
	 * <pre>quality = (rssi + 100) * 2</pre>
	 * 
	 * @return the quality
	 */
	public int getQuality() {
		// Maps -100 dBm to 0 and -20 dBm to the maximum of 160; values outside that range give
		// results below 0 or above 160, with no clamping.
		return (value + 100) * 2;
	}
}
