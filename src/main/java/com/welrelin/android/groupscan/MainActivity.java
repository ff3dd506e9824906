/*
 * Main screen that starts and stops the background BluetoothService and shows its state. On create
 * it registers one receiver for two broadcast actions and stores the adapter's name and address in
 * preferences. If the service is already running, it binds just long enough to send one state
 * query. Each state broadcast updates mServiceState, which both the options-menu toggle and the
 * bottom scan panel read. The toggle starts the service, or unbinds and stops it and then offers
 * to clear old location history.
 */
package com.welrelin.android.groupscan;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelin.android.groupscan.billing.Proverka;
import com.welrelin.android.groupscan.fragments.AddGroupDialogFragment;
import com.welrelin.android.groupscan.fragments.ClearAllOldLocationsDialogFragment;
import com.welrelin.android.groupscan.fragments.GroupListFragment;
import com.welrelin.android.groupscan.fragments.OnDialogDoneListener;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.service.BluetoothService;
import com.welrelin.android.groupscan.service.BluetoothServiceState;
import com.welrelin.android.groupscan.service.ServiceStateChecker;

/**
 * Implements OnDialogDoneListener so that the clear-history dialog can report back when it closes.
 */
public class MainActivity extends FragmentActivity implements OnDialogDoneListener {

	private static final String TAG = "MainActivity";

	/**
	 * Binding with BluetoothService
	 * 
	 * */
	Messenger mService = null;

	/**
	 * the last state of BluetoothService received via broadcast
	 * */
	BluetoothServiceState mServiceState = BluetoothServiceState.OFF;

