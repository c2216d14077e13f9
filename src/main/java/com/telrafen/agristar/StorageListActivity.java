/*
 * Shows the configured storages with their latest readings and opens a storage's monitor screen
 * when its row is tapped. onCreate loads the account and storage lists through DataStorage into
 * static lists. DataService, an IntentService, requests system data for each enabled storage on
 * its worker thread, copies those storages into displayStorageList and broadcasts progress on
 * STORAGE_LIST_DATAUPDATE. updateActivity copies displayStorageList into the activity's own list
 * and refreshes StorageListAdapter. The service and the activity share the two static lists, and
 * each list's getUpdateLock guards it while it is read or rebuilt.
 */
package com.telrafen.agristar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class StorageListActivity extends AgristarActivity {
	/**
	 * Snapshot bound to the adapter; refilled only in updateActivity, so the adapter never reads
	 * displayStorageList while DataService is rebuilding it.
	 */
	private StorageSetupActivity.StorageList displayAdapterStorageList;

	/**
	 * Static so the static DataService, running on its own thread, can reach it; holds every
	 * storage read from DataStorage.
	 */
	public static StorageSetupActivity.StorageList mainStorageList;
	/**
	 * Holds only the storages refreshed in the latest DataService run, keyed by MAC.
	 */
	public static StorageSetupActivity.StorageList displayStorageList;
	/**
	 * Read by AboutDialogFragment; stays null if the package lookup fails, and the dialog then
	 * shows an empty version.
	 */
	public static PackageInfo packageInfo;
	
	/**
	 * Empty strings until refreshConnectionInformation sees Wi-Fi or Ethernet with DHCP info.
	 */
	private static String localIpAddress="";
	private static String localSubnetMask="";

	/**
	 * Intent extra key carrying the tapped storage's MAC to SystemMonitorActivity.
	 */
	public final static String STORAGE_INFO_MAC = "storageInfoMac";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The bundle is null on a first launch; a new one is made so the layout and title ids can
		// still be passed to super.onCreate.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
    	try {
    		savedInstanceState.putInt(AGRISTAR_LAYOUT, R.layout.activity_storagelist);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	try {
    		savedInstanceState.putInt(AGRISTAR_TITLE, R.string.storagelist_title);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}

		// Must follow the two puts so the ids are already in the bundle when the base class runs.
		super.onCreate(savedInstanceState);
		
		Intent dataService = new Intent(this, DataService.class);
		// PendingIntent with request code 0 and no flags that starts DataService.
		setDataServiceRefresh(PendingIntent.getService(this, 0, dataService, 0));

		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Each creation replaces the static lists with empty ones, so storages from an earlier
		// instance don't carry over before the reads below refill them.
		StorageListActivity.mainStorageList= new StorageSetupActivity.StorageList();
		StorageListActivity.displayStorageList= new StorageSetupActivity.StorageList();
		this.displayAdapterStorageList= new StorageSetupActivity.StorageList();
		
		AccountSetupActivity.accountList= new AccountSetupActivity.AccountList();
		
		this.setupRefreshButton();
    	this.setupStorageListButton();


    	// A failed read only shows a toast and leaves its list empty; an empty mainStorageList
    	// makes DataService clear the display list.
    	try {
    		DataStorage.readTableEntries(this, AccountSetupActivity.accountList);
    	} catch (Exception e) {
    		Toast.makeText(this, "Failed to Load Account List!", Toast.LENGTH_SHORT).show();
    	}
    	try {
    		DataStorage.readTableEntries(this, StorageListActivity.mainStorageList);
    	} catch (Exception e) {
    		Toast.makeText(this, "Failed to Load Storage List!", Toast.LENGTH_SHORT).show();
    	}
		
	}

    // If the activity is resuming, start viewing the main storage list
    @Override
    protected void onResume() {
        // The descriptor is set before super.onResume so it is already in place while the base
        // class resumes.
        setDataServiceDescriptor(STORAGE_LIST_DATAUPDATE);
        super.onResume();
    }	    
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.titlemenu_name);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.titlebar_storagelist_menu, menu);
	}    


	
	/*
	 * Called whenever an item in the context menu is selected
	 */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // True unless the item is unknown, in which case the superclass decides.
        boolean handled = true;
        AboutDialogFragment aboutDlg;
        ContactDialogFragment contactDlg;

        Intent startIntent;

        switch(item.getItemId()) {
        case R.id.titlemenu_accountsetup:
            startIntent= new Intent().setClass(this, AccountSetupActivity.class);  
            
    		startActivity(startIntent);
            break;
        case R.id.titlemenu_storagesetup:
            startIntent= new Intent().setClass(this, StorageSetupActivity.class);  
            startActivity(startIntent);
            break;
        case R.id.titlemenu_about:
        	aboutDlg = AboutDialogFragment.newInstance();
        	aboutDlg.show(getSupportFragmentManager(), "about");
            break;
        case R.id.titlemenu_help_contact:
        	contactDlg = ContactDialogFragment.newInstance();
        	contactDlg.show(getSupportFragmentManager(), "contact");
            break;
        case R.id.titlemenu_preferences:
        	// Started by action string, so it resolves to whichever activity declares that action.
        	startIntent= new Intent("com.telrafen.agristar.PREFS");
            startActivity(startIntent);
            break;
        default:
            handled= super.onContextItemSelected(item);
        }
    	
    	return handled;
    }

	/**
	 * Also keeps the phone's address and subnet mask on Wi-Fi or Ethernet, which
	 * StorageInformation.getIpAddressPort compares with a storage's internal address.
	 */
	@Override
	protected void refreshConnectionInformation() {
		super.refreshConnectionInformation();
		// DHCP info is fetched even when offline. The addresses are only replaced on Wi-Fi or
		// Ethernet with non-null info, so otherwise the last known values stay. formatIpAddress
		// turns the packed int into dotted form.
		DhcpInfo dhcpInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
		if ((isWifiConnected() || isEthernetConnected()) && dhcpInfo != null) {
			localIpAddress = Formatter.formatIpAddress(dhcpInfo.ipAddress);
			localSubnetMask = Formatter.formatIpAddress(dhcpInfo.netmask);
		}
	}

	public static String getLocalIpAddress() {
		return localIpAddress;
	}

	public static String getLocalSubnetMask() {
		return localSubnetMask;
	}

	public static class AboutDialogFragment extends DialogFragment {
	    /**
	     * Create a new instance of AboutDialogFragment.
	     */
	    public static AboutDialogFragment newInstance() {
	    	AboutDialogFragment frag = new AboutDialogFragment();
	        return frag;
	    }
	    
	    @Override
	    public void onStart() {
	    	super.onStart();
	    	
	    	// Looked up in onStart, after onCreateDialog has built the dialog, so getDialog
	    	// already holds the inflated about layout.
	    	TextView versionField= (TextView) getDialog().findViewById(R.id.aboutVersionTextView);
	    	
	    	String versionName= "";
	    	// The catch covers a null packageInfo, which leaves the empty version string.
	    	try {
	    		versionName= packageInfo.versionName;
	    	} catch (Exception e) {    		
	    	}
	    	versionField.setText(versionName);
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null))
				.setTitle(R.string.titlemenu_about)
				.setPositiveButton(R.string.ok, null);
			return builder.create();
	    }
	}

	public static class ContactDialogFragment extends DialogFragment {
	    /**
	     * Create a new instance of ContactDialogFragment.
	     */
	    public static ContactDialogFragment newInstance() {
	    	ContactDialogFragment frag = new ContactDialogFragment();
	        return frag;
	    }
	    
	    @Override
	    public void onStart() {
	    	super.onStart();
	    	
	    	TextView emailField= (TextView)getDialog().findViewById(R.id.helpContactCompanyEmailTextView);
	    	TextView phoneField= (TextView)getDialog().findViewById(R.id.helpContactCompanyPhoneTextView);
	    	
	    	// The phone text is set before Linkify runs, so it becomes a tappable link; the email
	    	// field keeps the text from its layout.
	    	phoneField.setText("1-555-010-0199");
	    	Linkify.addLinks(emailField, Linkify.EMAIL_ADDRESSES);
	    	Linkify.addLinks(phoneField, Linkify.PHONE_NUMBERS);
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
				.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_contact_info, null))
				.setTitle(R.string.titlemenu_help_contact)
				.setPositiveButton(R.string.ok, null);
			return builder.create();
	    }
	}

    private void setupStorageListButton() {
		// Only the click listener is set here; the adapter is attached later by updateActivity.
		ListView listView= (ListView) findViewById(R.id.storageListView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> l, View view, 
	            int position, long id) {

	        	StorageInformation storageInfo= (StorageInformation)l.getAdapter().getItem(position);
	        	// Uses the same test getView uses to draw a normal row, so only rows showing
	        	// readings open the monitor.
	        	if (storageInfo.getConnType()!=StorageInformation.ConnectionType.FAILED &&
	        		storageInfo.getAuthorizationLevel()>=0) {
					Intent startIntent= new Intent().setClass(StorageListActivity.this, SystemMonitorActivity.class);
					startIntent.putExtra(STORAGE_INFO_MAC, storageInfo.getMac());
		    		StorageListActivity.this.startActivity(startIntent);
	        	}
	        }
	    });   
    }

	public static class DataService extends IntentService {

		public DataService() {
			// The worker thread is named after the broadcast action.
			super(STORAGE_LIST_DATAUPDATE);
		}

		/**
		 * The IntentService calls this method from the default worker thread with
		 * the intent that started the service. When this method returns, IntentService
		 * stops the service, as appropriate.
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			Intent localIntent;

			try {
				// Progress 0 announces that a refresh has started.
				localIntent = new Intent(STORAGE_LIST_DATAUPDATE)
						.putExtra(DATAUPDATE_PROGRESS, 0);
				LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

				// Within this method the main list's lock is held while the display list's lock is
				// taken, and both are released in finally blocks.
				mainStorageList.getUpdateLock().acquire();
				try {
					if (mainStorageList.size()>0) {
						displayStorageList.getUpdateLock().acquire();
						try {
							// The display list is rebuilt from scratch on each run, so a storage
							// that is disabled or unreachable this time drops out of it.
							displayStorageList.clear();

							int i = 0;
							for (StorageInformation storageInfo : mainStorageList.values()) {
								StorageInformation.UpdateType updateType = storageInfo.getUpdateType();

								// Checked per storage; when there is no connection or updates are
								// not ENABLED, the storage only gets initializeConnection and is
								// not shown.
								if (isConnectionAvailable() &&
										updateType == StorageInformation.UpdateType.ENABLED) {
									DataExchange.requestSystemData(storageInfo, storageInfo.getSystemData(), DataExchange.SYSTEM_MONITOR);

									// Per-storage progress is sent only in debug builds; i + 1
									// counts the storages examined so far, e.g. the third sends 3.
									if (Utility.DebugEnabled) {
										localIntent = new Intent(STORAGE_LIST_DATAUPDATE)
												.putExtra(DATAUPDATE_PROGRESS, i + 1);
										LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
									}

									// Keyed by MAC, so a second storage with the same MAC replaces
									// the first.
									displayStorageList.put(storageInfo.getMac(), storageInfo);
								} else {
									storageInfo.initializeConnection();
								}

								i++;
							}
						} finally {
							displayStorageList.getUpdateLock().release();
						}
					} else {
						// An empty main list still clears the display list, which lets
						// updateActivity show the "no available storages" status.
						displayStorageList.getUpdateLock().acquire();
						displayStorageList.clear();
						displayStorageList.getUpdateLock().release();
					}
				} finally {
					mainStorageList.getUpdateLock().release();
				}

				// Progress 100 marks the end even if nothing was refreshed. An exception above
				// skips it and is only printed.
				localIntent = new Intent(STORAGE_LIST_DATAUPDATE)
						.putExtra(DATAUPDATE_PROGRESS, 100);
				LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void updateActivity() {
		try {
	    	// Waits at most 100 ms for the lock; if the service holds it longer, this update is
	    	// skipped and the list keeps its previous snapshot.
	    	if (StorageListActivity.displayStorageList.getUpdateLock().tryAcquire(1, 100, TimeUnit.MILLISECONDS)) {
	    		// Cleared and refilled in place because the adapter keeps a reference to this same
	    		// list object.
	    		this.displayAdapterStorageList.clear();
	    		this.displayAdapterStorageList.putAll(StorageListActivity.displayStorageList.copy());
				StorageListAdapter myAdapter= (StorageListAdapter)((ListView) findViewById(R.id.storageListView)).getAdapter();
				// The first call creates and attaches the adapter; later calls only notify it of
				// the new contents.
				if (myAdapter==null) {
					myAdapter= new StorageListAdapter(this, this.displayAdapterStorageList);
					((ListView) findViewById(R.id.storageListView)).setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}
	
				// Only the empty case writes the status line; a non-empty list leaves whatever
				// text is there.
				if (StorageListActivity.displayStorageList.size()==0) {
					((TextView) StorageListActivity.this.findViewById(R.id.statusLineUpdateType)).setText(this.getResources().getString(R.string.statusbar_update_no_available_storages));
				}
	    		StorageListActivity.displayStorageList.getUpdateLock().release();
	    	}
		} catch (InterruptedException ex) {ex.printStackTrace();}
	}

	/**
	 * Rows come from the map's values in iteration order; a position indexes into
	 * values().toArray().
	 */
	private class StorageListAdapter extends BaseAdapter {
		private LayoutInflater inflator= null;
		private StorageSetupActivity.StorageList adapterData= null;
		private Context context= null;
		
		public StorageListAdapter(Context context, StorageSetupActivity.StorageList data) {
			super();
			this.context= context;
			this.adapterData= data;
			this.inflator= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// With null data the list shows no rows.
			return this.adapterData==null?0:this.adapterData.size();
		}

		@Override
		public Object getItem(int position) {
			// A new array of all values is built on each call, and the position must be below
			// size.
			return this.adapterData==null?null:adapterData.values().toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
    		StorageInformation storageInfo= (StorageInformation) adapterData.values().toArray()[position];
			// Type 1 is a null or FAILED storage and type 0 is any other, matching the two types
			// reported by getViewTypeCount.
			return storageInfo==null || storageInfo.getConnType()==StorageInformation.ConnectionType.FAILED?1:0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
	    /* build the row view for each item referenced by the Adapter */                       
	    public View getView(final int position, View convertView, ViewGroup parent) {
			View vi= convertView;
	        if (convertView==null) {
	        	// A new view starts as the normal row layout and is replaced below when the error
	        	// layout is needed.
	        	vi= inflator.inflate(R.layout.storage_list_row_2, null);
	        }

	        if (this.adapterData!=null && this.adapterData.size()>0) {
				try {
					StorageInformation storageInfo= (StorageInformation) adapterData.values().toArray()[position];
					if (storageInfo!=null && storageInfo.getConnType() != StorageInformation.ConnectionType.FAILED &&
							storageInfo.getAuthorizationLevel()>=0) {
						// A recycled view's root id shows which layout it came from; a view from
						// the error layout is replaced by a freshly inflated normal row.
						if (vi.getId() != R.id.storage_list_row_2) {
							vi= inflator.inflate(R.layout.storage_list_row_2, null);
						}
						ImageView storageModeImg= (ImageView)vi.findViewById(R.id.storage_mode_image);

			        	StorageInformation.SystemData systemData= storageInfo.getSystemData();
			        	if (systemData!=null) {
			        		((TextView)vi.findViewById(R.id.storage_name)).setText(systemData.name);
			        		((TextView)vi.findViewById(R.id.storage_temp)).setText(systemData.plenumTemp);
			        		((TextView)vi.findViewById(R.id.storage_temp)).setTextColor(StorageListActivity.this.getResources().getColor(systemData.plenumTempColor));
			        		((TextView)vi.findViewById(R.id.storage_tempsp)).setText(systemData.systemMonitorPlenumTempSetpoint + StorageListActivity.this.getResources().getString(R.string.units_degrees));
			        		// The value "dis" hides the humidity reading, slash and setpoint.
			        		// Otherwise they are made visible again, since a recycled row may have
			        		// hidden them.
			        		if (!systemData.plenumHumid.contentEquals("dis")) {
			        			((TextView)vi.findViewById(R.id.storage_humid)).setText(systemData.plenumHumid);
			        			((TextView)vi.findViewById(R.id.storage_humid)).setTextColor(StorageListActivity.this.getResources().getColor(systemData.plenumHumidColor));
			        			((TextView)vi.findViewById(R.id.storage_humidsp)).setText(systemData.systemMonitorPlenumHumidSetpoint + StorageListActivity.this.getResources().getString(R.string.units_percent));
				        		vi.findViewById(R.id.storage_humid).setVisibility(View.VISIBLE);
				        		vi.findViewById(R.id.storage_humid_slash).setVisibility(View.VISIBLE);
				        		vi.findViewById(R.id.storage_humidsp).setVisibility(View.VISIBLE);
			        		} else {
				        		vi.findViewById(R.id.storage_humid).setVisibility(View.GONE);
				        		vi.findViewById(R.id.storage_humid_slash).setVisibility(View.GONE);
				        		vi.findViewById(R.id.storage_humidsp).setVisibility(View.GONE);
			        		}
			        		
			        		// Debug builds mark a LOCAL connection with L and any other type with
			        		// R.
			        		if (Utility.DebugEnabled) {
			        			((TextView)vi.findViewById(R.id.storage_connection)).setText(storageInfo.getConnType()==StorageInformation.ConnectionType.LOCAL?"L":"R");
			        		}
			        		
			        		// Alternate the alarm icon with the mode icon while alarms are active
			        		if (systemData.alarmList!=null && systemData.alarmList.size()>0) {
			        			// The animation is stored on systemData and rebuilt only when the
			        			// mode image changes. Otherwise each getView call would restart
			        			// the blinking. Its two 500 ms frames give one alarm/mode cycle
			        			// per second, looping.
			        			if (systemData.alarmDraw==null || systemData.alarmDrawMode!=systemData.storageListModeImage) {
			        				systemData.alarmDraw= new AnimationDrawable();
			        				systemData.alarmDrawMode= systemData.storageListModeImage;
									systemData.alarmDraw.addFrame(context.getResources().getDrawable(R.drawable.alarm), 500);
									systemData.alarmDraw.addFrame(context.getResources().getDrawable(systemData.alarmDrawMode), 500);
					    			systemData.alarmDraw.setOneShot(false);
			        			}
			        			// Every view the row is drawn into, new or recycled, gets the
			        			// animation. The image is cleared so the animated background
			        			// shows through.
			        			storageModeImg.setImageDrawable(null);
								storageModeImg.setBackgroundDrawable(systemData.alarmDraw);
				    			if (!systemData.alarmDraw.isRunning()) {
				    				systemData.alarmDraw.start();
				    			}
			        		} else {
			            		// With no alarms, the plain mode image is shown and the background
			            		// is cleared with resource 0. The animation is stopped and
			            		// dropped, so a later alarm builds a new one.
			            		storageModeImg.setImageResource(systemData.storageListModeImage);
			        			storageModeImg.setBackgroundResource(0);
								if (systemData.alarmDraw!=null) {
									systemData.alarmDraw.stop();
			        				systemData.alarmDraw= null;
								}
			        		}
			        	}
					} else {
						// Error row for a null or FAILED storage, or one with a negative
						// authorization level.
						if (vi.getId() != R.id.storage_list_row_bad) {
							vi= inflator.inflate(R.layout.storage_list_row_bad, null);
						}
						if (storageInfo!=null) {
							((TextView)vi.findViewById(R.id.storage_name)).setText(storageInfo.getName());
						} else {
							((TextView)vi.findViewById(R.id.storage_name)).setText(R.string.default_storage);
						}
						// A FAILED connection shows the update error; otherwise the message comes
						// from the negative authorization level.
						if (storageInfo.getConnType() == StorageInformation.ConnectionType.FAILED) {
			        		((TextView)vi.findViewById(R.id.storage_error)).setText(R.string.storagelist_error_update);
						} else {
			        		

							int authLevel= storageInfo.getAuthorizationLevel();

							if (authLevel<0) {
								// Negative levels map to messages: -1 means a login is required,
								// -2 an incorrect password, and any other value such as -3 a
								// general error.
								switch (authLevel) {
								case -1:
				        			((TextView)vi.findViewById(R.id.storage_error)).setText(R.string.storagelist_error_login_required);
									break;
								case -2:
				        			((TextView)vi.findViewById(R.id.storage_error)).setText(R.string.storagelist_error_incorrect_password);
									break;
								default:
				        			((TextView)vi.findViewById(R.id.storage_error)).setText(R.string.storagelist_error_general);
								}
							}
			        		
						}
		        	}
	        	} catch (Exception e) {
		        		// An exception while filling the row is printed with the position and list
		        		// size, and the view is returned as it stands.
		        		System.out.println("Out of Bounds??? Position:"+position+" Size: "+adapterData.size());
	        	}
	        }

	        // With null or empty data the possibly recycled view is returned without being filled.
	        return vi;
		}
	} // class StorageListAdapter    

}
