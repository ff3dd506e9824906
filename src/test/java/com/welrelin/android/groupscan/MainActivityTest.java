/*
 * Drives MainActivity under Robolectric and checks what it shows: the group list, the profile
 * panel, menus, dialogs, toasts and the intents it starts. Each test launches the activity through
 * start(), acts on a menu item, context item or view, and then reads the list adapter or the
 * rendered text of the views. Robolectric only records a service start or stop, so the service
 * tests build BluetoothService themselves from the recorded intent and destroy it by hand. The
 * database begins with two groups, "Unknown" and "Friends", and inherited helpers add peers,
 * locations and the paid flag.
 */
package com.welrelin.android.groupscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.google.common.collect.ImmutableList;
import com.welrelin.android.groupscan.model.Group;
import com.welrelin.android.groupscan.provider.Groups;
import com.welrelin.android.groupscan.provider.Locations;
import com.welrelin.android.groupscan.service.BluetoothService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

	/**
	 * setup() runs the activity up to the resumed, visible state. The idle() call that follows
	 * lets work posted during startup finish, so the group list already holds its rows when a test
	 * reads it.
	 */
	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Throws ClassCastException if the fragment at R.id.group_list is not a ListFragment. It
	 * returns the live adapter, so later adds and deletes show up in it without another lookup.
	 */
	private static ListAdapter groupRows(MainActivity activity) {
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.group_list)).getListAdapter();
	}

	/**
	 * Each row is inflated with getView (no view to reuse, the list as parent) and the texts are
	 * joined. Only this way do the per-row counts appear as text, e.g. "Friends\n0 of 1 in range".
	 */
	private static String groupRowsText(MainActivity activity) {
		ListFragment groupList = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.group_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < groupList.getListAdapter().getCount(); i++) {
			sb.append(textOf(groupList.getListAdapter().getView(i, null, groupList.getListView())));
		}
		return sb.toString();
	}

	/**
	 * With no service running, the bottom bar is hidden. The two seeded groups appear in id order,
	 * each with zero members in range.
	 */
	@Test
	public void startShowsProfilePanelAndDefaultGroups() {
		MainActivity activity = start();
		ListAdapter rows = groupRows(activity);
		assertEquals(2, rows.getCount());
		assertEquals("Unknown", ((Group) rows.getItem(0)).getName());
		assertEquals("Friends", ((Group) rows.getItem(1)).getName());
		String screen = textOf(activity.getWindow().getDecorView());
		assertTrue(screen, screen.contains("BT Device Name: DefaultBluetoothDeviceName"));
		assertTrue(screen, screen.contains("Unknown\n0 of 0 in range\nFriends\n0 of 0 in range"));
		assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
	}

	@Test
	public void toggleStartsAndStopsServiceAndOffersToPruneHistory() throws Exception {
		MainActivity activity = start();
		Menu menu = optionsMenu(activity);
		assertFalse(menu.findItem(R.id.menu_item_service_control_button).isChecked());

		// Choosing the toggle only records a start request. The next line reads back that request
		// to check that it targets BluetoothService.
		selectOption(activity, menu, R.id.menu_item_service_control_button);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
		// The service runs only once it is built from the recorded intent and given startCommand
		// (flags 0, startId 1). The idle() call then lets its new state reach the activity, which
		// checks the menu item and shows the bottom bar.
		ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class, started)
				.create().startCommand(0, 1);
		idle();
		assertTrue(menu.findItem(R.id.menu_item_service_control_button).isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is posted for as long as the service runs. It is gone again once the
		// service is destroyed.
		assertEquals(1, shadowOf(notifications).size());

		// Adds enough location rows to pass the history limit, so stopping the service will offer
		// to prune.
		addLocationRows(1, 10001);

		selectOption(activity, menu, R.id.menu_item_service_control_button);
		assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping is also only recorded, so the test destroys the service itself. That is what
		// clears the notification and the checked state.
		service.destroy();
		idle();
		assertFalse(menu.findItem(R.id.menu_item_service_control_button).isChecked());
		assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
		assertEquals(0, shadowOf(notifications).size());

		// Confirming the prune dialog keeps 500 location rows and reports the removal in a toast.
		confirmLatestDialog();
		assertEquals(500, new Locations(app).getRowCount());
		assertEquals("Location history removed", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fakes a service that is already running: ActivityManager lists it, and bindService is wired
	 * to that service's binder. At launch the activity sees it, binds to read its state, shows the
	 * bottom bar and then unbinds, which leaves no bound connection and exactly one unbound one.
	 */
	@Test
	public void launchAsksRunningServiceForItsState() {
		ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class).create();
		ComponentName name = new ComponentName(app, BluetoothService.class);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = name;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(ImmutableList.of(running));
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));

		MainActivity activity = start();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	/**
	 * Only works while the "AddGroupTag" dialog is showing; otherwise dialog is null and this
	 * throws. idle() lets the list refresh after the save.
	 */
	private void addGroupThroughDialog(MainActivity activity, String name) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddGroupTag");
		((EditText) dialog.getView().findViewById(R.id.input_text)).setText(name);
		dialog.getView().findViewById(R.id.btn_save).performClick();
		idle();
	}

	@Test
	public void groupsAreAddedAndOnlyEmptyOnesDeleted() {
		// The peer is stored with group id "2", so the Friends group is not empty and cannot be
		// deleted later.
		savePeer("Alice", ALICE, "2");
		MainActivity activity = start();
		selectOption(activity, optionsMenu(activity), R.id.menu_item_add_group);
		addGroupThroughDialog(activity, "Work");
		assertEquals("Work", ((Group) groupRows(activity).getItem(2)).getName());

		// the free version's limit counts three groups
		selectOption(activity, optionsMenu(activity), R.id.menu_item_add_group);
		// With three groups already, the add action shows no dialog. Instead it shows a toast and
		// opens UnlockActivity.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("AddGroupTag"));
		assertEquals("The free version holds no more than three groups", ShadowToast.getTextOfLatestToast());
		assertEquals(UnlockActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
		// The context menu's add entry is held to the same limit as the options menu.
		selectContextItem(activity, R.id.group_list_context_menu_add_new, 0, 1);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("AddGroupTag"));
		assertEquals(UnlockActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());

		// Once the app counts as paid, the limit is gone and a fourth group can be added.
		setPaid(true);
		selectContextItem(activity, R.id.group_list_context_menu_add_new, 0, 1);
		addGroupThroughDialog(activity, "Gym");
		assertEquals(4, groupRows(activity).getCount());

		// Deleting the empty "Work" group at position 2 moves "Gym" up into that slot.
		selectContextItem(activity, R.id.group_list_context_menu_delete, 2, 3);
		assertEquals("Gym", ((Group) groupRows(activity).getItem(2)).getName());
		// Friends holds the saved peer, so the delete is refused and the count stays at three.
		selectContextItem(activity, R.id.group_list_context_menu_delete, 1, 2);
		assertEquals("Only an empty group can be deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(3, groupRows(activity).getCount());
		assertTrue(groupRowsText(activity).contains("Friends\n0 of 1 in range"));
	}

	/**
	 * Only one group can hold the discovery alert. Setting it on another group moves it there, and
	 * cancelling leaves no group with it.
	 */
	@Test
	public void discoveryAlertIsExclusiveToOneGroup() {
		MainActivity activity = start();
		// Friends sits at position 1 with id 2. Its id is stored as the alert group, and its row
		// text gains the "discovery alert on" suffix.
		selectContextItem(activity, R.id.group_list_context_menu_set_dicovery_alert, 1, 2);
		assertEquals("2", new Groups(app).getDiscoveryAlertGroup().getId());
		assertTrue(groupRowsText(activity).contains("Friends\n0 of 0 in range, discovery alert on"));

		// Setting the alert on Unknown (id 1) replaces Friends rather than adding a second group.
		selectContextItem(activity, R.id.group_list_context_menu_set_dicovery_alert, 0, 1);
		assertEquals("1", new Groups(app).getDiscoveryAlertGroup().getId());
		selectContextItem(activity, R.id.group_list_context_menu_cancel_dicovery_alert, 0, 1);
		assertNull(new Groups(app).getDiscoveryAlertGroup());
	}

	@Test
	public void profileSharesInterestsUnderTheDeviceName() {
		MainActivity activity = start();
		String screen = textOf(activity.getWindow().getDecorView());
		// Adler-32 of "DefaultBluetoothDeviceName" read as UTF-16 chars
		assertTrue(screen, screen.contains("Hash: 4d0a9915"));
		// The service has to be running for the profile toggle to rename the Bluetooth adapter to
		// the keywords.
		ServiceController<BluetoothService> service = startService();

		((EditText) activity.findViewById(R.id.edtProfileKeywords)).setText("chess");
		activity.findViewById(R.id.tglEnableProfile).performClick();
		idle();
		// Turning on sharing stores both the switch and the keywords in the default preferences.
		assertTrue(prefs().getBoolean("interest_search_share_enable", false));
		assertEquals("chess", prefs().getString("interest", null));
		assertEquals("chess", android.bluetooth.BluetoothAdapter.getDefaultAdapter().getName());

		// Destroying the service puts the adapter's earlier name back.
		service.destroy();
		assertEquals("DefaultBluetoothDeviceName", android.bluetooth.BluetoothAdapter.getDefaultAdapter().getName());
		((EditText) activity.findViewById(R.id.edtProfileKeywords)).setText("go");
		// The update button renames the adapter directly, with no service running, and the label
		// on the screen follows the new name.
		activity.findViewById(R.id.btnUpdateDeviceName).performClick();
		assertEquals("go", android.bluetooth.BluetoothAdapter.getDefaultAdapter().getName());
		assertTrue(textOf(activity.getWindow().getDecorView()).contains("BT Device Name: go"));
	}

	@Test
	public void menuOpensSettingsAboutAndUnlock() {
		MainActivity activity = start();
		Menu menu = optionsMenu(activity);
		// One Menu object, read once, serves all three selections. Each selection starts exactly
		// one activity, which is taken from the queue in turn.
		selectOption(activity, menu, R.id.menu_item_app_preferences);
		assertEquals(SettingsActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
		selectOption(activity, menu, R.id.menu_item_about);
		assertEquals(AboutActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
		selectOption(activity, menu, R.id.menu_item_unlock);
		assertEquals(UnlockActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
		assertNotNull(menu.findItem(R.id.menu_item_add_group));
	}
}
