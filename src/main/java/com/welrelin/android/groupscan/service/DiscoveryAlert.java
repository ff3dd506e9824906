package com.welrelin.android.groupscan.service;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

/** Providing play sound alert. */
public class DiscoveryAlert {
	// context used to read preferences and system services
	private Context mContext;
	
	public DiscoveryAlert(Context context) {
		mContext = context;
	}
	
	/**
	 * Sound and vibration are controlled by separate preferences, so either, both or neither may
	 * run.
	 */
	public void play() {
		if (isPlaySound()) {
			 // preparing for playing a sound alert when a device is discovered
			String discoveryRingtone = PreferenceManager.getDefaultSharedPreferences(mContext).getString("notifications_discovery_ringtone", ""); 
			// Uses an empty URI string when no ringtone preference exists. getRingtone returns
			// null for an unset, silent or removed sound, and then nothing is played.
			final Ringtone ringtone= RingtoneManager.getRingtone(mContext, Uri.parse(discoveryRingtone));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		
		if (isVibrate()) {
			Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			// Waits 100 ms, vibrates 100 ms, waits 100 ms. A repeat index of -1 plays the pattern
			// once.
			long[] pattern = { 100, 100, 100 };
			v.vibrate(pattern, -1);
		}
	}
	
	public boolean isPlaySound() {
    	return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("notifications_discovery_alert", false);
	}
	
	public boolean isVibrate() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("notifications_discovery_vibrate", false);
	}
	
	public boolean isEnabled() {
		return isVibrate() || isPlaySound();
	}
}