	/**
	 * Captured from the menu in onPrepareOptionsMenu and null until then, which is why
	 * updateServiceControlMenuItem checks it. A broadcast that arrives earlier updates only the
	 * bottom bar.
	 */
	public MenuItem mServiceControlMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The receiver is registered before requestServiceState, so state broadcasts can be
		// received from the moment the query is sent. It is unregistered in onDestroy.
		registerServiceStateChangeReceiver();
		// store the local Bluetooth adapter name and address in the preferences
		initPreferences();
		// Binds only when the service is already running; otherwise mServiceState stays OFF and no
		// query is sent.
		requestServiceState();
	}

	/**
	 * Runs after the service has been stopped. It shows the confirmation dialog only when
	 * Locations reports that its row limit is reached, and the outcome comes back through
	 * onDialogDone.
	 */
	private void checkLocationHistoryRecordsCount() {
		Locations locations = new Locations(this);
		if (locations.isMaxRowCountReached()) {
			// show dialog asking for confirmation to erase location history
			ClearAllOldLocationsDialogFragment confirmClearFragment = new ClearAllOldLocationsDialogFragment();
			confirmClearFragment.show(
					getSupportFragmentManager(),
					"ClearAllOldLocationsTag");
		}
	}

	private void initPreferences() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// While this flag is false, the adapter's current name and address are written again
			// on every launch; once it is true they are left as stored. On a device with no
			// adapter nothing is written.
			boolean isAlreadyInitialized = prefs.getBoolean(
					"interest_search_share_enable",
					false);
			if (!isAlreadyInitialized) {
				// sharing is not enabled yet, store the adapter's name and
				// address
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(
						"bluetooth_device_name",
						bluetoothAdapter.getName());
				editor.putString(
						"bluetooth_device_address",
						bluetoothAdapter.getAddress());
				// apply writes in the background, so onCreate does not wait on disk.
				editor.apply();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is looked up again on every prepare, so the field always refers to the current
		// menu, and its check state and icon are refreshed from mServiceState each time the menu
		// is shown.
		this.mServiceControlMenuItem = menu
				.findItem(R.id.menu_item_service_control_button);
		Log.v(TAG, "onPrepareOptionsMenu: serviceControlMenuItem is null: "
				+ (this.mServiceControlMenuItem == null));
		updateServiceControlMenuItem();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items and false when the service toggle is used on a device without
	 * Bluetooth; any other id is passed to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_item_app_preferences:
			// Open preferences window
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		case R.id.menu_item_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		case R.id.menu_item_unlock:
			// open unlock activity
			startActivity(new Intent(this, UnlockActivity.class));
			break;

		case R.id.menu_item_add_group:
			//check if adding group is allowed
			Proverka proverka = new Proverka(getApplicationContext());
			if (!proverka.isUnlocked()) {
				//this is free version, check limit
				Groups groups = new Groups(getApplicationContext());
				groups.loadFromDb();
				// Limit for the free version: with three groups stored (3 > 2) the request is
				// refused and the unlock screen opens, while with two the dialog still opens and
				// allows a third. The break skips the dialog.
				if (groups.getCount() > 2) {
					Toast.makeText(this,
							R.string.free_version_add_group_limit,
							Toast.LENGTH_LONG).show();
					startActivity(new Intent(this, UnlockActivity.class));
					break;
				}
			}
				
			// open add group dialog
			GroupListFragment groupListFragment = (GroupListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.group_list);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			AddGroupDialogFragment addGroupDialog = AddGroupDialogFragment
					.newInstance(
							getResources().getString(
									R.string.add_group_dialog_prompt),
							getResources().getString(
									R.string.add_group_dialog_title),
							groupListFragment);
			addGroupDialog.show(ft, "AddGroupTag");
			break;

		case R.id.menu_item_service_control_button:
			// Start or Stop Bluetooth Background Service
			if (!isBluetoothSupported()) {
				Toast.makeText(this,
						R.string.msg_bluetooth_not_supported,
						Toast.LENGTH_LONG).show();
				result = false;
				break;
			}
			// The checked state follows mServiceState (checked for ON and IDLE), so an unchecked
			// item means OFF and the service is started. The menu itself changes only when the
			// next state broadcast arrives.
			if (!item.isChecked()) {
				// Discoverability is requested before the service starts; the system dialog it
				// opens is not waited for.
				enableBluetooth();
				Log.v(TAG, "Starting BluetoothService... ");
				Intent intent = new Intent(this, BluetoothService.class);
				startService(intent);
			} else {
				// Unbinds first, because a live bind made with BIND_AUTO_CREATE would keep the
				// service alive after stopService.
				unbindServiceConnection();
				stopService();
				checkLocationHistoryRecordsCount();
			}
			break;

		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	/**
	 * A successful bind leads to mConnection.onServiceConnected, which sends the query and then
	 * unbinds again.
	 */
	private void requestServiceState() {
		ServiceStateChecker serviceStateChecker = new ServiceStateChecker();
		boolean serviceIsRunning = serviceStateChecker.isServiceRunning(
				BluetoothService.class.getName(), this);
		if (serviceIsRunning) {
			// connect to the service
			bindService(new Intent(this, BluetoothService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unbindServiceConnection catches its own exceptions, so calling it here when no binding
		// exists only logs an error.
		unbindServiceConnection();
		unregisterReceiver(mServiceStateChangeReceiver);
	}

	/**
	 * @return true if this device is equipped with Bluetooth adapter and
	 *         supports Bluetooth
	 */
	private boolean isBluetoothSupported() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth == null) {
			return false;
		}
		return true;
	}

	/**
	 * Request Bluetooth discoverability if the device has an adapter
	 * 
	 * */
	private void enableBluetooth() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth != null) {
			makeBluetoothDiscoverable();
		}
	}

	/*
	 * Ask the user to make Bluetooth discoverable; a duration of 0 means
	 * always discoverable
	 */
	private void makeBluetoothDiscoverable() {
		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(
				BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
				0);
		startActivity(discoverableIntent);

	}

	/**
	 * Stop Background Service
	 * 
	 * */
	private void stopService() {
		Log.v(TAG, "Stopping service...");
		// stop background service
		if (stopService(new Intent(this, BluetoothService.class))) {
			// service was successfully stopped
			Log.v(TAG, "stopService was successful");
		} else {
			Log.v(TAG, "stopService was unsuccessful");
		}
	}

	/**
	 * Shows the scan progress while the service is scanning
	 */
	protected void updateScanStatusPanel(int scanCount, int scanPeriod) {
		TextView txtScanStatus = (TextView) findViewById(R.id.txtScanStatus);
		ProgressBar progressScanSpinner = (ProgressBar) findViewById(R.id.progressScanSpinner);
		StringBuilder sb = new StringBuilder();
		if (mServiceState.equals(BluetoothServiceState.ON)) {
			progressScanSpinner.setVisibility(View.VISIBLE);
			if (scanPeriod > 0) {
				sb.append(getResources().getString(R.string.status_scan_period));
				sb.append(scanPeriod).append(" ");
			}
			if (scanCount > 0) {
				sb.append(getResources().getString(R.string.status_scan_count));
				sb.append(scanCount);
			}

			if (sb.length() == 0) {
				sb.append(getResources().getString(
						R.string.status_scan_in_progress));
			}
		} else if (mServiceState.equals(BluetoothServiceState.IDLE)) {
			progressScanSpinner.setVisibility(View.INVISIBLE);
		} else if (mServiceState.equals(BluetoothServiceState.OFF)) {
			progressScanSpinner.setVisibility(View.INVISIBLE);
		}

		// save to txtScanStatus TextView
		txtScanStatus.setText(sb.toString());

	}

	/**
	 * ON and IDLE both check the toggle but with different icons, and OFF unchecks it. The bottom
	 * bar is visible only in ON and is hidden with GONE, so it takes no layout space.
	 */
	private void updateServiceControlMenuItem() {
		Log.v(TAG,
				"updateServiceControlMenuItem: mServiceState=" + mServiceState);
		if (this.mServiceControlMenuItem != null) {
			if (mServiceState.equals(BluetoothServiceState.ON)) {
				this.mServiceControlMenuItem.setChecked(true);
				this.mServiceControlMenuItem
						.setIcon(R.drawable.ic_bluetooth_searching);
			} else if (mServiceState.equals(BluetoothServiceState.IDLE)) {
				this.mServiceControlMenuItem.setChecked(true);
				this.mServiceControlMenuItem
						.setIcon(R.drawable.ic_bluetooth_connected);
			} else if (mServiceState.equals(BluetoothServiceState.OFF)) {
				this.mServiceControlMenuItem.setChecked(false);
				this.mServiceControlMenuItem.setIcon(R.drawable.ic_bluetooth);
			}
		}

		RelativeLayout bottomBarPanel = (RelativeLayout) findViewById(R.id.bottomBar);
		if (mServiceState.equals(BluetoothServiceState.ON)) {
			bottomBarPanel.setVisibility(View.VISIBLE);
		} else if (mServiceState.equals(BluetoothServiceState.IDLE)) {
			bottomBarPanel.setVisibility(View.GONE);
		} else if (mServiceState.equals(BluetoothServiceState.OFF)) {
			bottomBarPanel.setVisibility(View.GONE);
		}

	}

	/**
	 * Both actions go to the same receiver, which tells them apart by action string.
	 */
	private void registerServiceStateChangeReceiver() {
		Log.d(TAG, "registering service state change receiver...");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welrelin.android.groupscan.SERVICE_STATE_CHANGE");
		filter.addAction("com.welrelin.android.groupscan.UPDATED_SCAN_RESULT");
		registerReceiver(mServiceStateChangeReceiver, filter);
	}

	/** Send request for service state when Service is running */
	private void sendServiceStateStatusRequest() {
		Log.d(TAG, "sendServiceStateStatusRequest() mService=" + mService);
		// Does nothing until onServiceConnected has set mService.
		if (mService != null) {
			try {
				// Send the request to Service
				Message msg = Message.obtain(null, 2);

				Log.d(TAG,
						"->)->)->)-> Sending request to service... MSG_QUERY_SERVICE_STATE");
				// Messenger.send is one-way and returns no answer; this activity learns the state
				// only through the broadcasts its receiver handles.
				mService.send(msg);

			} catch (RemoteException e) {
				Log.e(TAG, "Failed to send command to service:" + e.getMessage());
			}
			// the binding is only needed for this single request
			unbindServiceConnection();
		}
	}

	/**
	 * Unbinds only while the service is running. Any exception from unbindService, such as when no
	 * binding is registered, is logged and swallowed.
	 */
	private void unbindServiceConnection() {
		if (mConnection != null) {
			// check if service is running before unbinding
			ServiceStateChecker serviceStateChecker = new ServiceStateChecker();
			boolean serviceIsRunning = serviceStateChecker.isServiceRunning(
					BluetoothService.class.getName(), this);
			if (serviceIsRunning) {
				try {
					Log.v(TAG, "Unbinding service connection...");
					unbindService(mConnection);
				} catch (Exception ex) {
					Log.e(TAG, "Error unbunding...:" + ex.getMessage());
				}
			}
		}
	}

	// Class for interacting with the main interface of the service.
	private ServiceConnection mConnection = new ServiceConnection() {
		// Runs after the bind in requestServiceState; it wraps the binder in a Messenger and at
		// once sends the single state request.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			Log.d("ServiceConnection", "onServiceConnected");
			// We are communicating with the service using a Messenger, so
			// here we get a client-side representation of that from the raw
			// IBinder object.
			mService = new Messenger(service);
			sendServiceStateStatusRequest();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("ServiceConnection", "onServiceDisconnected");
			// Cleared so that sendServiceStateStatusRequest sends nothing after the connection is
			// lost.
			mService = null;
		}
	};

	/**
	 * Broadcast receiver for the responses coming from BluetoothService
	 * 
	 * */
	private final BroadcastReceiver mServiceStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action carries a new state. It is parsed with fromJson before either view
			// is updated, because both update methods read mServiceState.
			if ("com.welrelin.android.groupscan.SERVICE_STATE_CHANGE".equals(intent.getAction())) {
				String serviceStateStatus = intent
						.getStringExtra("com.welrelin.android.groupscan.SERVICE_STATE_VALUE");
				Log.d("MainActivity.BroadcastReceiver", "received new service state BluetoothServiceState:"
						+ serviceStateStatus);
				mServiceState = BluetoothServiceState
						.fromJson(serviceStateStatus);
				// update service state menu item
				updateServiceControlMenuItem();

				// this is current state of the bluetooth scanning
				int currentScanCount = intent.getIntExtra(
						"com.welrelin.android.groupscan.SERVICE_BLUETOOTH_SCAN_COUNT_VALUE",
						-1);
				// Both scan extras default to -1 when absent, which updateScanStatusPanel treats
				// as not set.
				int lastScanPeriod = intent.getIntExtra(
						"com.welrelin.android.groupscan.SERVICE_BLUETOOTH_LAST_SCAN_PERIOD_VALUE",
						-1);
				updateScanStatusPanel(currentScanCount, lastScanPeriod);
			} else if ("com.welrelin.android.groupscan.UPDATED_SCAN_RESULT".equals(intent
					.getAction())) {
				// this is current state of the bluetooth scanning
				int currentScanCount = intent.getIntExtra(
						"com.welrelin.android.groupscan.SERVICE_BLUETOOTH_SCAN_COUNT_VALUE",
						-1);
				int lastScanPeriod = intent.getIntExtra(
						"com.welrelin.android.groupscan.SERVICE_BLUETOOTH_LAST_SCAN_PERIOD_VALUE",
						-1);
				Log.d("MainActivity.BroadcastReceiver",
						"received service BLUETOOTH_SCAN_RESULT scanCount:"
								+ currentScanCount);

				// A scan result leaves mServiceState unchanged, so the new numbers appear only
				// while the last known state is ON.
				updateScanStatusPanel(currentScanCount, lastScanPeriod);
			}
		}
	};

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// Any result that is not cancelled shows the history-removed toast; the tag and message
		// are not examined.
		if (!cancelled) {
			Toast.makeText(this,
					R.string.msg_location_history_records_removed,
					Toast.LENGTH_LONG).show();
		}
	}

}
