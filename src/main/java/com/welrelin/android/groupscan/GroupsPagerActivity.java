/*
 * Pages through the stored groups as swipeable tabs, each tab a list of that group's peers.
 * onCreate loads the groups from the database into mGroups once. The inner adapter reads mGroups
 * for the tab count, the titles and each tab's group id, so tab order follows the groups' tab
 * positions. The options menu acts on whichever tab is current. Share builds text for that tab,
 * and the clear item opens a confirmation dialog whose outcome comes back through onDialogDone.
 */
package com.welrelin.android.groupscan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.welrelin.android.groupscan.fragments.ClearGroupLocationDialogFragment;
import com.welrelin.android.groupscan.fragments.OnDialogDoneListener;
import com.welrelin.android.groupscan.fragments.PeerListFragment;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.share.ShareContentBuilder;

/**
 * One tab a group, in the order of Groups; each tab is a PeerListFragment of that group. Opens at
 * the "group_tab_position" extra.
 */
public class GroupsPagerActivity extends FragmentActivity implements OnDialogDoneListener {

	private ViewPager mViewPager;
	/**
	 * Must be loaded before the adapter is set in onCreate. The adapter and the menu handlers
	 * index it by tab position.
	 */
	private Groups mGroups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_pager);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mGroups = new Groups(this);
		mGroups.loadFromDb();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new GroupsPagerAdapter(getSupportFragmentManager()));
		// With no extra the pager opens at tab 0.
		mViewPager.setCurrentItem(getIntent().getIntExtra("group_tab_position", 0));
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.groups_pager, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		// Read before the switch so share and clear both act on the tab that was showing when the
		// item was picked.
		int tab = mViewPager.getCurrentItem();
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes to MainActivity however this screen was reached.
			NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
			break;
		case R.id.menu_item_share:
			ShareContentBuilder contentBuilder = new ShareContentBuilder(this);
			startActivity(contentBuilder.getShareChooserIntent(contentBuilder.getTextForTab(tab)));
			break;
		case R.id.menu_item_group_location_clear:
			// The dialog gets the tab position and the group's name. The tag identifies it in the
			// fragment manager, and its result reaches onDialogDone below.
			ClearGroupLocationDialogFragment
					.newInstance(tab, mGroups.getGroupByTabPosition(tab).getName(), this)
					.show(getSupportFragmentManager(), "ClearGroupLocationTag");
			break;
		default:
			// Items not handled here go to the superclass, and its return value is passed on.
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// Only a confirmed clear shows the toast; a cancel shows nothing. The tag and message are
		// not consulted, so any dialog of this host that reports done without cancelling shows
		// this same text.
		if (!cancelled) {
			Toast.makeText(this, R.string.msg_location_history_records_removed,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The state adapter destroys off-screen tab fragments, keeping only their saved state. It
	 * makes them again through getItem when they come back into view.
	 */
	private class GroupsPagerAdapter extends FragmentStatePagerAdapter {

		GroupsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each tab fragment is built fresh from these arguments: its group's id and its own
			// position. Anything else a tab needs must travel the same way.
			Bundle args = new Bundle();
			args.putString("group_id", mGroups.getGroupByTabPosition(position).getId());
			args.putInt("group_tab_position", position);
			PeerListFragment fragment = new PeerListFragment();
			fragment.setArguments(args);
			return fragment;
		}

		/** Makes notifyDataSetChanged recreate the tabs, so that each loads its peers anew. */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// The count comes straight from the loaded groups. After mGroups changes,
			// notifyDataSetChanged is needed before the pager sees the new count.
			return mGroups.getCount();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mGroups.getGroupByTabPosition(position).getName();
		}
	}
}
