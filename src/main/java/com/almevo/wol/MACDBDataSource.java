/*
 * Looks up a MAC's vendor in a bundled table. open has MACDBSQLiteHelper copy the asset database
 * when it is missing or outdated, opens it, and stores in db a handle that getVendorInfo queries;
 * close releases the helper's handles.
 */
package com.almevo.wol;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

public class MACDBDataSource {
	public MACDBSQLiteHelper dbhelper;
	public SQLiteDatabase db;
	
	public MACDBDataSource(Context context) {
		dbhelper = new MACDBSQLiteHelper(context);
	}
	public boolean open() throws SQLiteException {
		boolean ret = false;
		// Returns false at once, with db left unset, if the copy fails; a failure in dbhelper.open
		// is only printed and does not change the result.
		try {
			dbhelper.createDataBase();
		} catch (IOException e) {
			return ret;
		}
		try {
			dbhelper.open();
		} catch(SQLiteException se) {
			se.printStackTrace();
		}
		try {
			db = dbhelper.getWritableDatabase();
			ret = true;
		} catch(SQLiteException  e) {
			ret = false;
		}
		return ret;
	}
	
	public void close() {
		dbhelper.close();
	}
	
	/**
	 * Returns the vendor of the first row whose mac prefix starts the given MAC, or null when none
	 * does.
	 */
	public String getVendorInfo(String mac) throws SQLiteException {
		String sql = "SELECT * FROM vendor_macs WHERE ? LIKE mac||'%' limit 1";
		Cursor c = db.rawQuery(sql, new String[] { mac });
		String ven = null;
		if (c != null) {
			if (c.moveToFirst()) {
				ven = c.getString(c.getColumnIndex("vendor"));
			}
			c.close();
		}
		return ven;
	}
}
