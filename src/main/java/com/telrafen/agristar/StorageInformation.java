/*
 * Holds the connection settings and session state for one storage controller, plus a nested parser
 * that turns the controller's status replies into display values. getIpAddressPort picks the
 * internal or external address once per connection, using a subnet test. parse handles the login
 * reply: it stores a session id and program level, or else a text authorization code.
 * SystemData.parse reads comma-separated status sections and then derives mode text, colors and
 * images through setDisplayItems and setPlenumDisplay. initializeConnection, which
 * setSessionId(-1) also calls, resets both the session fields and the shared SystemData to their
 * defaults.
 */
package com.telrafen.agristar;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the DataParser for the login reply; the nested SystemData is the DataParser for status
 * replies.
 */
public class StorageInformation implements DataParser {
	public enum UpdateType {DISABLED, ENABLED}
	
	public enum DisplayType {VISIBLE, HIDDEN}

	public enum RequestType {FULL, INCREMENTAL}
	
	/**
	 * This class resolves UNKNOWN only to LOCAL or REMOTE, inside getIpAddressPort. Any other
	 * value arrives through setConnType or copy, and getIpAddressPort treats it like REMOTE.
	 */
	public enum ConnectionType {UNKNOWN, LOCAL, REMOTE, DISCOVERY, FAILED}
	
	public enum SystemModeImageType {Standard, Animated, Button}

	/**
	 * Order is significant because SystemData.parse maps the first CURRENT_MODE number to a value
	 * by ordinal. For example, 4 selects UI_COOLING. Inserting or reordering values changes how
	 * every incoming code is read.
	 */
	public enum RunMode {UI_UNKNOWN, UI_SHUTDOWN, UI_STANDBY, UI_REMOTE_STANDBY, UI_COOLING, UI_REFRIG, UI_RECIRC, UI_HEATING, UI_DEFROST,
		UI_PURGE, UI_RAMPCOOL, UI_RAMPREFRIG, UI_FAN_MANUAL, UI_FAN_OFF, UI_FAN_REMOTEOFF, UI_REFRIG_REMOTEOFF, UI_AIRCURE, UI_BURNERCURE, UI_COOLDEHUMID,
		UI_REFRIGDEHUMID, UI_SYSTEM_REMOTEOFF, UI_FAILURE, UI_FANBOOST}

	public enum SystemMode {POTATO, ONION}

	/**
	 * Values returned by getAuthorizationLevel. BUSY and UNKNOWN are produced explicitly, and the
	 * rest come from parsing authLevel as an integer. The reset value "-1" parses to
	 * AUTH_LOGIN_REQUIRED.
	 */
	public static final int AUTH_LOGIN_REQUIRED = -1;
	public static final int AUTH_INCORRECT_PASSWORD = -2;
	public static final int AUTH_CONTROLLER_BUSY = -3;
	public static final int AUTH_UNKNOWN = -4;
	public static final int AUTH_MAIN = 0;

	/**
	 * Stored and returned for callers only; nothing else in this class reads it.
	 */
	private long connectionTime;

	private String name = "Unknown";
	private String internalIp;
	private String externalIp;
	private String port;

	/**
	 * Fixed at construction; the external-address-only constructor leaves it null.
	 */
	private final String mac;

	/**
	 * Replaced only by copy; initializeConnection resets this same object in place, so callers
	 * holding a reference see the defaults.
	 */
	private SystemData systemData;
	private int sessionId;
	private int programLevel;
	private String authLevel;
	
	private UpdateType updateType;
	private DisplayType displayType;
	private RequestType requestType;
	private ConnectionType connType;
	
	/**
	 * Counter managed by callers through incrementFailures and clearFailures; it is also zeroed
	 * whenever getIpAddressPort re-resolves an UNKNOWN connection type.
	 */
	private int failures;

	private String accountName;

	/**
	 * Address-only form: name stays "Unknown" while internalIp and mac stay null, so a later
	 * subnet test works on "null" as the host.
	 */
	public StorageInformation(String extIp, String port) {
		externalIp = extIp;
		this.port = port;
		this.systemData = new SystemData();
		this.sessionId = -1;
		this.programLevel = -1;
		this.authLevel = "-1";
		this.updateType = UpdateType.ENABLED;
		this.displayType = DisplayType.VISIBLE;
		this.requestType = RequestType.FULL;
		this.connType = ConnectionType.UNKNOWN;
		this.mac = null;
		this.failures = 0;
		this.accountName = "";
	}

	public StorageInformation(String storageName, String intIp, String extIp, String port, String mac) {
		name = storageName;
		internalIp = intIp;
		externalIp = extIp;
		this.port = port;
		this.systemData = new SystemData();
		this.sessionId = -1;
		this.programLevel = -1;
		this.authLevel = "-1";
		this.updateType = UpdateType.ENABLED;
		this.displayType = DisplayType.VISIBLE;
		this.requestType = RequestType.FULL;
		this.connType = ConnectionType.UNKNOWN;
		this.failures = 0;
		this.mac = mac;
		this.accountName = "";
	}

	/**
	 * Same as the five-argument form but takes the update type; copy builds its result through
	 * this constructor.
	 */
	public StorageInformation(String storageName, String intIp, String exIp, String port, String mac, UpdateType updType) {
		name = storageName;
		internalIp = intIp;
		externalIp = exIp;
		this.port = port;
		this.updateType = updType;
		this.systemData = new SystemData();
		this.sessionId = -1;
		this.programLevel = -1;
		this.authLevel = "-1";
		this.displayType = DisplayType.VISIBLE;
		this.requestType = RequestType.FULL;
		this.connType = ConnectionType.UNKNOWN;
		this.failures = 0;
		this.mac = mac;
		this.accountName = "";
	}

