/*
 * Stores an unchangeable timestamp with a latitude and longitude. It is built directly or from an
 * Android Location, and can be turned into a Maps LatLng or a formatted date string.
 */
package com.welrelin.android.groupscan.model;

import android.location.Location;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.MoreObjects;

public class LocationPoint {
	
	private final long date;
	private final double lat;
	private final double lng;
	
	public LocationPoint(long date, double lat, double lng) {
		this.date = date;
		this.lat = lat;
		this.lng = lng;
	}

	public long getDate() {
		return date;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public LatLng asLatLng() {
		return new LatLng(lat, lng);
	}
	
	/**
	 * Returns null for a null Location instead of throwing; otherwise the Location's fix time, in
	 * epoch milliseconds, becomes date.
	 */
	public static LocationPoint parse(Location location) {
		LocationPoint point = null;
		if (location != null) {
			point = new LocationPoint(location.getTime(), 
					location.getLatitude(), location.getLongitude());
		}
		return point;
	}

	public CharSequence getDateFormatted() {
		// Uses a 12-hour clock with an AM/PM marker, followed by month, day and year.
		return DateFormat.format("hh:mm a, MMM dd yyyyy", date);
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("date", date)
			.add("lat", lat)
			.add("lng", lng)
			.toString();
	}
}
