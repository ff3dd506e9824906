/*
 * Stand-in for the Google Maps Android API, which is not served here: only the members that
 * MapPeerDetailActivity and LocationPoint call. It draws no map; SupportMapFragment shows a plain
 * TextView in which GoogleMap writes what was drawn.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		mMap = new GoogleMap(view);
		return view;
	}

	/** Null until the fragment has its view, as the real map is null until it is ready. */
	public GoogleMap getMap() {
		return mMap;
	}
}