	/**
	 * Resolves the connection type lazily and caches it. The first call after connType is UNKNOWN
	 * defaults to REMOTE and upgrades to LOCAL only when the phone is on Wi-Fi or Ethernet and the
	 * controller's internal address shares the phone's subnet. Later calls reuse the cached type
	 * until a caller sets UNKNOWN again.
	 */
	public String getIpAddressPort() {
		if (connType == ConnectionType.UNKNOWN) {
			failures = 0;
			connType = ConnectionType.REMOTE;
			if (AgristarActivity.isWifiConnected() || AgristarActivity.isEthernetConnected()) {
				String localIp = StorageListActivity.getLocalIpAddress();
				// The internal address string is "host:port", so element 0 of the split is the
				// host alone.
				String remIp = this.getInternalIpAddressPort().split(":")[0];
				String subnetMask = StorageListActivity.getLocalSubnetMask();
				if (Utility.isSameSubnet(localIp, remIp, subnetMask)) {
					connType = ConnectionType.LOCAL;
				}
			}
		}
		// LOCAL uses the internal address; REMOTE, DISCOVERY and FAILED all fall through to the
		// external one.
		if (connType == ConnectionType.LOCAL) {
			return getInternalIpAddressPort();
		}
		return getExternalIpAddressPort();
	}

	public String getInternalIpAddressPort() {
		return internalIp + ":" + port;
	}

	/**
	 * Leaves connType, failures and the address fields untouched, so a reconnect keeps the chosen
	 * route.
	 */
	public void initializeConnection() {
		this.systemData.initialize();
		this.sessionId = -1;
		this.programLevel = -1;
		this.authLevel = "-1";
	}

	public void setConnectionTime(long connectionTime) {
		this.connectionTime = connectionTime;
	}

	public long getConnectionTime() {
		return this.connectionTime;
	}

	public void setInternalIp(String intIp) {
		this.internalIp = intIp;
	}

