/*
 * Shows one peer's recorded locations on a map. The peer and the group tab position arrive as
 * extras and are passed back when navigating up to PeerDetailActivity. The map is drawn once, on
 * the first onCreate or onResume in which the fragment returns a map. Each location point becomes
 * a colored marker joined by a gray geodesic line, and the camera is centred on the last point.
 * Menu actions share the peer's history as text or ask to clear it, and a confirmed clear wipes
 * what was drawn.
 */
package com.welrelin.android.groupscan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.welrelin.android.groupscan.billing.Proverka;
import com.welrelin.android.groupscan.fragments.ClearLocationDialogFragment;
import com.welrelin.android.groupscan.fragments.OnDialogDoneListener;
import com.welrelin.android.groupscan.map.MarkerColor;
import com.welrelin.android.groupscan.model.LocationPoint;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.share.ShareContentBuilder;

import java.util.List;

public class MapPeerDetailActivity extends FragmentActivity implements OnDialogDoneListener {

	private GoogleMap mMap;
	/**
	 * Read from the peer_data extra. setUpMap and both menu actions dereference it, so the
	 * activity needs that extra to be present.
	 */
	private Peer mPeer;

	/**
	 * Defaults to 0 when the extra is absent and is used only when navigating up.
	 */
	private int mGroupTabPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_google);
		// Show the Up button in the action bar.
		setupActionBar();
		Intent inIntent = getIntent();
		mPeer = inIntent.getParcelableExtra("peer_data");
		mGroupTabPosition = inIntent.getIntExtra(
				"group_tab_position", 0);
		setUpMapIfNeeded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retried here because getMap can return null before the map is ready; once mMap is set,
		// this call does nothing.
		setUpMapIfNeeded();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Navigate up to the
			// peer detail screen, passing the peer and group tab back.
			Intent upIntent = new Intent(this, PeerDetailActivity.class);
			upIntent.putExtra("peer_data", mPeer);
			upIntent.putExtra("group_tab_position",
					mGroupTabPosition);

			// The peer and tab position are attached again so that the parent screen can be
			// rebuilt with the same data.
			NavUtils.navigateUpTo(this, upIntent);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Sets up the map if it has not already been instantiated. This ensures
	 * that {@link #setUpMap()} is only called once, when {@link #mMap} is not
	 * null. Also called from {@link #onResume()} in case the map was not
	 * available during {@link #onCreate(Bundle)}.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Adds the peer's recorded locations as markers joined by a line and moves
	 * the camera to the last one.
	 * 
	 * This should only be called once and when we are sure that {@link #mMap}
	 * is not null.
	 */
	private void setUpMap() {
		Proverka proverka = new Proverka(getApplicationContext());
		// Read once before the loop, so the point limit stays fixed for the whole drawing.
		final boolean unlocked = proverka.isUnlocked();

		Locations locations = new Locations(this);
		int i = 0;

		MarkerColor markerColor = new MarkerColor();
		LocationPoint locationPoint;
		String address = mPeer.getAddress();
		// obtain the peer's location points from the database
		List<LocationPoint> locationPoints = locations
				.getPeerLocationPoints(address);

		PolylineOptions line = new PolylineOptions().width(5).color(Color.GRAY)
				.geodesic(true);
		// Each point extends the line and adds a marker whose hue MarkerColor derives from that
		// point's date.
		for (LocationPoint lp : locationPoints) {
			line.add(lp.asLatLng());
			mMap.addMarker(new MarkerOptions()
					.position(lp.asLatLng())
					.snippet(lp.getDateFormatted() + "")
					.title(mPeer.getName())
					.icon(BitmapDescriptorFactory.defaultMarker(markerColor
							.getHue(lp.getDate()))));
			// The check runs after the marker is added, so the free version stops after the 11th
			// marker (i becomes 11, and 11 > 10); the line gets the same 11 points.
			i++;
			// free version shows a limited number of points
			if (!unlocked && i > 10) {
				break;
			}
		}
		// Added even for an empty list, in which case it draws nothing.
		mMap.addPolyline(line);
		if (locationPoints.isEmpty()) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.msg_map_no_recorded_locations_found),
					Toast.LENGTH_LONG).show();
		} else {
			// In the free version this toast appears for every non-empty history, including one
			// with 11 points or fewer.
			if (!unlocked) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.free_version_location_history_limit),
						Toast.LENGTH_LONG).show();
			}
			// get the last one drawn and show it
			locationPoint = locationPoints.get(i - 1);
			// The camera target is the last point drawn (the 11th in the free version), at zoom 15.5.
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(locationPoint.asLatLng()) // Sets the center of the
														// map
					.zoom(15.5f) // Sets the zoom
					.build(); // Creates a CameraPosition from the builder
			mMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_peer_detail, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_item_share:
			//check if sharing is allowed
			Proverka proverka = new Proverka(getApplicationContext());
			// The free version refuses sharing entirely and opens the unlock screen instead.
			if (!proverka.isUnlocked()) {
				Toast.makeText(
						this,
						R.string.free_version_share_location_history_limit,
						Toast.LENGTH_LONG).show();
				// open unlock activity
				startActivity(new Intent(this, UnlockActivity.class));
				break;
			}
			//get built share content, create intent and launch share activity
			startShareIntent();
			break;
		case R.id.menu_item_peer_location_clear:
			// Deletes all locations for this peer
			ClearLocationDialogFragment confirmClearFragment = ClearLocationDialogFragment
					.newInstance(mPeer.getAddress(), mPeer.getName(), this);
			// The dialog is given this activity as its listener, so its outcome returns through
			// onDialogDone.
			confirmClearFragment.show(getSupportFragmentManager(),
					"ClearLocationTag");
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (!cancelled) {
			// Removes every marker and the line. mMap stays non-null, so setUpMapIfNeeded will not
			// redraw the map on resume.
			mMap.clear();
		}
	}

	private void startShareIntent() {
		ShareContentBuilder contentBuilder = new ShareContentBuilder(this);
		// The body text is built by ShareContentBuilder from the peer object.
		startActivity(contentBuilder.getShareChooserIntent(contentBuilder.getTextForPeer(mPeer)));
	}
}
