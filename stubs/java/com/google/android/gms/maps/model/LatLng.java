/*
 * Stand-in for the Google Maps Android API, which is not served here: only the members that
 * MapPeerDetailActivity and LocationPoint call. It draws no map; SupportMapFragment shows a plain
 * TextView in which GoogleMap writes what was drawn.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
