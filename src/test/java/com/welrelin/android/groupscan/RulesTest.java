/*
 * Calls model classes, providers and helpers directly, without opening any screen. The rules
 * checked are the device-class lookups, a peer's parcel round trip, marker hues, the
 * location-history limit, how peers are saved, how discovery alerts age and the share text.
 * GroupDiscoveryAlertCache.INSTANCE is a singleton, so its map reflects every update and scan made
 * through it within a test.
 */
package com.welrelin.android.groupscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.common.collect.ImmutableMap;
import com.welrelin.android.groupscan.cache.GroupDiscoveryAlertCache;
import com.welrelin.android.groupscan.map.MarkerColor;
import com.welrelin.android.groupscan.model.BluetoothDeviceClass;
import com.welrelin.android.groupscan.model.BluetoothDeviceClassMajor;
import com.welrelin.android.groupscan.model.BluetoothRemoteDevice;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.model.ProximityState;
import com.welrelin.android.groupscan.model.Rssi;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.provider.Peers;
import com.welrelin.android.groupscan.service.BluetoothServiceState;
import com.welrelin.android.groupscan.service.PeerDiscovery;
import com.welrelin.android.groupscan.share.ShareContentBuilder;
import com.welrelin.android.groupscan.util.InterestingConfigChanges;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

/** The rules that the app's features rest on. */
public class RulesTest extends AppTestCase {

	/**
	 * A device code that is not known falls back to COMPUTER_UNCATEGORIZED, and a proximity value
	 * that is not known falls back to OUT_OF_RANGE. An RSSI of -100 has quality 0, while -20
	 * already reaches the maximum. The service state survives a round trip through its JSON form.
	 */
	@Test
	public void deviceCodesMapToClassesAndFallBack() {
		assertEquals(BluetoothDeviceClass.PHONE_SMART, BluetoothDeviceClass.valueOf(0x20C));
		assertEquals(BluetoothDeviceClass.COMPUTER_UNCATEGORIZED, BluetoothDeviceClass.valueOf(0x7777));
		assertEquals(BluetoothDeviceClassMajor.AUDIO_VIDEO, BluetoothDeviceClass.AUDIO_VIDEO_HEADPHONES.getMajorType());
		assertEquals(BluetoothDeviceClassMajor.UNCATEGORIZED, BluetoothDeviceClass.toMajorType(0x1F04));
		assertEquals(ProximityState.JUST_LEFT_RANGE, ProximityState.valueOf(1));
		assertEquals(ProximityState.OUT_OF_RANGE, ProximityState.valueOf(9));
		assertEquals(0, new Rssi(-100).getQuality());
		assertEquals(new Rssi(-20).getMaxQuality(), new Rssi(-20).getQuality());
		assertEquals(BluetoothServiceState.IDLE, BluetoothServiceState.fromJson(BluetoothServiceState.IDLE.toJson()));
	}

	@Test
	public void peerTravelsAsParcelAndShowsItsIcon() {
		Peer peer = new Peer("7", "Alice", ALICE, "2");
		peer.setDeviceName("alice-phone");
		peer.setDeviceClass(BluetoothDeviceClass.AUDIO_VIDEO_HEADPHONES);
		peer.setProximityState(ProximityState.JUST_LEFT_RANGE);
		peer.setRssi(-70);
		peer.setLastSeen(1234);
		// While the peer is not known, the headphones class picks the headphones icon.
		assertEquals(R.drawable.ic_headphones, peer.getIconId());
		// Once the peer is known, its copy shows the generic peer icon instead, so being known
		// decides the icon over the device class.
		peer.setKnown(true);
		Parcel parcel = Parcel.obtain();
		peer.clone().writeToParcel(parcel, 0);
		// The read has to start from position 0. Without this reset it would begin after the
		// written data.
		parcel.setDataPosition(0);
		Peer copy = Peer.CREATOR.createFromParcel(parcel);
		// Comparing toString output checks the copied fields together.
		assertEquals(peer.toString(), copy.toString());
		assertEquals(R.drawable.ic_peer, copy.getIconId());
	}

	@Test
	public void markerHueFollowsTheWeekday() {
		MarkerColor color = new MarkerColor();
		// Day 1 gives hue 0 and day 7 gives 60. Day 8 gives 0 again, the same as day 1, and the
		// rainbow colour for 14 matches day 7, so values repeat every seven days.
		assertEquals(0f, color.getHue(1), 0);
		assertEquals(60f, color.getHue(7), 0);
		assertEquals(0f, color.getHue(8), 0);
		assertEquals(60f, color.getRainbowColor(14), 0);
	}

