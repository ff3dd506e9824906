/*
 * Maps rows of the peers table, reached through PeersTableMetaData.CONTENT_URI, to and from Peer
 * objects, with peer_device_address as the key for lookups, updates and deletes. Readers query,
 * turn each row into a Peer from the same seven columns, converting the stored device-class int
 * with BluetoothDeviceClass.valueOf, and close the cursor in a finally block. Writers build
 * ContentValues from the Peer's getters, and update falls back to insert when no row has the
 * address, which gives an upsert. getMap caches its result in mMap, while getAsMap builds an
 * independent map on each call.
 */
package com.welrelin.android.groupscan.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welrelin.android.groupscan.model.BluetoothDeviceClass;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.GroupScanProviderMetadata.PeersTableMetaData;

import java.util.List;
import java.util.Map;

/**
 * Keeps a Context for the resolver plus the mMap cache that getMap refreshes.
 */
public class Peers {
   private Context context;

   private List<Peer> mList;
   /**
    * Filled only by loadFromDbToMap and keyed by device address.
    */
   private Map<String, Peer> mMap;

   public Peers(Context context) {
      this.context = context;
      mList = Lists.newLinkedList();
      mMap = Maps.newHashMap();
   }

   /**
    * Reloads from the provider on every call before returning the cached field itself.
    */
   public Map<String, Peer> getMap() {
      loadFromDbToMap();
      return mMap;
   }
   
   private void loadFromDbToMap() {
	  // clear() empties the map object that earlier getMap callers still hold. The assignment
	  // below then points the field at a new map, so a map returned earlier ends up empty rather
	  // than refreshed.
	  mMap.clear();
      Log.v("Peers", "{db} loading records: Peers...");
      Uri peersUri = PeersTableMetaData.CONTENT_URI;
      ContentResolver cr = context.getContentResolver();
      Cursor c = null;
      try {
         c = cr.query(peersUri, null, null, null, null);
         mMap = getPeersAsMap(c);
      } finally {
         if (c != null) {
            c.close();
         }
      }
   }
   
   public List<Peer> getListByGroup(String groupId) {
      List<Peer> l = Lists.newLinkedList();
      Uri peersUri = PeersTableMetaData.CONTENT_URI;
      ContentResolver cr = context.getContentResolver();
      // As with every address and group filter here, String.valueOf turns null into "null", which
      // is escaped to the literal 'null'. A null groupId therefore matches rows holding that text,
      // not SQL NULL.
      String where = "peer_group_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(groupId));
      Cursor c = null;
      try {
         c = cr.query(peersUri, null, where, null, null);
         l = getPeersAsList(c);
      } finally {
         if (c != null) {
            c.close();
         }
      }
      Log.v("Peers", "{db} getListByGroup() loaded records: Peers:" + l.toString());
      return l;
   }
   
   /**
    * Returns peers in cursor order. An empty cursor never enters the loop and gives an empty list.
    */
   private List<Peer> getPeersAsList(Cursor c) {
      List<Peer> peerList = Lists.newLinkedList();
      int idIndex = c.getColumnIndex("_id");
      int peerNameIndex = c.getColumnIndex("peer_name");
      int peerDeviceNameIndex = c.getColumnIndex("peer_device_name");
      int peerDeviceAddressIndex = c.getColumnIndex("peer_device_address");
      int peerDateLastSeenIndex = c.getColumnIndex("peer_date_last_seen");
      int peerBluetoothDeviceClassIndex = c.getColumnIndex("peer_bt_device_class");
      int peerGroupIdIndex = c.getColumnIndex("peer_group_id");
      c.moveToFirst();
      while (!c.isAfterLast()) {
         Peer peer = new Peer();
         peer.setId(c.getString(idIndex));
         peer.setName(c.getString(peerNameIndex));
         peer.setDeviceName(c.getString(peerDeviceNameIndex));
         peer.setAddress(c.getString(peerDeviceAddressIndex));
         peer.setLastSeen(c.getLong(peerDateLastSeenIndex));
         // The column holds the int written from getDeviceClass().getValue() in insert and update,
         // and valueOf turns it back into a BluetoothDeviceClass here.
         peer.setDeviceClass(BluetoothDeviceClass.valueOf(c.getInt(peerBluetoothDeviceClassIndex)));
         peer.setGroupId(c.getString(peerGroupIdIndex));
         peerList.add(peer);
         Log.v("Peers", "getPeersAsList -- loaded peer: " + peer);
         c.moveToNext();
      }
      return peerList;
   }
   
