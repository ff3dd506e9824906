/*
 * Stand-in for the Google Maps Android API, which is not served here: only the members that
 * MapPeerDetailActivity and LocationPoint call. It draws no map; SupportMapFragment shows a plain
 * TextView in which GoogleMap writes what was drawn.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

	private final TextView mView;

	GoogleMap(TextView view) {
		mView = view;
	}

	public void addMarker(MarkerOptions options) {
		draw("marker " + options.title + " | " + options.snippet + " | " + text(options.position)
				+ " | hue " + options.icon.hue);
	}

	public void addPolyline(PolylineOptions options) {
		draw("line of " + options.points.size() + " points");
	}

	public void moveCamera(CameraUpdate update) {
		draw("camera on " + text(update.position.target) + " zoom " + update.position.zoom);
	}

	public void clear() {
		mView.setText("");
	}

	private void draw(String line) {
		mView.append(line + "\n");
	}

	private static String text(LatLng point) {
		return point.latitude + "," + point.longitude;
	}
}
