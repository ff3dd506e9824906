/*
 * Opens MapPeerDetailActivity for one saved peer and reads the drawn map back as text. In that
 * text each point is a line beginning "marker ", followed by a line-of-points entry and a camera
 * entry. The tests check how many points are drawn, how they look, clearing one peer's history,
 * and how the free and paid versions differ in showing and sharing points.
 */
package com.welrelin.android.groupscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.Locations;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MapPeerDetailActivityTest extends AppTestCase {

	/**
	 * The peer travels as the parcelable extra "peer_data", along with a tab position of 1.
	 * setup() runs the activity through to visible, so the map is drawn before a test reads it.
	 */
	private MapPeerDetailActivity mapOf(Peer peer) {
		Intent intent = new Intent(app, MapPeerDetailActivity.class)
				.putExtra("peer_data", peer).putExtra("group_tab_position", 1);
		return Robolectric.buildActivity(MapPeerDetailActivity.class, intent).setup().get();
	}

	private static String drawn(MapPeerDetailActivity map) {
		return textOf(map.findViewById(android.R.id.content));
	}

	/**
	 * A limit of -1 keeps every piece of the split, so the count equals the number of occurrences.
	 * For example, "marker a\nmarker b\n" splits into three pieces, which gives 2.
	 */
	private static int markers(String drawn) {
		return drawn.split("marker ", -1).length - 1;
	}

	/**
	 * Point i has time 1000*i ms, latitude i and longitude 10+i, so three points run from (1,11)
	 * to (3,13). The one BOB point must never be drawn or cleared with this peer's history.
	 */
	private Peer aliceWithPoints(int count) {
		Peer alice = savePeer("Alice", ALICE, "2");
		for (int i = 1; i <= count; i++) {
			addLocation(ALICE, 1000L * i, i, 10 + i);
		}
		addLocation(BOB, 1000, 50, 50);
		return alice;
	}

	@Test
	public void mapShowsThePeersPointsAndClearsThem() {
		MapPeerDetailActivity map = mapOf(aliceWithPoints(3));
		String drawn = drawn(map);
		assertEquals(drawn, 3, markers(drawn));
		// 1 January 1970 was a Thursday: hue 180
		assertTrue(drawn, drawn.contains("marker Alice | 12:00 AM, Jan 01 1970 | 1.0,11.0 | hue 180.0\n"));
		// The camera is placed on the last point: for three points, 3.0,13.0.
		assertTrue(drawn, drawn.contains("line of 3 points\ncamera on 3.0,13.0 zoom 15.5"));

		// Clearing needs the dialog to be confirmed. It removes only this peer's rows, and BOB's
		// point stays.
		shadowOf(map).clickMenuItem(R.id.menu_item_peer_location_clear);
		confirmLatestDialog();
		assertEquals("", drawn(map).trim());
		assertTrue(new Locations(app).getPeerLocationPoints(ALICE).isEmpty());
		assertEquals(1, new Locations(app).getPeerLocationPoints(BOB).size());
	}

	@Test
	public void freeVersionShowsElevenPointsAndSharesNoHistory() {
		// Of 15 stored points, the free version draws the first 11. The camera then rests on the
		// 11th point, (11,21).
		MapPeerDetailActivity map = mapOf(aliceWithPoints(15));
		assertEquals(11, markers(drawn(map)));
		assertTrue(drawn(map).contains("line of 11 points\ncamera on 11.0,21.0"));
		assertEquals("The free version shows the first 11 points only", ShadowToast.getTextOfLatestToast());

		// Sharing is refused in the free version and opens UnlockActivity instead.
		shadowOf(map).clickMenuItem(R.id.menu_item_share);
		assertEquals("The free version can not share location history", ShadowToast.getTextOfLatestToast());
		assertEquals(UnlockActivity.class.getName(), nextStartedActivity(map).getComponent().getClassName());
	}

	@Test
	public void unlockedVersionShowsAllPointsAndSharesHistory() {
		setPaid(true);
		MapPeerDetailActivity map = mapOf(aliceWithPoints(15));
		assertEquals(15, markers(drawn(map)));

		shadowOf(map).clickMenuItem(R.id.menu_item_share);
		Intent chooser = nextStartedActivity(map);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Alice\n" + ALICE + " Alice-device PHONE_SMART "));
		// 17 lines: the name line, the device line and 15 point lines. split drops the empty
		// string after the final newline.
		assertEquals(text, 17, text.split("\n").length);
		// The last point, at 15 seconds, formats to the same minute as the first, followed by its
		// coordinates 15 and 25.
		assertTrue(text, text.endsWith("12:00 AM, Jan 01 1970 15.0 25.0\n"));
	}
}
