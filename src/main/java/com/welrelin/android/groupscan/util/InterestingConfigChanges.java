/*
 * Reports whether resources need reloading. It folds the current configuration into a stored copy
 * and returns true when the locale, UI mode or screen layout changed, or when the density differs
 * from the last one recorded.
 */
package com.welrelin.android.groupscan.util;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Tracks configuration changes that require reloading resources:
 * density, locale, UI mode and screen layout.
 */
public class InterestingConfigChanges {
	final Configuration mLastConfiguration = new Configuration();
	/**
	 * Starts at 0, so the first call with any nonzero density returns true.
	 */
	int mLastDensity;

	public boolean applyNewConfig(Resources res) {
		int changes = mLastConfiguration.updateFrom(res.getConfiguration());
		boolean densityChanged = (mLastDensity != res.getDisplayMetrics().densityDpi);

		if (densityChanged || (changes & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
			mLastDensity = res.getDisplayMetrics().densityDpi;
			return (true);
		}

		return false;
	}
}
