/*
 * Base for the app's Robolectric tests. It gives them the application and helpers for the main
 * looper, the unlock item, stored peers and locations, the Bluetooth service and its discovery
 * broadcasts, menus and dialogs. Process-wide caches and the unlock state are reset after every
 * test. Most helpers idle the main looper after acting, so queued work and broadcasts have run by
 * the time they return.
 */
package com.welrelin.android.groupscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;

import com.android.vending.billing.TestStore;
import com.welrelin.android.groupscan.billing.Proverka;
import com.welrelin.android.groupscan.cache.BluetoothDeviceScanResult;
import com.welrelin.android.groupscan.cache.GroupDiscoveryAlertCache;
import com.welrelin.android.groupscan.cache.GroupStatus;
import com.welrelin.android.groupscan.model.BluetoothDeviceClass;
import com.welrelin.android.groupscan.model.LocationPoint;
import com.welrelin.android.groupscan.model.Peer;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.provider.Peers;
import com.welrelin.android.groupscan.service.BluetoothService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** What the app's tests share: the app, its looper, its store, scans and stored data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Fixed device addresses for the three test peers.
	 */
	protected static final String ALICE = "00:11:22:33:44:01";
	protected static final String BOB = "00:11:22:33:44:02";
	protected static final String CAROL = "00:11:22:33:44:03";
	/**
	 * Device class values handed to BluetoothClass when the test devices are made.
	 */
	protected static final int PHONE = 0x20C;
	protected static final int LAPTOP = 0x10C;

	protected final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetProcessState() {
		// the app's caches live as long as its process, which the tests share
		BluetoothDeviceScanResult.INSTANCE.getMap().clear();
		GroupDiscoveryAlertCache.INSTANCE.getMap().clear();
		GroupStatus.INSTANCE.getGroupMap().clear();
		// Returns to the locked state so a test that buys the unlock does not carry it into the
		// next test.
		setPaid(false);
	}

	protected static void setPaid(boolean paid) {
		TestStore.setOwned(Proverka.UNLOCK_ITEM, paid);
	}

	protected static void idle() {
		// Runs the tasks now due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds or a time-out passes; loaders and filters
	 * work on threads. The caller asserts what it waited for.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 1000 rounds of a 5 ms sleep, about five seconds plus idle time. A time-out ends
		// the loop quietly.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(5);
			idle();
		}
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected Peer savePeer(String name, String address, String groupId) {
		Peer peer = new Peer(null, name, address, groupId);
		peer.setDeviceName(name + "-device");
		peer.setDeviceClass(BluetoothDeviceClass.PHONE_SMART);
		new Peers(app).update(peer);
		// Returns the peer as read back from the database, not the object that was passed to
		// update.
		return new Peers(app).findPeerByAddress(address);
	}

	protected void addLocation(String address, long date, double lat, double lng) {
		new Locations(app).insertLocationPoint(address, new LocationPoint(date, lat, lng));
	}

	/** Stores location rows dated first to last for a stranger, in one statement. */
	protected void addLocationRows(long first, long last) {
		// Opens the app's database file directly, past the provider classes. Without CREATE the
		// open fails if the file is missing, so the app must already have made its database.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("groupscan.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// The recursive query counts i from first to last and inserts one row per value, with
		// address 'X', date i and coordinates 0,0. For example, first 1 and last 3 give rows dated
		// 1, 2 and 3.
		db.execSQL("WITH RECURSIVE n(i) AS (SELECT ? UNION ALL SELECT i + 1 FROM n WHERE i < ?) "
				+ "INSERT INTO locations (peer_device_address, loc_date, lat, lng) SELECT 'X', i, 0, 0 FROM n",
				new Object[] { first, last });
		db.close();
	}

	protected ServiceController<BluetoothService> startService() {
		// Creates the service, then delivers one start command with flags 0 and start id 1.
		ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class)
				.create().startCommand(0, 1);
		idle();
		return service;
	}

	protected static BluetoothDevice device(String address, String name, int deviceClass) {
		// A Robolectric device whose name and class are set through its shadow.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
		return device;
	}

	/** One discovery cycle of the radio that finds these devices. */
	protected void scanCycle(BluetoothDevice... devices) {
		// Sends broadcasts in the order of one discovery cycle: started, one ACTION_FOUND per
		// device, then finished. Every found device reports an RSSI of -60.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (BluetoothDevice device : devices) {
			Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
			found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
			app.sendBroadcast(found);
		}
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Lets the receivers run before returning.
		idle();
	}

	/** The options menu as the window makes it, for activities and their fragments. */
	protected static Menu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Creates the menu and then prepares it, as the window does, so items shown or hidden
		// during prepare have their final visibility.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected static void selectOption(Activity activity, Menu menu, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	/** Picks an item of a list row's context menu. */
	protected static void selectContextItem(Activity activity, int id, int position, long rowId) {
		// The view is null. Handlers read only the position and row id from this menu info.
		final AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position, rowId);
		MenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
		idle();
	}

	protected static void confirmLatestDialog() {
		// Idles first, so a dialog shown by a posted task exists before it is looked up.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The texts of the shown views below this one, a line each. */
	protected static String textOf(View view) {
		StringBuilder sb = new StringBuilder();
		// A view that is not visible adds nothing, and neither does anything below it.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				sb.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					sb.append(textOf(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}

	protected static Intent nextStartedActivity(Activity activity) {
		// Each call takes the next intent from the shadow's queue, so a second call returns the
		// intent after it, or null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
