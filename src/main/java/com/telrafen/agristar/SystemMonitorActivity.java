/*
 * Shows the live state of one storage system (outside, plenum and return air, setpoints, mode,
 * fan, CO2, equipment, alarms and sensors) and lets the user switch equipment on or off by
 * long-pressing its image. onCreate finds the StorageInformation entry by the MAC in the launching
 * intent and keeps it in the static storageInfo field, which DataService and the background tasks
 * also read. It then chooses the v4 or v3 layout, passes layout and title to the base class
 * through the bundle, and hands over a PendingIntent that starts DataService. DataService fills
 * storageInfo's SystemData off the UI thread and announces its start and end with local
 * broadcasts. updateActivity copies that SystemData into the views, and each update helper catches
 * its own exceptions so one bad field does not stop the rest.
 */
package com.telrafen.agristar;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrafen.agristar.StorageInformation.SystemData;
import com.telrafen.agristar.StorageInformation.SystemData.LayoutType;
import com.telrafen.agristar.StorageInformation.SystemMode;
import com.telrafen.agristar.StorageInformation.SystemModeImageType;

import java.util.ArrayList;

public class SystemMonitorActivity extends AgristarActivity {
	/**
	 * Shared by the activity, DataService and the async tasks. onCreate replaces it only when the
	 * intent carries a non-empty MAC, otherwise the previous value stays. onCreate reads
	 * getSystemData() on it outside any try, so it must be non-null by then.
	 */
	public static StorageInformation storageInfo = null;

	/**
	 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents one
	 * after another. The worker name passed to super is the same string used as the broadcast
	 * action.
	 */
	public static class DataService extends IntentService {

		public DataService() {
			super(SYSTEM_MONITOR_DATAUPDATE);
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			Intent broadcastIntent;

			// ////////////////////////////////////////////////////////////////
			// Broadcast that we've started
			// ////////////////////////////////////////////////////////////////
			broadcastIntent = new Intent(
					SYSTEM_MONITOR_DATAUPDATE)
					.putExtra(DATAUPDATE_PROGRESS, 0);
			// The start broadcast carries progress 0 and goes through LocalBroadcastManager, so
			// only receivers inside this process get it.
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					broadcastIntent);

