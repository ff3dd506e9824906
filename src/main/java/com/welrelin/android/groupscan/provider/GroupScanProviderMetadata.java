package com.welrelin.android.groupscan.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class GroupScanProviderMetadata {
	
	/**
	 * Every content URI below is built from this authority, and the provider's matcher registers
	 * its paths under it.
	 */
	public static final String AUTHORITY = "com.welrelin.android.groupscan.provider.GroupScanProvider";

	public static final class GroupsTableMetaData implements BaseColumns {
		
		public static final String TABLE = "groups";
		public static final String GROUP_NAME = "group_name";
		public static final String GROUP_DISCOVERY_ALERT = "group_discovery_alert";
		
		public static final Uri CONTENT_URI = 
			Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		
		/**
		 * Directory MIME type that getType returns for the whole table; the item type below is for
		 * a single-row URI.
		 */
		public static final String CONTENT_TYPE = 
			ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.zvas.android.groupscan.model.group";
		
		/**
		 * Content item type
		 */
		public static final String CONTENT_ITEM_TYPE = 
			ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.zvas.android.groupscan.model.group";
		
		/**
		 * Applied when a query passes no sort order; sorts ascending by the BaseColumns _id.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
		
	}
	
	public static final class PeersTableMetaData implements BaseColumns {
		
		public static final String TABLE = "peers";
		public static final String PEER_NAME = "peer_name";
		public static final String PEER_DEVICE_NAME = "peer_device_name";
		public static final String PEER_DEVICE_ADDRESS = "peer_device_address";
		public static final String PEER_DATE_LAST_SEEN = "peer_date_last_seen";
		public static final String PEER_TIMES_LAST_SEEN = "peer_times_last_seen";
		public static final String PEER_BT_DEVICE_CLASS = "peer_bt_device_class";
		/**
		 * Holds a group's _id as TEXT, while the groups table stores _id as INTEGER; Groups
		 * compares the two as strings.
		 */
		public static final String PEER_GROUP_ID = "peer_group_id";
		
		public static final Uri CONTENT_URI = 
			Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		/**
		 * Content type
		 */
		public static final String CONTENT_TYPE = 
			ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.zvas.android.groupscan.model.peer";
		/**
		 * Content item type
		 */
		public static final String CONTENT_ITEM_TYPE = 
			ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.zvas.android.groupscan.model.peer";
		public static final String DEFAULT_SORT_ORDER = "peer_name ASC";
	}
	
	public static final class LocationsTableMetaData implements BaseColumns {
		
		public static final String TABLE = "locations";
		/**
		 * Same column name as in the peers table, so both tables hold a device address under one
		 * name.
		 */
		public static final String PEER_DEVICE_ADDRESS = "peer_device_address";
		public static final String LOC_DATE = "loc_date";
		public static final String LAT = "lat";
		public static final String LNG = "lng";
		
		public static final Uri CONTENT_URI = 
			Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		
		public static final String CONTENT_TYPE = 
			ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.zvas.android.groupscan.model.locationpoint";
		
		public static final String CONTENT_ITEM_TYPE = 
			ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.zvas.android.groupscan.model.locationpoint";
		
		/**
		 * Location rows come back in ascending loc_date order when the caller gives no sort order.
		 */
		public static final String DEFAULT_SORT_ORDER = "loc_date ASC";
	}
}
