package com.welrelin.android.groupscan.model;

import com.welrelin.android.groupscan.R;

/**
 * An enumeration for conveying the proximity state.
 * <pre>
 * IN_RANGE: currently in range
 * JUST_LEFT_RANGE: recently left range
 * OUT_OF_RANGE: not in range
 * </pre>
 */
public enum ProximityState {
	/**
	 * The codes are written to parcels, so changing them breaks reading data written with the old
	 * codes.
	 */
	IN_RANGE(0, R.drawable.ic_online), 
	JUST_LEFT_RANGE(1, R.drawable.ic_went_offline), 
	OUT_OF_RANGE(2, R.drawable.ic_offline);
	
	private final int code;
	private final int iconId;

	ProximityState(int code, int iconId) {
		this.code = code;
		this.iconId = iconId;
	}
	
	public int getCode() {
		return code;
	}
	
	public int getIconId() {
		return iconId;
	}

	/**
	 * Codes other than 0, 1 and 2 map to OUT_OF_RANGE rather than null.
	 */
	public static ProximityState valueOf(int code) {
		ProximityState state = OUT_OF_RANGE;
		
		for (ProximityState proximityState : values()) {
			if (proximityState.getCode() == code) {
				state = proximityState;
				break;
			}
		}
		
		return state;
	}
}
