/*
 * Exposes the groups, peers and locations tables through a content provider. A UriMatcher turns
 * each incoming URI into one of six codes, a whole table or a single row per table. Every
 * operation switches on that code to pick the table, projection map, default sort order or id
 * filter. Queries run through SQLiteQueryBuilder on the readable database, while inserts, updates
 * and deletes use the writable one. The helper created in onCreate is shared by all calls. Each
 * write notifies the content resolver, and each returned cursor is registered on its URI, so
 * observers of that URI learn of changes made here.
 */
package com.welrelin.android.groupscan.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.GroupsTableMetaData;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.LocationsTableMetaData;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.PeersTableMetaData;

import java.util.HashMap;

public class GroupScanProvider extends ContentProvider {
	
	/**
	 * Created once in onCreate; every query and write gets its database from it.
	 */
	private DatabaseHelper mOpenHelper;
	
	/**
	 * Each map sends a column name to itself, so the query builder passes the requested names
	 * through unchanged; when a caller gives no projection, the mapped columns are the ones
	 * returned.
	 */
	private static HashMap<String, String> sGroupsProjectionMap;
	private static HashMap<String, String> sPeersProjectionMap;
	private static HashMap<String, String> sLocationsProjectionMap;
	
	static {
		// group projection map
		sGroupsProjectionMap = new HashMap<String, String>();
		sGroupsProjectionMap.put(BaseColumns._ID,
				BaseColumns._ID);
		sGroupsProjectionMap.put(GroupsTableMetaData.GROUP_NAME,
				GroupsTableMetaData.GROUP_NAME);
		sGroupsProjectionMap.put(GroupsTableMetaData.GROUP_DISCOVERY_ALERT,
				GroupsTableMetaData.GROUP_DISCOVERY_ALERT);
		
		// peer projection map
		sPeersProjectionMap = new HashMap<String, String>();
		sPeersProjectionMap.put(PeersTableMetaData._ID,
				PeersTableMetaData._ID);
		sPeersProjectionMap.put(PeersTableMetaData.PEER_DEVICE_ADDRESS,
				PeersTableMetaData.PEER_DEVICE_ADDRESS);
		sPeersProjectionMap.put(PeersTableMetaData.PEER_NAME,
				PeersTableMetaData.PEER_NAME);
		sPeersProjectionMap.put(PeersTableMetaData.PEER_DEVICE_NAME,
				PeersTableMetaData.PEER_DEVICE_NAME);
		sPeersProjectionMap.put(PeersTableMetaData.PEER_DATE_LAST_SEEN,
				PeersTableMetaData.PEER_DATE_LAST_SEEN);
		sPeersProjectionMap.put(PeersTableMetaData.PEER_TIMES_LAST_SEEN,
				PeersTableMetaData.PEER_TIMES_LAST_SEEN);
		sPeersProjectionMap.put(PeersTableMetaData.PEER_BT_DEVICE_CLASS,
				PeersTableMetaData.PEER_BT_DEVICE_CLASS);
		sPeersProjectionMap.put(PeersTableMetaData.PEER_GROUP_ID,
				PeersTableMetaData.PEER_GROUP_ID);
		
		// location projection map
		sLocationsProjectionMap = new HashMap<String, String>();
		sLocationsProjectionMap.put(LocationsTableMetaData._ID,
				LocationsTableMetaData._ID);
		sLocationsProjectionMap.put(LocationsTableMetaData.PEER_DEVICE_ADDRESS,
				LocationsTableMetaData.PEER_DEVICE_ADDRESS);
		sLocationsProjectionMap.put(LocationsTableMetaData.LOC_DATE,
				LocationsTableMetaData.LOC_DATE);
		sLocationsProjectionMap.put(LocationsTableMetaData.LAT,
				LocationsTableMetaData.LAT);
		sLocationsProjectionMap.put(LocationsTableMetaData.LNG,
				LocationsTableMetaData.LNG);
	}
	
	private static final UriMatcher sUriMatcher;
	
	/**
	 * Odd codes stand for a whole table, and the next even code stands for one row of it, matched
	 * by a "/#" path.
	 */
	private static final int GROUPS = 1;
	private static final int GROUP_ID = 2;
	
	private static final int PEERS = 3;
	private static final int PEER_ID = 4;
	
	private static final int LOCATIONS = 5;
	private static final int LOCATION_ID = 6;
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		sUriMatcher.addURI(GroupScanProviderMetadata.AUTHORITY,
				"groups",
				GROUPS);
		
