package com.telrafen.agristar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Agristar Activity - extends FragmentActivity to provide a common title bar,
 * status line and data refresh handling to the interface.
 */
public class AgristarActivity extends FragmentActivity {

	/**
	 * Keys for the layout and title resources handed in by the calling
	 * Activity.
	 */
	public static final String AGRISTAR_LAYOUT = "agristar_layout";
	public static final String AGRISTAR_TITLE = "agristar_title";

	/**
	 * Data Update and Refresh values
	 */
	public static final String SYSTEM_MONITOR_DATAUPDATE = "com.telrafen.agristar.SYSTEM_MONITOR_DATASERVICE";
	public static final String STORAGE_LIST_DATAUPDATE = "com.telrafen.agristar.STORAGE_LIST_DATASERVICE";
	public static final String PLENUM_SETPOINTS_DATAUPDATE = "com.telrafen.agristar.PLENUM_SETPOINTS_DATASERVICE";
	public static final String DATAUPDATE_PROGRESS = "ProgressStatus";
	public static final int REFRESHRATE_RESET = 0;
	public static final int REFRESHRATE_MANUAL = -1;

	/**
	 * Private connection state management, default to NO wifi, mobile or
	 * ethernet connection. This is only changed by network activities.
	 */
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;
	private static boolean ethernetConnected = false;

	/**
	 * Refresh rate in seconds, default to rate 0
	 */
	private int refreshRate = REFRESHRATE_RESET;

	/**
	 * Connection Manager - for keeping track of Internet accessibility and
	 * "path" choices (Wi-Fi, wired, mobile wireless, etc).
	 */
	private ConnectivityManagerReceiver connectivityManagerReceiver = new ConnectivityManagerReceiver();
	private IntentFilter connectivityFilter;

	/**
	 * Data Manager - for keeping track of and handling the refresh rate for
	 * retrieval of interface pertinent data.
	 */
	private SystemDataReceiver systemDataReceiver = new SystemDataReceiver();
	private AlarmManager alarmManager;

