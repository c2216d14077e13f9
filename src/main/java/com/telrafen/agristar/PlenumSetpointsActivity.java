/*
 * Shows and edits a storage system's plenum temperature and humidity setpoints. onCreate finds the
 * StorageInformation from the MAC passed in the Intent, wires range checks and buttons, and fills
 * the fields from cached system data. Save posts both values through a SavePage task. A nested
 * IntentService fetches fresh system monitor data for the same static storageInfo and broadcasts
 * progress, and updateActivity redraws the fields from that data.
 */
package com.telrafen.agristar;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PlenumSetpointsActivity extends AgristarActivity 
{
	/**
	 * Static so that DataService, which holds no reference to the activity, can reach the selected
	 * storage. It keeps its value across activity instances.
	 */
	public static StorageInformation storageInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// A fresh launch has no saved state, so a Bundle is created to carry the layout and title
		// into super.onCreate.
		if(savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		
		try {
			savedInstanceState.putInt(AGRISTAR_LAYOUT, R.layout.activity_plenum_setpoints);
			savedInstanceState.putInt(AGRISTAR_TITLE, R.string.plenumsetpoints_title);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		super.onCreate(savedInstanceState);
		
		// get data service
		Intent intentWithAction = new Intent(this, DataService.class);
		// The PendingIntent starts DataService, which performs the refresh.
		super.setDataServiceRefresh(PendingIntent.getService(this, 0, intentWithAction, 0));
		 
		// get storage info
		String storageInfoMac = getIntent().getStringExtra(StorageListActivity.STORAGE_INFO_MAC);
		
		// With no MAC extra, storageInfo keeps whatever an earlier instance set.
		if(storageInfoMac != null && !storageInfoMac.equals("")) {
			storageInfo = StorageListActivity.mainStorageList.get(storageInfoMac);
		}
		
		// If no storage is known, the screen is left without listeners or data, since
		// updateActivity dereferences storageInfo.
		if(storageInfo != null) {
			// Temperature must lie within 28 to 120 and humidity within 0 to 100. The same limits
			// are checked on focus loss and on editor actions.
			findViewById(R.id.plenumSetpointsTemperature).setOnFocusChangeListener(new OnFocusChangeRangeCheck(28.0, 120.0));
			findViewById(R.id.plenumSetpointsHumidity).setOnFocusChangeListener(new OnFocusChangeRangeCheck(0.0, 100.0));
			
			((TextView)findViewById(R.id.plenumSetpointsTemperature)).setOnEditorActionListener(new OnEditorActionRangeCheck(28.0, 120.0));
			((TextView)findViewById(R.id.plenumSetpointsHumidity)).setOnEditorActionListener(new OnEditorActionRangeCheck(0.0, 100.0));
	
			setupRefreshButton();
			setupSaveButton();
			updateActivity();
		}
	}

	@Override
	protected void onResume()
	{
		// The descriptor and the manual refresh rate are set before super.onResume runs.
		super.setDataServiceDescriptor(PLENUM_SETPOINTS_DATAUPDATE);
		super.setDataRefreshRate(REFRESHRATE_MANUAL);
		super.onResume();
	}

	private void setupSaveButton() 
	{
		findViewById(R.id.plenumSetpointsSave).setOnClickListener(new View.OnClickListener() 
		{ 
			   @Override
			   public void onClick(View v) 
			   { 			      
				   AlertDialog alert = null;
				   
				   // A true result from errorCheck on the setpoints layout blocks the save and
				   // shows an error alert instead.
				   if(errorCheck(findViewById(R.id.plenumSetpoints)))
					    alert = Utility.createAlert(v.getContext(), "Plenum Setpoints", "Page contains errors");
				   else
				   {
					   // Builds a form-style body: for example, temperature 75 and humidity 60
					   // give PlenumTempSet=75&PlenumHumidSet=60.
					   String setPointsString = "PlenumTempSet=" + ((EditText)findViewById(R.id.plenumSetpointsTemperature)).getText().toString() + "&" +
							   					"PlenumHumidSet=" + ((EditText)findViewById(R.id.plenumSetpointsHumidity)).getText().toString();
					   // The result is shown once SavePage has finished, if the screen is still open.
					   SavePage savePage = new SavePage(storageInfo, setPointsString) {
						   @Override
						   protected void onPostExecute(Boolean saved) {
							   if(!PlenumSetpointsActivity.this.isFinishing())
								   Utility.createAlert(PlenumSetpointsActivity.this, "Plenum Setpoints", saved ? "Setpoints Saved" : "Setpoints Not Saved").show();
						   }
					   };
					   savePage.execute();
				   }
				   
				   if(alert != null)
					   alert.show();
			   } 
		}); 
	}
	
	@Override
	public void updateActivity() 
	{
		// Reads only the cached SystemData; fetching new values is DataService's job.
		StorageInformation.SystemData systemData = storageInfo.getSystemData();
		
		((TextView)findViewById(R.id.plenumSetpointsStorageName)).setText(systemData.name);
		((TextView)findViewById(R.id.plenumSetpointsTemperature)).setText(systemData.systemMonitorPlenumTempSetpoint);
		((TextView)findViewById(R.id.plenumSetpointsHumidity)).setText(systemData.systemMonitorPlenumHumidSetpoint);
	}
	
	public static class DataService extends IntentService {

		public DataService() {
			super(PLENUM_SETPOINTS_DATAUPDATE);
		}
	
		@Override
		protected void onHandleIntent(Intent intent) {
			
			// Progress 0 is broadcast before the blocking request and 100 after it, both on the
			// PLENUM_SETPOINTS_DATAUPDATE action.
			Intent localIntent = new Intent(PLENUM_SETPOINTS_DATAUPDATE).putExtra(DATAUPDATE_PROGRESS, 0);
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent); 
			
			// Refreshes storageInfo's own SystemData in place, so storageInfo must already have
			// been set by the activity.
			DataExchange.requestSystemData(storageInfo, storageInfo.getSystemData(), DataExchange.SYSTEM_MONITOR);
			
			localIntent = new Intent(PLENUM_SETPOINTS_DATAUPDATE).putExtra(DATAUPDATE_PROGRESS, 100);
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent); 
		}
	}
}
