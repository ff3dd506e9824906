/*
 * Creates the SQLite database behind the provider. On first creation it builds the groups, peers
 * and locations tables from the metadata column names, then seeds the groups table with two rows
 * whose names come from string resources. The context passed to the constructor is kept so that
 * the seeding step can read those resources. Table creation has to run before seeding, because the
 * inserts target the groups table.
 */
package com.welrelin.android.groupscan.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.GroupsTableMetaData;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.LocationsTableMetaData;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.PeersTableMetaData;

class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Kept from the constructor; populateTables reads the two seeded group names from its
	 * resources.
	 */
	private Context mContext;
	
	DatabaseHelper(Context context) {
		// Database file name and schema version 2; SQLiteOpenHelper compares this version with the
		// stored one to decide whether onCreate or onUpgrade runs.
		super(context, "groupscan.db", 
				null, 2);
		this.mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DatabaseHelper","inner oncreate called");
		createTables(db);
		populateTables(db);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DatabaseHelper","inner onupgrade called");
	}
	
	/**
	 * IF NOT EXISTS turns each statement into a no-op when the table is already present. Each _ID
	 * is INTEGER PRIMARY KEY, so SQLite uses it as the rowid that the provider's inserts return.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + GroupsTableMetaData.TABLE + " ("
				+ GroupsTableMetaData._ID + " INTEGER PRIMARY KEY,"
				+ GroupsTableMetaData.GROUP_NAME + " TEXT,"
				+ GroupsTableMetaData.GROUP_DISCOVERY_ALERT + " INTEGER"
				+");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + PeersTableMetaData.TABLE + " ("
				+ PeersTableMetaData._ID + " INTEGER PRIMARY KEY,"
				+ PeersTableMetaData.PEER_NAME + " TEXT,"
				+ PeersTableMetaData.PEER_DEVICE_NAME + " TEXT,"
				+ PeersTableMetaData.PEER_DEVICE_ADDRESS + " TEXT,"
				+ PeersTableMetaData.PEER_DATE_LAST_SEEN + " LONG,"
				+ PeersTableMetaData.PEER_TIMES_LAST_SEEN + " INTEGER,"
				+ PeersTableMetaData.PEER_BT_DEVICE_CLASS + " INTEGER,"
				+ PeersTableMetaData.PEER_GROUP_ID + " TEXT"
				+");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + LocationsTableMetaData.TABLE + " ("
				+ LocationsTableMetaData._ID + " INTEGER PRIMARY KEY,"
				+ LocationsTableMetaData.PEER_DEVICE_ADDRESS + " TEXT,"
				+ LocationsTableMetaData.LOC_DATE + " LONG,"
				+ LocationsTableMetaData.LAT + " DOUBLE,"
				+ LocationsTableMetaData.LNG + " DOUBLE"
				+");");

	}
	
	/**
	 * Rows are inserted in this order, so on a fresh database the first gets _id 1 and the second
	 * _id 2; Groups looks up id "1" as the unknown group. Both start with the discovery alert set
	 * to 0.
	 */
	private void populateTables(SQLiteDatabase db) {
		ContentValues initialValues1 = new ContentValues();
		
		initialValues1.put(GroupsTableMetaData.GROUP_NAME, mContext.getResources().getString(R.string.unknown_list_tab_name));
		initialValues1.put(GroupsTableMetaData.GROUP_DISCOVERY_ALERT, "0");
		
		db.insert(GroupsTableMetaData.TABLE, null, initialValues1);
		
		//friends list
		ContentValues initialValues2 = new ContentValues();
		
		initialValues2.put(GroupsTableMetaData.GROUP_NAME, mContext.getResources().getString(R.string.friends_list_tab_name));
		initialValues2.put(GroupsTableMetaData.GROUP_DISCOVERY_ALERT, "0");
		
		db.insert(GroupsTableMetaData.TABLE, null, initialValues2);
	}

}