   /**
    * Uses the same row-to-Peer mapping as getPeersAsList but keys the result by address. If two
    * rows share an address, the later row in cursor order replaces the earlier one.
    */
   private Map<String, Peer> getPeersAsMap(Cursor c) {
      Map<String, Peer> peerMap = Maps.newHashMap();
      int idIndex = c.getColumnIndex("_id");
      int peerNameIndex = c.getColumnIndex("peer_name");
      int peerDeviceNameIndex = c.getColumnIndex("peer_device_name");
      int peerDeviceAddressIndex = c.getColumnIndex("peer_device_address");
      int peerDateLastSeenIndex = c.getColumnIndex("peer_date_last_seen");
      int peerBluetoothDeviceClassIndex = c.getColumnIndex("peer_bt_device_class");
      int peerGroupIdIndex = c.getColumnIndex("peer_group_id");
      c.moveToFirst();
      while (!c.isAfterLast()) {
         Peer peer = new Peer();
         peer.setId(c.getString(idIndex));
         peer.setName(c.getString(peerNameIndex));
         peer.setDeviceName(c.getString(peerDeviceNameIndex));
         peer.setAddress(c.getString(peerDeviceAddressIndex));
         peer.setLastSeen(c.getLong(peerDateLastSeenIndex));
         peer.setDeviceClass(BluetoothDeviceClass.valueOf(c.getInt(peerBluetoothDeviceClassIndex)));
         peer.setGroupId(c.getString(peerGroupIdIndex));
         peerMap.put(peer.getAddress(), peer);
         c.moveToNext();
      }
      return peerMap;
   }
   
   public int getPeerCountByGroup(String groupId) {
      int peerCount = 0;
      Uri peersUri = PeersTableMetaData.CONTENT_URI;
      ContentResolver cr = context.getContentResolver();
      String where = "peer_group_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(groupId));
      Cursor c = null;
      try {
    	  c = cr.query(peersUri, null, where, null, null);
    	  // Counts by fetching every matching row and reading getCount, not by running a COUNT
    	  // query.
    	  peerCount = c.getCount();
      } finally {
    	  if (c != null) {
    		  c.close();
    	  }
      }
      Log.v("Peers", "{db} peerCount=" + peerCount);
      return peerCount;
   }
   
   /**
    * Writes every column except _id and targets all rows with the peer's address. The insert
    * fallback runs only when no row matched, so calling update twice for a new peer inserts it
    * once.
    */
   public void update(Peer peer) {
      ContentResolver cr = context.getContentResolver();
      ContentValues cv = new ContentValues();
      cv.put("peer_name", peer.getName());
      cv.put("peer_device_name", peer.getDeviceName());
      cv.put("peer_device_address", peer.getAddress());
      cv.put("peer_date_last_seen", peer.getLastSeen());
      cv.put("peer_bt_device_class", peer.getDeviceClass().getValue());
      cv.put("peer_group_id", peer.getGroupId());
      Uri peersUri = PeersTableMetaData.CONTENT_URI;
      String where = "peer_device_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(peer.getAddress()));
      // if no rows updated, then this is a new Peer: insert it to db
      int numRowsUpdated = cr.update(peersUri, cv, where, null);
      if (numRowsUpdated == 0) {
    	  insert(peer);
      }
   }
   
   /**
    * Touches only peer_date_last_seen and, unlike update, inserts nothing when no row has the
    * address.
    */
   public void updateDateLastSeen(String peerAddress, long dateLastSeen) {
	      ContentResolver cr = context.getContentResolver();
	      ContentValues values = new ContentValues();
	      values.put("peer_date_last_seen", dateLastSeen);
	      Uri peersUri = PeersTableMetaData.CONTENT_URI;
	      String where = "peer_device_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(peerAddress));
	      cr.update(peersUri, values, where, null);
   }

   /**
    * Adds a row unconditionally, so calling it for an address that is already stored yields a
    * second row with that address; update checks for an existing row first.
    */
   public void insert(Peer peer) {
      ContentResolver cr = context.getContentResolver();
      Log.v("Peers", "{db} +++++ add to db.... " + peer.getAddress());
      ContentValues cv = new ContentValues();
      cv.put("peer_name", peer.getName());
      cv.put("peer_device_name", peer.getDeviceName());
      cv.put("peer_device_address", peer.getAddress());
      cv.put("peer_date_last_seen", peer.getLastSeen());
      cv.put("peer_bt_device_class", peer.getDeviceClass().getValue());
      cv.put("peer_group_id", peer.getGroupId());
      Uri peersUri = PeersTableMetaData.CONTENT_URI;
      cr.insert(peersUri, cv);
   }

