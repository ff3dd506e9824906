/*
 * Runs BluetoothService through scan cycles of simulated devices and checks what each cycle leaves
 * behind. The results go into the singleton map BluetoothDeviceScanResult.INSTANCE, keyed by
 * device address, and each cycle sends an UPDATED_SCAN_RESULT broadcast with a running scan count.
 * Across empty cycles a device moves from IN_RANGE to JUST_LEFT_RANGE and then to OUT_OF_RANGE.
 * Preferences, whether set directly or through SettingsActivity, control the class filter,
 * location tracking and discovery alerts. The service reads them while it runs.
 */
package com.welrelin.android.groupscan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.format.DateUtils;

import com.welrelin.android.groupscan.AppTestCase;
import com.welrelin.android.groupscan.MainActivity;
import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.SettingsActivity;
import com.welrelin.android.groupscan.cache.BluetoothDeviceScanResult;
import com.welrelin.android.groupscan.model.LocationPoint;
import com.welrelin.android.groupscan.model.ProximityState;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.provider.Peers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;
import java.util.Map;

public class BluetoothServiceTest extends AppTestCase {

	/**
	 * Throws NullPointerException for an address the scans have never reported.
	 */
	private static ProximityState stateOf(String address) {
		return BluetoothDeviceScanResult.INSTANCE.getMap().get(address).getProximityState();
	}

