/*
 * Keeps a local SQLite database with a storageList table of storage devices and an accounts table.
 * Its static helpers open that database and pass both the helper and the database to a
 * DataStorageInterface implementation, which does the actual reads and writes. The helper itself
 * defines the schema, rebuilds it on upgrade, and offers getColumnData for reading text columns
 * from a cursor without failing on a bad column. Each static helper builds its own DataStorage
 * from the given Context, so callers need no instance.
 */
package com.telrafen.agristar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DataStorage extends SQLiteOpenHelper {
	 public static final String DATABASE_NAME = "DataStorage";
	 
	 /**
	  * Column name shared by both tables for the text key kept next to the integer _ID primary
	  * key.
	  */
	 public static final String COLUMN_NAME_ENTRY_ID = "entryID";
	 
	 /**
	  * Raising this value makes onUpgrade run on the next open, which discards every stored row.
	  */
	 private static final int DATABASE_VERSION = 1;

	 public DataStorage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Every column except _ID is TEXT, so ports and addresses are stored as strings.
    	db.execSQL("CREATE TABLE " + "storageList" + " (" +
                   BaseColumns._ID + " INTEGER PRIMARY KEY," +
                   COLUMN_NAME_ENTRY_ID + " TEXT," +
                   "name" + " TEXT," +
                   "internalIP" + " TEXT," +
                   "externalIP" + " TEXT," + 
                   "port" + " TEXT," + 
                   "mac" + " TEXT," + 
                   "accountName" + " TEXT," + 
                   "updateType" + " TEXT" + 
                   ")");
    	
    	db.execSQL("CREATE TABLE " + "accounts" + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                COLUMN_NAME_ENTRY_ID + " TEXT," +
                "name" + " TEXT," +
                "password" + " TEXT" + 
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Discards the data and starts over
        if(oldVersion != newVersion) {        	
            // Both tables are dropped, so any version change loses all stored devices and
            // accounts. IF EXISTS keeps the drop from failing when a table is absent.
            db.execSQL("DROP TABLE IF EXISTS " + "storageList");
            db.execSQL("DROP TABLE IF EXISTS " + "accounts");
        }
        // Recreates the schema after the drops.
        onCreate(db);
    }
    
    public String getColumnData(Cursor cursor, String columnName) {
    	// Falls back to an empty string when the column can't be read.
    	return getColumnData(cursor, columnName, "");
    }
    
    /**
     * Any exception, such as an unknown column name or a cursor not positioned on a row, yields
     * defaultVal. Otherwise the cursor's string for that column is returned.
     */
    public String getColumnData(Cursor cursor, String columnName, String defaultVal) {
    	String returnStr;
    	
    	try {
			int index = cursor.getColumnIndexOrThrow(columnName);
			returnStr = cursor.getString(index);	
		} catch (Exception e) {
			returnStr = defaultVal;
		}
    	
    	return returnStr;
    }
    
    public static void readTableEntries(Context context, DataStorageInterface dataInterface) {
    	final DataStorage db = new DataStorage(context);
    	// Read access is enough here, while the remove and write helpers below ask for a writable
    	// database.
    	SQLiteDatabase dbObj = db.getReadableDatabase();
    	
    	dataInterface.readAllEntries(db, dbObj);
    	
    	return;
    }
    
    public static void removeTableEntry(Context context, DataStorageInterface dataInterface, String entryID) {
    	final DataStorage db = new DataStorage(context);
    	SQLiteDatabase dbObj = db.getWritableDatabase();
    	
    	dataInterface.removeEntry(db, dbObj, entryID);
    	
    	return;
    }
    
    public static void removeTableEntries(Context context, DataStorageInterface dataInterface) {
    	final DataStorage db = new DataStorage(context);
    	SQLiteDatabase dbObj = db.getWritableDatabase();
    	
    	dataInterface.removeAllEntries(db, dbObj);
    	
    	return;
    }
    
    /**
     * dataEntry is passed through untyped, and the implementation decides how to cast and store
     * it.
     */
    public static void writeTableEntry(Context context, DataStorageInterface dataInterface, Object dataEntry) {
    	final DataStorage db = new DataStorage(context);
    	SQLiteDatabase dbObj = db.getWritableDatabase();
    	
    	dataInterface.writeEntry(db, dbObj, dataEntry);
    	
    	return;
    }
    
    public static void writeTableEntries(Context context, DataStorageInterface dataInterface) {
    	final DataStorage db = new DataStorage(context);
    	SQLiteDatabase dbObj = db.getWritableDatabase();
    	
    	dataInterface.writeAllEntries(db, dbObj);
    	
    	return;
    }
}
