/*
 * Callbacks that DataStorage's static helpers invoke with an open helper and database, so each
 * data holder defines its own reading, removal and writing of rows.
 */
package com.telrafen.agristar;

import android.database.sqlite.SQLiteDatabase;

public interface DataStorageInterface {
	public void readAllEntries(DataStorage db, SQLiteDatabase dbObj);
	public void removeEntry(DataStorage db, SQLiteDatabase dbObj, String entryID);
	public void removeAllEntries(DataStorage db, SQLiteDatabase dbObj);
	public void writeEntry(DataStorage db, SQLiteDatabase dbObj, Object dataEntry);
	public void writeAllEntries(DataStorage db, SQLiteDatabase dbObj);
}