	public String getInternalIp() {
		return this.internalIp;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getExternalIpAddressPort() {
		return externalIp + ":" + port;
	}

	public String getExternalIp() {
		return externalIp;
	}

	public String getPort() {
		return port;
	}

	public void setExternalIp(String exIp) {
		externalIp = exIp;
	}

	public int getSessionId() {
		return sessionId;
	}

	/**
	 * -1 is the logged-out marker: storing it also clears program level, authorization and all
	 * status data.
	 */
	public void setSessionId(int sessId) {
		sessionId = sessId;
		if (sessionId == -1) {
			initializeConnection();
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String nm) {
		this.name = nm;
	}

	public UpdateType getUpdateType() {
		return this.updateType;
	}

	public void setUpdateType(UpdateType update) {
		this.updateType = update;
	}

	public SystemData getSystemData() {
		return this.systemData;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return accountName;
	}

	public int getProgramLevel() {
		return this.programLevel;
	}

	/**
	 * Maps the raw text kept by parse to a code. For example, "busy" gives -3, "0" gives
	 * AUTH_MAIN, "-2" gives AUTH_INCORRECT_PASSWORD, and text that does not parse as an integer,
	 * such as "denied", throws inside the try and gives AUTH_UNKNOWN.
	 */
	public int getAuthorizationLevel() {
		int ret;
		try {
			// Parse out the authorization level
			if (this.authLevel.equals("busy")) {
				ret = AUTH_CONTROLLER_BUSY;
			} else {
				ret = Integer.parseInt(this.authLevel);
			}
		} catch (Exception e) {
			ret = AUTH_UNKNOWN;
		}
		return ret;
	}

	/**
	 * Builds a separate holder with the same route, session and status values. The status block
	 * comes from SystemData.copy, so the copy shares the same alarmList and alarmDraw objects as
	 * the source.
	 */
	public StorageInformation copy() {
		StorageInformation infoCopy = new StorageInformation(name, internalIp, externalIp, port, mac, updateType);
		infoCopy.systemData = systemData.copy();
		infoCopy.sessionId = sessionId;
		infoCopy.programLevel = programLevel;
		infoCopy.authLevel = authLevel;
		infoCopy.displayType = displayType;
		infoCopy.requestType = requestType;
		infoCopy.connType = connType;
		infoCopy.failures = failures;
		infoCopy.accountName = accountName;
		return infoCopy;
	}

	public DisplayType getDisplayType() {
		return this.displayType;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	/**
	 * Exposes the ordinal rather than the enum: FULL gives 0 and INCREMENTAL gives 1.
	 */
	public int getRequestType() {
		return this.requestType.ordinal();
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	public int getFailures() {
		return failures;
	}

	public void clearFailures() {
		failures = 0;
	}

	public void incrementFailures() {
		failures++;
	}

	public ConnectionType getConnType() {
		return this.connType;
	}

	public void setConnType(ConnectionType connType) {
		this.connType = connType;
	}

	public String getMac() {
		return mac;
	}

	@Override
	public Boolean parse(String httpResponse) {
		Boolean status = true;
		try {
			JSONObject response = new JSONObject(httpResponse);
			this.sessionId = response.getInt("SessionID");
			this.programLevel = response.getInt("pgmLevel");
		} catch (JSONException e) {
			try {
				// For example, the body "busy\n..." stores "busy", which getAuthorizationLevel
				// later reports as AUTH_CONTROLLER_BUSY.
				this.authLevel = httpResponse.split("\n")[0];
			} catch (Exception ee) {
				status = false;
			}
		}
		return status;
	}

	/**
	 * Live status for one controller, kept in public mutable fields. Text values stay as the raw
	 * strings sent by the controller, with "--" until a value arrives, while the int text, image
	 * and color fields hold Android resource ids. parse fills the raw fields and then recomputes
	 * the derived display fields.
	 */
	public static class SystemData implements DataParser {
		public enum LayoutType {v3, v4}

		/**
		 * JSON key names of the status reply; parse looks up each section by these keys.
		 */
		static final String MAC_ADDRESS = "MAC";
		static final String SYSTEM_INFO = "SysInfo";
		static final String SESSION_ID = "SessionID";
		static final String PROGRAM_LEVEL = "pgmLevel";
		static final String DEVICE_DISCOVERY = "DeviceDiscovery";
		static final String ALARM_DATA = "AlarmData";
		static final String MAIN_DATA = "MainData";
		static final String PGM_DATA = "PgmData";
		static final String HUMID_MODES = "HumidModes";
		static final String P2_BASIC = "P2BasicSetupData";
		static final String EQUIP_STATUS = "EquipStatusData";
		static final String AIR_CURE = "AirCureData";
		static final String PLENUM_DEV = "PlenTempDevData";
		static final String CO2_DATA = "Co2PurgeData";
		static final String FAN_DAILY = "DailyFanRun";
		static final String FAN_TOTAL = "TotalFanRun";
		static final String SENSOR_LABELS = "PileTempsLabels";
		static final String SENSOR_DATA = "PileTempsData";
		static final String LTX_VERSION = "LtxVersion";
		static final String CURRENT_MODE = "CurrentMode";

		/**
		 * Chosen from the LTX version text; setDisplayItems uses it to choose between the v3 and
		 * v4 monitor images.
		 */
		public LayoutType layoutType;
		/**
		 * POTATO when the P2 basic section's field 4 is "0", ONION otherwise; ONION with
		 * cureSwitch 1 switches the plenum coloring to cure limits.
		 */
		public SystemMode systemMode;
		public RunMode runMode;
		public ArrayList<String> alarmList;

		public String macAddress;
		public String name;
		public String ltxVersion;
		/**
		 * These three hold string resource ids produced by getClimacellModeText and
		 * getHumidifierModeText.
		 */
		public int climacellModeText;
		public int humidifier1ModeText;
		public int humidifier2ModeText;
		public int runModeText;
		public int runModeColor;
		public int storageListModeImage;
		public int systemMonitorModeImage;
		public SystemModeImageType systemMonitorModeImageType;
		public int systemMonitorPlenumImage;
		public String systemMonitorPlenumTempSetpoint;
		public String systemMonitorPlenumHumidSetpoint;
		public String startTemp;
		public String plenumTemp;
		public String plenumTempSetpoint;
		public int plenumTempColor;
		public String plenumHumid;
		public String plenumHumidSetpoint;
		public int plenumHumidColor;
		/**
		 * Humidity reference code from PgmData field 2; setPlenumDisplay colors humidity against
		 * its setpoint only when this is 0.
		 */
		public int plenumHumidRef;
		public boolean climacellOn;
		public boolean bayLight1On;
		public boolean bayLight2On;
		/**
		 * 0, 1 or 2, derived from the equipment status flags in parse.
		 */
		public int humidifier1State;
		public int humidifier2State;
		public String co2;
		public int co2Mode;
		public int co2Setpoint;
		public String outsideTemp;
		public String outsideHumid;
		public String calcHumid;
		public String returnTemp;
		public String returnHumid;
		public String remoteTemp;
		public String remoteHumid;
		public String fanOutput;
		public int fanRemoteOff;
		public String modeOutput;
		public String burnerOutput;
		/**
		 * Parsed from EquipStatusData field 8, the same field that gates both humidifier states.
		 */
		public int cureSwitch;
		public String cureStartTemp;
		public String cureHumidRef;
		public String cureStartHumid;
		public String cureHumidHighLimit;
		public String cureTempHighLimit;
		public String cureTempLowLimit;
		public String fanRuntimeDaily;
		public String fanRuntimeTotal;
		public ArrayList<String> sensorList;
		public AnimationDrawable alarmDraw;
		public int alarmDrawMode;

		/**
		 * Starts every field at its placeholder so the display has values before the first parse.
		 */
		public SystemData() {
			this.initialize();
		}

		/**
		 * Strings are immutable, so copying their references gives independent values; sensorList
		 * is not among the assigned fields.
		 */
		public SystemData copy() {
			SystemData systemData = new SystemData();
			systemData.macAddress = this.macAddress;
			systemData.name = this.name;
			systemData.ltxVersion = this.ltxVersion;
			systemData.layoutType = this.layoutType;
			systemData.systemMode = this.systemMode;
			systemData.climacellModeText = this.climacellModeText;
			systemData.humidifier1ModeText = this.humidifier1ModeText;
			systemData.humidifier2ModeText = this.humidifier2ModeText;
			systemData.runMode = this.runMode;
			systemData.runModeText = this.runModeText;
			systemData.runModeColor = this.runModeColor;
			systemData.storageListModeImage = this.storageListModeImage;
			systemData.systemMonitorModeImage = this.systemMonitorModeImage;
			systemData.systemMonitorModeImageType = this.systemMonitorModeImageType;
			systemData.systemMonitorPlenumImage = this.systemMonitorPlenumImage;
			systemData.systemMonitorPlenumTempSetpoint = this.systemMonitorPlenumTempSetpoint;
			systemData.systemMonitorPlenumHumidSetpoint = this.systemMonitorPlenumHumidSetpoint;
			systemData.startTemp = this.startTemp;
			systemData.plenumTemp = this.plenumTemp;
			systemData.plenumTempSetpoint = this.plenumTempSetpoint;
			systemData.plenumTempColor = this.plenumTempColor;
			systemData.plenumHumid = this.plenumHumid;
			systemData.plenumHumidSetpoint = this.plenumHumidSetpoint;
			systemData.plenumHumidColor = this.plenumHumidColor;
			systemData.plenumHumidRef = this.plenumHumidRef;
			systemData.outsideTemp = this.outsideTemp;
			systemData.outsideHumid = this.outsideHumid;
			systemData.calcHumid = this.calcHumid;
			systemData.returnTemp = this.returnTemp;
			systemData.returnHumid = this.returnHumid;
			systemData.remoteTemp = this.remoteTemp;
			systemData.remoteHumid = this.remoteHumid;
			systemData.humidifier1State = this.humidifier1State;
			systemData.humidifier2State = this.humidifier2State;
			systemData.climacellOn = this.climacellOn;
			systemData.bayLight1On = this.bayLight1On;
			systemData.bayLight2On = this.bayLight2On;
			systemData.co2 = this.co2;
			systemData.co2Mode = this.co2Mode;
			systemData.co2Setpoint = this.co2Setpoint;
			systemData.modeOutput = this.modeOutput;
			systemData.burnerOutput = this.burnerOutput;
			systemData.fanOutput = this.fanOutput;
			systemData.fanRemoteOff = this.fanRemoteOff;
			systemData.fanRuntimeDaily = this.fanRuntimeDaily;
			systemData.fanRuntimeTotal = this.fanRuntimeTotal;
			systemData.cureSwitch = this.cureSwitch;
			systemData.cureStartTemp = this.cureStartTemp;
			systemData.cureHumidRef = this.cureHumidRef;
			systemData.cureStartHumid = this.cureStartHumid;
			systemData.cureHumidHighLimit = this.cureHumidHighLimit;
			systemData.cureTempHighLimit = this.cureTempHighLimit;
			systemData.cureTempLowLimit = this.cureTempLowLimit;
			systemData.alarmList = this.alarmList;
			systemData.alarmDraw = this.alarmDraw;
			systemData.alarmDrawMode = this.alarmDrawMode;
			return systemData;
		}

		/**
		 * The "--" placeholders make every numeric parse in setPlenumDisplay throw, so plenum
		 * colors stay at the default until real readings arrive. The lists are replaced with new
		 * instances rather than cleared, so lists already handed out keep their old contents.
		 */
		public void initialize() {
			macAddress = "";
			name = "Unknown";
			ltxVersion = "";
			layoutType = LayoutType.v3;
			systemMode = SystemMode.POTATO;
			climacellModeText = R.string.clear_text;
			humidifier1ModeText = R.string.clear_text;
			humidifier2ModeText = R.string.clear_text;
			runMode = RunMode.UI_UNKNOWN;
			runModeText = R.string.clear_text;
			runModeColor = Color.BLACK;
			storageListModeImage = R.drawable.telrafen_logo_bars;
			systemMonitorModeImage = -1;
			systemMonitorPlenumImage = R.drawable.monitor_plenum;
			systemMonitorModeImageType = SystemModeImageType.Standard;
			systemMonitorPlenumTempSetpoint = "--";
			systemMonitorPlenumHumidSetpoint = "--";
			startTemp = "--";
			plenumTemp = "--";
			plenumTempSetpoint = "--";
			plenumTempColor = Color.BLACK;
			plenumHumid = "--";
			plenumHumidSetpoint = "--";
			plenumHumidColor = Color.BLACK;
			plenumHumidRef = 0;
			outsideTemp = "--";
			outsideHumid = "--";
			calcHumid = "--";
			returnTemp = "--";
			returnHumid = "--";
			remoteTemp = "--";
			remoteHumid = "--";
			climacellOn = false;
			bayLight1On = false;
			bayLight2On = false;
			humidifier1State = 0;
			humidifier2State = 0;
			co2 = "--";
			co2Mode = 0;
			co2Setpoint = 0;
			fanOutput = "--";
			fanRemoteOff = 0;
			modeOutput = "--";
			burnerOutput = "--";
			cureSwitch = 0;
			cureStartTemp = "--";
			cureHumidRef = "--";
			cureStartHumid = "--";
			cureHumidHighLimit = "--";
			cureTempHighLimit = "--";
			cureTempLowLimit = "--";
			alarmList = new ArrayList<String>();
			sensorList = new ArrayList<String>();
		}
		
		/**
		 * Returns an R.color id, starting from system_black. Any unparsable value, such as "--",
		 * lands in the empty catch and leaves black. The method also copies the applicable
		 * setpoint into the systemMonitor setpoint field for display.
		 */
		private int setPlenumDisplay(DataExchange.PlenumValue valueType) {
			int returnColor = R.color.system_black;
			try {
				switch (valueType) {
				case PLENUM_TEMP:
						// Example in normal mode with setpoint 10.0: a reading of 10.1 is green,
						// 10.3 is more than 0.2 off and turns amber, and 10.6 is more than 0.5 off
						// and turns red.
						double plenumTempValue = Double.valueOf(plenumTemp);
						// In onion curing the setpoint shown becomes the cure start temperature.
						// The reading is green only strictly between the low and high cure limits,
						// so a reading equal to either limit is red.
						if (systemMode == SystemMode.ONION && cureSwitch == 1) {
							systemMonitorPlenumTempSetpoint = cureStartTemp;
							double plenumTempHighLimit = Double.valueOf(cureTempHighLimit);
							double plenumTempLowLimit = Double.valueOf(cureTempLowLimit);
							if ((plenumTempValue > plenumTempLowLimit) && (plenumTempValue < plenumTempHighLimit)) {
								returnColor = R.color.system_green;
							} else {
								returnColor = R.color.system_red;
							}
						} else {
							systemMonitorPlenumTempSetpoint = plenumTempSetpoint;
							double plenumTempSetpointValue = Double.valueOf(plenumTempSetpoint);
							returnColor = R.color.system_green;
							if ((plenumTempValue > (plenumTempSetpointValue + 0.5)) || (plenumTempValue < (plenumTempSetpointValue - 0.5))) {
								returnColor = R.color.system_red;
							} 
							else if ((plenumTempValue > (plenumTempSetpointValue + 0.2)) || (plenumTempValue < (plenumTempSetpointValue - 0.2))) {
								returnColor = R.color.system_amber;
							} 
						}
					break;
				case PLENUM_HUMID:
						// Humidity text must be a whole number because it is parsed with
						// Integer.valueOf; a value like "85.5" throws and leaves the color black.
						double plenumHumidValue = Integer.valueOf(plenumHumid);
						// During onion curing, humidity only has to stay strictly below the cure
						// high limit to be green.
						if (systemMode == SystemMode.ONION && cureSwitch == 1) {
							systemMonitorPlenumHumidSetpoint = cureStartHumid;
							double plenumHumidHighLimit = Double.valueOf(cureHumidHighLimit);
							if (plenumHumidValue < plenumHumidHighLimit) {
								returnColor = R.color.system_green;
							} else {
								returnColor = R.color.system_red;
							}
						} else {
							systemMonitorPlenumHumidSetpoint = plenumHumidSetpoint;
							double plenumHumidSetpointValue = Integer.valueOf(plenumHumidSetpoint);
							// With a nonzero reference the color stays black. With reference 0 and
							// setpoint 90, a reading of 87 exceeds 86 and is green, while 86 or
							// below is red.
							if (plenumHumidRef == 0) {
								if (plenumHumidValue > (plenumHumidSetpointValue - 4)) {
									returnColor = R.color.system_green;
								} else {
									returnColor = R.color.system_red;
								}
							}
						}
					break;
				default:
					break;
				}
			} catch(Exception e) {
				
			}
			return returnColor;
		}
		
		/**
		 * Resets the list image, image type and color before the switch, so a Button or Animated
		 * type left from the previous mode does not carry over to modes that do not set one.
		 */
		private void setDisplayItems() {
			storageListModeImage = R.drawable.telrafen_logo_bars;
			systemMonitorModeImageType = SystemModeImageType.Standard;
			runModeColor = R.color.mode_shutdown;
			switch (runMode) {
			case UI_SHUTDOWN:
				runModeText = R.string.mode_shutdown;
				runModeColor = R.color.mode_shutdown;
				storageListModeImage = R.drawable.mode_shutdown;
				systemMonitorModeImage = R.drawable.mode_shutdown;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_STANDBY:
				runModeText = R.string.mode_standby;
				runModeColor = R.color.mode_standby;
				storageListModeImage = R.drawable.mode_standby;
				systemMonitorModeImage = R.drawable.mode_standby;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_REMOTE_STANDBY:
				runModeText = R.string.mode_remote_standby;
				runModeColor = R.color.mode_remote_off;
				storageListModeImage = R.drawable.mode_remote_standby;
				systemMonitorModeImage = R.drawable.mode_remote_standby;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_COOLING:
				runModeText = R.string.mode_cool;
				runModeColor = R.color.mode_cool;
				storageListModeImage = R.drawable.mode_cooling;
				// The v3 layout uses static monitor drawables, while v4 often uses plain or
				// animated ones. The Animated type tells the screen to run the drawable instead of
				// showing it still.
				if (layoutType == LayoutType.v3) {
					systemMonitorModeImage = R.drawable.monitor_cooling;
				} else {
					systemMonitorModeImage = R.drawable.mode_cool;
				}
				break;
			case UI_REFRIG:
				runModeText = R.string.mode_refrig;
				runModeColor = R.color.mode_refrig;
				storageListModeImage = R.drawable.mode_refrigeration;
				if (layoutType == LayoutType.v3) {
					systemMonitorModeImage = R.drawable.monitor_refrigeration;
				} else {
					systemMonitorModeImage = R.drawable.equip_refrig_on_anim;
					systemMonitorModeImageType = SystemModeImageType.Animated;
				}
				break;
			case UI_RECIRC:
				runModeText = R.string.mode_recirc;
				runModeColor = R.color.mode_recirc;
				storageListModeImage = R.drawable.mode_recirculating;
				if (layoutType == LayoutType.v3) {
					systemMonitorModeImage = R.drawable.monitor_recirculating;
				} else {
					systemMonitorModeImage = R.drawable.mode_recirc_anim;
					systemMonitorModeImageType = SystemModeImageType.Animated;
				}
				break;
			case UI_HEATING:
				runModeText = R.string.mode_heat;
				runModeColor = R.color.mode_heat;
				storageListModeImage = R.drawable.mode_heating;
				systemMonitorModeImage = R.drawable.monitor_heating;
				break;
			case UI_DEFROST:
				runModeText = R.string.mode_defrost;
				runModeColor = R.color.mode_defrost;
				storageListModeImage = R.drawable.mode_defrosting;
				if (layoutType == LayoutType.v3) {
					systemMonitorModeImage = R.drawable.monitor_defrosting;
				} else {
					systemMonitorModeImage = R.drawable.mode_defrost_anim;
					systemMonitorModeImageType = SystemModeImageType.Animated;
				}
				break;
			case UI_PURGE:
				runModeText = R.string.mode_purge;
				runModeColor = R.color.mode_purge;
				storageListModeImage = R.drawable.mode_purging;
				if (layoutType == LayoutType.v3) {
					systemMonitorModeImage = R.drawable.monitor_purging;
				} else {
					systemMonitorModeImage = R.drawable.mode_cool;
				}
				break;
			case UI_RAMPCOOL:
				runModeText = R.string.mode_cool_ramp;
				runModeColor = R.color.mode_cool;
				storageListModeImage = R.drawable.mode_cooling_ramping;
				if (layoutType == LayoutType.v3) {
					systemMonitorModeImage = R.drawable.monitor_cooling;
					systemMonitorPlenumImage = R.drawable.monitor_plenum_ramp;
				} else {
					systemMonitorModeImage = R.drawable.mode_cool;
				}
				break;
			case UI_RAMPREFRIG:
				runModeText = R.string.mode_refrig_ramp;
				runModeColor = R.color.mode_refrig;
				storageListModeImage = R.drawable.mode_refrigeration_ramping;
				if (layoutType == LayoutType.v3) {
					systemMonitorModeImage = R.drawable.monitor_refrigeration;
					systemMonitorPlenumImage = R.drawable.monitor_plenum_ramp;
				} else {
					systemMonitorModeImage = R.drawable.equip_refrig_on_anim;
					systemMonitorModeImageType = SystemModeImageType.Animated;
				}
				break;
			case UI_FAN_MANUAL:
				runModeText = R.string.mode_fan_manual;
				runModeColor = R.color.mode_fan_manual;
				storageListModeImage = R.drawable.mode_fan_manual;
				systemMonitorModeImage = R.drawable.mode_fan_manual;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_FAN_OFF:
				runModeText = R.string.mode_fan_switch_off;
				runModeColor = R.color.mode_fan_switch_off;
				storageListModeImage = R.drawable.mode_fan_switch_off;
				systemMonitorModeImage = R.drawable.mode_fan_switch_off;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_FAN_REMOTEOFF:
				runModeText = R.string.mode_fan_remote_off;
				runModeColor = R.color.mode_fan_remote_off;
				storageListModeImage = R.drawable.mode_fan_remote_off;
				systemMonitorModeImage = R.drawable.mode_fan_remote_off;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_REFRIG_REMOTEOFF:
				runModeText = R.string.mode_refrig_remote_off;
				runModeColor = R.color.mode_refrig_remote_off;
				storageListModeImage = R.drawable.mode_refrigeration_remote_off;
				systemMonitorModeImage = R.drawable.mode_refrigeration_remote_off;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_AIRCURE:
				runModeText = R.string.mode_cure;
				runModeColor = R.color.mode_cure;
				storageListModeImage = R.drawable.mode_cure;
				systemMonitorModeImage = R.drawable.monitor_cure;
				break;
			case UI_BURNERCURE:
				runModeText = R.string.mode_cure;
				runModeColor = R.color.mode_cure;
				storageListModeImage = R.drawable.mode_cure_burner;
				systemMonitorModeImage = R.drawable.monitor_cure;
				break;
			case UI_COOLDEHUMID:
				runModeText = R.string.mode_cool_dehumid;
				runModeColor = R.color.mode_cool;
				storageListModeImage = R.drawable.mode_cooling_dehumid;
				systemMonitorModeImage = R.drawable.mode_cool;
				systemMonitorPlenumImage = R.drawable.monitor_plenum_dehumid;
				break;
			case UI_REFRIGDEHUMID:
				runModeText = R.string.mode_refrig_dehumid;
				runModeColor = R.color.mode_refrig;
				storageListModeImage = R.drawable.mode_refrigeration_dehumid;
				systemMonitorModeImage = R.drawable.equip_refrig_on_anim;
				systemMonitorModeImageType = SystemModeImageType.Animated;
				systemMonitorPlenumImage = R.drawable.monitor_plenum_dehumid;
				break;
			case UI_SYSTEM_REMOTEOFF:
				runModeText = R.string.mode_remote_off;
				runModeColor = R.color.mode_remote_off;
				storageListModeImage = R.drawable.mode_remote_off;
				systemMonitorModeImage = R.drawable.mode_remote_off;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_FAILURE:
				runModeText = R.string.mode_fail;
				runModeColor = R.color.mode_fail;
				storageListModeImage = R.drawable.mode_failure;
				systemMonitorModeImage = R.drawable.mode_failure;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			case UI_FANBOOST:
				runModeText = R.string.mode_fan_boost;
				runModeColor = R.color.mode_fan_boost;
				storageListModeImage = R.drawable.mode_fan_boost;
				systemMonitorModeImage = R.drawable.mode_fan_boost;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			// Reached only for UI_UNKNOWN, the one RunMode value without its own case, and shows
			// the error image.
			default:
				runModeText = R.string.clear_text;
				runModeColor = R.color.mode_shutdown;
				storageListModeImage = R.drawable.mode_error;
				systemMonitorModeImage = R.drawable.mode_error;
				systemMonitorModeImageType = SystemModeImageType.Button;
				break;
			}
			// Runs after the mode switch and relies on systemMode, cureSwitch, the setpoints and
			// the limits already set in this parse pass.
			plenumTempColor = setPlenumDisplay(DataExchange.PlenumValue.PLENUM_TEMP);
			plenumHumidColor = setPlenumDisplay(DataExchange.PlenumValue.PLENUM_HUMID);
		}

		@Override
		public Boolean parse(String httpResponse) {
			Boolean status = true;
			try {
				JSONObject response = new JSONObject(httpResponse);

				if (response.isNull(ALARM_DATA) == false) {
					alarmList.clear();
					String alarms = response.getString(ALARM_DATA);
					// The list is cleared whenever the key is present, so an empty string means
					// "no alarms" and leaves it empty.
					if (alarms.length() > 0) {
						alarmList.addAll(Arrays.asList(alarms.split("[,]")));
					}
				}
				
				if (response.isNull(MAC_ADDRESS) == false) {
					macAddress = response.getString(MAC_ADDRESS);
				}
				
				if (response.isNull(LTX_VERSION) == false) {
					ltxVersion = response.getString(LTX_VERSION);
					// The match is on "4." anywhere in the text, not on the leading number.
					if (ltxVersion.contains("4.")) {
						layoutType = LayoutType.v4;
					} else {
						layoutType = LayoutType.v3;
					}
				}
				
				String[] data;
				if (response.isNull(CURRENT_MODE) == false) {
					data = response.getString(CURRENT_MODE).split(",");
					// A code beyond the last RunMode ordinal throws
					// ArrayIndexOutOfBoundsException, which aborts the parse with status false and
					// leaves the display fields as they were.
					runMode = RunMode.values()[Integer.parseInt(data[0])];
				}

				if (response.isNull(HUMID_MODES) == false) {
					data = response.getString(HUMID_MODES).split(",");
					if (data.length >= 3) {
						// The order is humidifier 1, humidifier 2, then climacell; values are
						// mapped through the helpers at the end of this class.
						humidifier1ModeText = getHumidifierModeText(Integer.parseInt(data[0]));
						humidifier2ModeText = getHumidifierModeText(Integer.parseInt(data[1]));
						climacellModeText = getClimacellModeText(Integer.parseInt(data[2]));
					}
				}
				
				if (response.isNull(MAIN_DATA) == false) {
					data = response.getString(MAIN_DATA).split(",");
					// String.split drops trailing empty fields, so a reply ending in empty values
					// can fall below 15 elements and be rejected; field 12 is never read.
					if (data.length >= 15) {
						plenumTemp = data[0];
						plenumHumid = data[1];
						outsideTemp = data[2];
						remoteTemp = data[3];
						outsideHumid = data[4];
						remoteHumid = data[5];
						startTemp = data[6];
						returnHumid = data[7];
						returnTemp = data[8];
						co2 = data[9];
						fanOutput = data[10];
						modeOutput = data[11];
						burnerOutput = data[13];
						calcHumid = data[14];
					} else {
						status = false;
					}
				}

				if (response.isNull(PGM_DATA) == false) {
					data = response.getString(PGM_DATA).split(",");
					if (data.length >= 5) {
						plenumTempSetpoint = data[0];
						plenumHumidRef = Integer.parseInt(data[2]);
						// A disabled humidity setpoint keeps the previous value
						if (!data[1].equals("dis")) {
							plenumHumidSetpoint = data[1];
						}
					} else {
						status = false;
					}
				}

				if (response.isNull(P2_BASIC) == false) {
					data = response.getString(P2_BASIC).split(",");
					// Only field 0, the name, and field 4, the crop selector, are used; field 4 as
					// "0" means POTATO and anything else means ONION.
					if (data.length >= 11) {
						name = data[0];
						if (data[4].contentEquals("0")) {
							systemMode = SystemMode.POTATO;
						} else {
							systemMode = SystemMode.ONION;
						}
					} else {
						status = false;
					}
				}

				if (response.isNull(EQUIP_STATUS) == false) {
					data = response.getString(EQUIP_STATUS).split(",");
					// Example flags: field 8 "1", field 9 "0", field 10 "1" with field 11 "1"
					// gives humidifier1State 2, and the same with field 11 "0" gives 1. Field 8
					// "2" with field 9 "0" also gives 2, and anything else gives 0. Humidifier 2
					// follows the same rule using fields 12 to 14.
					if (data.length >= 60) {
						cureSwitch = Integer.parseInt(data[8]);
						fanRemoteOff = Integer.parseInt(data[37]);
						
						// Climacell counts as on for field 3 "1" with field 4 "0" and field 5 "1",
						// or for field 3 "2" with field 4 "0".
						if (data[3].contentEquals("1") && data[4].contentEquals("0") && data[5].contentEquals("1")) {
							climacellOn = true;
						} else if (data[3].contentEquals("2") && data[4].contentEquals("0")) {
							climacellOn = true;
						} else {
							climacellOn = false;
						}
						
						if (data[8].contentEquals("1") && data[9].contentEquals("0") && data[10].contentEquals("1")) {
							if (data[11].contentEquals("1")) {
								humidifier1State = 2;
							} else {
								humidifier1State = 1;
							}
						} else if (data[8].contentEquals("2") && data[9].contentEquals("0")) {
							humidifier1State = 2;
						} else {
							humidifier1State = 0;
						}
						
						if (data[8].contentEquals("1") && data[12].contentEquals("0") && data[13].contentEquals("1")) {
							if (data[14].contentEquals("1")) {
								humidifier2State = 2;
							} else {
								humidifier2State = 1;
							}
						} else if (data[8].contentEquals("2") && data[12].contentEquals("0")) {
							humidifier2State = 2;
						} else {
							humidifier2State = 0;
						}
						
						// A bay light field of "0" means the light is on; any other value means
						// off.
						if (data[56].contentEquals("0")) {
							bayLight1On = true;
						} else {
							bayLight1On = false;
						}
						
						if (data[58].contentEquals("0")) {
							bayLight2On = true;
						} else {
							bayLight2On = false;
						}
					} else {
						status = false;
					}
				}

				if (response.isNull(AIR_CURE) == false) {
					data = response.getString(AIR_CURE).split(",");
					if (data.length >= 4) {
						cureStartTemp = data[0];
						cureHumidRef = data[1];
						cureStartHumid = data[2];
						cureHumidHighLimit = data[3];
					} else {
						status = false;
					}
				}

				if (response.isNull(PLENUM_DEV) == false) {
					data = response.getString(PLENUM_DEV).split(",");
					if (data.length >= 6) {
						// Only fields 4 and 5 are used; they are the low and high temperature
						// limits that setPlenumDisplay applies during onion curing.
						cureTempLowLimit = data[4];
						cureTempHighLimit = data[5];
					} else {
						status = false;
					}
				}

				if (response.isNull(CO2_DATA) == false) {
					data = response.getString(CO2_DATA).split(",");
					if (data.length >= 7) {
						// Fields 0 and 4 are parsed as integers, so non-numeric text aborts the
						// whole parse.
						co2Mode = Integer.parseInt(data[0]);
						co2Setpoint = Integer.parseInt(data[4]);
					} else {
						status = false;
					}
				}

				if (response.isNull(FAN_DAILY) == false) {
					fanRuntimeDaily = response.getString(FAN_DAILY);
				}

				if (response.isNull(FAN_TOTAL) == false) {
					data = response.getString(FAN_TOTAL).split(",");
					// split returns at least one element for any text that is not made only of
					// commas, so only a value like ",," reaches the else branch.
					if (data.length >= 1) {
						fanRuntimeTotal = data[0];
					} else {
						status = false;
					}
				}

				// Both keys must be present. The list is cleared before the equal-length check, so
				// mismatched strings leave it empty.
				if ((response.isNull(SENSOR_LABELS) == false) && (response.isNull(SENSOR_DATA) == false)) {
					sensorList.clear();
					String sensorLabels = response.getString(SENSOR_LABELS);
					String sensorData = response.getString(SENSOR_DATA);
					// The comparison is on the character length of the two raw strings, not on
					// their element counts.
					if ((sensorLabels.length() > 0) && (sensorData.length() > 0) && (sensorLabels.length() == sensorData.length())) {
						String[] units = new String[]{"º","%"};
						String[] labels = sensorLabels.split("[,]");
						data = sensorData.split("[,]");
						// The data alternates value and unit code (0 gives "º", 1 gives "%"), and
						// labels are read at the same even indexes. For example, labels
						// "AB,x,CD,y" and data "12,0,85,1" produce "AB,12º" and "CD,85%". An odd
						// element count makes data[i+1] throw.
						for (int i=0; i<data.length; i=i+2) {
							sensorList.add(labels[i] + "," + data[i] + units[Integer.parseInt(data[i+1])]);
						}
					}
				}

				setDisplayItems();
			} catch (Exception e) {
				status = false;
			}
			return status;
		}

		/**
		 * Controller codes 1 to 5 map to off, on, cooling only, auto and remote off; any other
		 * code falls back to status_off.
		 */
		public int getClimacellModeText(int mode) {
			int status = R.string.status_off;
			switch (mode) {
			case 5:
				status = R.string.status_remote_off;
				break;
			case 1:
				status = R.string.status_off;
				break;
			case 2:
				status = R.string.status_on;
				break;
			case 3:
				status = R.string.status_cooling_only;
				break;
			case 4:
				status = R.string.status_auto;
				break;
			}
			return status;
		}

		/**
		 * Codes 0 to 3 map to manual, timer, auto and remote off; any other code, including a
		 * negative one, shows status_off.
		 */
		public int getHumidifierModeText(int mode) {
			int status = R.string.status_off;
			switch (mode) {
			case 0:
				status = R.string.status_manual;
				break;
			case 1:
				status = R.string.status_timer;
				break;
			case 2:
				status = R.string.status_auto;
				break;
			case 3:
				status = R.string.status_remote_off;
				break;
			}
			return status;
		}
	}
}