	@Test
	public void historyLimitCountsMoreThanTenThousandRows() {
		// One row plus the 9999 added next makes 10000 rows, which is not yet over the limit. The
		// 10001st row, added further down, reaches it.
		addLocation(ALICE, 1, 0, 0);
		addLocationRows(2, 10000);
		Locations locations = new Locations(app);
		assertFalse(locations.isMaxRowCountReached());
		addLocation(BOB, 10001, 0, 0);
		assertTrue(locations.isMaxRowCountReached());
		// Pruning keeps the newest 500 rows. ALICE's row, at time 1, is the oldest and is removed,
		// while BOB's newest row is kept.
		locations.deleteAllExceptLast500();
		assertTrue(locations.getPeerLocationPoints(ALICE).isEmpty());
		assertEquals(1, locations.getPeerLocationPoints(BOB).size());
	}

	@Test
	public void peerUpdateInsertsOnceAndLastSeenCreatesNothing() {
		savePeer("Alice", ALICE, "2");
		// Saving the same address again updates the existing row, giving a new name and group,
		// instead of inserting a second peer.
		Peer alice = savePeer("Ann", ALICE, "3");
		assertEquals("Ann", alice.getName());
		assertEquals(1, new Peers(app).getAsMap().size());
		// Updating last-seen for an address with no saved row creates no peer.
		new Peers(app).updateDateLastSeen(BOB, 99);
		assertNull(new Peers(app).findPeerByAddress(BOB));
	}

	@Test
	public void strangersAgeInTwoStepsAndMembersInOne() {
		// ALICE is a member of group 2, and BOB belongs to no group, so he is a stranger.
		savePeer("Alice", ALICE, "2");
		Map<String, BluetoothRemoteDevice> bob = ImmutableMap.of(BOB, new BluetoothRemoteDevice("b", BOB, -50, LAPTOP));
		Map<String, BluetoothRemoteDevice> alice = ImmutableMap.of(ALICE, new BluetoothRemoteDevice("a", ALICE, -50, PHONE));
		Map<String, BluetoothRemoteDevice> none = Collections.emptyMap();
		Map<String, ProximityState> cache = GroupDiscoveryAlertCache.INSTANCE.getMap();
		PeerDiscovery discovery = new PeerDiscovery();

		// With the alert on group 1, strangers trigger it: BOB does and the member ALICE does not.
		GroupDiscoveryAlertCache.INSTANCE.update(app, true, "1");
		assertFalse(discovery.processScanResult(app, alice));
		assertTrue(discovery.processScanResult(app, bob));
		// After one empty scan BOB has only just left range, and a second empty scan makes him out
		// of range. Only then does his return raise the alert again.
		assertFalse(discovery.processScanResult(app, none));
		assertEquals(ProximityState.JUST_LEFT_RANGE, cache.get(BOB));
		assertFalse(discovery.processScanResult(app, none));
		assertEquals(ProximityState.OUT_OF_RANGE, cache.get(BOB));
		assertTrue(discovery.processScanResult(app, bob));

		// With the alert on group 2, only its member ALICE triggers it. A single empty scan takes
		// her straight to out of range, so members age in one step.
		GroupDiscoveryAlertCache.INSTANCE.update(app, true, "2");
		assertFalse(discovery.processScanResult(app, bob));
		assertTrue(discovery.processScanResult(app, alice));
		assertFalse(discovery.processScanResult(app, none));
		assertEquals(ProximityState.OUT_OF_RANGE, cache.get(ALICE));
		GroupDiscoveryAlertCache.INSTANCE.setAllOutOfRange();
		// BOB's entry from the earlier group is no longer in the map.
		assertEquals(Collections.singleton(ALICE), cache.keySet());
	}

	@Test
	public void emptyGroupIsSharedAsEmpty() {
		new Groups(app).addNewGroup("Work");
		// The added group has id 3, and tab 2 is that third group. With no members, its text ends
		// in "No peers".
		assertEquals("Group: Work\nPeers:\nNo peers", new ShareContentBuilder(app).getTextForTab(2));
	}

	@Test
	public void onlyInterestingConfigChangesCount() {
		InterestingConfigChanges changes = new InterestingConfigChanges();
		// A new object treats the first configuration as a change. Applying the same one again
		// reports no change.
		assertTrue(changes.applyNewConfig(app.getResources()));
		assertFalse(changes.applyNewConfig(app.getResources()));
	}
}
