/*
 * Lets the user list, add, edit and delete stored accounts (a name and password each), keeping a
 * shared static name-keyed map in step with an SQLite table. The activity shows the map through a
 * list adapter and opens a dialog fragment to add or edit an account. That dialog can also be
 * started from other screens through the static showAccountDialog methods. The dialog, the delete
 * path and the adapter all read or change the same map. Each change is written to the database
 * through DataStorage, which calls back into the map's read, write and remove methods, and then
 * the list is rebuilt.
 */
package com.telrafen.agristar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class AccountSetupActivity extends AgristarActivity {
	
	/**
	 * Shared by every screen that opens the account dialog; entries are keyed by account name, so
	 * saving an existing name replaces its entry.
	 */
	public static AccountList accountList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The bundle carries the layout and title ids into the base class's onCreate, so a fresh
		// one is made when there is no saved state to put them in.
		if(savedInstanceState == null) savedInstanceState = new Bundle();
		try {
			savedInstanceState.putInt(AGRISTAR_LAYOUT, R.layout.activity_accountsetup);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		try {
			savedInstanceState.putInt(AGRISTAR_TITLE, R.string.accountsetup_title);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		
		// Views are looked up only after super.onCreate, which receives the layout id.
		ImageButton addBtn = (ImageButton)findViewById(R.id.accountSetupAddBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An empty name opens the dialog in add mode; the dialog does not block, so this
				// refresh runs before the user confirms and the real refresh happens in the
				// dialog's OK handler.
				showAccountDialog(getSupportFragmentManager(),"");
				updateAccountList();
			}
		});

		ListView lv = (ListView)findViewById(R.id.accountSetupListView);
	    lv.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v,
					final int position, long rowID) {
				// Use Utility.createAlert to show long-click options (Edit, Delete).
				Utility.createAlert(v.getContext(), R.string.accountsetup_dialog_title, R.string.blank, 
		                new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int arrayPos) {
		            // The option positions follow the order of R.array.account_setup_options: 0 is
		            // edit, 1 is delete.
		            switch(arrayPos) {
		            case 0:	// Edit account.
		                editAccountFromList(position);
		                break;
		            case 1:	// Delete account.
		                deleteAccountFromList(position);
		                break;            
		            }
		        }}, R.array.account_setup_options).show();
		        return true;	// Performed action within listener (return as handled).
			}
	    });
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the list each time the activity becomes visible, so changes made while it was
		// hidden show up.
		updateAccountList();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.titlemenu_name);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.titlebar_accountsetup_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
	    switch (item.getItemId()) {
			// About and Contact reuse the dialog fragments from StorageListActivity; any other
			// item goes to the base class.
			case R.id.titlemenu_about:
				// Show About dialog.
				StorageListActivity.AboutDialogFragment aboutDlg = StorageListActivity.AboutDialogFragment.newInstance();
				aboutDlg.show(getSupportFragmentManager(), "about");
				break;
			case R.id.titlemenu_help_contact:
				// Show Contact Us dialog.
				StorageListActivity.ContactDialogFragment contactDlg = StorageListActivity.ContactDialogFragment.newInstance();
				contactDlg.show(getSupportFragmentManager(), "contact");
				break;
			default:
				handled = super.onContextItemSelected(item);
	    }
	    return handled;
	}
	
	private void editAccountFromList(int position) {
		// Show Edit Account dialog.
		if(accountList.isEmpty() || position >= accountList.size()) return;
		final AccountInformation accountInfo = (AccountInformation)accountList.values().toArray()[position];
		// Passing the existing name makes the dialog lock the name field, so saving replaces this
		// account's entry under the same key.
		showAccountDialog(getSupportFragmentManager(),accountInfo.getName());
	}
	
	private void deleteAccountFromList(final int position) {
		// Delete the account if the user confirms.
		if(accountList.isEmpty() || position >= accountList.size()) return;
		// Nothing is removed until the user presses OK; Cancel passes a null listener, so it only
		// closes the alert.
		Utility.createAlert(AccountSetupActivity.this, R.string.accountsetup_dialog_title, R.string.accountsetup_prompt_removeaccount, R.string.ok, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				AccountInformation accountInfo = (AccountInformation)accountList.values().toArray()[position];
				// The database row is removed by name first, then the map entry, and then the list
				// is rebuilt so the positions match the map again.
				DataStorage.removeTableEntry(AccountSetupActivity.this,accountList,accountInfo.getName());
				accountList.remove(accountInfo.getName());
				updateAccountList();
			}
		}, R.string.cancel, null).show();
	}
	
	public static void showAccountDialog(FragmentManager fm, String account) {
	    // A storage position of -1 means the new account is not assigned to any storage entry.
	    showAccountDialog(fm,account,-1);
	}
	
	public static void showAccountDialog(FragmentManager fm, String account, int storagePosition) {
	    // Create a dialog and display it.
		DialogFragment newFragment = AccountDialogFragment.newInstance(account,storagePosition);
	    newFragment.show(fm, "dialog");
	}
	
	public void updateAccountList() {
		// Rebuild the list view from the current account list.
		ListView listView = (ListView)findViewById(R.id.accountSetupListView);
		// A new adapter is set on every refresh instead of notifying the old one, so each row is
		// read again from the map as it is now.
		listView.setAdapter(new AccountSetupListAdapter(this, accountList));
	}
	
	/**
	 * Holds one account's name and password; neither can change after construction, and copy makes
	 * a new holder with the same two strings.
	 */
	public static class AccountInformation {
		private String name;
		private String password;
		
		public AccountInformation(String accountName, String accountPass) {
			name = accountName;
			password = accountPass;
		}
		
		public String getName() {
			return name;
		}
		
		public String getPassword() {
			return password;
		}
		
		public AccountInformation copy() {
			AccountInformation newCopy = new AccountInformation(name,password);
			return newCopy;
		}
	}
	
	/**
	 * Acts as the in-memory account table and also as the DataStorage callback that maps accounts
	 * to and from SQLite rows.
	 */
	public static class AccountList extends HashMap<String,AccountInformation> implements DataStorageInterface {

		private static final long serialVersionUID = -1961254197841576041L;

		public static abstract class AccountEntry implements BaseColumns {
		    public static final String TABLE_NAME_ACCOUNTS = "accounts";
		    public static final String COLUMN_NAME_NAME = "name";
		    public static final String COLUMN_NAME_PASSWORD = "password";
		    public static final String COLUMN_NAME_ENTRY_ID = "entryID";
		    /**
		     * The entryID column holds the account name, the same value as the name column;
		     * removeEntry matches rows on it.
		     */
		    public static final String TABLE_CREATE =
		            "CREATE TABLE " + TABLE_NAME_ACCOUNTS + " (" +
		            AccountEntry._ID + " INTEGER PRIMARY KEY," +
		            AccountEntry.COLUMN_NAME_ENTRY_ID + " TEXT," +
		            AccountEntry.COLUMN_NAME_NAME + " TEXT," +
		            AccountEntry.COLUMN_NAME_PASSWORD + " TEXT)"; 
		    public static final String TABLE_DELETE =
		            "DROP TABLE IF EXISTS " + AccountEntry.TABLE_NAME_ACCOUNTS;
		}
		
		@Override
		public void readAllEntries(DataStorage dataStorage, SQLiteDatabase db) {
			// Column names to read from.
			String[] columnsToReturn = { AccountEntry.COLUMN_NAME_NAME,
					AccountEntry.COLUMN_NAME_PASSWORD,AccountEntry.COLUMN_NAME_ENTRY_ID };
			// Get the cursor to read the SQLite table with these values.
			Cursor c = db.query(AccountEntry.TABLE_NAME_ACCOUNTS,  // The table to query
			    columnsToReturn,                               // The columns to return.
			    null,                                // The columns for the WHERE clause.
			    null,                            // The values for the WHERE clause.
			    null,                                     // don't group the rows
			    null,                                     // don't filter by row groups
			    null                                 // The sort order
			    );
			// Rows are merged into the map without clearing it first; if two rows share a name,
			// the row read later replaces the earlier one.
			while(c.moveToNext()) {
				String accountName = dataStorage.getColumnData(c,AccountEntry.COLUMN_NAME_NAME);
				String accountPass = dataStorage.getColumnData(c,AccountEntry.COLUMN_NAME_PASSWORD);
				AccountInformation accountInfo = new AccountInformation(accountName,accountPass);
				this.put(accountName,accountInfo);
			}
			// The cursor is closed only after every row has been read.
			c.close();
		}

		@Override
		public void removeAllEntries(DataStorage dataStorage, SQLiteDatabase db) {
			// Deletes the database rows for every account now held in the map; the map itself is
			// left unchanged.
			for(AccountInformation info : values()) removeEntry(dataStorage,db,info.getName());
		}

		@Override
		public void removeEntry(DataStorage dataStorage, SQLiteDatabase db,	String entryID) {
			// Define 'where' part of query.
			String selection = AccountEntry.COLUMN_NAME_ENTRY_ID + " LIKE ?";
			// Specify arguments in placeholder order.
			String[] selectionArgs = { entryID };
			// Issue SQL statement.
			db.delete(AccountEntry.TABLE_NAME_ACCOUNTS, selection, selectionArgs);
		}

		@Override
		public void writeAllEntries(DataStorage dataStorage, SQLiteDatabase db) {
			// Inserts one row for each account in the map.
			for(AccountInformation info : values()) writeEntry(dataStorage,db,info);
		}

		@Override
		public void writeEntry(DataStorage dataStorage, SQLiteDatabase db, Object dataToWrite) {
			ContentValues values = new ContentValues();
			AccountInformation acctInfo = (AccountInformation)dataToWrite;
			// The name is written both as the entry id and as the name, so later deletes by name
			// find this row.
			values.put(AccountEntry.COLUMN_NAME_ENTRY_ID,acctInfo.getName());
			values.put(AccountEntry.COLUMN_NAME_NAME,acctInfo.getName());
			values.put(AccountEntry.COLUMN_NAME_PASSWORD,acctInfo.getPassword());
			// Insert the new row.
			db.insert(AccountEntry.TABLE_NAME_ACCOUNTS,"null",values);
		}
		
	}
	
	public static class AccountDialogFragment extends DialogFragment {
		private static final String ACCOUNT_NAME = "accountname";
		/**
		 * A caller that passes this value as the account name gets an empty, editable name field
		 * and may have the new account assigned to a storage entry.
		 */
		public static final String NEW_DEFINITION = "NEW_STORE_DEF";
		/**
		 * These two fields are set directly on the instance; only the account name goes into the
		 * arguments bundle.
		 */
		private boolean newDefinition = false;
		private int storagePosition = -1;

	    /**
	     * Create a new instance of AccountDialogFragment, providing the account name
	     * and storage position as arguments.
	     */
	    public static AccountDialogFragment newInstance(String accountName, int storagePosition) {
	        AccountDialogFragment frag = new AccountDialogFragment();
	        Bundle args = new Bundle();
	        // Example: newInstance(NEW_DEFINITION, 2) gives an empty name field and, on OK,
	        // assigns the account to storage position 2; newInstance("farm", -1) opens "farm" for
	        // editing.
	        if(accountName.equals(NEW_DEFINITION)) {
	        	frag.newDefinition = true;
	        	accountName = "";
	        }
	        frag.storagePosition = storagePosition;
	        args.putString(ACCOUNT_NAME, accountName);
	        frag.setArguments(args);
	        return frag;
	    }

	    @Override
	    public void onStart() {
	    	super.onStart();
	    	// We modify the dialog contents each time it has started again (including the first time).
	    	String accountName = getArguments().getString(ACCOUNT_NAME);
	    	// A non-empty name means edit mode: the name is shown but locked so its key cannot
	    	// change, and focus moves to the password field.
	    	if(accountName != null && !accountName.equals("")) {
	    		EditText accountField = ((EditText) getDialog().findViewById(R.id.accountSetupDialogAccountNameEditText));
	    		accountField.setText(accountName);
	    		accountField.setEnabled(false);
	    		accountField.setClickable(false);
	    		((EditText) getDialog().findViewById(R.id.accountSetupDialogPasswordEditText)).requestFocus();
	    	}		
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        // Get the layout inflater
	        LayoutInflater inflater = getActivity().getLayoutInflater();
	        builder.setView(inflater.inflate(R.layout.dialog_account_info, null))
	        // Add action buttons
	               .setTitle(R.string.app_name)
	               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // If the account name is empty, raise a warning dialog to that effect.
	                	   Editable accountEdit = ((EditText) getDialog().findViewById(R.id.accountSetupDialogAccountNameEditText)).getText();
	                	   Editable passEdit = ((EditText) getDialog().findViewById(R.id.accountSetupDialogPasswordEditText)).getText();
	                	   // The new or changed account is saved only when both fields have text
	                	   // objects and the name is not empty; an empty name shows an error alert
	                	   // instead.
	                	   if(accountEdit != null && passEdit != null) {
		                	   String account = accountEdit.toString();
		                	   if(account.equals("")) Utility.createAlert(getActivity(), R.string.accountsetup_dialog_title, R.string.accountsetup_error_name, R.string.ok, null).show();
		                	   else {
			                	   String pass = passEdit.toString();
			                	   AccountInformation accountInfo = new AccountInformation(account,pass);
			                	   // The map entry is updated before the database write, since
			                	   // DataStorage is handed this map along with the new entry.
			                	   accountList.put(account, accountInfo);
			                	   DataStorage.writeTableEntry(getActivity(), accountList, accountInfo);
			                	   // Only the account screen has a list to refresh; the same
			                	   // dialog can be hosted by other activities.
			                	   if(getActivity() instanceof AccountSetupActivity) ((AccountSetupActivity)getActivity()).updateAccountList();
			               		   // Assigning the account to storage only applies to a new
			               		   // account created from the storage screen with a valid
			               		   // position.
			               		   if(newDefinition && storagePosition>=0 && storagePosition<=StorageListActivity.mainStorageList.size()) {
			               			   try {
			               				       ((StorageSetupActivity)getActivity()).assignAccountToStorageFromList(storagePosition);
				               		   } catch(Exception ex) { }
			               		   }
		                	   }
	                	   }
	                   }
	               })
	               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       dialog.cancel();
	                   }
	               });      
	        return builder.create();
	    }    
	}
	
	/**
	 * Looks up each row by position in the map's value order on every call; a null map shows as an
	 * empty list.
	 */
	private class AccountSetupListAdapter extends BaseAdapter {
		
		private final Activity MyActivity;
		private final AccountList MyData;
		private LayoutInflater Inflater = null;
		
		public AccountSetupListAdapter(Activity activity, AccountList accounts) {
			MyActivity = activity;
			MyData = accounts;
			Inflater = (LayoutInflater)MyActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return MyData==null?0:MyData.size();
		}

		@Override
		public Object getItem(int position) {
			// An array of the values is built on each call, so the item at a given position
			// follows the map's iteration order at that moment.
			return MyData==null?null:MyData.values().toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, which is how the long-click and edit paths look up
			// accounts.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A recycled row view is reused when one is given; otherwise a new row is inflated.
			if(convertView == null)
			vi = Inflater.inflate(R.layout.account_setup_list_row, null);
			if(MyData!=null) {
				AccountInformation accountInfo = (AccountInformation)MyData.values().toArray()[position];
				TextView tv = (TextView)vi.findViewById(R.id.accountSetupName);
				tv.setText(accountInfo.getName());
			}
			return vi;
		}
		
	}

}
