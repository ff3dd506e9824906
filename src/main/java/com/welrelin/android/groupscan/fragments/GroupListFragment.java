/*
 * List of groups with a context menu to add, delete and toggle discovery alerts on them.
 * GroupListAdapter supplies the rows; each change reloads its groups and refreshes the list.
 * Adding opens AddGroupDialogFragment with this fragment as target, and the new group is created
 * in onDialogDone. A broadcast receiver, registered on the activity with the view and removed with
 * it, recounts in-range peers per group after each scan update. Tapping a row opens
 * GroupsPagerActivity at that position.
 */
package com.welrelin.android.groupscan.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.Toast;

import com.welrelin.android.groupscan.GroupsPagerActivity;
import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.UnlockActivity;
import com.welrelin.android.groupscan.adapters.GroupListAdapter;
import com.welrelin.android.groupscan.billing.Proverka;
import com.welrelin.android.groupscan.cache.GroupDiscoveryAlertCache;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.GroupsTableMetaData;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Peers;

import java.util.List;

public class GroupListFragment extends ListFragment implements
		OnDialogDoneListener {
	
	/**
	 * Created anew in each onCreateView; onResume and the receiver rely on it being set.
	 */
	GroupListAdapter groupListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("GroupListFragment", "onCreateView() invoked.");
		groupListAdapter = new GroupListAdapter(getActivity());
		setListAdapter(groupListAdapter);
		// Registered on the activity each time the view is created, and unregistered in
		// onDestroyView.
		registerReceiver();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("GroupListFragment", "onActivityCreated() invoked.");
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v("GroupListFragment", "onResume() invoked.");
		groupListAdapter.notifyDataSetChanged();
		Log.v("GroupListFragment", "onResume() --->notifyDataSetChanged");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	   super.onListItemClick(l, v, position, id);
	   Intent intent = new Intent(getActivity(), GroupsPagerActivity.class); 
	   // The list position is passed as the tab position, so the list order is expected to match
	   // the pager's tab order.
	   intent.putExtra("group_tab_position", position);
	   startActivity(intent);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.v("GroupListFragment", "---> onViewCreated()");
		super.onViewCreated(view, savedInstanceState);
		Log.v("GroupListFragment", ">-#-<- registering for context menu");
		registerForContextMenu(getListView());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selections can reach every fragment, so only the one visible to the user
		// acts on it.
		if(getUserVisibleHint()) {
			Log.v("GroupListFragment", "---> onContextItemSelected(): " + item.getTitle());
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			
			if (item.getItemId() == R.id.group_list_context_menu_add_new) {
				Proverka verifier = new Proverka(getActivity());
				// Without an unlock, more than two existing groups blocks adding: for example with
				// three groups the toast shows and UnlockActivity starts instead of the dialog.
				if (!verifier.isUnlocked()) {
					Groups groups = new Groups(getActivity());
					groups.loadFromDb();
					if (groups.getCount() > 2) {
						Toast.makeText(getActivity(), R.string.free_version_add_group_limit, Toast.LENGTH_LONG).show();
						startActivity(new Intent(getActivity(), UnlockActivity.class));
						return super.onContextItemSelected(item);
					} 
				} 
				showPromptFragment();
			} else if (item.getItemId() == R.id.group_list_context_menu_set_dicovery_alert) {
				// The adapter row id is the group id; info is read only for these branches, not
				// for add.
				setGroupDiscoveryAlert(info.id, true);
				notifyAdaptersDataSetChanged();
			} else if (item.getItemId() == R.id.group_list_context_menu_cancel_dicovery_alert) {
				setGroupDiscoveryAlert(info.id, false);
				notifyAdaptersDataSetChanged();
			} else if (item.getItemId() == R.id.group_list_context_menu_delete) {
				deleteGroupById(info.id);
				notifyAdaptersDataSetChanged();
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Reloading before notifying is needed, since notify alone redraws from the adapter's old
	 * group data.
	 */
	private void notifyAdaptersDataSetChanged() {
		groupListAdapter.reloadGroups();
		groupListAdapter.notifyDataSetChanged();
	}

	private void showPromptFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		AddGroupDialogFragment.newInstance(
				getResources().getString(R.string.add_group_dialog_prompt), getResources()
						.getString(R.string.add_group_dialog_title), this)
				.show(ft, "AddGroupTag");
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		Log.v("GroupListFragment", "---> onViewCreated()");
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		MenuInflater inflater = getActivity().getMenuInflater();
		// Row id converted to a string to look the group up by id in the adapter's groups.
		String itemGroupId = info.id + "";
		Group group = groupListAdapter.getGroups().getGroupById(itemGroupId);
		menu.setHeaderTitle(group.getName());
		// Group id "1" gets its own menu pair; alert state picks the on or off variant.
		if ("1".equals(group.getId())) {
			if (group.isDiscoveryAlert()) {
				inflater.inflate(R.menu.group_list_context_menu_unknown_alert_on, menu);
			} else {
				inflater.inflate(R.menu.group_list_context_menu_unknown_alert_off, menu);
			}
		} else {
			if (group.isDiscoveryAlert()) {
				inflater.inflate(R.menu.group_list_context_menu_alert_on, menu);
			} else {
				inflater.inflate(R.menu.group_list_context_menu_alert_off, menu);
			}
		}
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// A non-cancelled result from AddGroupDialogFragment always carries non-empty text, so
		// message is used as the new group name.
		if (!cancelled) {
			Groups groups = new Groups(getActivity());
			groups.addNewGroup(message.toString());
			notifyAdaptersDataSetChanged();
		}
	}
	
	private void deleteGroupById(long id) {
		String groupId = Long.toString(id);
		Peers peers = new Peers(getActivity());
		List<Peer> list = peers.getListByGroup(groupId);
		// A group still holding peers is not deleted; the user gets a toast instead.
		if (list.isEmpty()) {
			Log.v("GroupListFragment", "{db} deleting Group with id: " + id);
			ContentResolver cr = getActivity().getContentResolver();
			// Deletion goes through the content provider with the group id appended to the groups
			// table URI.
			Uri uri = Uri.withAppendedPath(GroupsTableMetaData.CONTENT_URI, groupId);
			cr.delete(uri, null, null);	
		} else {
			Toast.makeText(getActivity(), R.string.msg_unable_delete_non_empty_group, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setGroupDiscoveryAlert(long id, boolean enableAlert) {
		String groupId = Long.toString(id);
		Groups groups = new Groups(getActivity());
		// The database change comes first, then the alert cache is rebuilt from the peers of this
		// group, or cleared when disabling.
		groups.updateExclusiveDiscoveryAlert(groupId, enableAlert);
		
		GroupDiscoveryAlertCache.INSTANCE.update(getActivity(), enableAlert, groupId);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void registerReceiver() {
		Log.d("GroupListFragment", "registering BT scan result receiver...");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrelin.android.groupscan.UPDATED_SCAN_RESULT");
		getActivity().registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * On each UPDATED_SCAN_RESULT broadcast, recomputes the cached in-range peer counts and
	 * redraws rows without reloading the groups.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("GroupListFragment.BroadcastReceiver", "onReceive()");
			Groups groups = new Groups(getActivity());
			groups.updateCachedPeersInRangeCount();
			groupListAdapter.notifyDataSetChanged();
		}
	};

}
