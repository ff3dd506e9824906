/*
 * Builds a group's peer list off the main thread by joining a snapshot of the latest scan with the
 * stored peers. The last result is cached in mPeers and delivered again on each start. A reload
 * happens when the content changed, nothing is cached yet, or an interesting configuration change
 * occurred. Reset drops the cache.
 */
package com.welrelin.android.groupscan.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.common.collect.Lists;
import com.welrelin.android.groupscan.cache.BluetoothDeviceScanResult;
import com.welrelin.android.groupscan.model.BluetoothDeviceClass;
import com.welrelin.android.groupscan.model.BluetoothRemoteDevice;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.Peers;
import com.welrelin.android.groupscan.util.InterestingConfigChanges;

import java.util.List;
import java.util.Map;

/**
 * Loads the peers of one group with their state from the scan result. For the unknown group "1"
 * these are the scanned devices that are not saved as peers.
 */
public class ListItemsLoader extends AsyncTaskLoader<List<Peer>> {

	private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
	private final String mGroupId;
	private List<Peer> mPeers;

	public ListItemsLoader(Context context, String groupId) {
		super(context);
		mGroupId = groupId;
	}

	@Override
	public List<Peer> loadInBackground() {
		// Works on a copy, so scans that land during the load cannot change the map being
		// iterated.
		Map<String, BluetoothRemoteDevice> scanResult = BluetoothDeviceScanResult.INSTANCE.getMapCopy();
		Peers peers = new Peers(getContext());
		List<Peer> list = Lists.newArrayList();
		// Group "1" lists scanned devices whose address matches no stored peer. Every other group
		// lists its stored peers.
		if ("1".equals(mGroupId)) {
			Map<String, Peer> knownPeers = peers.getAsMap();
			for (BluetoothRemoteDevice device : scanResult.values()) {
				if (!knownPeers.containsKey(device.getAddress())) {
					// The id is null because this peer is not stored. The device's name serves as
					// both the peer name and the device name.
					Peer peer = new Peer(null, device.getName(), device.getAddress(), mGroupId);
					peer.setDeviceName(device.getName());
					peer.setRssi(device.getRssi());
					peer.setDeviceClass(BluetoothDeviceClass.valueOf(device.getDeviceClass()));
					peer.setProximityState(device.getProximityState());
					peer.setLastSeen(device.getWhen());
					list.add(peer);
				}
			}
		} else {
			for (Peer peer : peers.getListByGroup(mGroupId)) {
				// Stored peers are marked known; the peers built for group "1" are not.
				peer.setKnown(true);
				BluetoothRemoteDevice device = scanResult.get(peer.getAddress());
				// Only peers found in this scan get a fresh proximity state and signal. The others
				// keep the proximity state they were read with.
				if (device != null) {
					peer.setProximityState(device.getProximityState());
					peer.setRssi(device.getRssi());
				} else {
					// no signal, as the service marks a device that left range
					peer.setRssi(-100);
				}
				list.add(peer);
			}
		}
		return list;
	}

	@Override
	public void deliverResult(List<Peer> peers) {
		// A result that arrives after reset is dropped.
		if (isReset()) {
			return;
		}
		mPeers = peers;
		// A stopped loader keeps the result for its next start instead of delivering it now.
		if (isStarted()) {
			super.deliverResult(peers);
		}
	}

	@Override
	protected void onStartLoading() {
		// The cached list is shown at once, and a reload may still follow. After a configuration
		// change, both happen.
		if (mPeers != null) {
			deliverResult(mPeers);
		}
		boolean configChanged = mLastConfig.applyNewConfig(getContext().getResources());
		if (takeContentChanged() || mPeers == null || configChanged) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Cleared so that the next start loads afresh.
		mPeers = null;
	}
}
