package com.welrelin.android.groupscan.map;

import java.util.Calendar;

/**
 * Generates marker hues based on the day of the week.
 * Sunday being the first day of the week gets red (hue 0).
 */
public class MarkerColor {
    private int[] colors = {
    	0x99CC, 0xFFBB33, 0xFFFFFF00, 0xFFFF00FF, 0xAA66CC, 0x33B5E5, 0x99CC00
    };
    
    private float[] hues = {
    	0.0F, 210.0F, 30.0F, 240.0F, 180.0F, 120.0F, 60.0F
    };
    
    /**
     * One Calendar is reused and mutated on every call, so concurrent calls to getHue(long) can
     * overwrite each other's time.
     */
    private Calendar c;
    
    public MarkerColor() {
    	c = Calendar.getInstance();
    }
    
    /**
     * Returns a hue based on the day of the week of the given time.
     * 
     * @param timeInMillis milliseconds at which the hue will be based on
     * @return the hue corresponding to the day
     */
	public float getHue(long timeInMillis) {
		c.setTimeInMillis(timeInMillis);
		int day = c.get(Calendar.DAY_OF_WEEK);
		return getHue(day);
	}
	
	// day follows Calendar.DAY_OF_WEEK, where 1 is Sunday
	public float getHue(int day) {
		float hueCode = hues[0];  // Default to Sunday
		// A day outside 1..7 falls back to the Sunday hue instead of throwing.
		if (day-1 >= 0 && day-1 < hues.length) {
			hueCode = hues[day-1];
		}
		return hueCode;
	}
	
	public float getRainbowColor(int index) {
		final int TOTAL_COLORS = 12; 
		// Twelve evenly spaced hues, 30 degrees apart: index 14 gives 14 % 12 = 2, so 60.
		int idx = index % TOTAL_COLORS;
		return (360 / TOTAL_COLORS) * idx;
	}

}