	/**
	 * Broadcast action of the calling Activity's data service.
	 */
	private String dataServiceDescriptor;
	private PendingIntent dataServiceRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * Listen for connectivity changes.
		 */
		connectivityFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityManagerReceiver, connectivityFilter);

		/**
		 * Create the ALARM MANAGER, which allows us to kick off a SERVICE to
		 * handle the data retrieval.
		 */
		alarmManager = (AlarmManager)
				getSystemService(Context.ALARM_SERVICE);

		/**
		 * Setup the custom header for the application
		 */
		boolean hasTitleBar = this
				.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		/**
		 * Unpack the layout and title resource ids from the incoming bundle.
		 */
		int layoutAgristar = savedInstanceState.getInt(AGRISTAR_LAYOUT);
		int titleAgristar = savedInstanceState.getInt(AGRISTAR_TITLE);
		String strTitle = "";
		try {
			strTitle = getResources().getString(titleAgristar);
		} catch (Exception e) {
		}
		/**
		 * Bind the layout the user sees.
		 */
		setContentView(layoutAgristar);

		/**
		 * Setup the custom window...
		 */
		if (hasTitleBar) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_bar);
		}

		/**
		 * The storage list does _not_ get a return arrow.
		 */
		if (layoutAgristar == R.layout.activity_storagelist) {
			findViewById(R.id.title_back).setVisibility(View.INVISIBLE);
		} else {
			/**
			 * Capture any changes from the "arrow" button.
			 */
			findViewById(R.id.title_back).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
			findViewById(R.id.title_header_image).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
		}

		/**
		 * Put the Title up in the window
		 */
		((TextView) findViewById(R.id.title_text)).setText(strTitle);

		/**
		 * Capture the message when the user presses the menu context popup.
		 */
		registerForContextMenu(findViewById(R.id.title_menu));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int icode, KeyEvent ievent) {
		boolean bResult = false;

		/**
		 * Capture menu key press and make the pop-up appear
		 */
		if (icode == KeyEvent.KEYCODE_MENU) {
			showMenuPopup(findViewById(R.id.title_menu));
			bResult = true;
		} else {
			bResult = super.onKeyUp(icode, ievent);
		}

		return bResult;
	}

	public void showMenuPopup(View iview) {
		/**
		 * Capture the menus pop-up
		 */
		openContextMenu(iview);
	}

	/**
	 * Set local state information for the status line.
	 */
	protected void setupRefreshButton() {

		((TextView) findViewById(R.id.statusLineUpdateTime)).setText("");
		((TextView) findViewById(R.id.statusLineUpdateType)).setText("");
		findViewById(R.id.statusLineRefreshButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						refreshConnectionInformation();
						requestDataService();
					}
				});
	}

	/**
	 * Validation Checks: Max and Min checks on EditText fields
	 */
	private static void rangeCheck(View iview, double min, double max) {

		EditText et = (EditText) iview;
		double value;
		try {
			value = Double.parseDouble(et.getText().toString());
		} catch (NumberFormatException e) {
			/**
			 * An empty or non-numeric field is out of range too.
			 */
			value = Double.NaN;
		}

		if ((value < min) || (value > max) || Double.isNaN(value))
			et.setError("Value must be between " + String.valueOf(min) + " and "
					+ String.valueOf(max));
	}

	/**
	 * Loop through all fields, checking for error()
	 */
	protected boolean errorCheck(View iview) {

		/**
		 * Get list of all fields
		 */
		List<View> views = getAllFields(iview);

		/**
		 * Loop through all fields
		 */
		for (int ii = 0; ii < views.size(); ii++) {
			View view = views.get(ii);

			/**
			 * Is this type one we're checking?
			 */
			if (view instanceof EditText) {

				EditText et = (EditText) view;
				if (et.getError() != null) {
					return true;
				}
			}

			/**
			 * Other types... buttons, radio buttons, drop downs, text... ignore
			 * these for now...
			 */

		}

		return false;
	}

	/**
	 * Returns a list of all fields.
	 */
	private List<View> getAllFields(View iview) {

		/**
		 * Setup arrays to hold all the views
		 */
		List<View> allViews = new ArrayList<View>();
		List<View> unprocessedViews = new ArrayList<View>();
		unprocessedViews.add(iview);

		/**
		 * Continue until we've emptied the list of views to process
		 */
		while (!unprocessedViews.isEmpty()) {
			/**
			 * Grab an item from the list
			 */
			View first = unprocessedViews.remove(0);
			allViews.add(first);

			/**
			 * Check if this is a viewgroup that can hold other views.
			 */
			if (first instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) first;
				int pCount = viewGroup.getChildCount();

				/**
				 * Loop through all children, adding them to the unprocessed
				 * list
				 */
				for (int ii = 0; ii < pCount; ii++) {
					unprocessedViews.add(viewGroup.getChildAt(ii));
				}
			}
		}

		return allViews;
	}

	protected class SavePage extends AsyncTask<String, Integer, Boolean> {

		private StorageInformation storageInformation;
		private String query;

		public SavePage(StorageInformation iStorageInformation, String iQuery) {

			storageInformation = iStorageInformation;
			query = iQuery;
		}

		@Override
		protected Boolean doInBackground(String... NA) {
			/**
			 * Perform the POST to the Device
			 */
			boolean posted = DataExchange.httpPost(storageInformation, storageInformation,
					DataExchange.URL_PATH_POST_TELRAFEN, query);

			requestDataService();

			return posted;
		}
	}

	protected static class OnEditorActionRangeCheck implements
			TextView.OnEditorActionListener {
		private double min;
		private double max;

		public OnEditorActionRangeCheck(double iMin, double iMax) {

			min = iMin;
			max = iMax;
		}

		@Override
		public boolean onEditorAction(TextView iview, int actionId,
				KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_NEXT) {
				/**
				 * Only if you press done or next do we handle the range...
				 */
				rangeCheck(iview, min, max);
			}

			// Not consumed, so the default editor action still runs.
			return false;
		}

	}

	protected static class OnFocusChangeRangeCheck implements
			View.OnFocusChangeListener {
		private double min;
		private double max;

		public OnFocusChangeRangeCheck(double iMin, double iMax) {

			min = iMin;
			max = iMax;
		}

		@Override
		public void onFocusChange(View iview, boolean hasFocus) {

			/**
			 * Losing Focus is all we care about here...
			 */
			if (!hasFocus) {
				rangeCheck(iview, min, max);
			}

		}

	}

	/**
	 * Receives the progress broadcasts of the data services and updates the
	 * status line.
	 */
	public class SystemDataReceiver extends BroadcastReceiver {

		private class DataReceiver {

			public void updateView(int iProgressStatus) {
				try {

					ProgressBar progressbar = (ProgressBar) findViewById(R.id.statusLineUpdateProgress);
					ImageView refreshbutton = (ImageView) findViewById(R.id.statusLineRefreshButton);
					if (progressbar != null & refreshbutton != null) {
						if (iProgressStatus != 0) {
							/**
							 * Update finished, show the refresh button again.
							 */
							progressbar.setVisibility(View.GONE);
							refreshbutton.setVisibility(View.VISIBLE);

							/**
							 * Update the activity with new data
							 */
							updateActivity();

							/**
							 * Update the Status bar text only when there is an
							 * update to properly display when the last update
							 * was for an event that is processed.
							 */
							String strUpdate = "";
							if (!StorageListActivity.isConnectionAvailable()) {
								/**
								 *  Make sure to display that we have no connection...
								 */
								strUpdate = getResources()
										.getString(
												R.string.statusbar_update_no_connection);
							} else {
								/**
								 * Populate the status line information with the
								 * last update date/time. Display it according
								 * to the current local date format.
								 */
								DateFormat df = DateFormat.getDateTimeInstance();
								strUpdate = df
										.format(GregorianCalendar
												.getInstance().getTime());
							}
							((TextView) findViewById(R.id.statusLineUpdateTime))
									.setText(strUpdate);

						} else {
							refreshbutton.setVisibility(View.GONE);
							progressbar.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Data manager
		 */
		DataReceiver data = new DataReceiver();

		@Override
		public void onReceive(Context iContext, Intent iIntent) {

			/**
			 * Unpack the intent that provoked us to do work...
			 */
			String action = iIntent.getAction();

			/**
			 * Check if this is an action that we know how to process.
			 */
			if (action.equals(SYSTEM_MONITOR_DATAUPDATE)|| 
					action.equals(STORAGE_LIST_DATAUPDATE)||
					action.equals(PLENUM_SETPOINTS_DATAUPDATE)) {
				/**
				 * Format and display the data received on the user interface
				 */
				data.updateView(iIntent.getExtras().getInt(DATAUPDATE_PROGRESS));
			}
		}

	}

	/**
	 * Here is the management for the the Connection Manager
	 * BroadcastReceiver...
	 */
	public class ConnectivityManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context iContext, Intent iIntent) {

			/**
			 * Check if this is an action that we know how to process.
			 */
			if (iIntent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {

				/**
				 * Reset the connectionInformation and Refresh rates, the
				 * path of data retrieval is changing, so all needs to be
				 * reset.
				 */
				refreshConnectionInformation();

				/**
				 * After resetting the reconnection and refresh information, set
				 * into implementation... only while resumed: onPause cancels the
				 * refreshes and clears the descriptor, and onResume starts them again.
				 */
				if (null != dataServiceDescriptor)
					requestDataService();
			}
		}
	}

	/*
	 * *************************************************************************
	 * Get and Set Handling for transmissions...
	 * *************************************************************************
	 */

	protected AlarmManager getAlarmManager() {
		return alarmManager;
	}

	protected void clearDataServiceDescriptor() {
		dataServiceDescriptor = null;
	}

	protected void setDataServiceDescriptor(String iManager) {
		dataServiceDescriptor = iManager;
	}

	protected void setDataServiceRefresh(PendingIntent iDataServiceRefresh) {
		dataServiceRefresh = iDataServiceRefresh;
	}

	protected void setDataRefreshRate(int iRefreshRate) {
		refreshRate = iRefreshRate;
	}

	public static boolean isMobileConnected() {
		return mobileConnected;
	}

	public static boolean isWifiConnected() {
		return wifiConnected;
	}

	public static boolean isEthernetConnected() {
		return ethernetConnected;
	}

	public static boolean isConnectionAvailable() {
		return isWifiConnected() || isMobileConnected() || isEthernetConnected();
	}

	public static void setMobileConnected(boolean istate) {
		mobileConnected = istate;
	}

	public static void setWifiConnected(boolean istate) {
		wifiConnected = istate;
	}

	public static void setEthernetConnected(boolean istate) {
		ethernetConnected = istate;
	}

	/**
	 * Placeholder for mandatory update event.
	 */
	public void updateActivity() {
	}

	/**
	 * Refresh connection information, the refresh rate and the status line.
	 */
	protected void refreshConnectionInformation() {

		TextView statusTextView = (TextView) findViewById(R.id.statusLineUpdateTime);
		if (statusTextView != null) {

			/**
			 * Get the connectivity service of the device.
			 */
			ConnectivityManager connMgr = (ConnectivityManager)
					getSystemService(Context.CONNECTIVITY_SERVICE);

			/**
			 * Check the current connection state to see what is available.
			 */
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if ((networkInfo != null) && networkInfo.isConnected()) {

				/**
				 * Set all networks - only one is expected.
				 */
				setWifiConnected(networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
				setMobileConnected(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
				setEthernetConnected(networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
			} else {
				/**
				 * No active connection, clear all of them.
				 */
				setWifiConnected(false);
				setMobileConnected(false);
				setEthernetConnected(false);
			}

			/**
			 * Setup the Refresh Rate. If wi-fi or wired, it can be set to a
			 * higher rate of refresh. If mobile, it uses its own, longer
			 * update rate. A manual rate is kept as it is.
			 */
			try {
				Resources res = getResources();
				if (!isWifiConnected() && !isEthernetConnected()) {
					if (isMobileConnected()) {
						if (refreshRate != REFRESHRATE_MANUAL)
							refreshRate = Integer.parseInt(Utility.getUserPreferenceString(this,
									res.getString(R.string.stored_pref_mobile_update), "1800"));
					} else {
						/**
						 * IF there is no connection then one shouldn't have a refresh.
						 */
						refreshRate = REFRESHRATE_RESET;
					}
				} else if (refreshRate != REFRESHRATE_MANUAL) {
					refreshRate = Integer.parseInt(Utility.getUserPreferenceString(this,
							res.getString(R.string.stored_pref_wifi_update), "5"));
				}
			} catch (Exception e) {
				/**
				 * Default to No refresh rate...
				 */
				refreshRate = REFRESHRATE_RESET;
			}

			/**
			 * Show whether updates are expected.
			 */
			if (refreshRate > 0) {
				statusTextView.setText(R.string.statusbar_update_waiting);
			} else {
				statusTextView
						.setText(R.string.statusbar_update_no_connection);
			}

			/**
			 * Populate the status line info on the refresh type and rate of
			 * updating...
			 */
			String strUpdate = "";
			if (refreshRate == REFRESHRATE_MANUAL) {
				strUpdate += "(Manual)";
			} else if (refreshRate < 60) {
				strUpdate += "(" + refreshRate + " secs)";
			} else if (refreshRate == 60) {
				strUpdate += "(1 min)";
			} else if (refreshRate < 3600) {
				strUpdate += "(" + refreshRate / 60 + " mins)";
			} else if (refreshRate == 3600) {
				strUpdate += "(1 hr)";
			} else if (refreshRate > 3600) {
				strUpdate += "(" + refreshRate / 3600 + " hrs)";
			}

			((TextView) findViewById(R.id.statusLineUpdateType))
					.setText(strUpdate);
		}
	}

	/**
	 * Request data service to kick off to get data, either once (manual) or
	 * repeating at the refresh rate.
	 */
	protected void requestDataService() {
		if (refreshRate == REFRESHRATE_MANUAL) {
			/**
			 * Immediate - set for kick-off immediately
			 */
			getAlarmManager().set(AlarmManager.RTC_WAKEUP,
					Calendar.getInstance().getTimeInMillis(),
					dataServiceRefresh);
		} else {
			/**
			 * Repeat at the refresh rate, given in seconds
			 */
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					Calendar.getInstance().getTimeInMillis(), refreshRate
							* 1000, dataServiceRefresh);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		/**
		 * If there is no System Data Update possiblity, then no need to do any
		 * checking or processing on regular update basis.
		 */
		if (null != dataServiceDescriptor) {
			/**
			 * Listen for the data service progress.
			 */
			LocalBroadcastManager.getInstance(this).registerReceiver(
					systemDataReceiver,
					new IntentFilter(dataServiceDescriptor));

			refreshConnectionInformation();

			/**
			 * After resetting the reconnection and refresh information, set
			 * into implementation...
			 */
			requestDataService();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		/**
		 * Stop the scheduled refreshes, if any.
		 */
		if (dataServiceRefresh != null)
			alarmManager.cancel(dataServiceRefresh);

		/**
		 * Unregister the receiver. It must be put back at resume()...
		 */
		if (null != systemDataReceiver)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					systemDataReceiver);

		clearDataServiceDescriptor();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/**
		 * Release the connectivity receiver registration.
		 */
		if (null != connectivityManagerReceiver) {
			unregisterReceiver(connectivityManagerReceiver);
		}
	}

}
