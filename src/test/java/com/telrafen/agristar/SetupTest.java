/*
 * Exercises the account and storage setup screens, which are reached from the storage list's menu.
 * Accounts are added, edited and deleted through dialogs and are read back after the app is opened
 * again. Storage setup first checks the address and port, then adds the controllers that answer at
 * that address. Its row and menu actions assign accounts, switch updates on and off, and delete
 * storages. Checks look at both the shown rows and the stored table, which is reread from the
 * database with DataStorage.readTableEntries.
 */
package com.telrafen.agristar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	@After
	public void leaveTheApp() {
		Host.closeAll();
	}

	/**
	 * Returns the first text line of each laid-out row, which is the name. It idles first so that
	 * changes to the adapter are drawn.
	 */
	private static List<String> rows(Activity activity, int listId) {
		Host.idle();
		ListView list = (ListView) activity.findViewById(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(Host.shown(list.getChildAt(i)).split("\n")[0]);
		}
		return rows;
	}

	private static void fillAccount(String name, String password) {
		Host.idle();
		// The latest dialog is the account dialog that the add, edit or new-account action just
		// opened; the positive button submits it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.accountSetupDialogAccountNameEditText)).setText(name);
		((EditText) dialog.findViewById(R.id.accountSetupDialogPasswordEditText)).setText(password);
		User.press(DialogInterface.BUTTON_POSITIVE);
	}

	private static void find(Activity setup, String ip, String port) throws Exception {
		((EditText) setup.findViewById(R.id.storageSetupIpEditText)).setText(ip);
		((EditText) setup.findViewById(R.id.storageSetupPortEditText)).setText(port);
		// Find runs as an AsyncTask; waiting for it makes the resulting message and rows available
		// to the assertions.
		setup.findViewById(R.id.storageSetupFindImageButton).performClick();
		Host.finishTasks();
	}

	/**
	 * A fresh read from the database shows what was persisted, not only what the screen holds;
	 * entries are looked up by MAC.
	 */
	private static StorageSetupActivity.StorageList stored() {
		StorageSetupActivity.StorageList stored = new StorageSetupActivity.StorageList();
		DataStorage.readTableEntries(RuntimeEnvironment.getApplication(), stored);
		return stored;
	}

	@Test
	public void accountsAreAddedEditedDeletedAndKept() throws Exception {
		User.menu(Host.openStorageList(), "Account Setup");
		AccountSetupActivity accounts = Host.startNext();
		accounts.findViewById(R.id.accountSetupAddBtn).performClick();
		// An empty name is refused with an alert, which the positive button then closes.
		fillAccount("", "pw");
		assertEquals("Enter an account name.", User.message());
		User.press(DialogInterface.BUTTON_POSITIVE);
		for (String name : new String[] {"north", "south"}) {
			accounts.findViewById(R.id.accountSetupAddBtn).performClick();
			fillAccount(name, "pw1");
		}
		// The rows are sorted before comparing, because their order is not asserted.
		assertEquals(Arrays.asList("north", "south"), rows(accounts, R.id.accountSetupListView).stream().sorted().toList());

		// The row index is taken from the shown names, so the test does not depend on the row
		// order.
		User.longPressRow(accounts, R.id.accountSetupListView, rows(accounts, R.id.accountSetupListView).indexOf("north"));
		User.choose("Edit");
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.accountSetupDialogAccountNameEditText);
		assertEquals("north", name.getText().toString());
		// The name field is disabled when editing, so only the password can change.
		assertFalse(name.isEnabled());
		fillAccount("north", "pw9");
		User.longPressRow(accounts, R.id.accountSetupListView, rows(accounts, R.id.accountSetupListView).indexOf("south"));
		User.choose("Delete");
		assertEquals("Remove this account?", User.message());
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("north"), rows(accounts, R.id.accountSetupListView));

		// Opened again, the app reads the accounts back from SQLite.
		User.menu(Host.openStorageList(), "Account Setup");
		assertEquals(Arrays.asList("north"), rows(Host.startNext(), R.id.accountSetupListView));
		// The edited password is held in the accounts screen's static list.
		assertEquals("pw9", AccountSetupActivity.accountList.get("north").getPassword());
	}

	@Test
	public void findAddsTheAnsweringControllersAndAlertsOnBadInput() throws Exception {
		List<Integer> ports = Host.startControllers("0,00:aa:01,Bin A,pw1,4.1.2", "0,00:aa:02,Bin B,pw2,3.5");
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		User.menu(Host.openStorageList(), "Storage Setup");
		StorageSetupActivity setup = Host.startNext();
		find(setup, "127.0.0.1", "");
		assertEquals("Enter an IP address and a port.", User.message());
		// Zero, 65536 and a non-number are each rejected, and the port itself is used as the
		// assertion message.
		for (String port : new String[] {"0", "65536", "abc"}) {
			find(setup, "127.0.0.1", port);
			assertEquals(port, "The port must be a number from 1 to 65535.", User.message());
		}

		// Searching at the second controller's port adds both controllers, and Bin A is stored
		// with the first port, so one answer is expected to report both.
		find(setup, "127.0.0.1", "" + ports.get(1));
		assertEquals(Arrays.asList("Bin A", "Bin B"), rows(setup, R.id.storageSetupListView).stream().sorted().toList());
		assertEquals("" + ports.get(0), stored().get("00:aa:01").getPort());
		assertEquals("Bin B", stored().get("00:aa:02").getName());

		// A port with no listener gives an alert and leaves the two found rows unchanged.
		find(setup, "127.0.0.1", "" + closedPort);
		assertEquals("No storage controller answered at this address.", User.message());
		assertEquals(2, rows(setup, R.id.storageSetupListView).size());

		// A reply that fails part way leaves no devices to add.
		assertFalse(new DeviceDiscovery(setup).new DiscoveryData().parse("{\"DeviceDiscovery\":[{\"SysInfo\":\"00:aa:09,1,1,80,C\"},{}]}"));
		assertNull(DeviceDiscovery.DeviceDiscoveryList);
	}

	@Test
	public void setupRowsAndMenuAssignAccountsSwitchUpdatesAndDelete() throws Exception {
		// Ports 4001 and 4002 need no listener, because this test only works with stored rows.
		Host.storage("Bin A", "00:aa:01", 4001, "", StorageInformation.UpdateType.ENABLED);
		Host.storage("Bin B", "00:aa:02", 4002, "", StorageInformation.UpdateType.ENABLED);
		User.menu(Host.openStorageList(), "Storage Setup");
		StorageSetupActivity setup = Host.startNext();
		int a = rows(setup, R.id.storageSetupListView).indexOf("Bin A");
		// With exactly two rows, the other row's index is 1 minus Bin A's index.
		int b = 1 - a;
		// Tapping a row copies its address and port into the search fields.
		User.tapRow(setup, R.id.storageSetupListView, b);
		assertEquals("127.0.0.1", Host.text(setup, R.id.storageSetupIpEditText));
		assertEquals("4002", Host.text(setup, R.id.storageSetupPortEditText));

		User.menu(setup, "Assign Accounts");
		assertEquals("There are no accounts. Add one in Account Setup first.", User.message());
		User.press(DialogInterface.BUTTON_POSITIVE);

		User.longPressRow(setup, R.id.storageSetupListView, a);
		// New account opens the account dialog; once it is saved, the new name is offered in the
		// choice list and is chosen.
		User.choose("Assign account");
		User.choose("New account");
		fillAccount("north", "pw1");
		User.choose("north");
		User.longPressRow(setup, R.id.storageSetupListView, b);
		User.choose("Assign account");
		User.choose("New account");
		fillAccount("south", "pw2");
		User.choose("south");
		assertEquals("north", stored().get("00:aa:01").getAccountName());
		assertEquals("south", stored().get("00:aa:02").getAccountName());

		User.menu(setup, "Assign Accounts");
		User.choose("north");
		// After north is chosen, both storages are shown checked in the multi-choice list, and the
		// positive button assigns north to Bin B as well.
		assertEquals(Arrays.asList(true, true), Arrays.asList(User.dialog().getListView().isItemChecked(0), User.dialog().getListView().isItemChecked(1)));
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("north", stored().get("00:aa:02").getAccountName());

		User.longPressRow(setup, R.id.storageSetupListView, a);
		// Each switch is written to the stored table at once.
		User.choose("Updates off");
		assertEquals(StorageInformation.UpdateType.DISABLED, stored().get("00:aa:01").getUpdateType());
		User.longPressRow(setup, R.id.storageSetupListView, a);
		User.choose("Updates on");
		assertEquals(StorageInformation.UpdateType.ENABLED, stored().get("00:aa:01").getUpdateType());

		User.longPressRow(setup, R.id.storageSetupListView, a);
		User.choose("Delete");
		assertEquals("Remove this storage?", User.message());
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Bin B"), rows(setup, R.id.storageSetupListView));

		// Clearing all empties both the shown list and the stored table.
		User.menu(setup, "Clear All Storages");
		assertEquals("Remove all storages?", User.message());
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows(setup, R.id.storageSetupListView).isEmpty());
		assertTrue(stored().isEmpty());
	}
}
