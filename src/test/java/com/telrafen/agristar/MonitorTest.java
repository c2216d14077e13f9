package com.telrafen.agristar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	/**
	 * The test takes the first port as the v4 controller's and the second as the v3 controller's,
	 * in the order the settings are passed.
	 */
	private List<Integer> ports;
	private StorageListActivity list;

	/** A v4 controller (00:aa:04) and a v3 one (00:aa:03), both logged into and listed. */
	@Before
	public void listBothControllers() throws Exception {
		ports = Host.startControllers("0,00:aa:04,Bin Four,pw1,4.1.2", "0,00:aa:03,Bin Three,pw1,3.5");
		Host.account("north", "pw1");
		Host.storage("Stored 4", "00:aa:04", ports.get(0), "north", StorageInformation.UpdateType.ENABLED);
		Host.storage("Stored 3", "00:aa:03", ports.get(1), "north", StorageInformation.UpdateType.ENABLED);
		// Starting the list clears any earlier activity stack; firing its alarm fills the rows
		// with each controller's data before a monitor is opened.
		list = Host.openStorageList();
		assertTrue(Host.fireAlarm());
	}

	@After
	public void leaveTheApp() {
		Host.closeAll();
	}

	/**
	 * User.row finds the list position of the row with this MAC; the tap's intent names the
	 * monitor, which startNext then starts.
	 */
	private SystemMonitorActivity monitor(String mac) throws Exception {
		User.tapRow(list, R.id.storageListView, User.row(list, mac));
		return Host.startNext();
	}

	/**
	 * The current text color is compared with color resources to check how a reading is flagged.
	 */
	private static int color(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}

	/** The resource an image view shows, as its picture or, for the equipment, as its background. */
	private static int image(Activity activity, int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		// The equipment images have no picture of their own, so the check falls back to the
		// background; the result is the resource id the drawable was built from.
		return shadowOf(view.getDrawable() != null ? view.getDrawable() : view.getBackground()).getCreatedFromResId();
	}

	private static boolean animating(Activity activity, int id) {
		// A running animation is how the screen shows a piece of equipment as working.
		return ((AnimationDrawable) activity.findViewById(id).getBackground()).isRunning();
	}

	@Test
	public void v4MonitorShowsTheReadingsEquipmentAndRefreshes() throws Exception {
		SystemMonitorActivity monitor = monitor("00:aa:04");
		int green = monitor.getResources().getColor(R.color.system_green);
		assertEquals("Bin Four", Host.text(monitor, R.id.systemMonitorStorageName));
		assertEquals("35.2 71 38.5 94 38.0 95", String.join(" ", Host.text(monitor, R.id.systemMonitorOutsideTemp),
				Host.text(monitor, R.id.systemMonitorOutsideHumid), Host.text(monitor, R.id.systemMonitorPlenumTemp),
				Host.text(monitor, R.id.systemMonitorPlenumHumid), Host.text(monitor, R.id.systemMonitorSetpointTemp),
				Host.text(monitor, R.id.systemMonitorSetpointHumid)));
		// The plenum temperature is expected in amber while the humidity, outside temperature and
		// CO2 readings stay green.
		assertEquals(monitor.getResources().getColor(R.color.system_amber), color(monitor, R.id.systemMonitorPlenumTemp));
		assertEquals(green, color(monitor, R.id.systemMonitorPlenumHumid));
		assertEquals(green, color(monitor, R.id.systemMonitorOutsideTemp));
		assertEquals("Cooling", Host.text(monitor, R.id.systemMonitorModeString));
		assertEquals(monitor.getResources().getColor(R.color.mode_cool),
				((ColorDrawable) monitor.findViewById(R.id.systemMonitorCenterPane).getBackground()).getColor());
		assertEquals(R.drawable.mode_cool, image(monitor, R.id.systemMonitorModeImage));
		assertEquals("60", Host.text(monitor, R.id.systemMonitorModeOutputValue));
		assertEquals("100 18.5 1234.5 36.0 850 39.1 92", String.join(" ", Host.text(monitor, R.id.systemMonitorFanOutputValue),
				Host.text(monitor, R.id.systemMonitorFanRuntimeDailyValue), Host.text(monitor, R.id.systemMonitorFanRuntimeTotalValue),
				Host.text(monitor, R.id.systemMonitorStartTempValue), Host.text(monitor, R.id.systemMonitorCo2Value),
				Host.text(monitor, R.id.systemMonitorReturnTemp), Host.text(monitor, R.id.systemMonitorReturnHumid)));
		assertEquals(green, color(monitor, R.id.systemMonitorCo2Value));
		assertTrue(animating(monitor, R.id.systemMonitorFanImage));
		assertEquals(R.drawable.equip_bulb_50x50, image(monitor, R.id.systemMonitorBayLight1));
		assertEquals(R.drawable.equip_bulb_off_250x250, image(monitor, R.id.systemMonitorBayLight2));
		assertEquals("On", Host.text(monitor, R.id.systemMonitorClimacellMode));
		assertTrue(animating(monitor, R.id.systemMonitorClimacellImage));
		assertEquals("Auto", Host.text(monitor, R.id.systemMonitorHumidifier1Mode));
		assertTrue(animating(monitor, R.id.systemMonitorHumidifier1Image));
		assertEquals(R.drawable.equip_humid_off_50x50, image(monitor, R.id.systemMonitorHumidifier2Image));
		// Both alarm texts show as rows; the sensor list stays hidden until a monitor refresh has
		// read sensors.
		assertEquals("Plenum humidity low\nBay door open\n", Host.shown(monitor.findViewById(R.id.systemMonitorAlarmList)));
		assertEquals(View.GONE, monitor.findViewById(R.id.systemMonitorSensorList).getVisibility());

		// The monitor's own data service reads the sensors too.
		assertTrue(Host.fireAlarm());
		// After the monitor's refresh, the plenum temperature reads 38.4 instead of 38.5, which
		// shows the screen was redrawn from new data.
		assertEquals("38.4", Host.text(monitor, R.id.systemMonitorPlenumTemp));
		ListView sensors = (ListView) monitor.findViewById(R.id.systemMonitorSensorList);
		assertEquals(View.VISIBLE, sensors.getVisibility());
		// Row 0 shows the sensor name and then its reading with a degree sign, while the adapter
		// keeps each item as a "name,value" string, as item 2 shows.
		assertEquals("T1\n38.9º\n", Host.shown(sensors.getChildAt(0)));
		assertEquals("RH,94%", sensors.getAdapter().getItem(2));
	}

	@Test
	public void v3MonitorShowsItsOwnLayout() throws Exception {
		SystemMonitorActivity monitor = monitor("00:aa:03");
		// The v3 screen inflates a layout without the fan image, so the lookup gives null.
		assertNull(monitor.findViewById(R.id.systemMonitorFanImage));
		assertEquals("Bin Three", Host.text(monitor, R.id.systemMonitorStorageName));
		assertEquals(R.drawable.monitor_outside, image(monitor, R.id.systemMonitorOutsideImage));
		assertEquals(R.drawable.monitor_plenum, image(monitor, R.id.systemMonitorPlenumImage));
		assertEquals(R.drawable.monitor_cooling, image(monitor, R.id.systemMonitorModeImage));
		assertEquals("35.2 38.5 94 38.0 95 60 100", String.join(" ", Host.text(monitor, R.id.systemMonitorOutsideTemp),
				Host.text(monitor, R.id.systemMonitorPlenumTemp), Host.text(monitor, R.id.systemMonitorPlenumHumid),
				Host.text(monitor, R.id.systemMonitorSetpointTemp), Host.text(monitor, R.id.systemMonitorSetpointHumid),
				Host.text(monitor, R.id.systemMonitorModeOutput1), Host.text(monitor, R.id.systemMonitorModeOutput2)));
		// The v3 screen lists two alarms, as the v4 screen does.
		assertEquals(2, ((ListView) monitor.findViewById(R.id.systemMonitorAlarmList)).getAdapter().getCount());
	}

	@Test
	public void alarmsAreClearedFromTheMenuAndByLongPress() throws Exception {
		SystemMonitorActivity monitor = monitor("00:aa:04");
		// Clearing runs as an AsyncTask. Only after it finishes and the alarm refreshes the screen
		// does the empty alarm list turn GONE.
		User.menu(monitor, "Clear Alarms");
		Host.finishTasks();
		assertTrue(Host.fireAlarm());
		assertEquals(View.GONE, monitor.findViewById(R.id.systemMonitorAlarmList).getVisibility());

		// Back finishes the monitor and resumes the list, so the v3 row can be tapped next.
		Host.back();
		monitor = monitor("00:aa:03");
		User.longPressRow(monitor, R.id.systemMonitorAlarmList, 1);
		// The negative button cancels, so after the refresh the v3 alarms are still visible.
		User.press(DialogInterface.BUTTON_NEGATIVE);
		Host.finishTasks();
		assertTrue(Host.fireAlarm());
		assertEquals(View.VISIBLE, monitor.findViewById(R.id.systemMonitorAlarmList).getVisibility());
		User.longPressRow(monitor, R.id.systemMonitorAlarmList, 1);
		// A long press on any alarm row offers to clear all of them, not just that row.
		assertEquals("Clear all alarms?", User.message());
		User.press(DialogInterface.BUTTON_POSITIVE);
		Host.finishTasks();
		assertTrue(Host.fireAlarm());
		assertEquals(View.GONE, monitor.findViewById(R.id.systemMonitorAlarmList).getVisibility());
	}

	/**
	 * Long-presses an equipment frame and checks that the dialog names it. The later checks show
	 * that the negative button switches the equipment off and the positive button switches it on.
	 */
	private static void control(Activity monitor, int frame, String name, int button) throws Exception {
		monitor.findViewById(frame).performLongClick();
		assertEquals(name, User.message());
		User.press(button);
		Host.finishTasks();
	}

	@Test
	public void equipmentControlsSwitchTheControllerAndTheRefreshShowsIt() throws Exception {
		SystemMonitorActivity monitor = monitor("00:aa:04");
		control(monitor, R.id.systemMonitorFanImageFrame, "Fan", DialogInterface.BUTTON_NEGATIVE);
		control(monitor, R.id.systemMonitorClimacellImageFrame, "Climacell", DialogInterface.BUTTON_NEGATIVE);
		control(monitor, R.id.systemMonitorHumidifier1ImageFrame, "Humidifier 1", DialogInterface.BUTTON_NEGATIVE);
		control(monitor, R.id.systemMonitorHumidifier2ImageFrame, "Humidifier 2", DialogInterface.BUTTON_POSITIVE);
		control(monitor, R.id.systemMonitorBayLight1ImageFrame, "Bay light 1", DialogInterface.BUTTON_NEGATIVE);
		control(monitor, R.id.systemMonitorBayLight2ImageFrame, "Bay light 2", DialogInterface.BUTTON_POSITIVE);
		// One refresh is expected to show all six switches at once, since each command already
		// finished.
		assertTrue(Host.fireAlarm());
		assertEquals("Fan switched off", Host.text(monitor, R.id.systemMonitorModeString));
		assertEquals(R.drawable.equip_fan_off_50x50, image(monitor, R.id.systemMonitorFanImage));
		assertEquals("Off", Host.text(monitor, R.id.systemMonitorClimacellMode));
		assertEquals(R.drawable.equip_climacell_off_243x239, image(monitor, R.id.systemMonitorClimacellImage));
		assertEquals(R.drawable.equip_humid_off_50x50, image(monitor, R.id.systemMonitorHumidifier1Image));
		assertTrue(animating(monitor, R.id.systemMonitorHumidifier2Image));
		assertEquals(R.drawable.equip_bulb_off_250x250, image(monitor, R.id.systemMonitorBayLight1));
		assertEquals(R.drawable.equip_bulb_50x50, image(monitor, R.id.systemMonitorBayLight2));

		// Switching the system off makes the mode text "System remote off". The system and then
		// the fan must both be switched back on before the mode reads "Cooling" again.
		control(monitor, R.id.systemMonitorSystemControl, "System", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Host.fireAlarm());
		assertEquals("System remote off", Host.text(monitor, R.id.systemMonitorModeString));
		control(monitor, R.id.systemMonitorSystemControl, "System", DialogInterface.BUTTON_POSITIVE);
		control(monitor, R.id.systemMonitorFanImageFrame, "Fan", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.fireAlarm());
		assertEquals("Cooling", Host.text(monitor, R.id.systemMonitorModeString));
	}

	@Test
	public void browserOpensTheControllersPage() throws Exception {
		SystemMonitorActivity monitor = monitor("00:aa:04");
		// The menu key opens the options as a dialog; the event argument is null.
		monitor.onKeyUp(android.view.KeyEvent.KEYCODE_MENU, null);
		assertEquals(Arrays.asList("Clear Alarms", "Open in Browser", "Contact Us", "About"), User.items(User.dialog()));
		User.choose("Open in Browser");
		monitor.findViewById(R.id.systemMonitorSystemSetup).performLongClick();
		// Two browser intents are expected, one from the menu choice and one from the long press
		// on system setup; both open the v4 controller's http address.
		for (int i = 0; i < 2; i++) {
			Intent browser = shadowOf(monitor).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://127.0.0.1:" + ports.get(0), browser.getDataString());
		}
	}

	/**
	 * Long-presses the setpoint pane, fills both fields and presses Next after each one, as a user
	 * moving between fields would. It then saves and waits for the save task.
	 */
	private PlenumSetpointsActivity setpoints(SystemMonitorActivity monitor, String temperature, String humidity) throws Exception {
		monitor.findViewById(R.id.systemMonitorSetpoint).performLongClick();
		PlenumSetpointsActivity setpoints = Host.startNext();
		for (int id : new int[] {R.id.plenumSetpointsTemperature, R.id.plenumSetpointsHumidity}) {
			EditText field = (EditText) setpoints.findViewById(id);
			field.setText(id == R.id.plenumSetpointsTemperature ? temperature : humidity);
			field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		}
		setpoints.findViewById(R.id.plenumSetpointsSave).performClick();
		Host.finishTasks();
		return setpoints;
	}

	@Test
	public void setpointsOutOfRangeAreRefusedAndGoodOnesSavedAndReadBack() throws Exception {
		SystemMonitorActivity monitor = monitor("00:aa:04");
		// 150 is above the 28.0 to 120.0 range and an empty humidity is outside 0.0 to 100.0; both
		// fields get errors and nothing is sent.
		PlenumSetpointsActivity setpoints = setpoints(monitor, "150", "");
		assertEquals("Bin Four", Host.text(setpoints, R.id.plenumSetpointsStorageName));
		assertEquals("Value must be between 28.0 and 120.0", ((EditText) setpoints.findViewById(R.id.plenumSetpointsTemperature)).getError().toString());
		assertEquals("Value must be between 0.0 and 100.0", ((EditText) setpoints.findViewById(R.id.plenumSetpointsHumidity)).getError().toString());
		assertEquals("Page contains errors", User.message());
		Host.back();
		// After leaving the refused page, a refresh still shows the old setpoints of 38.0 and 95.
		assertTrue(Host.fireAlarm());
		assertEquals("38.0 95", Host.text(monitor, R.id.systemMonitorSetpointTemp) + " " + Host.text(monitor, R.id.systemMonitorSetpointHumid));

		setpoints = setpoints(monitor, "70", "55");
		assertEquals("Setpoints Saved", User.message());
		assertTrue(Host.fireAlarm());
		// The read-back shows the temperature with one decimal and the humidity as a whole number.
		assertEquals("70.0 55", Host.text(setpoints, R.id.plenumSetpointsTemperature) + " " + Host.text(setpoints, R.id.plenumSetpointsHumidity));
		Host.back();
		assertTrue(Host.fireAlarm());
		assertEquals("70.0 55", Host.text(monitor, R.id.systemMonitorSetpointTemp) + " " + Host.text(monitor, R.id.systemMonitorSetpointHumid));

		Host.stopControllers();
		setpoints(monitor, "60", "50");
		assertEquals("Setpoints Not Saved", User.message());
	}
}