	/**
	 * Walks the broadcasts from newest to oldest and returns the scan count of the latest scan
	 * broadcast. It returns -1 both when there is no such broadcast and when the extra is missing.
	 */
	private int lastBroadcastScanCount() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if ("com.welrelin.android.groupscan.UPDATED_SCAN_RESULT".equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i).getIntExtra("com.welrelin.android.groupscan.SERVICE_BLUETOOTH_SCAN_COUNT_VALUE", -1);
			}
		}
		return -1;
	}

	@Test
	public void scanCyclesMergeAgeAndCountDevices() {
		savePeer("Alice", ALICE, "2");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		startService();
		scanCycle(device(ALICE, "alice-phone", PHONE), device(BOB, "bob-laptop", LAPTOP));

		assertEquals(ProximityState.IN_RANGE, stateOf(ALICE));
		assertEquals(ProximityState.IN_RANGE, stateOf(BOB));
		// Seeing a saved peer updates its last-seen time in the database.
		assertTrue(new Peers(app).findPeerByAddress(ALICE).getLastSeen() > 0);
		assertEquals(1, lastBroadcastScanCount());
		String groups = textOf(main.get().findViewById(R.id.group_list));
		// BOB, a stranger, counts under Unknown, and ALICE counts under Friends.
		assertTrue(groups, groups.contains("Unknown\n1 of 1 in range\nFriends\n1 of 1 in range"));

		// a rotated screen's group list leaves no receiver behind for the next scans
		main.recreate();
		scanCycle();
		// After one empty cycle ALICE has just left range, and her RSSI is reset to -100.
		assertEquals(ProximityState.JUST_LEFT_RANGE, stateOf(ALICE));
		assertEquals(-100, BluetoothDeviceScanResult.INSTANCE.getMap().get(ALICE).getRssi());
		scanCycle();
		assertEquals(ProximityState.OUT_OF_RANGE, stateOf(BOB));
		// Three cycles have been run in total, so the broadcast count is 3 even after the activity
		// was recreated.
		assertEquals(3, lastBroadcastScanCount());
		groups = textOf(main.get().findViewById(R.id.group_list));
		assertTrue(groups, groups.contains("Unknown\n0 of 1 in range\nFriends\n0 of 1 in range"));
	}

	@Test
	public void scanFilterKeepsOnlyTheChosenMajorClass() {
		// Only the filter switch is turned on here. Its default class keeps the phone and drops
		// the laptop.
		prefs().edit().putBoolean("scan_filter_enable", true).commit();
		startService();
		// Carol's device reports no class: uncategorized, so the phone filter drops it
		scanCycle(device(ALICE, "alice-phone", PHONE), device(BOB, "bob-laptop", LAPTOP),
				ShadowBluetoothDevice.newInstance(CAROL));
		Map<String, ?> result = BluetoothDeviceScanResult.INSTANCE.getMap();
		assertTrue(result.containsKey(ALICE));
		assertFalse(result.containsKey(BOB));
		assertFalse(result.containsKey(CAROL));
	}

	@Test
	public void runningServiceFollowsTheSettingsScreen() {
		startService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String key : new String[] { "scan_filter_enable", "scan_filter", "track_location_enable",
				"notifications_discovery_alert", "notifications_discovery_ringtone", "notifications_discovery_vibrate" }) {
			// Each of the six keys the service reads exists on the settings screen.
			assertNotNull(key, settings.findPreference(key));
		}
		((CheckBoxPreference) settings.findPreference("scan_filter_enable")).setChecked(true);
		((ListPreference) settings.findPreference("scan_filter")).setValue("256");
		scanCycle(device(ALICE, "alice-phone", PHONE), device(BOB, "bob-laptop", LAPTOP));
		Map<String, ?> result = BluetoothDeviceScanResult.INSTANCE.getMap();
		assertFalse(result.containsKey(ALICE));
		assertTrue(result.containsKey(BOB));

		((CheckBoxPreference) settings.findPreference("track_location_enable")).setChecked(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1);
		fix.setTime(System.currentTimeMillis());
		// Once tracking is on and a fix is simulated, the next cycle stores one point for the
		// device it sees.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		scanCycle(device(BOB, "bob-laptop", LAPTOP));
		assertEquals(1, new Locations(app).getPeerLocationPoints(BOB).size());
	}

	@Test
	public void trackingStoresTheLastFixAndPrunesOnlyThatPeersOldPoints() {
		prefs().edit().putBoolean("track_location_enable", true).commit();
		long now = System.currentTimeMillis();
		// ALICE has one point two days old and one an hour old, and CAROL has only a point two
		// days old.
		addLocation(ALICE, now - 2 * DateUtils.DAY_IN_MILLIS, 10, 10);
		addLocation(ALICE, now - DateUtils.HOUR_IN_MILLIS, 11, 11);
		addLocation(CAROL, now - 2 * DateUtils.DAY_IN_MILLIS, 30, 30);
		startService();
		scanCycle(device(ALICE, "alice-phone", PHONE), device(BOB, "bob-laptop", LAPTOP));
		// no fix yet: nothing is stored
		assertEquals(2, new Locations(app).getPeerLocationPoints(ALICE).size());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.1);
		fix.setLongitude(11.5);
		fix.setTime(now);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		// This cycle stores the fix for ALICE and drops her two-day-old point, so the hour-old
		// point and the new fix remain, oldest first. CAROL was not seen, so her old point stays.
		scanCycle(device(ALICE, "alice-phone", PHONE));

		List<LocationPoint> alice = new Locations(app).getPeerLocationPoints(ALICE);
		assertEquals(2, alice.size());
		assertEquals(11, alice.get(0).getLat(), 0);
		assertEquals(48.1, alice.get(1).getLat(), 0);
		assertEquals(11.5, alice.get(1).getLng(), 0);
		assertEquals(1, new Locations(app).getPeerLocationPoints(CAROL).size());
		// Bob, not seen in the cycle with the fix, was not there
		assertTrue(new Locations(app).getPeerLocationPoints(BOB).isEmpty());
	}

	/**
	 * Resets the vibrator after reading it, so each call reports only vibration since the previous
	 * call.
	 */
	private boolean vibrated() {
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		boolean vibrated = shadowOf(vibrator).getPattern() != null;
		ShadowVibrator.reset();
		return vibrated;
	}

	@Test
	public void alertVibratesWhenAWatchedMemberOrAStrangerComesIntoRange() {
		// ALICE is in Friends, and CAROL is in group 3, a different group.
		savePeer("Alice", ALICE, "2");
		savePeer("Carol", CAROL, "3");
		// the sound is on too, with no ringtone chosen: there is nothing to play
		prefs().edit().putBoolean("notifications_discovery_vibrate", true)
				.putBoolean("notifications_discovery_alert", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The alert is set on Friends, so only its members trigger vibration for now.
		selectContextItem(main, R.id.group_list_context_menu_set_dicovery_alert, 1, 2);
		startService();
		// Clears any vibration from startup so the first check starts from nothing.
		ShadowVibrator.reset();

		scanCycle(device(BOB, "bob-laptop", LAPTOP));
		assertFalse(vibrated());
		scanCycle(device(ALICE, "alice-phone", PHONE));
		// ALICE coming into range vibrates. Staying in range in the next cycle does not vibrate
		// again.
		assertTrue(vibrated());
		scanCycle(device(ALICE, "alice-phone", PHONE));
		assertFalse(vibrated());
		// One empty cycle is enough for a member to leave range, so her return vibrates again.
		scanCycle();
		scanCycle(device(ALICE, "alice-phone", PHONE));
		assertTrue(vibrated());

		// With the alert on Unknown, only strangers trigger it. ALICE and CAROL are members of
		// groups, so they stay silent, while BOB vibrates.
		selectContextItem(main, R.id.group_list_context_menu_set_dicovery_alert, 0, 1);
		scanCycle(device(ALICE, "alice-phone", PHONE), device(CAROL, "carol-phone", PHONE));
		assertFalse(vibrated());
		scanCycle(device(BOB, "bob-laptop", LAPTOP));
		assertTrue(vibrated());
		scanCycle(device(BOB, "bob-laptop", LAPTOP));
		assertFalse(vibrated());

		// With vibration turned off, BOB returning after two empty cycles, which takes him out of
		// range, no longer vibrates.
		prefs().edit().putBoolean("notifications_discovery_vibrate", false).commit();
		scanCycle();
		scanCycle();
		scanCycle(device(BOB, "bob-laptop", LAPTOP));
		assertFalse(vibrated());
	}
}
