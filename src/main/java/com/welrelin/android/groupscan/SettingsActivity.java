package com.welrelin.android.groupscan;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's settings; BluetoothService and DiscoveryAlert read them from the default shared
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
