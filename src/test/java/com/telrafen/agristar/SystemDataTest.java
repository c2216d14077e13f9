/*
 * Checks SystemData.parse on controller JSON replies built by reply. The tests cover where each
 * field lands, and how a short or unreadable section makes parse return false while later sections
 * may still be read. They also check how plenum readings against setpoints or onion-cure limits
 * choose colours, and how run modes and LTX versions choose texts, colours and images. parsed
 * wraps parse and checks its boolean result, and name turns colour ids into entry names so cases
 * read as names. The mode-text lookups are also called directly for each mode number.
 */
package com.telrafen.agristar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telrafen.agristar.StorageInformation.RunMode;
import com.telrafen.agristar.StorageInformation.SystemData;
import com.telrafen.agristar.StorageInformation.SystemData.LayoutType;
import com.telrafen.agristar.StorageInformation.SystemModeImageType;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemDataTest {

	/** A reply with every section, sized as the controller sends them; equipment field 8 is the cure switch. */
	private static JSONObject reply(String mode, String plenum, String setpoints, String onion, String cure) throws Exception {
		// Sixty zero fields, and only index 8 varies, so every other equipment switch reads 0.
		String[] equipment = new String[60];
		Arrays.fill(equipment, "0");
		equipment[8] = cure;
		// MainData starts with the plenum argument's temperature and humidity, so outside
		// temperature is field 2 (35.2) and fan output field 10 (100). PgmData starts with the two
		// setpoints, and P2BasicSetupData holds the name and, at field 4, the onion flag.
		return new JSONObject().put("AlarmData", "Door open,Fan fault").put("LtxVersion", "4.1.2").put("CurrentMode", mode + ",0")
				.put("HumidModes", "0,3,4").put("MainData", plenum + ",35.2,0,71,0,36.0,92,39.1,850,100,60,0,0,94")
				.put("PgmData", setpoints + ",0,0,0").put("P2BasicSetupData", "Bin A,0,0,0," + onion + ",0,0,0,0,0,0")
				.put("EquipStatusData", String.join(",", equipment)).put("AirCureData", "55,0,90,95")
				.put("PlenTempDevData", "0,0,0,0,50,60").put("Co2PurgeData", "2,0,0,0,1000,0,0")
				.put("DailyFanRun", "18.5").put("TotalFanRun", "1234.5,0")
				.put("PileTempsLabels", "T1,-,T2,---").put("PileTempsData", "38.9,0,94,1");
	}

	private static SystemData parsed(JSONObject reply, boolean status) {
		SystemData data = new SystemData();
		// The object is returned whatever the result, so a failed parse can still be inspected.
		assertEquals(status, data.parse(reply.toString()));
		return data;
	}

	@Test
	public void sectionsAreReadAndAShortOrBadSectionFailsTheParse() throws Exception {
		SystemData data = parsed(reply("4", "38.5,94", "38.0,95", "0", "0"), true);
		// Joining the fields lets one assertion report every value at once; 1234.5 is the first
		// TotalFanRun field.
		assertEquals("Bin A 38.5 94 35.2 38.0 95 100 1234.5", String.join(" ", data.name, data.plenumTemp, data.plenumHumid,
				data.outsideTemp, data.plenumTempSetpoint, data.plenumHumidSetpoint, data.fanOutput, data.fanRuntimeTotal));
		// LtxVersion 4.1.2 gives the v4 layout; the 3.5 below gives v3.
		assertEquals(LayoutType.v4, data.layoutType);
		assertEquals(RunMode.UI_COOLING, data.runMode);
		assertEquals(Arrays.asList("Door open", "Fan fault"), data.alarmList);
		// The labels T1,-,T2,--- and the data 38.9,0,94,1 are both 11 characters long. Each sensor
		// joins a label with its value, unit 0 shown as º and unit 1 as %.
		assertEquals(Arrays.asList("T1,38.9º", "T2,94%"), data.sensorList);
		// HumidModes 0,3,4 gives humidifier 1 mode 0 (manual), humidifier 2 mode 3 (remote off)
		// and climacell mode 4 (auto), as in the tables of the last test.
		assertEquals(R.string.status_manual, data.humidifier1ModeText);
		assertEquals(R.string.status_remote_off, data.humidifier2ModeText);
		assertEquals(R.string.status_auto, data.climacellModeText);

		// A short section fails the parse, yet the sections after it are still read; "dis" keeps a setpoint.
		JSONObject shortMain = reply("4", "38.5,94", "40.0,dis", "0", "0").put("MainData", "1,2,3").put("LtxVersion", "3.5");
		// This parse reuses the object from the good parse, so a value whose section fails stays
		// as it was.
		data.parse(shortMain.toString());
		// MainData 1,2,3 is short, so plenumTemp keeps 38.5; PgmData 40.0,dis sets the temperature
		// setpoint to 40.0 while dis leaves humidity at 95.
		assertEquals("38.5 95 40.0", data.plenumTemp + " " + data.plenumHumidSetpoint + " " + data.plenumTempSetpoint);
		// LtxVersion is still read after the short MainData, giving v3.
		assertEquals(LayoutType.v3, data.layoutType);
		// The result is checked on a repeat of the same input, and it is false because MainData is
		// short.
		assertFalse(data.parse(shortMain.toString()));

		// Pile strings of unequal length give no sensors; a run mode the app does not know stops the parse.
		assertEquals(Collections.emptyList(), parsed(reply("4", "1,2", "1,2", "0", "0").put("PileTempsLabels", "T1,-"), true).sensorList);
		// With mode 99 the parse returns false and the name section is not reached, so the name is
		// Unknown instead of Bin A.
		assertEquals("Unknown", parsed(reply("99", "38.5,94", "38.0,95", "0", "0"), false).name);
	}

	@Test
	public void plenumColoursFollowTheSetpointBandsOrTheOnionCureLimits() throws Exception {
		// Rows compared: 3.1 against setpoint 3.0 is green, but 3.5 amber; humidity 92 against 95
		// is green, but 91 red. With onion and cure on, AirCureData 55,0,90,95 supplies the shown
		// setpoints 55 and 90, 55.0 with 94 is green, and 60.0 with 95 red. An unreadable plenum
		// is black and shows -- for both setpoints.
		String[][] cases = {
				// plenum, setpoints, onion, cure switch, temperature colour, humidity colour, setpoints shown
				{"3.1,92", "3.0,95", "0", "0", "system_green", "system_green", "3.0 95"},
				{"3.5,91", "3.0,95", "0", "0", "system_amber", "system_red", "3.0 95"},
				{"3.6,91", "3.0,95", "1", "0", "system_red", "system_red", "3.0 95"},
				{"55.0,94", "3.0,95", "1", "1", "system_green", "system_green", "55 90"},
				{"60.0,95", "3.0,95", "1", "1", "system_red", "system_red", "55 90"},
				{"--,dis", "3.0,95", "0", "0", "system_black", "system_black", "-- --"}};
		for (String[] c : cases) {
			SystemData data = parsed(reply("4", c[0], c[1], c[2], c[3]), true);
			// The plenum string is the failure message, naming the case that broke.
			assertEquals(c[0], c[4], name(data.plenumTempColor));
			assertEquals(c[0], c[5], name(data.plenumHumidColor));
			assertEquals(c[0], c[6], data.systemMonitorPlenumTempSetpoint + " " + data.systemMonitorPlenumHumidSetpoint);
		}
	}

	private static String name(int colour) {
		// A colour resource id is turned into its entry name, such as system_green, through the
		// Robolectric application's resources.
		return org.robolectric.RuntimeEnvironment.getApplication().getResources().getResourceEntryName(colour);
	}

	@Test
	public void runModesChooseTheirTextColourAndImages() throws Exception {
		// Each row lists its expected values in the order of the list built below, so one
		// assertEquals compares a whole case; the first two entries are the inputs echoed back.
		Object[][] modes = {
				// mode, LtxVersion, text, colour, list image, monitor image, monitor image type
				{"4", "4.1", R.string.mode_cool, R.color.mode_cool, R.drawable.mode_cooling, R.drawable.mode_cool, SystemModeImageType.Standard},
				{"4", "3.5", R.string.mode_cool, R.color.mode_cool, R.drawable.mode_cooling, R.drawable.monitor_cooling, SystemModeImageType.Standard},
				{"5", "4.1", R.string.mode_refrig, R.color.mode_refrig, R.drawable.mode_refrigeration, R.drawable.equip_refrig_on_anim, SystemModeImageType.Animated},
				{"7", "4.1", R.string.mode_heat, R.color.mode_heat, R.drawable.mode_heating, R.drawable.monitor_heating, SystemModeImageType.Standard},
				{"12", "4.1", R.string.mode_fan_manual, R.color.mode_fan_manual, R.drawable.mode_fan_manual, R.drawable.mode_fan_manual, SystemModeImageType.Button},
				{"0", "4.1", R.string.clear_text, R.color.mode_shutdown, R.drawable.mode_error, R.drawable.mode_error, SystemModeImageType.Button}};
		for (Object[] m : modes) {
			// Every case uses plenum and setpoints 3.0 and 95 with onion and cure off; only the
			// mode and the LtxVersion put over the default vary. Between the two cooling rows,
			// only the monitor image differs: mode_cool at 4.1, monitor_cooling at 3.5.
			SystemData data = parsed(reply((String) m[0], "3.0,95", "3.0,95", "0", "0").put("LtxVersion", m[1]), true);
			assertEquals(Arrays.asList(m), Arrays.asList(m[0], m[1], data.runModeText, data.runModeColor, data.storageListModeImage,
					data.systemMonitorModeImage, data.systemMonitorModeImageType));
		}
		// Mode 10 at LtxVersion 3.5 also sets the monitor's plenum image.
		SystemData ramp = parsed(reply("10", "3.0,95", "3.0,95", "0", "0").put("LtxVersion", "3.5"), true);
		assertEquals(R.drawable.monitor_plenum_ramp, ramp.systemMonitorPlenumImage);
	}

	@Test
	public void humidifierAndClimacellModesHaveTheirTexts() {
		// These lookups need no parsed reply, so a fresh SystemData serves.
		SystemData data = new SystemData();
		int[] humidifier = {R.string.status_manual, R.string.status_timer, R.string.status_auto, R.string.status_remote_off, R.string.status_off};
		int[] climacell = {R.string.status_off, R.string.status_off, R.string.status_on, R.string.status_cooling_only, R.string.status_auto, R.string.status_remote_off};
		// Climacell modes 0 to 5 are covered, with 0 and 1 both reading off; humidifier modes run
		// 0 to 4, with 4 reading off.
		for (int mode = 0; mode < 6; mode++) {
			assertEquals(climacell[mode], data.getClimacellModeText(mode));
		}
		for (int mode = 0; mode < 5; mode++) {
			assertEquals(humidifier[mode], data.getHumidifierModeText(mode));
		}
	}
}
