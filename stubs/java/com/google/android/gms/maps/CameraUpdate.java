/*
 * Stand-in for the Google Maps Android API, which is not served here: only the members that
 * MapPeerDetailActivity and LocationPoint call. It draws no map; SupportMapFragment shows a plain
 * TextView in which GoogleMap writes what was drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