			// ////////////////////////////////////////////////////////////////
			// Request the data. Once this has completed, return to the UI
			// ////////////////////////////////////////////////////////////////
			DataExchange.requestSystemData(storageInfo,
					storageInfo.getSystemData(), DataExchange.SYSTEM_MONITOR);
			// The sensor request runs after the system-monitor request, and both write into the
			// same SystemData object. Neither call is wrapped in a try, so if either throws, the
			// progress-100 broadcast below is never sent.
			DataExchange.requestSystemData(storageInfo,
					storageInfo.getSystemData(), DataExchange.SENSOR_DATA);
			broadcastIntent = new Intent(
					SYSTEM_MONITOR_DATAUPDATE)
					.putExtra(DATAUPDATE_PROGRESS, 100);
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					broadcastIntent);

		}

	}

	/**
	 * Holds the exact list object passed in, not a copy, so later notifyDataSetChanged calls show
	 * new rows only when that same list has been changed in place.
	 */
	private class AlarmListAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater = null;
		private ArrayList<String> alarmData;

		public AlarmListAdapter(Context context, ArrayList<String> alarmData) {
			super(context, R.layout.alarm_list_row, alarmData);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.alarmData = alarmData;
		}

		@Override
		public int getCount() {
			// Reads the live size of the shared list, so the row count follows in-place changes
			// once notifyDataSetChanged is called.
			return this.alarmData.size();
		}

		@Override
		public String getItem(int pos) {
			return alarmData.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The id is just the row position, so ids are not stable across data changes.
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// Recycles convertView when the ListView supplies one and inflates a new row only when
			// it is null. attachToRoot is false because the ListView adds the row itself.
			if (convertView == null) {
				view = inflater.inflate(R.layout.alarm_list_row, parent, false);
			}

			// Set the alarm data
			try {
				((TextView) view.findViewById(R.id.alarmItem)).setText(alarmData
						.get(position));
			} catch (Exception e) {
				// Something went wrong while showing the alarm data -
				// Likely the data changed in size while we were updating
				// Just do nothing and wait for the next update
				System.out.println("Out of Bounds??? Position:" + position
						+ " Size: " + alarmData.size());
			}

			// If filling the row failed, the row is still returned and keeps whatever text it
			// showed before.
			return view;
		}

	}

	/**
	 * Posts the clear-alarms form and then asks for fresh data, all inside doInBackground. There
	 * is no onPostExecute, so the UI changes only when the data service reports back.
	 */
	private class AlarmListClear extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The form body is fixed. The same task runs from the context menu and from a long
			// press on the alarm list.
			String query = "ClearAlarm=ClearAlarm";
			DataExchange.httpPost(storageInfo, storageInfo,
					DataExchange.URL_PATH_CLEAR_ALARMS, query);

			// ////////////////////////////////////////////////////////////////
			// UPDATE UI
			// ////////////////////////////////////////////////////////////////
			requestDataService();

			// A null Boolean is returned, and nothing reads the result.
			return null;
		}
	}

	/**
	 * Same structure as AlarmListAdapter. It also keeps a reference to the list it was built with
	 * instead of copying it.
	 */
	private class SensorListAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater = null;
		private ArrayList<String> sensorData = null;

		public SensorListAdapter(Context context, ArrayList<String> sensorData) {
			super(context, R.layout.sensor_list_row, sensorData);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.sensorData = sensorData;
		}

		@Override
		public int getCount() {
			return this.sensorData.size();
		}

		@Override
		public String getItem(int pos) {
			return this.sensorData.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (convertView == null) {
				view = inflater.inflate(R.layout.sensor_list_row, parent, false);
			}

			// Set the sensor data
			try {
				// Each entry is split on commas: index 0 is the label and index 1 is the value.
				// For example, "Plenum,45.2" shows "Plenum" and "45.2", and "a,b,c" shows only "a"
				// and "b". An entry with no comma sets the label, then throws on data[1], so the
				// value view keeps its old text.
				String[] data = this.sensorData.get(position).split(",");

				((TextView) view.findViewById(R.id.sensorLabel)).setText(data[0]);
				((TextView) view.findViewById(R.id.sensorData)).setText(data[1]);

			} catch (Exception e) {
				// Something went wrong while showing the sensor data -
				// Likely the data changed in size while we were updating
				// Just do nothing and wait for the next update
				System.out.println("Out of Bounds??? Position:" + position
						+ " Size: " + this.sensorData.size());
			}

			// The row is returned even after a caught failure, so a recycled row can show stale
			// values until the next refresh.
			return view;

		}

	}

	/**
	 * The layout and title ids must be in the bundle before super.onCreate runs, because that
	 * bundle is what super.onCreate receives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ////////////////////////////////////////////////////////////////////
		// Set the layout to the activity
		// ////////////////////////////////////////////////////////////////////
		if (savedInstanceState == null) {
			// The first launch has no saved state, so an empty bundle is created to carry the
			// layout and title ids.
			savedInstanceState = new Bundle();
		}

		String mac = getIntent().getStringExtra(StorageListActivity.STORAGE_INFO_MAC);
		// A missing or empty MAC leaves the static storageInfo from an earlier launch in place.
		// The map lookup is used only for a real key.
		if (mac != null && !mac.equals("")) {
			storageInfo = StorageListActivity.mainStorageList.get(mac);
		}

		StorageInformation.SystemData systemData = storageInfo.getSystemData();

		try {
			// Only the size bits of screenLayout are kept, so they can be compared with the LARGE
			// and XLARGE constants.
			int screenSizeMask = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			// Only v4 gets activity_systemmonitor. Every other layout type falls through to the v3
			// layout.
			if (systemData.layoutType == LayoutType.v4) {
				savedInstanceState.putInt(AGRISTAR_LAYOUT,
						R.layout.activity_systemmonitor);
			} else {
				// The v3 layout is locked to portrait on screens smaller
				// than large
				if (screenSizeMask != Configuration.SCREENLAYOUT_SIZE_LARGE
						&& screenSizeMask != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					// Portrait is forced only on screens below large, such as small or normal.
					// Large and xlarge screens can still rotate.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				savedInstanceState.putInt(AGRISTAR_LAYOUT,
						R.layout.activity_systemmonitor_v3);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// ////////////////////////////////////////////////////////////////////
		// Set the title bar title to what we want
		// ////////////////////////////////////////////////////////////////////
		try {
			savedInstanceState.putInt(AGRISTAR_TITLE,
					R.string.systemmonitor_title);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// ////////////////////////////////////////////////////////////////////
		// Continue with creation procedures
		// ////////////////////////////////////////////////////////////////////
		super.onCreate(savedInstanceState);

		// ////////////////////////////////////////////////////////////////////
		// Setup the refresh intent for the data service
		// ////////////////////////////////////////////////////////////////////
		Intent dataService = new Intent(this, DataService.class);
		// Request code 0 and flags 0 are used. The base class receives this PendingIntent to start
		// DataService when it refreshes.
		setDataServiceRefresh(PendingIntent.getService(this, 0, dataService, 0));

		// ////////////////////////////////////////////////////////////////////
		// Set up UI buttons
		// ////////////////////////////////////////////////////////////////////
		if (storageInfo != null) {
			// Fills the views from whatever SystemData already holds, before any refresh has run.
			updateActivity();
			setupRefreshButton();
			setupAlarmClearButton();

			// The equipment long-press handlers are wired only for v4. They look up views that
			// these setup methods expect the v4 layout to contain.
			if (systemData.layoutType == LayoutType.v4) {
				setupFanControlButton();
				setupClimacellControlButton();
				setupHumidifier1ControlButton();
				setupHumidifier2ControlButton();
				setupSystemControlButton();
				setupSystemSetupButton();
				setupSetpointsButton();
				// Bay-light controls are added only in POTATO mode, which matches updateActivity
				// refreshing some potato-only equipment.
				if (systemData.systemMode == SystemMode.POTATO) {
					setupBayLight1ControlButton();
					setupBayLight2ControlButton();
				}
			}
		}

	}

	@Override
	protected void onResume() {
		// The descriptor and refresh rate are set before super.onResume, so the base class sees
		// this screen's values when it resumes.
		setDataServiceDescriptor(SYSTEM_MONITOR_DATAUPDATE);
		setDataRefreshRate(REFRESHRATE_RESET);
		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.titlemenu_name);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.titlebar_systemmonitor_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Starts as true for every item handled here. Only the default branch takes its value from
		// the superclass.
		boolean ret = true;

		switch (item.getItemId()) {
		// This starts the clear directly. Unlike the long press on the alarm list, it shows no
		// confirmation dialog.
		case R.id.titlemenu_clear_alarms:
			// ////////////////////////////////////////////////////////////////////
			// Delete alarms
			// ////////////////////////////////////////////////////////////////////
			new AlarmListClear().execute();
			break;
		case R.id.titlemenu_about:
			// ////////////////////////////////////////////////////////////////////
			// Show the about dialog
			// ////////////////////////////////////////////////////////////////////
			StorageListActivity.AboutDialogFragment aboutDlg = StorageListActivity.AboutDialogFragment
					.newInstance();
			aboutDlg.show(getSupportFragmentManager(), "about");
			break;
		case R.id.titlemenu_help_contact:
			// ////////////////////////////////////////////////////////////////////
			// Show the contact dialog
			// ////////////////////////////////////////////////////////////////////
			StorageListActivity.ContactDialogFragment contactDlg = StorageListActivity.ContactDialogFragment
					.newInstance();
			contactDlg.show(getSupportFragmentManager(), "contact");
			break;
		case R.id.titlemenu_browser:
			// ////////////////////////////////////////////////////////////////////
			// Start internet browsing
			// ////////////////////////////////////////////////////////////////////
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://" + storageInfo.getIpAddressPort()));
			startActivity(intent);
			break;
		default:
			// Menu items not listed here are passed to the superclass, which decides the return
			// value.
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	/**
	 * A long press on any alarm row asks for confirmation, then clears every alarm. The pressed
	 * position is ignored. Cancel has a null listener, so it only closes the dialog.
	 */
	private void setupAlarmClearButton() {
		((ListView) findViewById(R.id.systemMonitorAlarmList))
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> l, View v,
							int pos, long id) {

						// Clear The Alarms
						Utility.createAlert(
								v.getContext(),
								R.string.systemMonitorAlarmDialogTitle,
								R.string.systemMonitorAlarmDialogPrompt,
								R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int pos) {
										// The confirm button starts a new AlarmListClear each
										// time. An AsyncTask instance can be executed only once.
										new AlarmListClear().execute();
									}
								}, R.string.cancel, null).show();

						// Returns true so the long press counts as consumed.
						return true;
					}
				});
	}

	/**
	 * The long press opens a two-button dialog: On sends lights1Btn=On and Off sends
	 * lights1Btn=Off, each through its own SavePage task. The image is not changed here. It
	 * changes on the next updateBayLights after a data refresh.
	 */
	private void setupBayLight1ControlButton() {

		findViewById(R.id.systemMonitorBayLight1ImageFrame)
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Utility.createAlert(v.getContext(),
								R.string.equipmentControlTitle,
								R.string.equipmentControlBayLight1,
								R.string.status_on,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int pos) {
										String query = "lights1Btn=On";
										new SavePage(storageInfo, query)
												.execute();
									}
								}, R.string.status_off,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String query = "lights1Btn=Off";
										new SavePage(storageInfo, query)
												.execute();
									}
								}).show();

						return true;
					}
				});
	}

	/**
	 * Same dialog pattern as bay light 1, but it sends lights2Btn with On or Off.
	 */
	private void setupBayLight2ControlButton() {

		findViewById(R.id.systemMonitorBayLight2ImageFrame)
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Utility.createAlert(v.getContext(),
								R.string.equipmentControlTitle,
								R.string.equipmentControlBayLight2,
								R.string.status_on,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int pos) {
										String query = "lights2Btn=On";
										new SavePage(storageInfo, query)
												.execute();
									}
								}, R.string.status_off,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String query = "lights2Btn=Off";
										new SavePage(storageInfo, query)
												.execute();
									}
								}).show();

						return true;
					}
				});
	}

	/**
	 * Same On/Off dialog pattern, but it sends climacellBtn. It is wired for every v4 layout, not
	 * only in POTATO mode.
	 */
	private void setupClimacellControlButton() {

		findViewById(R.id.systemMonitorClimacellImageFrame)
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Utility.createAlert(v.getContext(),
								R.string.equipmentControlTitle,
								R.string.equipmentControlClimacell,
								R.string.status_on,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int pos) {
										String query = "climacellBtn=On";
										new SavePage(storageInfo, query)
												.execute();
									}
								}, R.string.status_off,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String query = "climacellBtn=Off";
										new SavePage(storageInfo, query)
												.execute();
									}
								}).show();

						return true;
					}
				});
	}

	/**
	 * Same On/Off dialog pattern, but it sends fanBtn=On or fanBtn=Off.
	 */
	private void setupFanControlButton() {

		findViewById(R.id.systemMonitorFanImageFrame).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Utility.createAlert(v.getContext(),
								R.string.equipmentControlTitle,
								R.string.equipmentControlFan,
								R.string.status_on,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int pos) {
										String query = "fanBtn=On";
										new SavePage(storageInfo, query)
												.execute();
									}
								}, R.string.status_off,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String query = "fanBtn=Off";
										new SavePage(storageInfo, query)
												.execute();
									}
								}).show();

						return true;
					}
				});
	}

	/**
	 * Same On/Off dialog pattern, but it sends humid1PumpBtn.
	 */
	private void setupHumidifier1ControlButton() {

		findViewById(R.id.systemMonitorHumidifier1ImageFrame)
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Utility.createAlert(v.getContext(),
								R.string.equipmentControlTitle,
								R.string.equipmentControlHumidifier1,
								R.string.status_on,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int pos) {
										String query = "humid1PumpBtn=On";
										new SavePage(storageInfo, query)
												.execute();
									}
								}, R.string.status_off,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String query = "humid1PumpBtn=Off";
										new SavePage(storageInfo, query)
												.execute();
									}
								}).show();

						return true;
					}
				});
	}

	/**
	 * Same On/Off dialog pattern, but it sends humid2PumpBtn.
	 */
	private void setupHumidifier2ControlButton() {

		findViewById(R.id.systemMonitorHumidifier2ImageFrame)
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Utility.createAlert(v.getContext(),
								R.string.equipmentControlTitle,
								R.string.equipmentControlHumidifier2,
								R.string.status_on,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int pos) {
										String query = "humid2PumpBtn=On";
										new SavePage(storageInfo, query)
												.execute();
									}
								}, R.string.status_off,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String query = "humid2PumpBtn=Off";
										new SavePage(storageInfo, query)
												.execute();
									}
								}).show();

						return true;
					}
				});

	}

	/**
	 * Opens PlenumSetpointsActivity and passes the MAC under the same key this activity reads in
	 * onCreate.
	 */
	private void setupSetpointsButton() {

		findViewById(R.id.systemMonitorSetpoint).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// ////////////////////////////////////////////////////////////////////
						// Pass the details of the item we want to display
						// ////////////////////////////////////////////////////////////////////
						Intent intent = new Intent(SystemMonitorActivity.this,
								PlenumSetpointsActivity.class);
						intent.putExtra(StorageListActivity.STORAGE_INFO_MAC, storageInfo.getMac());
						startActivity(intent);

						// Returns false, unlike the dialog handlers, so this long press is not
						// marked as consumed.
						return false;
					}
				});
	}

	/**
	 * The On button maps to remoteStop=Start and Off maps to remoteStop=Stop. The field name is
	 * the same for both, and only the value chooses the direction.
	 */
	private void setupSystemControlButton() {

		findViewById(R.id.systemMonitorSystemControl).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Utility.createAlert(v.getContext(),
								R.string.equipmentControlTitle,
								R.string.equipmentControlSystem,
								R.string.status_on,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int pos) {
										String query = "remoteStop=Start";
										new SavePage(storageInfo, query)
												.execute();
									}
								}, R.string.status_off,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String query = "remoteStop=Stop";
										new SavePage(storageInfo, query)
												.execute();
									}
								}).show();

						return true;
					}
				});

	}

	/**
	 * A long press opens the controller's web page, the same address as the browser item in the
	 * context menu.
	 */
	private void setupSystemSetupButton() {

		findViewById(R.id.systemMonitorSystemSetup).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// ////////////////////////////////////////////////////////////////
						// Open a web browser and go to the storage's website
						// ////////////////////////////////////////////////////////////////
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://"
										+ storageInfo.getIpAddressPort()));
						startActivity(launchBrowser);

						return false;
					}
				});
	}

	/**
	 * Called at the end of onCreate. It reads storageInfo's current SystemData each time, so it
	 * shows whatever DataService last wrote.
	 */
	@Override
	public void updateActivity() {
		try {
			// ////////////////////////////////////////////////////////////////////
			// Update the UI
			// ////////////////////////////////////////////////////////////////////
			StorageInformation.SystemData systemData = storageInfo
					.getSystemData();

			// Update storage name
			((TextView) findViewById(R.id.systemMonitorStorageName))
					.setText(systemData.name);

			// Update outside air
			updateOutside(systemData);

			// Update Plenum
			updatePlenum(systemData);

			// Update setpoints
			updateSetpoints(systemData);

			// Update alarms
			updateAlarms(systemData);

			// v3 only needs the image-based mode display. Every other layout type runs the full v4
			// set of updates below.
			if (systemData.layoutType == LayoutType.v3) {
				// Update mode
				updateModeV3(systemData);

			} else {
				// Update mode
				updateMode(systemData);

				// Update fan
				updateFan(systemData);

				// Update start temperature
				updateStartTemperature(systemData);

				// Update CO2
				updateCo2(systemData);

				// Update return air
				updateReturn(systemData);

				// Update Bay Lights
				updateBayLights(systemData);

				// Update Sensors
				updateSensors(systemData);

				// Climacell and humidifier views are refreshed only in POTATO mode, matching which
				// controls onCreate wires.
				if (systemData.systemMode == SystemMode.POTATO) {
					// Update climacell
					updateClimacell(systemData);

					// Update humidifiers
					updateHumidifiers(systemData);
				}
			}
		} catch (Exception ex) {
			// This catch only sees failures outside the helpers, such as a null storageInfo,
			// because each helper catches its own exceptions.
			System.out.println(ex + " :updateActivity");
		}
	}

	/**
	 * The adapter is created on the first call that has alarms. Later calls only notify it, so it
	 * keeps showing the list object it was first built with.
	 */
	private void updateAlarms(SystemData systemData) {
		try {
			// Update alarm list
			ListView alarmList = (ListView) findViewById(R.id.systemMonitorAlarmList);
			AlarmListAdapter alarmlistAdapter = (AlarmListAdapter) alarmList
					.getAdapter();
			// A null or empty alarm list hides the ListView entirely, using GONE so it takes no
			// space.
			if ((systemData.alarmList != null) && (systemData.alarmList.size() > 0)) {
				if (alarmlistAdapter == null) {
					// We are updating the screen for the first time
					alarmlistAdapter = new AlarmListAdapter(this,
							systemData.alarmList);
					alarmList.setAdapter(alarmlistAdapter);
				} else {
					// We are updating an existing adapter/view
					alarmlistAdapter.notifyDataSetChanged();
				}
				alarmList.setVisibility(View.VISIBLE);
			} else {
				// The adapter is still notified while hidden, so its count matches the now-empty
				// list the next time it is shown.
				if (alarmlistAdapter != null) {
					alarmlistAdapter.notifyDataSetChanged();
				}
				alarmList.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			System.out.println(ex + " :updateAlarms");
		}

	}

	private void updateBayLights(SystemData systemData) {
		try {
			// Update Bay lights 1
			ImageView imageView = (ImageView) findViewById(R.id.systemMonitorBayLight1);
			// The "on" and "off" bulbs use different drawables. Each of the two lights is set
			// separately from its own flag.
			if (systemData.bayLight1On) {
				imageView.setBackgroundResource(R.drawable.equip_bulb_50x50);
			} else {
				imageView
						.setBackgroundResource(R.drawable.equip_bulb_off_250x250);
			}

			// Update Bay lights 2
			imageView = (ImageView) findViewById(R.id.systemMonitorBayLight2);
			if (systemData.bayLight2On) {
				imageView.setBackgroundResource(R.drawable.equip_bulb_50x50);
			} else {
				imageView
						.setBackgroundResource(R.drawable.equip_bulb_off_250x250);
			}
		} catch (Exception ex) {
			System.out.println(ex + " :updateBayLights");
		}

	}

	/**
	 * climacellModeText is a string resource id, so getString turns it into text. A bad id throws
	 * and skips the image update below.
	 */
	private void updateClimacell(SystemData systemData) {
		try {
			// Update climacell mode text
			((TextView) findViewById(R.id.systemMonitorClimacellMode))
					.setText(getString(systemData.climacellModeText));

			// Update climacell
			ImageView imageView = (ImageView) findViewById(R.id.systemMonitorClimacellImage);
			if (systemData.climacellOn) {
				imageView
						.setBackgroundResource(R.drawable.equip_climacell_on_anim);
				AnimationDrawable climacellAnimation = (AnimationDrawable) imageView
						.getBackground();
				// An animation-list drawable does not run by itself, so it is started after being
				// set. The cast assumes equip_climacell_on_anim is an AnimationDrawable.
				climacellAnimation.start();
			} else {
				imageView
						.setBackgroundResource(R.drawable.equip_climacell_off_243x239);
			}
		} catch (Exception ex) {
			System.out.println(ex + " :updateClimacell");
		}

	}

	private void updateCo2(SystemData systemData) {
		try {
			// The value "dis" hides the whole CO2 row. Any other value is shown as text.
			if (!systemData.co2.contentEquals("dis")) {
				// Populate CO2 value
				((TextView) findViewById(R.id.systemMonitorCo2Value))
						.setText(systemData.co2);

				// Black is the default. Only co2Mode 2 colors the value by comparing it with the
				// setpoint. For example, "850" with setpoint 1000 is green, and "1200" is red. A
				// non-integer value throws after the text is set, so the color and visibility are
				// left unchanged.
				int color = R.color.system_black;
				if (systemData.co2Mode == 2) {
					if (( Integer.parseInt(systemData.co2)) <= systemData.co2Setpoint) {
						color = R.color.system_green;
					} else {
						color = R.color.system_red;
					}
				}
				((TextView) findViewById(R.id.systemMonitorCo2Value))
						.setTextColor(getResources().getColor(color));
				findViewById(R.id.systemMonitorCo2).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.systemMonitorCo2).setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			System.out.println(ex + " :updateCo2");
		}
	}

	/**
	 * There are three cases. "Off" shows the still fan with mode-size text and hides the units.
	 * "Manual" animates the fan but still hides the units. Any other value, such as "75", animates
	 * the fan, uses value-size text and shows the units.
	 */
	private void updateFan(SystemData systemData) {
		try {
			// Update fan
			ImageView imageView = (ImageView) findViewById(R.id.systemMonitorFanImage);
			if (systemData.fanOutput.contentEquals("Off")) {
				imageView.setBackgroundResource(R.drawable.equip_fan_off_50x50);
				((TextView) findViewById(R.id.systemMonitorFanOutputValue)).setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(
								R.dimen.EquipmentRowMode_textSize));
				findViewById(R.id.systemMonitorFanOutputUnits).setVisibility(
						View.INVISIBLE);
			} else {
				imageView
						.setBackgroundResource(R.drawable.equip_fan_on_anim_185x185);
				AnimationDrawable fanAnimation = (AnimationDrawable) imageView
						.getBackground();
				// The fan animation is restarted on every refresh while the fan output is anything
				// other than "Off".
				fanAnimation.start();
				if (systemData.fanOutput.contentEquals("Manual")) {
					((TextView) findViewById(R.id.systemMonitorFanOutputValue)).setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimensionPixelSize(
											R.dimen.EquipmentRowMode_textSize));
					findViewById(R.id.systemMonitorFanOutputUnits)
							.setVisibility(View.INVISIBLE);
				} else {
					((TextView) findViewById(R.id.systemMonitorFanOutputValue)).setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimensionPixelSize(
											R.dimen.EquipmentRowValue_textSize));
					findViewById(R.id.systemMonitorFanOutputUnits)
							.setVisibility(View.VISIBLE);
				}
			}
			((TextView) findViewById(R.id.systemMonitorFanOutputValue))
					.setText(systemData.fanOutput);
			((TextView) findViewById(R.id.systemMonitorFanRuntimeDailyValue))
					.setText(systemData.fanRuntimeDaily);
			((TextView) findViewById(R.id.systemMonitorFanRuntimeTotalValue))
					.setText(systemData.fanRuntimeTotal);
		} catch (Exception ex) {
			System.out.println(ex + " :updateFan");
		}

	}

	/**
	 * State 2 animates the humidifier and state 1 shows it off. Any other state leaves the
	 * previous image in place, which matters when views are reused between refreshes.
	 */
	private void updateHumidifiers(SystemData systemData) {
		try {

			((TextView) findViewById(R.id.systemMonitorHumidifier1Mode))
					.setText(getString(systemData.humidifier1ModeText));
			ImageView imageView = (ImageView) findViewById(R.id.systemMonitorHumidifier1Image);
			if (systemData.humidifier1State == 2) {
				imageView.setBackgroundResource(R.drawable.equip_humid_on_anim);
				AnimationDrawable humid1Animation = (AnimationDrawable) imageView
						.getBackground();
				humid1Animation.start();
			} else if (systemData.humidifier1State == 1) {
				imageView
						.setBackgroundResource(R.drawable.equip_humid_off_50x50);
			}

			((TextView) findViewById(R.id.systemMonitorHumidifier2Mode))
					.setText(getString(systemData.humidifier2ModeText));
			imageView = (ImageView) findViewById(R.id.systemMonitorHumidifier2Image);
			if (systemData.humidifier2State == 2) {
				imageView.setBackgroundResource(R.drawable.equip_humid_on_anim);
				AnimationDrawable humid2Animation = (AnimationDrawable) imageView
						.getBackground();
				humid2Animation.start();
			} else if (systemData.humidifier2State == 1) {
				imageView
						.setBackgroundResource(R.drawable.equip_humid_off_50x50);
			}
		} catch (Exception ex) {
			System.out.println(ex + " :updateHumidifiers");
		}

	}

	private void updateMode(SystemData systemData) {
		try {
			// Update mode
			((TextView) findViewById(R.id.systemMonitorModeString))
					.setText(getString(systemData.runModeText));
			findViewById(R.id.systemMonitorCenterPane).setBackgroundColor(
					this.getResources().getColor(systemData.runModeColor));
			ImageView imageView = (ImageView) findViewById(R.id.systemMonitorModeImage);
			// The Button image type shows only the mode text, at storage-name size, and hides the
			// image frame, output value and right pane. Every other type shows them.
			if (systemData.systemMonitorModeImageType == SystemModeImageType.Button) {
				((TextView) findViewById(R.id.systemMonitorModeString)).setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(
								R.dimen.SystemMonitorStorageName_textSize));
				findViewById(R.id.systemMonitorModeImageFrame).setVisibility(
						View.GONE);
				findViewById(R.id.systemMonitorModeOutputValue).setVisibility(
						View.GONE);
				findViewById(R.id.systemMonitorModeRight)
						.setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.systemMonitorModeString)).setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(
								R.dimen.EquipmentRowMode_textSize));
				findViewById(R.id.systemMonitorModeImageFrame).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutputValue).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeRight).setVisibility(
						View.VISIBLE);

				((TextView) findViewById(R.id.systemMonitorModeOutputValue))
						.setText(systemData.modeOutput);
				findViewById(R.id.systemMonitorModeImageFrame)
						.setBackground(
								getResources()
										.getDrawable(
												R.drawable.rounded_frame_thin_orig));
				// systemMonitorModeImage is a drawable resource id chosen elsewhere in SystemData.
				// Only the Animated type casts it and starts it.
				imageView.setBackgroundResource(systemData.systemMonitorModeImage);
				if (systemData.systemMonitorModeImageType == SystemModeImageType.Animated) {
					AnimationDrawable modeAnimation = (AnimationDrawable) imageView
							.getBackground();
					modeAnimation.start();
				}
				// A mode output of "--" hides the value and its units with INVISIBLE rather than
				// GONE, so the row keeps its space.
				if (systemData.modeOutput.contentEquals("--")) {
					findViewById(R.id.systemMonitorModeOutputValue)
							.setVisibility(View.INVISIBLE);
					findViewById(R.id.systemMonitorModeOutput1Units)
							.setVisibility(View.INVISIBLE);
				} else {
					findViewById(R.id.systemMonitorModeOutputValue)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.systemMonitorModeOutput1Units)
							.setVisibility(View.VISIBLE);
				}

			}
		} catch (Exception ex) {
			System.out.println(ex + " :updateMode");
		}

	}

	/**
	 * v3 sets the mode picture with setImageResource rather than as a background, and never starts
	 * an animation. The switch then chooses which outputs appear for each run mode.
	 */
	private void updateModeV3(SystemData systemData) {
		try {
			// Update mode
			((ImageView) findViewById(R.id.systemMonitorModeImage))
					.setImageResource(systemData.systemMonitorModeImage);

			switch (systemData.runMode) {
			// The cooling and refrigeration modes show the mode output first and the fan output
			// second.
			case UI_COOLING:
			case UI_REFRIG:
			case UI_PURGE:
			case UI_RAMPCOOL:
			case UI_RAMPREFRIG:
			case UI_COOLDEHUMID:
			case UI_REFRIGDEHUMID:
				((TextView) findViewById(R.id.systemMonitorModeOutput1))
						.setText(systemData.modeOutput);
				((TextView) findViewById(R.id.systemMonitorModeOutput2))
						.setText(systemData.fanOutput);
				findViewById(R.id.systemMonitorModeOutput1).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutput2).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutput1Units).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutput2Units).setVisibility(
						View.VISIBLE);
				break;

			// Recirculation, heating, defrost and fan boost show only the fan output. The second
			// output slot is made invisible.
			case UI_RECIRC:
			case UI_HEATING:
			case UI_DEFROST:
			case UI_FANBOOST:
				((TextView) findViewById(R.id.systemMonitorModeOutput1))
						.setText(systemData.fanOutput);
				findViewById(R.id.systemMonitorModeOutput1).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutput1Units).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutput2).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.systemMonitorModeOutput2Units).setVisibility(
						View.INVISIBLE);
				break;

			// The cure modes pair the mode output with the burner output instead of the fan
			// output.
			case UI_AIRCURE:
			case UI_BURNERCURE:
				((TextView) findViewById(R.id.systemMonitorModeOutput1))
						.setText(systemData.modeOutput);
				((TextView) findViewById(R.id.systemMonitorModeOutput2))
						.setText(systemData.burnerOutput);
				findViewById(R.id.systemMonitorModeOutput1).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutput2).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutput1Units).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorModeOutput2Units).setVisibility(
						View.VISIBLE);
				break;

			// Any other run mode hides both outputs and their units.
			default:
				findViewById(R.id.systemMonitorModeOutput1).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.systemMonitorModeOutput2).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.systemMonitorModeOutput1Units).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.systemMonitorModeOutput2Units).setVisibility(
						View.INVISIBLE);

				break;
			}

		} catch (Exception ex) {
			System.out.println(ex + " :updateModeV3");
		}

	}

	private void updateOutside(SystemData systemData) {
		try {
			// Only v3 sets the outside picture here. The outside temperature text is set for every
			// layout.
			if (systemData.layoutType == LayoutType.v3) {
				((ImageView) findViewById(R.id.systemMonitorOutsideImage))
						.setImageResource(R.drawable.monitor_outside);
			}
			// Update outside air
			((TextView) findViewById(R.id.systemMonitorOutsideTemp))
					.setText(systemData.outsideTemp);
			// "dis" hides the humidity and its units. The slash view is changed only when the
			// layout is not v3.
			if (!systemData.outsideHumid.contentEquals("dis")) {
				((TextView) findViewById(R.id.systemMonitorOutsideHumid)).setText(systemData.outsideHumid);
				findViewById(R.id.systemMonitorOutsideHumid).setVisibility(View.VISIBLE);
				findViewById(R.id.systemMonitorOutsideHumidUnits).setVisibility(View.VISIBLE);
				if (systemData.layoutType != LayoutType.v3) {
					findViewById(R.id.systemMonitorOutsideSlash).setVisibility(View.VISIBLE);
				}
			} else {
				findViewById(R.id.systemMonitorOutsideHumid).setVisibility(View.GONE);
				findViewById(R.id.systemMonitorOutsideHumidUnits).setVisibility(View.GONE);
				if (systemData.layoutType != LayoutType.v3) {
					findViewById(R.id.systemMonitorOutsideSlash).setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			System.out.println(ex + " :updateOutside");
		}

	}

	private void updatePlenum(SystemData systemData) {
		try {
			// Only v3 gets a plenum image, taken from SystemData. The temperature and humidity
			// colors are resource ids that getColor resolves.
			if (systemData.layoutType == LayoutType.v3) {
				((ImageView) findViewById(R.id.systemMonitorPlenumImage))
						.setImageResource(systemData.systemMonitorPlenumImage);

			}
			// Update plenum air
			((TextView) findViewById(R.id.systemMonitorPlenumTemp))
					.setText(systemData.plenumTemp);
			((TextView) findViewById(R.id.systemMonitorPlenumTemp))
					.setTextColor(getResources().getColor(
							systemData.plenumTempColor));
			// "dis" hides the plenum humidity, its slash and its units. Otherwise all three are
			// shown, and the humidity gets its own color.
			if (!systemData.plenumHumid.contentEquals("dis")) {
				((TextView) findViewById(R.id.systemMonitorPlenumHumid))
						.setText(systemData.plenumHumid);
				((TextView) findViewById(R.id.systemMonitorPlenumHumid))
						.setTextColor(getResources().getColor(
								systemData.plenumHumidColor));
				findViewById(R.id.systemMonitorPlenumSlash).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorPlenumHumid).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorPlenumHumidUnits)
						.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.systemMonitorPlenumSlash).setVisibility(
						View.GONE);
				findViewById(R.id.systemMonitorPlenumHumid).setVisibility(
						View.GONE);
				findViewById(R.id.systemMonitorPlenumHumidUnits).setVisibility(
						View.GONE);
			}

		} catch (Exception ex) {
			System.out.println(ex + " :updatePlenum");
		}

	}

	private void updateReturn(SystemData systemData) {
		try {
			// Update return air
			((TextView) findViewById(R.id.systemMonitorReturnTemp))
					.setText(systemData.returnTemp);
			// Same "dis" rule as the plenum: return humidity, slash and units are shown or hidden
			// together.
			if (!systemData.returnHumid.contentEquals("dis")) {
				((TextView) findViewById(R.id.systemMonitorReturnHumid))
						.setText(systemData.returnHumid);
				findViewById(R.id.systemMonitorReturnSlash).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorReturnHumid).setVisibility(
						View.VISIBLE);
				findViewById(R.id.systemMonitorReturnHumidUnits)
						.setVisibility(View.VISIBLE);

			} else {
				findViewById(R.id.systemMonitorReturnSlash).setVisibility(
						View.GONE);
				findViewById(R.id.systemMonitorReturnHumid).setVisibility(
						View.GONE);
				findViewById(R.id.systemMonitorReturnHumidUnits).setVisibility(
						View.GONE);
			}

		} catch (Exception ex) {
			System.out.println(ex + " :updateReturn");
		}

	}

	/**
	 * Follows the same pattern as updateAlarms. The adapter is built once from the first non-empty
	 * sensorList, and later calls only notify it.
	 */
	private void updateSensors(SystemData systemData) {
		try {
			// Update sensor list
			ListView sensorList = (ListView) findViewById(R.id.systemMonitorSensorList);
			SensorListAdapter sensorListAdapter = (SensorListAdapter) sensorList
					.getAdapter();
			// A null or empty sensor list hides the ListView entirely.
			if ((systemData.sensorList != null) && (systemData.sensorList.size() > 0)) {
				if (sensorListAdapter == null) {
					// We are updating the screen for the first time
					sensorListAdapter = new SensorListAdapter(this,
							systemData.sensorList);
					sensorList.setAdapter(sensorListAdapter);
				} else {
					// We are updating an existing adapter/view
					sensorListAdapter.notifyDataSetChanged();
				}
				sensorList.setVisibility(View.VISIBLE);
			} else {
				if (sensorListAdapter != null) {
					sensorListAdapter.notifyDataSetChanged();
				}
				sensorList.setVisibility(View.GONE);
			}

		} catch (Exception ex) {
			System.out.println(ex + " :updateSensors");
		}

	}

	private void updateSetpoints(SystemData systemData) {
		try {
			// Update setpoints
			((TextView) findViewById(R.id.systemMonitorSetpointTemp))
					.setText(systemData.systemMonitorPlenumTempSetpoint);
			// The humidity setpoint is shown or hidden according to whether the plenum humidity
			// reading is "dis", not the setpoint value itself.
			if (!systemData.plenumHumid.contentEquals("dis")) {
				((TextView) findViewById(R.id.systemMonitorSetpointHumid))
						.setText(systemData.systemMonitorPlenumHumidSetpoint);
				findViewById(R.id.systemMonitorSetpointHumid).setVisibility(
						View.VISIBLE);
			} else {
				findViewById(R.id.systemMonitorSetpointHumid).setVisibility(
						View.GONE);
			}

		} catch (Exception ex) {
			System.out.println(ex + " :updateSetpoints");
		}

	}

	/**
	 * Colors the outside temperature that updateOutside already filled in. It is red when outside
	 * is above the start temperature, otherwise green, so equal values are green. For example,
	 * outside "52.0" with start "50" turns red.
	 */
	private void updateStartTemperature(SystemData systemData) {
		try {
			// Update start temperature
			((TextView) findViewById(R.id.systemMonitorStartTempValue))
					.setText(systemData.startTemp);
			// Both strings are parsed as doubles. A non-numeric value such as "dis" throws, and
			// the catch leaves the outside color unchanged, though the start text has already been
			// set.
			if (Double.valueOf(systemData.outsideTemp) > Double
					.valueOf(systemData.startTemp)) {
				((TextView) findViewById(R.id.systemMonitorOutsideTemp))
						.setTextColor(getResources()
								.getColor(R.color.system_red));
			} else {
				((TextView) findViewById(R.id.systemMonitorOutsideTemp))
						.setTextColor(getResources().getColor(
								R.color.system_green));
			}
		} catch (Exception ex) {
			System.out.println(ex + " :updateStartTemperature");
		}

	}

}
