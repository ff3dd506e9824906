/*
 * A search view that empties its query whenever it collapses as an action view, so it always
 * reopens blank.
 */
package com.welrelin.android.groupscan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.SearchView;

public class PeersSearchView extends SearchView {
	public PeersSearchView(Context context) {
		super(context);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onActionViewCollapsed() {
		// Clear the query when the search view is collapsed.
		setQuery("", false);
		super.onActionViewCollapsed();
	}
}
