/*
 * Reads, writes and prunes per-peer location points through the content resolver at
 * LocationsTableMetaData.CONTENT_URI. Each row holds a peer_device_address, a loc_date in
 * milliseconds and lat/lng doubles. Reads open a cursor, copy rows into LocationPoint objects and
 * close the cursor in a finally block, so no cursor outlives its method. Pruning comes in three
 * forms: by age for one peer, by peer address, and by keeping only the newest 500 rows of the
 * whole table. getRowCount and isMaxRowCountReached let a caller decide when to trim.
 */
package com.welrelin.android.groupscan.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.common.collect.Lists;
import com.welrelin.android.groupscan.model.LocationPoint;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.LocationsTableMetaData;

import java.util.List;

/**
 * Holds only the Context and fetches a fresh ContentResolver on each call, so instances keep no
 * cached rows.
 */
public class Locations {
   private Context context;

   public Locations(Context context) {
      this.context = context;
   }

   public List<LocationPoint> getPeerLocationPoints(String peerDeviceAddress) {
      List<LocationPoint> locationList = null;
      Uri locationUri = LocationsTableMetaData.CONTENT_URI;
      ContentResolver cr = context.getContentResolver();
      // String.valueOf turns a null address into the text "null", which sqlEscapeString quotes as
      // 'null'. A null argument therefore matches rows whose address is that text, not SQL NULL.
      String where = "peer_device_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(peerDeviceAddress));
      Cursor c = null;
      try {
         c = cr.query(locationUri, null, where, null, null);
         // The helper walks the cursor while it is still open; an empty result yields an empty
         // list, not null.
         locationList = getLocationsAsList(c);
      } finally {
         if (c != null) {
            c.close();
         }
      }
      Log.v("Locations", "{db} getPeerLocationPoints() for " + peerDeviceAddress + " loaded records: " + locationList.toString());
      return locationList;
   }

   public LocationPoint getPeerLastSeenLocationPoint(String peerDeviceAddress) {
      LocationPoint lastPoint = null;

      Uri locationUri = LocationsTableMetaData.CONTENT_URI;
      ContentResolver cr = context.getContentResolver();
      String where = "peer_device_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(peerDeviceAddress));
      Cursor c = null;
      try {
         // No sort order is passed, so which row counts as last is decided by the provider's
         // default ordering.
         c = cr.query(locationUri, null, where, null, null);
         // move to last row of cursor
         if (c.moveToLast()) {
            int locDateIndex = c.getColumnIndex("loc_date");
            int latIndex = c.getColumnIndex("lat");
            int lngIndex = c.getColumnIndex("lng");
            lastPoint = new LocationPoint(c.getLong(locDateIndex), c.getDouble(latIndex), c.getDouble(lngIndex));
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }
      Log.v("Locations", "{db} getPeerLastSeenLocationPoint() for " + peerDeviceAddress + " found location point: " + lastPoint);
      return lastPoint;
   }

   /**
    * Deletes the peer's location points older than ageDays days before now.
    */
   public void cleanOutdatedPeerLocationPoints(String peerDeviceAddress, int ageDays) {
      // DAY_IN_MILLIS is a long, so the product is computed in long and large ageDays do not wrap;
      // for ageDays = 7 the cutoff is now minus 604,800,000 ms.
      long oldestDate = System.currentTimeMillis() - ageDays * DateUtils.DAY_IN_MILLIS;
      ContentResolver cr = context.getContentResolver();
      // Bound arguments are used here, while the other filters inline an escaped literal. Only
      // loc_date strictly below the cutoff is deleted, so a point exactly at the cutoff stays.
      String where = "peer_device_address=? AND loc_date<?";
      int count = cr.delete(LocationsTableMetaData.CONTENT_URI, where,
            new String[] { String.valueOf(peerDeviceAddress), String.valueOf(oldestDate) });
      Log.v("Locations", "{db} deleted outdated location points of " + peerDeviceAddress + ": " + count);
   }

   /**
    * Add new peer's location point to local storage
    *
    * @param peerDeviceAddress
    * @param point
    */
   public void insertLocationPoint(String peerDeviceAddress, LocationPoint point) {
      ContentResolver cr = context.getContentResolver();
      Log.v("Locations", "{db} +++++ add to db.... " + peerDeviceAddress + " point: " + point);

      ContentValues cv = new ContentValues();
      cv.put("peer_device_address", peerDeviceAddress);
      cv.put("loc_date", point.getDate());
      cv.put("lat", point.getLat());
      cv.put("lng", point.getLng());
      Uri locationUri = LocationsTableMetaData.CONTENT_URI;
      cr.insert(locationUri, cv);
   }

   private List<LocationPoint> getLocationsAsList(Cursor c) {
      List<LocationPoint> locationList = Lists.newLinkedList();

      // Column indexes are looked up once and reused for every row.
      int locDateIndex = c.getColumnIndex("loc_date");
      int latIndex = c.getColumnIndex("lat");
      int lngIndex = c.getColumnIndex("lng");
      // On an empty cursor moveToFirst leaves it after the last row, so the loop body never runs
      // and the list stays empty.
      c.moveToFirst();
      while (!c.isAfterLast()) {
         LocationPoint point = new LocationPoint(c.getLong(locDateIndex),
               c.getDouble(latIndex),
               c.getDouble(lngIndex));
         locationList.add(point);
         c.moveToNext();
      }
      return locationList;
   }

   public void deleteByAddress(String peerAddress) {
      Log.v("Locations", "{db} delete from db.... peerAddress=" + peerAddress);
      ContentResolver cr = context.getContentResolver();
      Uri locationUri = LocationsTableMetaData.CONTENT_URI;
      String where = "peer_device_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(peerAddress));
      cr.delete(locationUri, where, null);
   }

   // Delete old records leaving the 500 newest (latest) rows only.
   public void deleteAllExceptLast500() {
      Log.v("Locations", "{db} delete old location records except last 500");
      ContentResolver cr = context.getContentResolver();
      Uri locationUri = LocationsTableMetaData.CONTENT_URI;
      // The subquery orders ROWIDs from newest to oldest and skips the first 500. With ROWIDs 1 to
      // 1200 it selects 700 down to 1, and those rows are deleted, while a table of 500 rows or
      // fewer loses nothing. It names the table as locations directly, so that name must match the
      // table behind CONTENT_URI.
      String where = "ROWID IN (SELECT ROWID FROM locations ORDER BY ROWID DESC LIMIT -1 OFFSET 500)";
      // To delete all but the most recent 500 rows therefore -1 for LIMIT verb
      cr.delete(locationUri, where, null);
   }

   public int getRowCount() {
      int rowsCount = 0;
      Uri locationUri = LocationsTableMetaData.CONTENT_URI;
      ContentResolver cr = context.getContentResolver();
      Cursor c = null;
      try {
         // A query over all columns and rows is run only to read getCount.
         c = cr.query(locationUri, null, null, null, null);
         rowsCount = c.getCount();
      } finally {
         if (c != null) {
            c.close();
         }
      }
      Log.v("Locations", "{db} getRowsCount() =" + rowsCount);
      return rowsCount;
   }


   // true when the Locations table holds more than 10000 rows
   public boolean isMaxRowCountReached() {
      // Each call runs a complete query through getRowCount, so its cost grows with the table.
      return getRowCount() > 10000;
   }
}
