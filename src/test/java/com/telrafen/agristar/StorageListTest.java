/*
 * Drives the storage list screen through Host and User. It checks what each row shows for each
 * login outcome against two controllers, and which row taps open a monitor. It also checks the
 * title-bar and menu-key menus of several screens, the About and Contact Us dialogs, and how rates
 * from Preferences or the active network reach the status line and the scheduled alarm. The shared
 * setup in refreshedList registers accounts and storages before the list opens, then runs one
 * refresh.
 */
package com.telrafen.agristar;

import static com.telrafen.agristar.StorageInformation.UpdateType.DISABLED;
import static com.telrafen.agristar.StorageInformation.UpdateType.ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StorageListTest {

	@After
	public void leaveTheApp() {
		Host.closeAll();
	}

	/** Two controllers; storages with a good account, a wrong password, no account, and updates off. */
	private StorageListActivity refreshedList() throws Exception {
		// A password with form characters logs in as typed.
		List<Integer> ports = Host.startControllers("0,00:aa:01,Bin A,p&w+1%,4.1.2", "0,00:aa:02,Bin B,pw2,4.1.2");
		// North carries Bin A's password exactly. ControllerStub splits its form on & before
		// URL-decoding it, a bare + decodes to a space and a bare % makes URLDecoder throw, so
		// that login succeeds only if the value is percent-encoded.
		Host.account("north", "p&w+1%");
		// South's password differs from Bin B's pw2, so ControllerStub answers the login with the
		// wrong-password level -2.
		Host.account("south", "not-pw2");
		Host.storage("Stored A", "00:aa:01", ports.get(0), "north", ENABLED);
		Host.storage("Stored B", "00:aa:02", ports.get(1), "south", ENABLED);
		// An empty account name, so this row is expected to read Login required.
		Host.storage("Stored C", "00:aa:03", ports.get(1), "", ENABLED);
		// Updates are off for Stored D, so no row is expected for it: the refreshed list below
		// holds exactly three rows.
		Host.storage("Stored D", "00:aa:04", ports.get(0), "north", DISABLED);
		StorageListActivity list = Host.openStorageList();
		// The button click is followed by firing an alarm, and that call must return true before
		// the list is handed back.
		list.findViewById(R.id.statusLineRefreshButton).performClick();
		assertTrue(Host.fireAlarm());
		return list;
	}

	@Test
	public void refreshShowsEachStorageByItsAuthorisation() throws Exception {
		StorageListActivity list = refreshedList();
		ListView rows = (ListView) list.findViewById(R.id.storageListView);
		List<String> shown = new ArrayList<>();
		// The rows are read as laid-out children, then sorted, so their order does not matter.
		for (int i = 0; i < rows.getChildCount(); i++) {
			shown.add(Host.shown(rows.getChildAt(i)));
		}
		shown.sort(null);
		// Bin A's figures match one ControllerStub reading: plenum 38.6 moves a tenth toward the
		// 38 setpoint, giving 38.5, against humidity 94 and setpoint 95. The good row shows the
		// controller's own name; the failed rows keep the stored name.
		assertEquals(Arrays.asList("Bin A\n38.5\n38.0°F\n94\n/\n95%\n", "Stored B\nIncorrect password\n", "Stored C\nLogin required\n"), shown);

		// User.row gives the adapter position by MAC, used here as a child index, so every row has
		// to be laid out on screen.
		View good = rows.getChildAt(User.row(list, "00:aa:01"));
		// This follows the bands checked in SystemDataTest, where 3.5 against 3.0 is amber and 92
		// against 95 is green; here 38.5 is 0.5 over 38.0 and 94 is one under 95.
		assertEquals(list.getResources().getColor(R.color.system_amber), ((TextView) good.findViewById(R.id.storage_temp)).getCurrentTextColor());
		assertEquals(list.getResources().getColor(R.color.system_green), ((TextView) good.findViewById(R.id.storage_humid)).getCurrentTextColor());
		// The controller has alarms, so the mode image alternates with the alarm image.
		assertTrue(((ImageView) good.findViewById(R.id.storage_mode_image)).getBackground() instanceof AnimationDrawable);
		// So does the row drawn again into a new view.
		View redrawn = rows.getAdapter().getView(User.row(list, "00:aa:01"), null, rows);
		assertTrue(((ImageView) redrawn.findViewById(R.id.storage_mode_image)).getBackground() instanceof AnimationDrawable);
		// Parsing with the default date-time format throws, failing the test, unless the update
		// time holds a real timestamp.
		java.text.DateFormat.getDateTimeInstance().parse(Host.text(list, R.id.statusLineUpdateTime));
		assertEquals("(30 mins)", Host.text(list, R.id.statusLineUpdateType));
	}

	@Test
	public void tappingAGoodRowOpensItsMonitorAndABadRowNothing() throws Exception {
		StorageListActivity list = refreshedList();
		// Three more refreshes with the wrong password give that storage up.
		for (int i = 0; i < 3; i++) {
			assertTrue(Host.fireAlarm());
		}
		ListView rows = (ListView) list.findViewById(R.id.storageListView);
		// After four refreshes in all with the wrong password, Stored B reads Update failed
		// instead of Incorrect password.
		assertEquals("Stored B\nUpdate failed\n", Host.shown(rows.getChildAt(User.row(list, "00:aa:02"))));
		User.tapRow(list, R.id.storageListView, User.row(list, "00:aa:02"));
		User.tapRow(list, R.id.storageListView, User.row(list, "00:aa:03"));
		// getNextStartedActivity removes the intent it returns, so this null covers both bad-row
		// taps, and the next call sees only what the good-row tap starts.
		assertNull(shadowOf(list).getNextStartedActivity());

		User.tapRow(list, R.id.storageListView, User.row(list, "00:aa:01"));
		Intent monitor = shadowOf(list).getNextStartedActivity();
		assertEquals(SystemMonitorActivity.class.getName(), monitor.getComponent().getClassName());
		// The monitor is told which storage to show by its MAC, under the extra storageInfoMac.
		assertEquals("00:aa:01", monitor.getStringExtra("storageInfoMac"));
	}

	@Test
	public void titleBarAndMenusOfEachScreen() throws Exception {
		StorageListActivity list = Host.openStorageList();
		assertEquals("Storages", Host.text(list, R.id.title_text));
		// The list is the first screen, so its back button is hidden; Storage Setup, opened from
		// it, shows one.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.title_back).getVisibility());
		list.findViewById(R.id.title_menu).performClick();
		assertEquals(Arrays.asList("Storage Setup", "Account Setup", "Preferences", "Contact Us", "About"), User.items(User.dialog()));
		User.choose("Storage Setup");

		Activity setup = Host.startNext();
		assertEquals("Storage Setup", Host.text(setup, R.id.title_text));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.title_back).getVisibility());
		// The menu key is sent here with a null KeyEvent, unlike User.menu, which builds a real
		// one.
		setup.onKeyUp(android.view.KeyEvent.KEYCODE_MENU, null);
		assertEquals(Arrays.asList("Assign Accounts", "Clear All Storages", "Account Setup", "Preferences", "Contact Us", "About"),
				User.items(User.dialog()));
		User.choose("Account Setup");

		Activity accounts = Host.startNext();
		assertEquals("Account Setup", Host.text(accounts, R.id.title_text));
		accounts.findViewById(R.id.title_menu).performClick();
		// Account Setup's menu offers only Contact Us and About.
		assertEquals(Arrays.asList("Contact Us", "About"), User.items(User.dialog()));
		// The negative button closes the menu before the back button is tapped, and that tap must
		// leave the screen finishing.
		User.press(DialogInterface.BUTTON_NEGATIVE);
		accounts.findViewById(R.id.title_back).performClick();
		assertTrue(accounts.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndContactLinksItsAddresses() throws Exception {
		StorageListActivity list = Host.openStorageList();
		User.menu(list, "About");
		// The About dialog shows the app version.
		assertEquals("1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.aboutVersionTextView)).getText().toString());

		User.menu(list, "Contact Us");
		TextView email = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.helpContactCompanyEmailTextView);
		TextView phone = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.helpContactCompanyPhoneTextView);
		// Each contact text must carry a link, checked through its first URL span: a mailto URL
		// for the email and a tel URL for the phone.
		assertEquals("mailto:support@example.com", email.getUrls()[0].getURL());
		assertEquals("tel:15550100199", phone.getUrls()[0].getURL());
	}

	@Test
	public void preferencesSetTheRefreshRateOfEachNetwork() throws Exception {
		StorageListActivity list = Host.openStorageList();
		User.menu(list, "Preferences");
		Activity prefs = Host.startNext();
		assertTrue(prefs instanceof PreferencesActivity);
		// Row 0 sets the rate used on Wi-Fi and row 1 the rate for the network the test device
		// starts on, as the checks after the Back show.
		User.tapRow(prefs, android.R.id.list, 0);
		User.choose("30 seconds");
		User.tapRow(prefs, android.R.id.list, 1);
		User.choose("1 hour");
		// A network change while the list is behind the preferences starts no refresh.
		list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		// The shadow AlarmManager has no alarm pending after that broadcast.
		assertNull(shadowOf((android.app.AlarmManager) list.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		// Back to the list, which then shows the one-hour rate and a repeating alarm of 3 600 000
		// ms.
		Host.back();

		assertEquals("(1 hr)", Host.text(list, R.id.statusLineUpdateType));
		assertEquals(3600 * 1000, shadowOf((android.app.AlarmManager) list.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().interval);

		ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi made the active network, the change broadcast switches the list to row 0's
		// 30-second rate, an interval of 30 000 ms.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertEquals("(30 secs)", Host.text(list, R.id.statusLineUpdateType));
		assertEquals(30 * 1000, shadowOf((android.app.AlarmManager) list.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().interval);
	}

	@Test
	public void statusLineTellsTheRateNoStoragesAndNoConnection() throws Exception {
		StorageListActivity list = Host.openStorageList();
		// With no storages set up, a fired alarm still returns true, and the rate slot reads No
		// available storages.
		assertTrue(Host.fireAlarm());
		assertEquals("No available storages", Host.text(list, R.id.statusLineUpdateType));

		// Each band pairs a mobile_update value in seconds with its label. Whole minutes and hours
		// use those units, singular only at exactly one: 60 gives 1 min, 7200 gives 2 hrs.
		String[][] bands = {{"45", "(45 secs)"}, {"60", "(1 min)"}, {"300", "(5 mins)"}, {"3600", "(1 hr)"}, {"7200", "(2 hrs)"}};
		for (String[] band : bands) {
			Utility.setUserPreferenceString(list, "mobile_update", band[0]);
			// After each change the status line is redrawn, and its time slot reads Waiting for
			// update for every band.
			list.refreshConnectionInformation();
			assertEquals("Waiting for update", Host.text(list, R.id.statusLineUpdateTime));
			assertEquals(band[1], Host.text(list, R.id.statusLineUpdateType));
		}
		// A manual rate takes over from the preference and is shown as (Manual).
		list.setDataRefreshRate(AgristarActivity.REFRESHRATE_MANUAL);
		list.refreshConnectionInformation();
		assertEquals("(Manual)", Host.text(list, R.id.statusLineUpdateType));

		// With no active network the time slot reads No connection and the rate shows as zero
		// seconds.
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.refreshConnectionInformation();
		assertEquals("No connection", Host.text(list, R.id.statusLineUpdateTime));
		assertEquals("(0 secs)", Host.text(list, R.id.statusLineUpdateType));
	}
}