		sUriMatcher.addURI(GroupScanProviderMetadata.AUTHORITY,
				"groups/#",
				GROUP_ID);
		
		sUriMatcher.addURI(GroupScanProviderMetadata.AUTHORITY,
				"peers",
				PEERS);
		
		sUriMatcher.addURI(GroupScanProviderMetadata.AUTHORITY,
				"peers/#",
				PEER_ID);
		
		sUriMatcher.addURI(GroupScanProviderMetadata.AUTHORITY,
				"locations",
				LOCATIONS);
		
		sUriMatcher.addURI(GroupScanProviderMetadata.AUTHORITY,
				"locations/#",
				LOCATION_ID);
	}

	@Override
	public boolean onCreate() {
		Log.d("GroupScanProvider","main onCreate called");
		if (mOpenHelper == null) {
			mOpenHelper = new DatabaseHelper(getContext());
		}
		
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
		case GROUPS:
			type = GroupsTableMetaData.CONTENT_TYPE;
			break;
		case GROUP_ID:
			type = GroupsTableMetaData.CONTENT_ITEM_TYPE;
			break;
		case PEERS:
			type = PeersTableMetaData.CONTENT_TYPE;
			break;
		case PEER_ID:
			type = PeersTableMetaData.CONTENT_ITEM_TYPE;
			break;
		case LOCATIONS:
			type = LocationsTableMetaData.CONTENT_TYPE;
			break;
		case LOCATION_ID:
			type = LocationsTableMetaData.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String orderBy;
		
		switch(sUriMatcher.match(uri)) {
		case GROUPS:
			qb.setTables(GroupsTableMetaData.TABLE);
			qb.setProjectionMap(sGroupsProjectionMap);
			orderBy = GroupsTableMetaData.DEFAULT_SORT_ORDER;
			break;
		case GROUP_ID:
			qb.setTables(GroupsTableMetaData.TABLE);
			qb.setProjectionMap(sGroupsProjectionMap);
			// Path segment 0 is the table name, and segment 1 is the numeric id that "#" matched.
			qb.appendWhere(GroupsTableMetaData._ID + "=" + uri.getPathSegments().get(1));
			orderBy = GroupsTableMetaData.DEFAULT_SORT_ORDER;
			break;
		case PEERS:
			qb.setTables(PeersTableMetaData.TABLE);
			qb.setProjectionMap(sPeersProjectionMap);
			orderBy = PeersTableMetaData.DEFAULT_SORT_ORDER;
			break;
		case PEER_ID:
			qb.setTables(PeersTableMetaData.TABLE);
			qb.setProjectionMap(sPeersProjectionMap);
			qb.appendWhere(PeersTableMetaData._ID + "=" + uri.getPathSegments().get(1));
			orderBy = PeersTableMetaData.DEFAULT_SORT_ORDER;
			break;
		case LOCATIONS:
			qb.setTables(LocationsTableMetaData.TABLE);
			qb.setProjectionMap(sLocationsProjectionMap);
			orderBy = LocationsTableMetaData.DEFAULT_SORT_ORDER;
			break;
		case LOCATION_ID:
			qb.setTables(LocationsTableMetaData.TABLE);
			qb.setProjectionMap(sLocationsProjectionMap);
			qb.appendWhere(LocationsTableMetaData._ID + "=" + uri.getPathSegments().get(1));
			orderBy = LocationsTableMetaData.DEFAULT_SORT_ORDER;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// A non-empty caller sort order replaces the table default; null or "" keeps the default.
		orderBy = getSortOrder(sortOrder, orderBy);
		
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		
		// Registers the cursor on the query URI, so a change notified for that URI or a row under
		// it reaches the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}
	
	/**
	 * Returns sortOrder unless it is null or empty, in which case the passed default comes back.
	 */
	private String getSortOrder(String sortOrder, String orderBy) {
		if(!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}
		return orderBy;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int matchType = sUriMatcher.match(uri);
		long rowId;
		Uri insertedUri;
		
		// The writable database is opened before the URI is matched, so an unknown URI still opens
		// it before throwing.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (matchType) {
		case GROUPS:
			// The second argument is the nullColumnHack column, letting an empty ContentValues
			// still insert a row with that column null.
			// A failed insert throws SQLException, so no URI is returned and no notification is
			// sent for it.
			rowId = db.insertOrThrow(GroupsTableMetaData.TABLE, GroupsTableMetaData.GROUP_NAME, initialValues);
			insertedUri = ContentUris.withAppendedId(GroupsTableMetaData.CONTENT_URI, rowId);
			notifyChange(insertedUri);
			break;
		case PEERS:
			rowId = db.insertOrThrow(PeersTableMetaData.TABLE, PeersTableMetaData.PEER_NAME, initialValues);
			insertedUri = ContentUris.withAppendedId(PeersTableMetaData.CONTENT_URI, rowId);
			notifyChange(insertedUri);
			break;
		case LOCATIONS:
			rowId = db.insertOrThrow(LocationsTableMetaData.TABLE, LocationsTableMetaData.PEER_DEVICE_ADDRESS, initialValues);
			insertedUri = ContentUris.withAppendedId(LocationsTableMetaData.CONTENT_URI, rowId);
			notifyChange(insertedUri);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return insertedUri;
	}
	
	/**
	 * Sends the change for this URI with no observer excluded.
	 */
	private void notifyChange(Uri uri) {
		Context context = this.getContext();
		context.getContentResolver().notifyChange(uri, null);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String finalWhere;
		int count;
		
		switch (sUriMatcher.match(uri)) {
		case GROUPS:
			count = db.delete(GroupsTableMetaData.TABLE, where, whereArgs);
			break;
		case GROUP_ID:
			String groupId = uri.getPathSegments().get(1);
			finalWhere = GroupsTableMetaData._ID + "=" + groupId
						+ (!TextUtils.isEmpty(where) ? " AND ("
							+ where + ")" : "");
			count = db.delete(GroupsTableMetaData.TABLE, finalWhere, whereArgs);
			break;
		case PEERS:
			count = db.delete(PeersTableMetaData.TABLE, where, whereArgs);
			break;
		case PEER_ID:
			String peerId = uri.getPathSegments().get(1);
			finalWhere = PeersTableMetaData._ID + "=" + peerId
						+ (!TextUtils.isEmpty(where) ? " AND ("
							+ where + ")" : "");
			count = db.delete(PeersTableMetaData.TABLE, finalWhere, whereArgs);
			break;
		case LOCATIONS:
			count = db.delete(LocationsTableMetaData.TABLE, where, whereArgs);
			break;
		case LOCATION_ID:
			String locationId = uri.getPathSegments().get(1);
			finalWhere = LocationsTableMetaData._ID + "=" + locationId
						+ (!TextUtils.isEmpty(where) ? " AND ("
							+ where + ")" : "");
			count = db.delete(LocationsTableMetaData.TABLE, finalWhere, whereArgs);
			break;
		default:
		throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies the request URI after every matched delete, even when count is 0.
		notifyChange(uri);
		return count;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		int count;
		String groupId;
		String finalWhere;
		
		switch (sUriMatcher.match(uri)) {
		case GROUPS:
			count = db.update(GroupsTableMetaData.TABLE, values, where, whereArgs);
			break;
		case GROUP_ID:
			groupId = uri.getPathSegments().get(1);
			finalWhere = GroupsTableMetaData._ID + "=" + groupId
					+ (!TextUtils.isEmpty(where) ? 
							" AND (" + where + ')' : "");
			count = db.update(GroupsTableMetaData.TABLE, values, finalWhere, whereArgs);
			break;
		case PEERS:
			count = db.update(PeersTableMetaData.TABLE, values, where, whereArgs);
			break;
		case PEER_ID:
			String peerId = uri.getPathSegments().get(1);
			finalWhere = PeersTableMetaData._ID + "=" + peerId
						+ (!TextUtils.isEmpty(where) ? " AND ("
								+ where + ')' : "");
			count = db.update(PeersTableMetaData.TABLE, values, finalWhere, whereArgs);
			break;
		case LOCATIONS:
			count = db.update(LocationsTableMetaData.TABLE, values, where, whereArgs);
			break;
		case LOCATION_ID:
			String locationId = uri.getPathSegments().get(1);
			finalWhere = LocationsTableMetaData._ID + "=" + locationId
					+ (!TextUtils.isEmpty(where) ? " AND ("
							+ where + ')' : "");
			count = db.update(LocationsTableMetaData.TABLE, values, finalWhere, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// The request URI is notified even when no row changed.
		notifyChange(uri);
		
		return count;
	}

}