   public void deleteByAddress(String peerAddress) {
	      Log.v("Peers", "{db} delete from db.... peerAddress="+peerAddress);
	      ContentResolver cr = context.getContentResolver();
	      Uri peerUri = PeersTableMetaData.CONTENT_URI;
	      String where = "peer_device_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(peerAddress));
	      cr.delete(peerUri, where, null);
   }

   /**
    * Returns a Peer only when exactly one row matches; zero matches and several matches both give
    * null.
    */
   public Peer findPeerByAddress(String deviceAddress) {
      Peer peer = null;
      Uri peersUri = PeersTableMetaData.CONTENT_URI;
      ContentResolver cr = context.getContentResolver();
      String where = "peer_device_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceAddress));
      Cursor c = null;
      try {
         c = cr.query(peersUri, null, where, null, null);
         if (c.getCount() == 1) {
            int idIndex = c.getColumnIndex("_id");
            int peerNameIndex = c.getColumnIndex("peer_name");
            int peerDeviceNameIndex = c.getColumnIndex("peer_device_name");
            int peerDeviceAddressIndex = c.getColumnIndex("peer_device_address");
            int peerDateLastSeenIndex = c.getColumnIndex("peer_date_last_seen");
            int peerBluetoothDeviceClassIndex = c.getColumnIndex("peer_bt_device_class");
            int peerGroupIdIndex = c.getColumnIndex("peer_group_id");
            // Needed because a fresh cursor sits before the first row.
            c.moveToFirst();
            peer = new Peer();
            peer.setId(c.getString(idIndex));
            peer.setName(c.getString(peerNameIndex));
            peer.setDeviceName(c.getString(peerDeviceNameIndex));
            peer.setAddress(c.getString(peerDeviceAddressIndex));
            peer.setLastSeen(c.getLong(peerDateLastSeenIndex));
            peer.setDeviceClass(BluetoothDeviceClass.valueOf(c.getInt(peerBluetoothDeviceClassIndex)));
            peer.setGroupId(c.getString(peerGroupIdIndex));            
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }
      Log.v("Peers", "{db} found peer:" + peer);
      return peer;
   }

   /**
    * Builds a new map on each call and leaves mMap untouched, so results from getMap and getAsMap
    * are separate objects. Duplicate addresses resolve as in getPeersAsMap, with the last row
    * winning.
    */
   public Map<String, Peer> getAsMap() {  // all known peers, independent from current group
      Map<String, Peer> peerMap = Maps.newHashMap();
      Uri peersUri = PeersTableMetaData.CONTENT_URI;
      ContentResolver cr = context.getContentResolver();
      Cursor c = null;
      try {
         c = cr.query(peersUri, null, null, null, null);
         int idIndex = c.getColumnIndex("_id");
         int peerNameIndex = c.getColumnIndex("peer_name");
         int peerDeviceNameIndex = c.getColumnIndex("peer_device_name");
         int peerDeviceAddressIndex = c.getColumnIndex("peer_device_address");
         int peerDateLastSeenIndex = c.getColumnIndex("peer_date_last_seen");
         int peerBluetoothDeviceClassIndex = c.getColumnIndex("peer_bt_device_class");
         int peerGroupIdIndex = c.getColumnIndex("peer_group_id");
         c.moveToFirst();
         while (!c.isAfterLast()) {
            Peer peer = new Peer();
            peer.setId(c.getString(idIndex));
            peer.setName(c.getString(peerNameIndex));
            peer.setDeviceName(c.getString(peerDeviceNameIndex));
            peer.setAddress(c.getString(peerDeviceAddressIndex));
            peer.setLastSeen(c.getLong(peerDateLastSeenIndex));
            peer.setDeviceClass(BluetoothDeviceClass.valueOf(c.getInt(peerBluetoothDeviceClassIndex)));
            peer.setGroupId(c.getString(peerGroupIdIndex));
            peerMap.put(peer.getAddress(), peer);
            c.moveToNext();
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }
      Log.v("Peers", "{db} loaded peers as map:" + peerMap.toString());
      return peerMap;
   }
}
