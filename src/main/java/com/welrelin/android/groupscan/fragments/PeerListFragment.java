/*
 * Lists the peers of one group, identified by the "group_id" argument, and keeps the list current
 * through a single loader with id 0. The loader is created in onActivityCreated and told its
 * content changed on every resume and on every "UPDATED_SCAN_RESULT" broadcast, after which
 * onLoadFinished hands the new list to the adapter. A search view in the options menu filters the
 * adapter as the user types. Long-pressing a peer opens a context menu to move it to another group
 * through a dialog, whose result returns via onDialogDone, or to remove it. Both paths end by
 * refreshing the group cache and the pager's adapter.
 */
package com.welrelin.android.groupscan.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelin.android.groupscan.GroupsPagerActivity;
import com.welrelin.android.groupscan.PeerDetailActivity;
import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.adapters.PeerListAdapter;
import com.welrelin.android.groupscan.cache.GroupDiscoveryAlertCache;
import com.welrelin.android.groupscan.loaders.ListItemsLoader;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.provider.Peers;
import com.welrelin.android.groupscan.view.PeersSearchView;

import java.util.Collections;
import java.util.List;

public class PeerListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<Peer>>, SearchView.OnCloseListener,
		SearchView.OnQueryTextListener, OnDialogDoneListener {

	private PeerListAdapter peerListAdapter;
	private ListItemsLoader listItemsLoader;
	/**
	 * Read from the arguments in onCreateView; used to build the loader and to pick which context
	 * menu to inflate.
	 */
	private String mGroupId;
	private int mGroupTab; // tab index, passed on to the detail activity
	private SearchView mSearchView;
	/**
	 * Current search text, or null when the search field is empty.
	 */
	String mCurFilter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v("PeerListFragment", "onAttach() invoked.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("PeerListFragment", "onCreate() invoked.");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("PeerListFragment", "onCreateView() invoked.");
		// Arguments are read here, before onActivityCreated calls initLoader, because
		// onCreateLoader needs mGroupId.
		mGroupId = getArguments().getString("group_id");
		mGroupTab = getArguments().getInt("group_tab_position");

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("PeerListFragment", "onActivityCreated() invoked.");

		peerListAdapter = new PeerListAdapter(getActivity());
		setListAdapter(peerListAdapter);
		// Matched by the unregisterReceiver call in onDestroyView.
		registerReceiver();

		setEmptyText(getResources().getString(R.string.list_empty));
		
		setHasOptionsMenu(true); // needed for the options menu callbacks on
									// fragment level

		// Start out with a progress indicator.
		setListShown(false);

		// Initialize a Loader with id 0. If the Loader with this id already
		// exists, then the LoaderManager will reuse the existing Loader.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v("PeerListFragment", "onStart() invoked.");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("PeerListFragment", "onResume() invoked.");

		// loader will reload data upon resuming because of this
		getLoaderManager().getLoader(0).onContentChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("PeerListFragment", "onPause() invoked.");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("PeerListFragment", "onStop() invoked.");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Unregisters the same receiver instance registered in onActivityCreated; the platform
		// throws IllegalArgumentException for a receiver that is not registered.
		getActivity().unregisterReceiver(receiver);
		Log.v("PeerListFragment", "onDestroyView() invoked.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("PeerListFragment", "onDestroy() invoked.");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.v("PeerListFragment", "onDetach() invoked.");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Peer peer = peerListAdapter.getItem(position);
		Intent detailIntent = new Intent(this.getActivity(),
				PeerDetailActivity.class);
		// This is the same key PeerDetailFragment reads its peer from. The tab index read in
		// onCreateView is passed through unchanged.
		detailIntent.putExtra("peer_data", peer);
		detailIntent.putExtra("group_tab_position", mGroupTab);
		startActivity(detailIntent);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Called when the action bar search text has changed. Update
		// the search filter and filter the adapter with it.
		mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
		// An empty field becomes a null filter, so clearing the search passes null to the
		// adapter's filter.
		peerListAdapter.getFilter().filter(mCurFilter);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Don't care about this.
		return true;
	}

	@Override
	public boolean onClose() {
		if (!TextUtils.isEmpty(mSearchView.getQuery())) {
			// Setting a null query with submit true fires onQueryTextChange with empty text, which
			// resets the filter to null, and onQueryTextSubmit, which ignores it. Returning true
			// tells the search view not to run its own default close handling.
			mSearchView.setQuery(null, true);
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The search item must already be in the menu. A new search view is built each time the
		// menu is created.
		MenuItem searchItem = menu.findItem(R.id.menu_item_search);
		searchItem.setVisible(true);
		setSearchView();
		searchItem.setActionView(mSearchView);
	}
	
	public void setSearchView() {
		// Set up the search view for peers
		mSearchView = new PeersSearchView(getActivity());
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
		mSearchView.setIconifiedByDefault(true);
		
		// change text color to white
		int id = mSearchView.getContext()
			    .getResources()
			    .getIdentifier("android:id/search_src_text", null, null);
			TextView textView = (TextView) mSearchView.findViewById(id);
			textView.setTextColor(Color.WHITE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.v("PeerListFragment", "---> onViewCreated()");
		super.onViewCreated(view, savedInstanceState);
		// Register the ListView for Context menu
		Log.v("PeerListFragment", ">-#-<- registering for context menu");
		// Without this registration, long-pressing a row would not call onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are delivered to each attached fragment, so with several pages
		// alive only the one the user sees acts on them.
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			Log.v("PeerListFragment", "---> onContextItemSelected(): "
					+ "itemTitle=" + item.getTitle() + ", id=" + info.id
					+ ", position=" + info.position);

			// make sure that the selected position is still within the adapter data
			if (info.position < peerListAdapter.getCount()) {

				Peer peer = peerListAdapter.getItem(info.position);

				// add to another group
				if (item.getItemId() == R.id.peer_list_context_menu_move_to_group_item) {
					Log.v("PeerListFragment", "move to group selected");
					showAddPeerToGroupFragment(peer.clone());
				}
				// remove from group
				else if (item.getItemId() == R.id.peer_list_context_menu_remove_from_group) {
					Log.v("PeerListFragment", "remove from group");
					// Location history and the peer record are both deleted by the peer's address;
					// then group counts and the adapters are refreshed.
					deletePeerLocationHistory(peer);
					deletePeer(peer);
					updateGroupsCache();
					notifyAdaptersDataSetChanged();
				}
			}
			// otherwise tell the user that the data has changed
			else {
				Toast.makeText(getActivity(), R.string.msg_list_data_changed,
						Toast.LENGTH_LONG).show();
			}
		}
		return super.onContextItemSelected(item);
	}

	private void deletePeer(Peer peer) {
		Peers peers = new Peers(getActivity());
		peers.deleteByAddress(peer.getAddress());
	}

	private void deletePeerLocationHistory(Peer peer) {
		Locations locations = new Locations(getActivity());
		locations.deleteByAddress(peer.getAddress());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.v("PeerListFragment", "---> onViewCreated() view.getTag():"
				+ v.getTag());
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();

		// group id "1" is the unknown group
		if ("1".equals(mGroupId)) {
			inflater.inflate(R.menu.peer_list_context_menu_unknown, menu);
		} else {
			inflater.inflate(R.menu.peer_list_context_menu, menu);
		}

		// set context menu header
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header uses the long-pressed peer's name, falling back to a generic title when the
		// adapter returns no item.
		Peer peer = peerListAdapter.getItem(info.position);
		if (peer == null) {
			menu.setHeaderTitle(R.string.peer_list_context_menu_header);
		} else {
			menu.setHeaderTitle(peer.getName());
		}
	}

	@Override
	public Loader<List<Peer>> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored: only loader 0 is created, and it is scoped to this
		// fragment's group.
		listItemsLoader = new ListItemsLoader(getActivity(), mGroupId);
		return listItemsLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<Peer>> loader, List<Peer> data) {
		Log.v("PeerListFragment", "onLoadFinished() data=" + data.toString());
		peerListAdapter.setData(data);
		peerListAdapter.notifyDataSetChanged();

		// Animates only while resumed. A load that finishes before the fragment is resumed shows
		// the list without animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Peer>> loader) {
		Log.v("PeerListFragment",
				"onLoaderReset() - Clear the data in the adapter");
		// An empty list keeps the adapter from holding the loader's old data after a reset.
		peerListAdapter.setData(Collections.<Peer> emptyList());
		peerListAdapter.notifyDataSetChanged();
	}

	private void registerReceiver() {
		Log.d("PeerListFragment", "registering BT scan result receiver...");

		// reload the list whenever an updated scan result is broadcast
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrelin.android.groupscan.UPDATED_SCAN_RESULT");
		// Only this action triggers reloads through the receiver.
		getActivity().registerReceiver(receiver, intentFilter);
	}

	/**
	 * Created once with the fragment so that register and unregister use the same instance. Each
	 * broadcast asks loader 0 to reload.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("PeerListFragment.BroadcastReceiver", "onReceive()");
			getLoaderManager().getLoader(0).onContentChanged();
		}
	};

	private void showAddPeerToGroupFragment(Peer peer) {
		// Passing this fragment as the listener routes the dialog's outcome back to onDialogDone.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// Create and show the dialog.
		AddPeerToGroupDialogFragment.newInstance(
				getResources().getString(R.string.add_peer_to_group_dialog_title),
				peer, this).show(ft, "AddPeerToGroupTag");
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		Log.v("PeerListFragment", "onDialogDone() : message=" + message + " cancelled="+cancelled);
		
		// The tag and message are not used; only a dialog that was not cancelled triggers the
		// refresh.
		if (!cancelled) {
			// update group cache and notify adapters that the data has changed
			updateGroupsCache();
			notifyAdaptersDataSetChanged();
		}
	}
	
	private void updateGroupsCache() {
		Groups groups = new Groups(getActivity());
		// Recounts the cached peers-in-range figure for groups, then re-initialises the shared
		// GroupDiscoveryAlertCache. Both run after each move or removal.
		groups.updateCachedPeersInRangeCount();
		
		// re-init group discovery cache to do calculations about new group discoveries
		GroupDiscoveryAlertCache.INSTANCE.init(getActivity());
	}
	
	private void notifyAdaptersDataSetChanged() {
		// notify adapters
		peerListAdapter.notifyDataSetChanged();
		
		// get view pager
		GroupsPagerActivity groupsPagerActivity = (GroupsPagerActivity) getActivity();
		// The cast requires the host activity to be a GroupsPagerActivity. Refreshing the pager
		// adapter lets the other group pages reflect the move or removal.
		groupsPagerActivity.getViewPager().getAdapter().notifyDataSetChanged();
	}
}
