/*
 * Runs a device discovery request off the UI thread and merges the devices it finds into the
 * shared storage list. doInBackground sends the request with a DiscoveryData parser, whose parse
 * method fills the static DeviceDiscoveryList from the JSON response. Success is judged only by
 * whether that list was set. onPostExecute then dismisses the setup progress dialog, updates or
 * adds entries keyed by MAC address, saves the list if anything changed and refreshes the setup
 * screen, or shows an error alert on failure.
 */
package com.telrafen.agristar;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceDiscovery extends AsyncTask<StorageInformation, Integer, Boolean> 
{
	private StorageInformation storageInfo;
	private final StorageSetupActivity StorageSetupAct;
	/**
	 * Static so that parse, running on an inner instance, can publish results to the task; null
	 * means no usable response.
	 */
	public static ArrayList<DiscoveryData> DeviceDiscoveryList; 
	
	public DeviceDiscovery(StorageSetupActivity StorageSetupAct) 
	{
		super();

		this.StorageSetupAct = StorageSetupAct;
	}
	
	@Override
	protected Boolean doInBackground(StorageInformation... params) {
		Boolean returnValue = false;
		// This instance serves as the response parser, and the default constructor gives it a
		// placeholder name.
		DiscoveryData discoveryData = new DiscoveryData();
		
		// Without a StorageInformation there is nothing to contact.
		if(params.length == 0)
			return false;

        this.storageInfo = params[0];
        this.storageInfo.setConnType(StorageInformation.ConnectionType.DISCOVERY);
		// Cleared first so a list left from an earlier discovery can't be taken as this run's
		// result.
		DeviceDiscovery.DeviceDiscoveryList = null;
		
		DataExchange.requestSystemData(storageInfo, discoveryData, DataExchange.DEVICE_DISCOVERY);
		
		// The list is only set when a response carries "DeviceDiscovery".
		if(DeviceDiscovery.DeviceDiscoveryList != null)
			returnValue = true;
			
		return returnValue;
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{
		// The progress dialog is dismissed on both success and failure.
		this.StorageSetupAct.dismissDialog(StorageSetupActivity.SETUP_PROGRESS_DLG_ID);
		boolean updateList = false;
		
		if(Utility.DebugEnabled) 
		{
			Toast.makeText(this.StorageSetupAct, "Connection Time: " + this.storageInfo.getConnectionTime(), Toast.LENGTH_LONG).show();
		}
		
		if(result) 
		{
			StorageInformation updateStorageInfo;
			for(DiscoveryData discoveryData : DeviceDiscovery.DeviceDiscoveryList) 
			{
				// Entries are keyed by DiscoveryData.toString, which returns the device MAC.
				if(StorageListActivity.mainStorageList.containsKey(discoveryData.toString())) 
				{
					updateStorageInfo = StorageListActivity.mainStorageList.get(discoveryData.toString()); 
					if(!updateStorageInfo.getName().equals(discoveryData.ipAdd)) 
					{
						updateStorageInfo.setName(discoveryData.name);
						updateStorageInfo.setInternalIp(discoveryData.ipAdd);
						updateStorageInfo.setExternalIp(discoveryData.publicIp);
						updateStorageInfo.setPort(discoveryData.httpPort);
						updateList = true;
					}
				} 
				else 
				{
					if(discoveryData != null) {
						StorageListActivity.mainStorageList.put(discoveryData.toString(), 
								new StorageInformation(discoveryData.name, discoveryData.getInternalIp(),
												discoveryData.getExternalIp(), discoveryData.getPort(), discoveryData.getMac()));
						updateList = true;
					}
				}
			}
			
			// Storage is rewritten only when an entry was changed or added. mainStorageList itself
			// is passed as the DataStorageInterface that does the writing.
			if(updateList) {
				DataStorage.writeTableEntries(StorageSetupAct, StorageListActivity.mainStorageList);
			}
			this.StorageSetupAct.updateStorageSetupList();
		} 
		else 
		{
    		Utility.createAlert(StorageSetupAct, R.string.storagesetup_dialog_title, 
    							R.string.storagesetup_error_discovery, 
    							R.string.ok,
    							new DialogInterface.OnClickListener() {
    					        	@Override
    					        	public void onClick(DialogInterface dialog, int arg1) {
    					        		// do nothing
    					        	}
    					        }).show();
		}
	}
	
	/**
	 * One discovered device, parsed from a comma-separated SysInfo string; an instance also acts
	 * as the JSON parser for the whole discovery response.
	 */
	public class DiscoveryData implements DataParser {
		public String name;
		public String mac;
		public String ipAdd;
		public String publicIp;
		public String httpPort;
		
		public DiscoveryData() {
			this.name = "Network Connection Unavailable!";
		}
		
		/**
		 * Fields are read by position: for "m,i,p,80,Bin" the MAC is m, the internal IP i, the
		 * public IP p, the port 80 and the name Bin. With fewer than five fields, or a null string
		 * whose split throws, every field stays null, including name. Fields past the fifth are
		 * ignored.
		 */
		public DiscoveryData(String deviceData) {
			try {
	            String[] data = deviceData.split(",");
	            if(data.length >= 5) {
	            	this.mac = data[0];
	            	this.ipAdd = data[1];
	            	this.publicIp = data[2];
	            	this.httpPort = data[3];
	            	this.name = data[4];
	            }
			} catch (Exception e) {
				
			}
		}
		
		public String getInternalIp() {
			return this.ipAdd;
		}
		
		public String getExternalIp() {
			return this.publicIp;
		}
		
		public String getPort() {
			return this.httpPort;
		}
		
		public String getMac() {
			return this.mac;
		}
		
		@Override
		public String toString() {
			return this.mac;
		}

		/**
		 * Returns false when the response has no non-null DeviceDiscovery array or when any step
		 * throws, including an element without SysInfo. An empty array gives an empty list and
		 * true.
		 */
		@Override
		public Boolean parse(String httpResponse) {
	        Boolean status = true;
	        JSONObject JsonHttpResponse = null;
			
			try {
				JsonHttpResponse = new JSONObject(httpResponse);
	            
	            if(!JsonHttpResponse.isNull("DeviceDiscovery")) {
		            JSONArray DeviceDiscoveryDataArray = JsonHttpResponse.getJSONArray("DeviceDiscovery");
		            
		            // The list is replaced before the loop; a failure part way clears it below.
		            DeviceDiscoveryList =  new ArrayList<DeviceDiscovery.DiscoveryData>();
		            
		            for(int i = 0; i < DeviceDiscoveryDataArray.length(); i++) {
		            	String deviceData = DeviceDiscoveryDataArray.getJSONObject(i).getString("SysInfo");
		            	DiscoveryData discoveryData = new DiscoveryData(deviceData);
		            	DeviceDiscoveryList.add(discoveryData);
		            }
	            } else {
	            	// The list is left as it was, which is null after doInBackground cleared it.
	            	status = false;
	            }
			} catch (Exception e) {
				// A partly built list is dropped, so doInBackground reports failure.
				DeviceDiscoveryList = null;
				status = false;
			}

			return status;
		}
	}
}
