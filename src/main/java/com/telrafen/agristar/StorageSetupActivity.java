/*
 * Lets the user find, list and edit storage devices, and keeps them as rows of an SQLite table.
 * StorageList is a map from MAC address to StorageInformation that reads, writes and deletes its
 * own rows through the DataStorageInterface callbacks it implements. The screen itself works on
 * the shared StorageListActivity.mainStorageList. The find button checks an address and port and
 * passes them to DeviceDiscovery while a progress dialog is shown, and long presses and the
 * context menu assign accounts, switch updates or delete entries. Each change writes the affected
 * rows and then calls updateStorageSetupList to rebuild the list adapter.
 */
package com.telrafen.agristar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrafen.agristar.AccountSetupActivity.AccountInformation;
import com.telrafen.agristar.StorageInformation.UpdateType;
import com.telrafen.agristar.StorageListActivity.AboutDialogFragment;
import com.telrafen.agristar.StorageListActivity.ContactDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class StorageSetupActivity extends AgristarActivity {
	/**
	 * Passed to showDialog when discovery starts; onCreateDialog builds the progress dialog only
	 * for this id.
	 */
	public static final int SETUP_PROGRESS_DLG_ID = 3587;
	
	/**
	 * Keyed by MAC address: readAllEntries stores each row under its mac column, and removal and
	 * deletion look entries up by getMac().
	 */
	public static class StorageList extends HashMap<String, StorageInformation> implements DataStorageInterface {
	    private static final long serialVersionUID = 6987306784677705550L;
	    //internal update lock
	    private final Semaphore updateLock = new Semaphore(1);
	    
	    /**
	     * Table schema and column names for the storage rows; _ID comes from BaseColumns.
	     */
	    public static abstract class StorageEntry implements BaseColumns {
	        public static final String TABLE_NAME_STORAGE_LIST = "storageList";
	        public static final String COLUMN_NAME_NAME = "name";
	        public static final String COLUMN_NAME_INTERNAL_IP = "internalIP";
	        public static final String COLUMN_NAME_EXTERNAL_IP = "externalIP";
	        public static final String COLUMN_NAME_PORT = "port";
	        public static final String COLUMN_NAME_MAC = "mac";
	        public static final String COLUMN_NAME_ACCOUNTNAME = "accountName";
	        public static final String COLUMN_NAME_UPDATE_TYPE = "updateType";
	        
	        public static final String TABLE_CREATE =
	                "CREATE TABLE " + TABLE_NAME_STORAGE_LIST + " (" +
	                    _ID + " INTEGER PRIMARY KEY," +
	                    "entryID" + " TEXT," +
	                    COLUMN_NAME_NAME + " TEXT," +
	                    COLUMN_NAME_INTERNAL_IP + " TEXT," +
	                    COLUMN_NAME_EXTERNAL_IP + " TEXT," +
	                    COLUMN_NAME_PORT + " TEXT," +
	                    COLUMN_NAME_MAC + " TEXT," +
	                    COLUMN_NAME_ACCOUNTNAME + " TEXT," +
	                    COLUMN_NAME_UPDATE_TYPE + " TEXT)";
	                    
	        public static final String TABLE_DELETE =
	                "DROP TABLE IF EXISTS " + TABLE_NAME_STORAGE_LIST;
	    }
	    
	    /**
	     * The projection used by readAllEntries; values are fetched by column name through
	     * getColumnData, so their order here does not matter.
	     */
	    private static final String[] columnsToReturn = { 
	            StorageEntry.COLUMN_NAME_NAME, 
	            StorageEntry.COLUMN_NAME_UPDATE_TYPE, 
	            StorageEntry.COLUMN_NAME_INTERNAL_IP,
	            StorageEntry.COLUMN_NAME_PORT,
	            StorageEntry.COLUMN_NAME_EXTERNAL_IP, 
	            StorageEntry.COLUMN_NAME_MAC, 
	            StorageEntry.COLUMN_NAME_ACCOUNTNAME,
	            "entryID" };
	    
	    public Semaphore getUpdateLock() {
	    	return updateLock;
	    }
	    
	    /**
	     * Builds a new StorageList with the copy() of each StorageInformation under the same key,
	     * so edits to the copy's entries go through those copy() results rather than the map's own
	     * objects. The new list has its own update lock.
	     */
	    public StorageList copy() {
	    	StorageList listCopy = new StorageList();
	    	for (String listKey : keySet()) {
	    		listCopy.put(listKey, get(listKey).copy());
	    	}
	    	return listCopy;
    	}
	    
		@Override
		public void readAllEntries(DataStorage dataStorage, SQLiteDatabase db) {
			Cursor c = db.query(StorageEntry.TABLE_NAME_STORAGE_LIST, 
                    columnsToReturn, null, null, null, null, null);
            
            while (c.moveToNext()) {            	
                UpdateType updType;
                // The update type is stored as an ordinal string. Both a non-numeric value
                // (NumberFormatException) and an ordinal past the last constant (index out of
                // bounds) land in the catch and fall back to ENABLED.
                try {
                    updType = UpdateType.values()[Integer.parseInt(
                            dataStorage.getColumnData(c, 
                            		StorageEntry.COLUMN_NAME_UPDATE_TYPE, "1"))];
                }
                catch (Exception e) {
                    updType = UpdateType.ENABLED;
                }
                
                final String externalIp = dataStorage.getColumnData(c, 
                		StorageEntry.COLUMN_NAME_EXTERNAL_IP);
                final String internalIp = dataStorage.getColumnData(c, 
                		StorageEntry.COLUMN_NAME_INTERNAL_IP);
                final String port = dataStorage.getColumnData(c, 
                		StorageEntry.COLUMN_NAME_PORT);
                final String mac = dataStorage.getColumnData(c, 
                		StorageEntry.COLUMN_NAME_MAC);
                final String accountName = dataStorage.getColumnData(c, 
                		StorageEntry.COLUMN_NAME_ACCOUNTNAME);
                
                final StorageInformation storageInfo = 
                		new StorageInformation(
                        dataStorage.getColumnData(c, 
                        		StorageEntry.COLUMN_NAME_NAME), 
                        		internalIp, 
                        		externalIp, 
                        	    port, 
                        	    mac, 
                        	    updType);
                // The stored account name is used as a lookup key in the account list; only when
                // that account exists is its name set on the entry, so a name that no longer
                // matches any account is not carried over.
                AccountInformation accountInfo = null;
                if (AccountSetupActivity.accountList!=null) {
                	accountInfo = AccountSetupActivity.accountList.get(accountName);
	                if (accountInfo!=null) {
	    				storageInfo.setAccountName(accountInfo.getName());
	    			}
                }
                put(mac, storageInfo);
            }
            // Closed only after the loop ends normally.
            c.close();
		}

		@Override
		public void removeAllEntries(final DataStorage dataStorage, 
				final SQLiteDatabase db) {
			for (StorageInformation storage : this.values()) {
				this.removeEntry(
						dataStorage, 
						db, 
						storage.getMac());
			}
		}

		@Override
		public void removeEntry(
				final DataStorage dataStorage, 
				final SQLiteDatabase db, 
				final String entryID) {
			// Define 'where' part of query.
            final String selection = "entryID" +
            		" LIKE ?";
            // Specify arguments in placeholder order.
            final String[] selectionArgs = { entryID };
                    
            
            db.delete(
            		StorageEntry.TABLE_NAME_STORAGE_LIST, 
            		selection, 
            		selectionArgs);
		}

		@Override
		public void writeAllEntries(final DataStorage dataStorage,
				final SQLiteDatabase db) {
			for (StorageInformation storage : this.values()) {
				this.writeEntry(
						dataStorage, 
						db, 
						storage);
			}
			
		}

		@Override
		public void writeEntry(final DataStorage dataStorage,
				final SQLiteDatabase db, Object dataToWrite) {
			ContentValues values = new ContentValues();
			StorageInformation storageInfo = (StorageInformation)dataToWrite;
			values.put("entryID", storageInfo.getMac());
			values.put(StorageEntry.COLUMN_NAME_NAME, storageInfo.getName());
			values.put(StorageEntry.COLUMN_NAME_EXTERNAL_IP, storageInfo.getExternalIp());
			values.put(StorageEntry.COLUMN_NAME_PORT, storageInfo.getPort());
			values.put(StorageEntry.COLUMN_NAME_INTERNAL_IP, storageInfo.getInternalIp());
			values.put(StorageEntry.COLUMN_NAME_MAC, storageInfo.getMac());
			values.put(StorageEntry.COLUMN_NAME_ACCOUNTNAME, storageInfo.getAccountName());
			values.put(StorageEntry.COLUMN_NAME_UPDATE_TYPE, "" + 
					storageInfo.getUpdateType().ordinal());
			
			// Insert the new row, returning the primary key value of the new row
			db.insert(StorageEntry.TABLE_NAME_STORAGE_LIST, "null", values);
		}
	}
	
	/**
	 * Shows StorageList values in the map's iteration order; the click handlers index
	 * mainStorageList.values() the same way, so positions line up while the adapter is built on
	 * that same map and it is not changed in between.
	 */
	private class StorageSetupListAdapter extends BaseAdapter {
	    private final Activity MyActivity;
	    private final StorageList MyData;  
	    private LayoutInflater Inflater=null;
	    
	    public StorageSetupListAdapter(
	    		final Activity activity, 
	    		final StorageList storageSetupIps) {
	        MyActivity = activity;
	        MyData = storageSetupIps;
	        Inflater = (LayoutInflater)MyActivity.
	        		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public int getCount() {
	        // A null list gives an empty view rather than an exception.
	        return MyData == null ? 0 : MyData.size();
	    }

	    /**
	     * Copies the values to an array on every call to reach the given position, so each lookup
	     * costs time in proportion to the list size.
	     */
	    public Object getItem(final int position) {
	        return MyData == null ? 
	        		null : MyData.values().toArray()[position];
	    }

	    public long getItemId(final int position) {
	        // The row position doubles as the id; entries have no numeric key of their own.
	        return position;
	    }
	    
	    public View getView(
	    		final int position, 
	    		final View convertView, 
	    		final ViewGroup parent) {
	        // Reuses a recycled row when the ListView supplies one, and inflates a new row only
	        // when it does not.
	        View vi = convertView;
	        if (convertView == null) {
	            vi = Inflater.inflate(R.layout.storage_setup_list_row, null);
	        }

	        if (MyData != null) {
		        final StorageInformation storageInfo = 
		        		(StorageInformation)MyData.values().
		        		toArray()[position];
		        
		        // Setting all values in listview
		        ((TextView) vi.findViewById(R.id.storageSetupName)).
		        	setText(storageInfo.getName());
		        ((TextView) vi.findViewById(R.id.storageSetupInternalIP)).
	        		setText(storageInfo.getInternalIp());
		        ((TextView) vi.findViewById(R.id.storageSetupInternalPort)).
	        		setText("(" + storageInfo.getPort() + ")");
		        ((TextView) vi.findViewById(R.id.storageSetupExternalIP)).
	        		setText(storageInfo.getExternalIp());
		        ((TextView) vi.findViewById(R.id.storageSetupExternalPort)).
	        		setText("(" + storageInfo.getPort() + ")");
		        
		        // A row shows the secure icon and the account name only when the name is non-empty
		        // and still present in the account list; otherwise it shows the unassigned text
		        // with the partial-secure icon.
		        if (storageInfo.getAccountName().
		        		equals("")==false && 
		        		AccountSetupActivity.accountList.get(storageInfo.getAccountName())!=null) {
		        	((TextView) vi.findViewById(R.id.storageSetupAuthAccount)).
	        			setText(storageInfo.getAccountName());
		        	((ImageView) vi.findViewById(R.id.storageSetupAuthImg)).
	        			setImageResource(android.R.drawable.ic_secure);
		        }
		        else {
		        	((TextView) vi.findViewById(R.id.storageSetupAuthAccount)).
	        			setText(R.string.accountsetup_activity_accountname_unassigned);
		        	((ImageView) vi.findViewById(R.id.storageSetupAuthImg)).
	        			setImageResource(android.R.drawable.ic_partial_secure);
		        }
		        
		        ((TextView) vi.findViewById(R.id.storageSetupUpdate)).
	        		setText(storageInfo.getUpdateType().toString());
	        }
	        
	        return vi;
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A fresh start passes null, so a new Bundle is made to carry the layout and title ids.
		if (savedInstanceState==null) {
			savedInstanceState = new Bundle();
		}
		
		try {
			// The layout and title ids are placed in the bundle under the base class keys before
			// super.onCreate runs, so the base class receives them with the bundle.
			savedInstanceState.putInt(AGRISTAR_LAYOUT, R.layout.activity_storagesetup);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			savedInstanceState.putInt(AGRISTAR_TITLE, R.string.storagesetup_title);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		super.onCreate(savedInstanceState);
		
		((EditText)findViewById(R.id.storageSetupIpEditText)).setText("");
		
		final ImageButton findIpButton = 
				(ImageButton)findViewById(R.id.storageSetupFindImageButton);

		findIpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ipText = 
						(EditText)findViewById(R.id.storageSetupIpEditText);
				EditText portText = 
						(EditText)findViewById(R.id.storageSetupPortEditText);
				final String ipTextStr = ipText.getText().toString();
				final String portTextStr = portText.getText().toString();
				
				// Both fields must be filled before any parsing; an empty one shows an alert and
				// stops.
				if (ipTextStr.equals("") || portTextStr.equals("")) {
					Utility.createAlert(
    						v.getContext(), 
    						R.string.storagesetup_dialog_title, 
    						R.string.storagesetup_error_emptyvalue, 
    						R.string.ok, 
    						null).
    						show();
					return;
				}
				
				//validate port
				int portNum;
				try {
					portNum = Integer.parseInt(portTextStr);
				}
				catch (NumberFormatException ex) {
					// A port that is not a number becomes -1, so the range check below rejects it
					// with the same alert as an out-of-range value.
					portNum = -1;
				}
			    // Accepts 1 to 65535 only: "8080" passes, while "0", "70000" and "abc" (turned
			    // into -1) are rejected. The address text itself is not checked here.
			    if (portNum < 1 || portNum > 65535) {
			    	Utility.createAlert(
    						v.getContext(), 
    						R.string.storagesetup_dialog_title, 
    						R.string.storagesetup_error_portvalidation, 
    						R.string.ok, 
    						null).
    						show();
    				return;
			    }

			    //look for the storage device at the given address
				final DeviceDiscovery deviceDisc = 
						new DeviceDiscovery((StorageSetupActivity) v.getContext());
		
				// The scan request holds only the typed address and port string; DeviceDiscovery
				// receives it through execute.
				StorageInformation scanData = 
						new StorageInformation(
								ipTextStr, 
								portTextStr);
				// The view's context is cast to this activity both to start discovery and to show
				// the progress dialog, so the button must belong to this activity.
				deviceDisc.execute(scanData);
				((StorageSetupActivity) v.getContext()).showDialog(SETUP_PROGRESS_DLG_ID);
			}
		});
        
        ListView listView = 
        		(ListView)findViewById(R.id.storageSetupListView);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> l, 
					View v, 
					int position, 
					long id) {
				// Picks the entry by position in mainStorageList's iteration order, the same order
				// the adapter used for the row, and copies its external address and port into the
				// input fields for another search.
				final StorageInformation storageInfo = 
						(StorageInformation)StorageListActivity.mainStorageList.
						values().toArray()[position];
				EditText ipText = (EditText)findViewById(R.id.storageSetupIpEditText);
				ipText.setText(storageInfo.getExternalIp());
				EditText portText = (EditText)findViewById(R.id.storageSetupPortEditText);
				portText.setText(storageInfo.getPort());
			}
		});
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        	@Override
			public boolean onItemLongClick(
					AdapterView<?> l, 
					View v, 
					final int position, 
					long id) {
						// The option array order must match the switch below: index 0 assigns an
						// account, 1 and 2 turn updates on or off, 3 deletes; any other index does
						// nothing.
						Utility.createAlert(
								v.getContext(), 
								R.string.storagesetup_dialog_title, 
								R.string.blank, 
								new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick(DialogInterface dialog, int which) {
										 switch(which){
										 case 0://assign account
											 assignAccountToStorageFromList(position);
											 break;
										 case 1://turn update on
											 editStorageUpdateTypeFromList(UpdateType.ENABLED, position);
											 break;
										 case 2://turn update off
											 editStorageUpdateTypeFromList(UpdateType.DISABLED, position);
											 break;
										 case 3://delete
											 deleteStorageFromList(position);
											 break;
										 default:
											 break;
									 }
								 }
								},R.array.storage_setup_options).show();
						// Returning true consumes the long press, so no ordinary item click
						// follows it.
						return true;
					}
		});
        
        //build/show storages found list here
        updateStorageSetupList();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	 
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only the discovery progress id yields a dialog; any other id returns null.
		switch (id) {
		case SETUP_PROGRESS_DLG_ID:
			dialog = new ProgressDialog(this);
			// The back key does not close it; it stays up until something in code dismisses it.
			dialog.setCancelable(false);
			((ProgressDialog)dialog).
				setMessage("Discovering Devices");
			break;
		default:
			break;
		}
		
		return dialog;
	}
	
	@Override
	public void onCreateContextMenu(
			ContextMenu aMenu, 
			View aView, 
			ContextMenu.ContextMenuInfo aMenuInfo) {
		// Inflates the title-bar menu that onContextItemSelected handles.
		super.onCreateContextMenu(aMenu, aView, aMenuInfo);
		aMenu.setHeaderTitle(R.string.titlemenu_name);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.titlebar_storagesetup_menu, aMenu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean handled = false;
		
		switch (aItem.getItemId()) {
			case R.id.titlemenu_accountsetup:
				Intent startIntent = new Intent().setClass(this, AccountSetupActivity.class);
				startActivity(startIntent);
				handled = true;
				break;
			case R.id.titlemenu_storageclear:
				Utility.createAlert(
						this, 
						R.string.storagesetup_dialog_title, 
						R.string.storagesetup_prompt_removestorages, 
						R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								StorageSetupActivity.this.
										deleteAllStoragesFromList();
							}
						},
						R.string.cancel,
						null).
						show();
				handled = true;
				break;
			case R.id.titlemenu_preferences:
				Intent startIntent2 = new Intent("com.telrafen.agristar.PREFS");
				startActivity(startIntent2);
				handled = true;
				break;
			case R.id.titlemenu_help_contact:
				ContactDialogFragment contactDlg = 
						ContactDialogFragment.newInstance();
				contactDlg.show(
						getSupportFragmentManager(), 
						"contact");
				handled = true;
				break;
			case R.id.titlemenu_about:
				AboutDialogFragment aboutDlg = 
						AboutDialogFragment.newInstance();
				aboutDlg.show(
						getSupportFragmentManager(), 
						"about");
				handled = true;
				break;
			// Assignment runs in two dialogs: first choose one account, then tick the storages
			// that should get it. With no accounts at all, an alert is shown instead.
			case R.id.titlemenu_assignaccounts:
				if (AccountSetupActivity.accountList==null || AccountSetupActivity.accountList.isEmpty()) {
					Utility.createAlert(
							StorageSetupActivity.this, 
							R.string.storagesetup_dialog_title, 
							R.string.accountsetup_error_noaccounts, 
							R.string.ok, 
							null).
						show();
					handled = true;
					break;
				}
				
				final ArrayList<String> accounts = new ArrayList<String>();
				accounts.addAll(AccountSetupActivity.accountList.keySet());
				Utility.createAlert(
						StorageSetupActivity.this, 
						R.string.storagesetup_prompt_assignaccount, 
						accounts, 
						new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int selectedAccountIdx) {
						 final String accountName = accounts.get(selectedAccountIdx);
						 final ArrayList<String> storages = new ArrayList<String>();
						 
						 // Storage names are listed in mainStorageList's iteration order, so a
						 // checked position maps back to the entry at the same index of values().
						 for (StorageInformation storage : StorageListActivity.mainStorageList.values()) {
							 storages.add(storage.getName());
						 }
						 
						 Utility.createAlert(
								StorageSetupActivity.this, 
								getResources().getString(R.string.storagesetup_prompt_assignstorages) + 
								 accountName, 
								R.string.ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										 // Selections are read from the dialog's list view when OK
										 // is pressed, which is why the multi-choice listener
										 // below does nothing. Positions that were checked and
										 // then unchecked stay in the array with false, hence the
										 // value test.
										 final SparseBooleanArray sBoolArray = 
												((AlertDialog)dialog).
												 getListView().
												 getCheckedItemPositions();
										 boolean listChanged = false;
										 for (int i=0; i<sBoolArray.size(); i++) {
											 // keys are the checked list positions
											 if (sBoolArray.valueAt(i)==true) {
												 ((StorageInformation)StorageListActivity.mainStorageList.
														values().toArray()[sBoolArray.keyAt(i)]).setAccountName(accountName);
												 listChanged = true;
											 }
										 }
										 
										 // All entries are written once, and the list is rebuilt,
										 // only when at least one storage received the account.
										 if (listChanged) {
											 DataStorage.
											 				writeTableEntries(
											 						StorageSetupActivity.this, 
											 						StorageListActivity.mainStorageList);
											 updateStorageSetupList();
										 }
									}
								},
								R.string.cancel,
								null,
								storages,
								new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which, boolean isChecked) {}
								}).
								show();
					 	}
					}).show();
					handled = true;
					break;
			default:
				// Items not handled here go to the base class, whose result is returned.
				handled = super.onContextItemSelected(aItem);
				break;
		}
		
		return handled;
	}
	
	public void assignAccountToStorageFromList(final int position) {
		//send up confirmation to select or enter account for selected storage
		if (StorageListActivity.mainStorageList.size()>position) {
			final ArrayList<String> accounts = new ArrayList<String>();
			// Slot 0 of the choices is the "new account" option, so the existing accounts start at
			// index 1.
			accounts.add(getResources().getString(R.string.accountsetup_dialog_new));
			accounts.addAll(AccountSetupActivity.accountList.keySet());
			Utility.createAlert(
					this, 
					R.string.accountsetup_dialog_title, 
					accounts, 
					new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 StorageInformation storageInfo = (StorageInformation)StorageListActivity.mainStorageList.
							 				values().toArray()[position];
					 switch(which){
						 case 0://new (add a new account)
							 AccountSetupActivity.
							 	showAccountDialog(getSupportFragmentManager(), 
										AccountSetupActivity.AccountDialogFragment.NEW_DEFINITION, 
										position);
							 break;
						 default:
							 // Because of the extra first option, the chosen account is
							 // values()[which-1]: which=2 picks the second account. Labels come
							 // from keySet() and the account from values(), so the match depends
							 // on both views iterating in the same order.
							 if (AccountSetupActivity.accountList.size()>(which-1)) {
								 AccountSetupActivity.
								 			AccountInformation accountInfo = 
								 			(AccountInformation)AccountSetupActivity.accountList.values().toArray()[which-1];
								 storageInfo.setAccountName(accountInfo.getName());
								 DataStorage.
								 				writeTableEntry(
								 						StorageSetupActivity.this, 
								 						StorageListActivity.mainStorageList, 
								 						storageInfo);
								 updateStorageSetupList();
							 }
							 break;
					 }
				}
			}).show();
		}
		else {
			Toast.makeText(this, R.string.storagesetup_error_accountassign, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Checks that the position lies inside the list, sets the new update type, writes just that
	 * entry and rebuilds the list.
	 */
	private void editStorageUpdateTypeFromList(UpdateType updType, int position) {
		if (!StorageListActivity.mainStorageList.isEmpty() && 
				position>=0 && 
				position<StorageListActivity.mainStorageList.size()) {
			final StorageInformation storageInfo = 
					(StorageInformation)StorageListActivity.mainStorageList.
					values().toArray()[position];
			storageInfo.setUpdateType(updType);
			DataStorage.
							writeTableEntry(
									this, 
									StorageListActivity.mainStorageList, 
									storageInfo);
			updateStorageSetupList();
		}
	}
	
	/**
	 * Asks for confirmation first; the entry is looked up by position only when OK is pressed, so
	 * the list must still match that position then.
	 */
	private void deleteStorageFromList(final int thePosition) {
		if (!StorageListActivity.mainStorageList.isEmpty()) {
			Utility.createAlert(
					this, 
					R.string.storagesetup_dialog_title, 
					R.string.storagesetup_prompt_removestorage, 
					R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							StorageInformation storageInfo = 
									 (StorageInformation)StorageListActivity.mainStorageList.
									 values().toArray()[thePosition];
							// The row is deleted by MAC, and the map entry is then removed under
							// the same key so the map and the table stay in step.
							DataStorage.
												removeTableEntry(
										 				StorageSetupActivity.this, 
										 				StorageListActivity.mainStorageList, 
										 				storageInfo.getMac());
							StorageListActivity.mainStorageList.
										remove(storageInfo.getMac());
							updateStorageSetupList();
						}
					},
					R.string.cancel,
					null).
					show();
		}
	}
	
	private void deleteAllStoragesFromList() {
		if (!StorageListActivity.mainStorageList.isEmpty()) {
					// The map is handed to removeTableEntries while still filled, since
					// removeAllEntries picks the rows to delete from its values; it is cleared
					// only afterwards.
					DataStorage.
								removeTableEntries(
										this, 
										StorageListActivity.mainStorageList);
					StorageListActivity.mainStorageList.
								clear();
					updateStorageSetupList();
		}
	}
	
	/**
	 * Builds a new adapter on mainStorageList on every call, so every row is redrawn from the
	 * current map contents.
	 */
	public void updateStorageSetupList() {
		ListView listView = 
        		(ListView)findViewById(R.id.storageSetupListView);

		listView.setAdapter(new StorageSetupListAdapter(this, StorageListActivity.mainStorageList));
	}
}
