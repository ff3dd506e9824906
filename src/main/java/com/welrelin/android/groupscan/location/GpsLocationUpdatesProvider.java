/*
 * Listens for GPS fixes and keeps only the newest one. startTracking registers this object with
 * the LocationManager, and stopTracking and shutdown unregister it. Callers read the fix through
 * getLastWaypoint.
 */
package com.welrelin.android.groupscan.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the newest GPS fix while tracking is on.
 */
public class GpsLocationUpdatesProvider implements LocationListener {

	private final LocationManager mLocationManager;
	private Location mLastWaypoint;

	public GpsLocationUpdatesProvider(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void startTracking() {
		// A minimum time and distance of zero ask for every fix the GPS provider produces. Without
		// the location permission the call throws SecurityException.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	public void stopTracking() {
		// After removal, mLastWaypoint still holds the last fix received.
		mLocationManager.removeUpdates(this);
	}

	public void shutdown() {
		stopTracking();
	}

	/** The newest fix, or null before the first. */
	public Location getLastWaypoint() {
		return mLastWaypoint;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Replaces the previous fix; earlier ones are not kept.
		mLastWaypoint = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
