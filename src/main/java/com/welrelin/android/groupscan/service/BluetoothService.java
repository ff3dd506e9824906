package com.welrelin.android.groupscan.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.common.collect.Maps;
import com.welrelin.android.groupscan.MainActivity;
import com.welrelin.android.groupscan.R;
import com.welrelin.android.groupscan.cache.BluetoothDeviceScanResult;
import com.welrelin.android.groupscan.cache.GroupDiscoveryAlertCache;
import com.welrelin.android.groupscan.location.GpsLocationUpdatesProvider;
import com.welrelin.android.groupscan.model.BluetoothDeviceClass;
import com.welrelin.android.groupscan.model.BluetoothDeviceClassMajor;
import com.welrelin.android.groupscan.model.BluetoothRemoteDevice;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.model.LocationPoint;
import com.welrelin.android.groupscan.model.ProximityState;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.provider.Peers;

import java.util.Map;

/**
 * Background service that runs back-to-back Bluetooth discovery cycles, merges each cycle into the
 * shared scan result and broadcasts progress. It reacts to preference changes while it runs.
 */
public class BluetoothService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Runs on the thread that created the service, so messages are handled one at a time on that
	 * thread.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d("IncomingHandler", "-(<- received message to service: msg.what=" + msg.what);
			switch (msg.what) {
			// request for a service state update broadcast
			case 2:
				sendBroadcastServiceStateUpdate();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Starts as OFF; onCreate switches it to ON before any scan is started.
	 */
	private BluetoothServiceState serviceState = BluetoothServiceState.OFF;

	
	private BluetoothAdapter mBluetooth;
	/**
	 * Clients that bind get this messenger's binder, so their messages reach IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	// scan count refers to scan circles not individual BT devices discovered
	private int mScanCount;
	/**
	 * Length in milliseconds of the last finished discovery cycle. It is 0 until the first cycle
	 * finishes.
	 */
	private long mLastScanPeriod;
	private NotificationManager notificationMgr;
	private BluetoothDeviceScanResult scanResult;
	private Map<String, BluetoothRemoteDevice> currentScan;
	private DiscoveryAlert mDiscoveryAlert;
	
	private boolean mEnableDeviceNameShare;
	/** Search string for bluetooth device name for case 'share'. */
	private String mDeviceNameSearchString;
	
	// filter bluetooth devices by major device class
	private boolean mScanFilterEnabled = false;
	private BluetoothDeviceClassMajor mScanFilter = null;

	private PeerDiscovery mPeerDiscovery;
	private long mScanStartTime;
	
	private GpsLocationUpdatesProvider mLocationProvider;
	private boolean mTrackLocation;

	/**
	 * The BroadcastReceiver that listens for discovered devices, changes of bluetooth state,
	 * and changes in discovery cycle.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Every event here runs on the main thread, so currentScan is never changed while the
		// finish handling below reads it.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// the RSSI value
				int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				// getBluetoothClass() may return null for some devices; those count as
				// uncategorized.
				BluetoothClass btClass = device.getBluetoothClass();
				int bluetoothDeviceClass = (btClass != null) ? btClass.getDeviceClass()
						: BluetoothClass.Device.Major.UNCATEGORIZED;
				BluetoothRemoteDevice btDevice = new BluetoothRemoteDevice(device.getName(), device.getAddress(),
						rssi, bluetoothDeviceClass);
				
				// With the filter on, only devices whose major class equals mScanFilter are kept.
				// Repeated sightings of one address in a cycle overwrite each other, so the last
				// RSSI wins.
				if (mScanFilterEnabled) {
					BluetoothDeviceClassMajor deviceMajorClass = BluetoothDeviceClass.toMajorType(bluetoothDeviceClass);
					if (mScanFilter == deviceMajorClass) {
						currentScan.put(btDevice.getAddress(), btDevice);
						Log.v("BluetoothService.BroadcastReceiver", "Detected device: " + btDevice);
					}
				} else {
					currentScan.put(btDevice.getAddress(), btDevice);
					Log.v("BluetoothService.BroadcastReceiver", "Detected device: " + btDevice);
				}
				
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				// Each cycle starts from an empty map, so currentScan only ever holds devices seen
				// in the running cycle.
				currentScan.clear();
				mScanStartTime = System.currentTimeMillis();
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The order matters here. The scan result must be merged before the database and
				// broadcast read it, and the alert must compare against the finished cycle before
				// startDiscoveryCycle clears currentScan.
				mScanCount++;
				// Example: a start at 10 000 ms and a finish at 22 500 ms gives 12 500 ms, which
				// is broadcast as 12 s.
				mLastScanPeriod = System.currentTimeMillis() - mScanStartTime;
				
				updateScanResult();
				updateLastSeenAndLocationDbRecords();
				
				sendBroadcastScanResult();
				
				invokeDiscoveryAlert();
			
				// start new bluetooth discovery cycle
				startDiscoveryCycle();
			}
			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Only STATE_OFF and STATE_ON are acted on; turning-on and turning-off states and
				// a missing extra are ignored.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				handleBluetoothStateChange(state);
			}
		}
		
		/** Bluetooth state changed. */
		private void handleBluetoothStateChange(int state) {
			// bluetooth was turned off
			if (state == BluetoothAdapter.STATE_OFF) {
				// With Bluetooth off, the empty currentScan is merged in so that devices marked
				// IN_RANGE age toward OUT_OF_RANGE, and listeners see that.
				setServiceState(BluetoothServiceState.IDLE);
				displayNotificationMessage(R.string.bt_service_idle);
				currentScan.clear();
				updateScanResult();
				sendBroadcastScanResult();
				invokeDiscoveryAlert();
			}
			// bluetooth was turned on
			else if (state == BluetoothAdapter.STATE_ON) {
				setServiceState(BluetoothServiceState.ON);
				displayNotificationMessage(R.string.bt_service_scan_in_progress);
				// No DISCOVERY_FINISHED arrives while Bluetooth is off, so the scan loop has to be
				// restarted here.
				startDiscoveryCycle();
			}
		}//handleBluetoothStateChange
		
	};

	/** Service is created. */
	@Override
	public void onCreate() {
		// The fields below must exist before onStartCommand, which registers the receiver that
		// uses currentScan.
		super.onCreate();
		
		mDiscoveryAlert = new DiscoveryAlert(this);
		mPeerDiscovery = new PeerDiscovery();
		
		// collection where current scan bluetooth devices are stored
		currentScan = Maps.newHashMap();
		
		// This is a shared singleton, so its contents outlive the service unless onDestroy clears
		// them.
		scanResult = BluetoothDeviceScanResult.INSTANCE;
		
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		displayNotificationMessage(R.string.bt_service_scan_in_progress);
		setServiceState(BluetoothServiceState.ON);
				
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		
		mLocationProvider = new GpsLocationUpdatesProvider(this);
	}

	/**
	 * The service can be started again while it is running; each start registers the receiver and
	 * restarts discovery again, and resets the scan count.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// only start scanning if the device supports bluetooth
		if (isBluetoothSupported()) {
			// This point is also reached when the adapter exists but is disabled. Discovery is
			// then requested anyway, and STATE_ON restarts it later.
			readPrefs();
			if(mEnableDeviceNameShare) {
				changeBtDeviceName();
			}
			
			GroupDiscoveryAlertCache.INSTANCE.init(this);
			
			registerBluetoothEventsReceiver();		
			startDiscoveryCycle();
			
			if (mTrackLocation) {
				mLocationProvider.startTracking();
			}
		}
		
		// Reset on every start command, so counts shown to listeners restart from 0.
		mScanCount = 0;
		
		// START_STICKY is used for services that are explicitly started and stopped as needed.		
		return START_STICKY;
	}

	/**
	 * The teardown order keeps the result consistent. Discovery and the receiver stop first so
	 * that no late cycle fills the result again, then the cleared result is broadcast to
	 * listeners.
	 */
	@Override
	public void onDestroy() {
		// Unregisters the receiver only when an adapter was found, which matches the only case in
		// which onStartCommand registered it.
		cancelDiscovery();
		if(mEnableDeviceNameShare) {
			// Restores the name saved under "bluetooth_device_name". This file only reads that
			// value and never writes it.
			resetBtDeviceName();
		}
		scanResult.getMap().clear();
		GroupDiscoveryAlertCache.INSTANCE.setAllOutOfRange();
		sendBroadcastScanResult();
		notificationMgr.cancelAll();
		setServiceState(BluetoothServiceState.OFF);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		
		mLocationProvider.shutdown();
		super.onDestroy();
	}

	/**
	 * When binding to the service, we return an interface to our messenger for sending messages to
	 * the service.
	 */
	@Override
	public IBinder onBind(Intent i) {
		return mMessenger.getBinder();
	}

	/** Update the pending intent and message for the ticker in the notification bar. */
	private void displayNotificationMessage(String message) {
		Notification notification = new Notification(R.drawable.ic_stat_groupscanservice, message,
				System.currentTimeMillis());
		// FLAG_NO_CLEAR stops the user from swiping away the status entry while the service runs.
		notification.flags = Notification.FLAG_NO_CLEAR;
		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				MainActivity.class), 0);
		notification.setLatestEventInfo(this, getResources().getString(R.string.app_service_name),
				message, contentIntent);
		// A fixed id is used, so each message replaces the previous notification instead of
		// stacking up.
		notificationMgr.notify(R.layout.activity_main, notification);
	}
	
	private void displayNotificationMessage(int messageStringId) {
		String message = getResources().getString(messageStringId);
		displayNotificationMessage(message);
	}

	/**
	 * Besides the check, this stores the adapter in mBluetooth for later calls. It returns true
	 * even when Bluetooth is turned off and only warns the user then.
	 */
	private boolean isBluetoothSupported() {
		mBluetooth = BluetoothAdapter.getDefaultAdapter();
		if (mBluetooth == null) {
			Log.w("BluetoothService", "Device doesn't support Bluetooth");
			displayNotificationMessage(R.string.bt_service_bluetooth_not_supported);
			return false;
		} else {
			if (!mBluetooth.isEnabled()) {
				displayNotificationMessage(R.string.bt_service_bluetooth_disabled);
			}
		}
		return true;
	}

	/**
	 * Each finished cycle calls this again, which keeps discovery running in a loop until it is
	 * cancelled.
	 */
	private void startDiscoveryCycle() {
		mBluetooth.startDiscovery();
	}
	
	/**
	 * Register receiver for discovered devices, changes of bluetooth state,
     * and changes in discovery cycle.
	 */
	private void registerBluetoothEventsReceiver() {
		// Register the BroadcastReceiver for ACTION_FOUND
		IntentFilter filterDeviceFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filterDeviceFound); // Don't forget to unregister during onDestroy

		IntentFilter filterDiscoveryStarted = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		registerReceiver(mReceiver, filterDiscoveryStarted); // Don't forget to unregister during onDestroy

		IntentFilter filterDiscoveryFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filterDiscoveryFinished); // Don't forget to unregister during onDestroy
		
		IntentFilter filterBluetoothStateChange = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filterBluetoothStateChange); // Don't forget to unregister during onDestroy
	}

	/**
	 * When a receiver is unregistered, all four filters registered for it are dropped at once.
	 */
	private void cancelDiscovery() {
		if (mBluetooth != null) {
			mBluetooth.cancelDiscovery();
			// Unregister broadcast listeners
			unregisterReceiver(mReceiver);
		}
	}

	/** Change bluetooth device name. */
	private void changeBtDeviceName() {
		// The current name is only shown to the user here and is not stored by this method.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			String originalBtName = bluetoothAdapter.getName();
			bluetoothAdapter.setName(mDeviceNameSearchString);
			// display toast informing the user that their bluetooth device name is different
			CharSequence text = getResources().getString(R.string.bt_service_bt_device_name_change_from_to, originalBtName, mDeviceNameSearchString); 
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	/** Reset Bluetooth device name to its original value. */
	private void resetBtDeviceName() {
		// retrieve the original real Bluetooth name of user's device from shared preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String originalDeviceName = sharedPrefs.getString("bluetooth_device_name", "");
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			bluetoothAdapter.setName(originalDeviceName);
			// display toast informing the user that their bluetooth device name has been restored to original
			CharSequence text = getResources().getString(R.string.bt_service_bt_device_name_change_to_original, originalDeviceName); 
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	

	/** Updates existing scan result with recent scan. */
	protected void updateScanResult() {
		Map<String, BluetoothRemoteDevice> scanResultMap = scanResult.getMap();
		for(BluetoothRemoteDevice device : scanResultMap.values()) {
			if (device.getProximityState() == ProximityState.IN_RANGE) {
				device.setProximityState(ProximityState.JUST_LEFT_RANGE);				
				device.setRssi(-100);
			} else if (device.getProximityState() == ProximityState.JUST_LEFT_RANGE) {				
				device.setProximityState(ProximityState.OUT_OF_RANGE);
			}
		}
		// This puts shared object references from currentScan into the result map; the next
		// cycle's clear() empties only currentScan, not these objects.
		for(BluetoothRemoteDevice device : currentScan.values()) {
			scanResultMap.put(device.getAddress(), device);
		}
	}

	
	/**
	 *  Determines if discovery alert should be invoked, and if yes, invokes it.
	 *  Discovery alert is invoked if:
	 *  1. discovery alert is enabled in settings
	 *  2. a discovery alert group is set
	 *  3. a device newly came into range
	 */
	private void invokeDiscoveryAlert() {
		if (mDiscoveryAlert.isEnabled()) {
			Groups groups = new Groups(this);
			Group discoveryAlertGroup = groups.getDiscoveryAlertGroup();
			if (null != discoveryAlertGroup) {
				boolean newDeviceDiscovered = mPeerDiscovery.processScanResult(this, currentScan);
				// play discovery alert if a device newly came into Bluetooth-visibility range
				if (newDeviceDiscovered) {
					mDiscoveryAlert.play();
				}
			}
		}
	}
	
	/**
	 * Every device ever kept in the result gets its last-seen date updated, not only those seen in
	 * this cycle, using the device's own when value.
	 */
	protected void updateLastSeenAndLocationDbRecords() {
		
		Location location = mLocationProvider.getLastWaypoint();
		Log.d("BluetoothService", "###### LOCATION ####" + location);
		LocationPoint lastLocationPoint = LocationPoint.parse(location);
		
		if (scanResult.getMap().size() > 0) {
			Peers peers = new Peers(this);
			Locations locations = new Locations(this);
			// Iterates over a copy so that the shared map can change while the database writes are
			// in progress.
			for (BluetoothRemoteDevice device : scanResult.getMapCopy().values()) {
				peers.updateDateLastSeen(device.getAddress(), device.getWhen());
				// Location rows are written only while tracking is on and a waypoint exists, and
				// only for devices seen in this cycle. Each write also drops that peer's rows older
				// than one day.
				if (mTrackLocation && lastLocationPoint != null && device.isInRange()) {
					// make sure there is a DB record where this peer was last seen
					locations.insertLocationPoint(device.getAddress(), lastLocationPoint);
					// clean up outdated location records of this peer
					int daysTillOutdated = 1;
					locations.cleanOutdatedPeerLocationPoints(device.getAddress(), daysTillOutdated);
				}
			}
		}
	}
	
	/** Sends broadcast with scan results. */
	private void sendBroadcastScanResult() {
		Log.d("BluetoothService", "->(+)<- sending broadcast: BLUETOOTH_SCAN_RESULT "
				+ "mScanCount=" + mScanCount);
		Intent intent = new Intent();
		intent.setAction("com.welrelin.android.groupscan.UPDATED_SCAN_RESULT");
		intent.putExtra("com.welrelin.android.groupscan.SERVICE_BLUETOOTH_SCAN_COUNT_VALUE", mScanCount);
		// integer conversion OK, there will be no overflow
		intent.putExtra("com.welrelin.android.groupscan.SERVICE_BLUETOOTH_LAST_SCAN_PERIOD_VALUE", (int)mLastScanPeriod/1000);
		sendBroadcast(intent);
	}
	
	private void sendBroadcastServiceStateUpdate() {
		Log.d("BluetoothService", "->(+)<- sending broadcast: SERVICE_STATE_UPDATE"
				+ ", value: " + serviceState.toJson());
		Intent intent = new Intent();
		intent.setAction("com.welrelin.android.groupscan.SERVICE_STATE_CHANGE");
		intent.putExtra("com.welrelin.android.groupscan.SERVICE_STATE_VALUE", serviceState.toJson());
		intent.putExtra("com.welrelin.android.groupscan.SERVICE_BLUETOOTH_SCAN_COUNT_VALUE", mScanCount);
		// integer conversion OK, there will be no overflow
		intent.putExtra("com.welrelin.android.groupscan.SERVICE_BLUETOOTH_LAST_SCAN_PERIOD_VALUE", (int)mLastScanPeriod/1000);
		sendBroadcast(intent);
	}


	/** Changes service state (ON/IDLE/OFF). */
	private void setServiceState(BluetoothServiceState serviceState) {
		this.serviceState = serviceState;
		sendBroadcastServiceStateUpdate();
	}

	private void readPrefs() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// read bluetooth discovery filter settings
		mScanFilterEnabled = sharedPrefs.getBoolean("scan_filter_enable", false);
		if (mScanFilterEnabled) {
			// The default "512" is parsed into a major class. A stored value that is not numeric
			// makes parseInt throw.
			String filterValue = sharedPrefs.getString("scan_filter", "512");
			mScanFilter = BluetoothDeviceClassMajor.valueOf(Integer.parseInt(filterValue));
		}
		
		// whether user wants their Bluetooth device name to get modified and broadcast
		mEnableDeviceNameShare = sharedPrefs.getBoolean("interest_search_share_enable", false);
		// An empty search string is used as the device name when share is enabled with no interest
		// set.
		mDeviceNameSearchString = sharedPrefs.getString("interest", "");
		
		// whether to track location
		mTrackLocation = sharedPrefs.getBoolean("track_location_enable", false);
	}
	
	/**
	 * This re-reads every preference for any key changed. The scan filter change takes effect in
	 * the next ACTION_FOUND, with no restart needed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.v("BluetoothService", "onSharedPreferenceChanged key:" + key);
		
		readPrefs();
		
		// whether user wants their Bluetooth device name to get modified and broadcast 
		if ("interest_search_share_enable".equals(key)) {
			if (mEnableDeviceNameShare) {
				// When the user turns share on, the name is changed; when the user turns it off,
				// the saved original name is restored.
				changeBtDeviceName();
			} else {
				resetBtDeviceName();
			}
		}
		if ("interest".equals(key)) {
			if (mEnableDeviceNameShare) {
				changeBtDeviceName();
			}
		}
		
		if ("track_location_enable".equals(key)) {
			if (mTrackLocation) {
				mLocationProvider.startTracking();
			} else {
				mLocationProvider.stopTracking();
			}
		}
		
	}


}
