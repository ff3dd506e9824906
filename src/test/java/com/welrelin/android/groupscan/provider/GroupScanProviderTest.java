/*
 * Exercises the app's content provider through ContentResolver for its three tables: groups, peers
 * and locations. It checks inserts, reads, updates and deletes by collection URI and by item URI,
 * the MIME type for each kind of URI, and the exceptions raised for URIs the provider does not
 * match. The groups table starts with two seeded rows and the other two start empty.
 */
package com.welrelin.android.groupscan.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welrelin.android.groupscan.AppTestCase;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.GroupsTableMetaData;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.LocationsTableMetaData;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.PeersTableMetaData;

import org.junit.Test;

public class GroupScanProviderTest extends AppTestCase {

	/**
	 * Returns the first row's value, or null when the query matches no row. A null cursor would
	 * throw. The cursor is closed in every case.
	 */
	private String column(Uri uri, String column) {
		Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Counts every row that the URI returns, with no selection, and closes the cursor afterwards.
	 */
	private int count(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** Inserts, reads, updates and deletes one row of a table by collection and by id. */
	private void roundTrip(Uri collection, String column, String value, String changed, int rowsBefore) {
		ContentResolver cr = app.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		Uri row = cr.insert(collection, cv);
		// Insert returns the collection URI with the new id appended, so removing that id gives
		// the collection back.
		assertEquals(collection, ContentUris.removeId(row));
		assertEquals(rowsBefore + 1, count(collection));
		assertEquals(value, column(row, column));

		cv.put(column, changed);
		// Updating by item URI changes exactly that row.
		assertEquals(1, cr.update(row, cv, null, null));
		assertEquals(changed, column(row, column));
		// Updating by collection with a selection matches one row, because no other row holds the
		// changed value.
		assertEquals(1, cr.update(collection, cv, column + "=?", new String[] { changed }));
		// The item id and the selection both apply. The old value no longer matches, so nothing is
		// updated.
		assertEquals(0, cr.update(row, cv, column + "=?", new String[] { value }));

		// Delete combines the id and the selection in the same way, so nothing is deleted and the
		// row survives until the plain delete by id.
		assertEquals(0, cr.delete(row, column + "=?", new String[] { value }));
		assertEquals(1, cr.delete(row, null, null));
		assertEquals(rowsBefore, count(collection));
		// Inserts the row again so that a delete by collection and selection can be checked. That
		// delete leaves the table at its starting count.
		cr.insert(collection, cv);
		assertEquals(1, cr.delete(collection, column + "=?", new String[] { changed }));
	}

	@Test
	public void groupsPeersAndLocationsRoundTrip() {
		assertEquals(2, count(GroupsTableMetaData.CONTENT_URI));
		// The seeded group with id 1 is "Unknown".
		assertEquals("Unknown", column(Uri.withAppendedPath(GroupsTableMetaData.CONTENT_URI, "1"), GroupsTableMetaData.GROUP_NAME));
		roundTrip(GroupsTableMetaData.CONTENT_URI, GroupsTableMetaData.GROUP_NAME, "Work", "Gym", 2);
		roundTrip(PeersTableMetaData.CONTENT_URI, PeersTableMetaData.PEER_NAME, "Alice", "Ann", 0);
		roundTrip(LocationsTableMetaData.CONTENT_URI, LocationsTableMetaData.PEER_DEVICE_ADDRESS, ALICE, BOB, 0);
	}

	@Test
	public void getTypeNamesCollectionsAndItems() {
		ContentResolver cr = app.getContentResolver();
		assertEquals(GroupsTableMetaData.CONTENT_TYPE, cr.getType(GroupsTableMetaData.CONTENT_URI));
		assertEquals(GroupsTableMetaData.CONTENT_ITEM_TYPE, cr.getType(Uri.withAppendedPath(GroupsTableMetaData.CONTENT_URI, "2")));
		assertEquals(PeersTableMetaData.CONTENT_TYPE, cr.getType(PeersTableMetaData.CONTENT_URI));
		assertEquals(PeersTableMetaData.CONTENT_ITEM_TYPE, cr.getType(Uri.withAppendedPath(PeersTableMetaData.CONTENT_URI, "7")));
		assertEquals(LocationsTableMetaData.CONTENT_TYPE, cr.getType(LocationsTableMetaData.CONTENT_URI));
		assertEquals(LocationsTableMetaData.CONTENT_ITEM_TYPE, cr.getType(Uri.withAppendedPath(LocationsTableMetaData.CONTENT_URI, "7")));
	}

	@Test
	public void unknownUrisAreRefused() {
		ContentResolver cr = app.getContentResolver();
		Uri unknown = Uri.parse("content://" + GroupScanProviderMetadata.AUTHORITY + "/devices");
		// An item URI needs a numeric id. A group name such as "Friends" in that place is not
		// matched.
		Uri groupByName = Uri.withAppendedPath(GroupsTableMetaData.CONTENT_URI, "Friends");
		try {
			cr.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			cr.delete(groupByName, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Inserting into an item URI is refused with UnsupportedOperationException, not
			// IllegalArgumentException.
			cr.insert(Uri.withAppendedPath(GroupsTableMetaData.CONTENT_URI, "1"), new ContentValues());
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			cr.getType(unknown);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// None of the refused calls changed the groups table.
		assertTrue(count(GroupsTableMetaData.CONTENT_URI) == 2);
	}
}
