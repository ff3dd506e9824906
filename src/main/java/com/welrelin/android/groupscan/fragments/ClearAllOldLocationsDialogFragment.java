package com.welrelin.android.groupscan.fragments;

import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.provider.Locations;

/**
 * Confirmation dialog that prunes the location history of all peers to the newest 500 rows.
 */
public class ClearAllOldLocationsDialogFragment extends ClearLocationDialogFragment {

	@Override
	protected CharSequence getTitle() {
		return getString(R.string.clear_all_old_locations_dialog_title);
	}

	@Override
	protected int getMessageId() {
		return R.string.clear_all_old_locations_dialog_message;
	}

	@Override
	protected void clearLocationHistory(Locations locations) {
		locations.deleteAllExceptLast500();
	}
}
