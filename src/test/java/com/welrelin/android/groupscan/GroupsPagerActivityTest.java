/*
 * Tests the group pager end to end. It covers opening at a tab from the main list, loaders
 * delivering each tab's peers with their scan state, search, moving and removing peers, the detail
 * and map screens, sharing, and clearing a group's history. Each test seeds stored peers and one
 * scan through friendsAndAStranger, then drives the UI and checks both the lists shown and the
 * database.
 */
package com.welrelin.android.groupscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;

import com.welrelin.android.groupscan.fragments.PeerListFragment;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.model.ProximityState;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.provider.Peers;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GroupsPagerActivityTest extends AppTestCase {

	/**
	 * Opens the pager with the tab in its intent and lets queued work run.
	 */
	private GroupsPagerActivity openAtTab(int tab) {
		Intent intent = new Intent(app, GroupsPagerActivity.class).putExtra("group_tab_position", tab);
		GroupsPagerActivity pager = Robolectric.buildActivity(GroupsPagerActivity.class, intent).setup().get();
		idle();
		return pager;
	}

	private static PeerListFragment tab(GroupsPagerActivity activity, int position) {
		ViewPager pager = activity.getViewPager();
		// instantiateItem returns the fragment the adapter already holds for that position, or
		// makes one. Repeated calls therefore read the same tab.
		return (PeerListFragment) pager.getAdapter().instantiateItem(pager, position);
	}

	private static String peersOf(PeerListFragment tab) {
		StringBuilder sb = new StringBuilder();
		// A tab whose list adapter is not set yet reads as empty. Each peer adds "name STATE;",
		// for example "Alice IN_RANGE;".
		for (int i = 0; tab.getListAdapter() != null && i < tab.getListAdapter().getCount(); i++) {
			Peer peer = (Peer) tab.getListAdapter().getItem(i);
			sb.append(peer.getName()).append(' ').append(peer.getProximityState()).append(';');
		}
		return sb.toString();
	}

	/** Waits for the tab's loader to deliver these peers. */
	private static void assertPeers(final GroupsPagerActivity activity, final int position, final String expected)
			throws Exception {
		waitFor(() -> expected.equals(peersOf(tab(activity, position))));
		// Asserted again after waitFor, so a time-out fails showing both the expected and the
		// actual string.
		assertEquals(expected, peersOf(tab(activity, position)));
	}

	/** Alice is in range and Carol is not, both Friends; Bob is a stranger in range. */
	private void friendsAndAStranger() {
		// Group "2" is Friends at tab 1; tab 0 is the unknown group "1".
		savePeer("Alice", ALICE, "2");
		savePeer("Carol", CAROL, "2");
		startService();
		// Bob is not saved, so he appears only in the unknown tab, under his device name.
		scanCycle(device(ALICE, "alice-phone", PHONE), device(BOB, "bob-laptop", LAPTOP));
	}

	@Test
	public void tabsListTheirGroupsPeersAndSearchKeepsMatchingNames() throws Exception {
		friendsAndAStranger();
		// Clicking row 1 with id 2 picks Friends, and the pager built from the started intent
		// should open there.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.group_list)).getListView()
				.performItemClick(null, 1, 2);
		GroupsPagerActivity activity = Robolectric.buildActivity(GroupsPagerActivity.class, nextStartedActivity(main))
				.setup().get();
		assertEquals(1, activity.getViewPager().getCurrentItem());
		// Two tabs: the unknown group and Friends.
		assertEquals(2, activity.getViewPager().getAdapter().getCount());
		assertEquals("Friends", activity.getViewPager().getAdapter().getPageTitle(1));
		assertPeers(activity, 1, "Alice IN_RANGE;Carol OUT_OF_RANGE;");
		assertPeers(activity, 0, "bob-laptop IN_RANGE;");

		// This cycle finds only Carol, so Alice moves to JUST_LEFT_RANGE and Carol comes into
		// range.
		scanCycle(device(CAROL, "carol-phone", PHONE));
		assertPeers(activity, 1, "Alice JUST_LEFT_RANGE;Carol IN_RANGE;");

		Menu menu = optionsMenu(activity);
		assertTrue(menu.findItem(R.id.menu_item_search).isVisible());
		((SearchView) menu.findItem(R.id.menu_item_search).getActionView()).setQuery("AR", false);
		// "AR" matches Carol case-insensitively but not Alice.
		assertPeers(activity, 1, "Carol IN_RANGE;");
		// a rescan keeps the search
		scanCycle(device(CAROL, "carol-phone", PHONE));
		assertPeers(activity, 1, "Carol IN_RANGE;");
		((SearchView) menu.findItem(R.id.menu_item_search).getActionView()).setQuery("", false);
		// With the search cleared both peers show again. After two cycles without her, Alice reads
		// OUT_OF_RANGE.
		assertPeers(activity, 1, "Alice OUT_OF_RANGE;Carol IN_RANGE;");
	}

	@Test
	public void peersAreMovedToAGroupOrRemovedWithTheirHistory() throws Exception {
		friendsAndAStranger();
		addLocation(ALICE, 1000, 1, 1);
		addLocation(CAROL, 1000, 3, 3);
		GroupsPagerActivity activity = openAtTab(0);
		assertPeers(activity, 0, "bob-laptop IN_RANGE;");
		// Row 0 of the unknown tab is Bob. The move dialog should prefill his device name and the
		// Friends group.
		selectContextItem(activity, R.id.peer_list_context_menu_move_to_group_item, 0, 0);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddPeerToGroupTag");
		EditText name = (EditText) dialog.getView().findViewById(R.id.input_text);
		assertEquals("bob-laptop", name.getText().toString());
		assertEquals("Friends", ((Spinner) dialog.getView().findViewById(R.id.group_list_spinner)).getSelectedItem());
		name.setText("Bob");
		// Saving stores Bob under the new name in group "2", so he leaves the unknown tab.
		dialog.getView().findViewById(R.id.btn_save).performClick();
		idle();
		Peer bob = new Peers(app).findPeerByAddress(BOB);
		assertEquals("Bob", bob.getName());
		assertEquals("2", bob.getGroupId());
		assertPeers(activity, 0, "");

		activity.getViewPager().setCurrentItem(1);
		// Bob is now listed in Friends and stays in range from the earlier scan.
		assertPeers(activity, 1, "Alice IN_RANGE;Bob IN_RANGE;Carol OUT_OF_RANGE;");
		// Removing row 0 deletes Alice and her location rows but leaves Carol's.
		selectContextItem(activity, R.id.peer_list_context_menu_remove_from_group, 0, 0);
		assertNull(new Peers(app).findPeerByAddress(ALICE));
		assertTrue(new Locations(app).getPeerLocationPoints(ALICE).isEmpty());
		assertEquals(1, new Locations(app).getPeerLocationPoints(CAROL).size());
		// Alice, no longer a peer, is a stranger in range again
		assertPeers(activity, 0, "alice-phone IN_RANGE;");
	}

	@Test
	public void peerRowOpensDetailAndItsMenuTheMap() throws Exception {
		friendsAndAStranger();
		addLocation(ALICE, 1000, 48.1, 11.5);
		GroupsPagerActivity activity = openAtTab(1);
		assertPeers(activity, 1, "Alice IN_RANGE;Carol OUT_OF_RANGE;");
		PeerListFragment friends = tab(activity, 1);
		// Row 0 is Alice, and the click should start PeerDetailActivity.
		friends.getListView().performItemClick(null, 0, 0);
		Intent detailIntent = nextStartedActivity(friends.getActivity());
		assertEquals(PeerDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

		PeerDetailActivity detail = Robolectric.buildActivity(PeerDetailActivity.class, detailIntent).setup().get();
		idle();
		String screen = textOf(detail.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Alice\nAlice-device\n" + ALICE + "\nFriends\n"));
		// -60 is the RSSI that scanCycle reports for every device.
		assertTrue(screen, screen.contains("-60\nPHONE_SMART"));

		shadowOf(detail).clickMenuItem(R.id.menu_item_show_map);
		Intent mapIntent = nextStartedActivity(detail);
		// The tab position travels from the pager through the detail intent to the map intent.
		assertEquals(1, mapIntent.getIntExtra("group_tab_position", -1));
		MapPeerDetailActivity map = Robolectric.buildActivity(MapPeerDetailActivity.class, mapIntent).setup().get();
		String drawn = textOf(map.findViewById(android.R.id.content));
		// The map's text should name Alice's marker and put the camera on her one stored location.
		assertTrue(drawn, drawn.startsWith("marker Alice | "));
		assertTrue(drawn, drawn.contains("camera on 48.1,11.5"));
	}

	@Test
	public void groupIsSharedAsTextAndItsHistoryCleared() throws Exception {
		friendsAndAStranger();
		// Dave is in group "1", outside Friends, so his history must survive clearing Friends.
		savePeer("Dave", "00:11:22:33:44:04", "1");
		addLocation(ALICE, 1000, 1, 1);
		addLocation(CAROL, 1000, 3, 3);
		addLocation("00:11:22:33:44:04", 1000, 4, 4);
		GroupsPagerActivity activity = openAtTab(1);

		shadowOf(activity).clickMenuItem(R.id.menu_item_share);
		Intent chooser = nextStartedActivity(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text starts with the group, then each peer's name on its own line, followed
		// by its address, device name and class.
		assertTrue(text, text.startsWith("Group: Friends\nPeers:\nAlice\n" + ALICE + " Alice-device PHONE_SMART "));
		assertTrue(text, text.contains("\nCarol\n"));

		shadowOf(activity).clickMenuItem(R.id.menu_item_group_location_clear);
		// Confirming the dialog clears the history of every Friends peer.
		confirmLatestDialog();
		assertTrue(new Locations(app).getPeerLocationPoints(ALICE).isEmpty());
		assertTrue(new Locations(app).getPeerLocationPoints(CAROL).isEmpty());
		// The row of the peer outside Friends remains.
		assertEquals(1, new Locations(app).getPeerLocationPoints("00:11:22:33:44:04").size());
	}
}
