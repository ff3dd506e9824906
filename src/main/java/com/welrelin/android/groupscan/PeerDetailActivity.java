/*
 * Shows one peer's details in a PeerDetailFragment placed directly in the content view. It also
 * offers Up back to the group pager and a map of the same peer. The intent extras are the only
 * data source: they become the fragment's arguments and are copied whole to the map screen.
 */
package com.welrelin.android.groupscan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.welrelin.android.groupscan.fragments.PeerDetailFragment;

/**
 * Hosts PeerDetailFragment for the peer in the "peer_data" extra; the "group_tab_position" extra
 * leads Up back to that group's tab.
 */
public class PeerDetailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the existing fragment, so adding one again
		// would stack a second copy.
		if (savedInstanceState == null) {
			PeerDetailFragment fragment = new PeerDetailFragment();
			// the fragment reads the same extras as its arguments
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.peer_detail, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = new Intent(this, GroupsPagerActivity.class);
			// Passed on so the pager reopens at the tab the user came from, or at 0 if the extra
			// is absent.
			upIntent.putExtra("group_tab_position",
					getIntent().getIntExtra("group_tab_position", 0));
			NavUtils.navigateUpTo(this, upIntent);
			break;
		case R.id.menu_item_show_map:
			Intent mapIntent = new Intent(this, MapPeerDetailActivity.class);
			// Copies every extra of this activity, including peer_data and group_tab_position, to
			// the map screen.
			mapIntent.putExtras(getIntent());
			startActivity(mapIntent);
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}
}
