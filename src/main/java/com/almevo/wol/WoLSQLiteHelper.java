/*
 * Creates and opens the SQLite database that stores saved computers. The constructor fixes the
 * database file and schema version. onCreate builds the table the first time the database is
 * opened. onUpgrade brings a version 1 or 2 database up to version 3.
 */
package com.almevo.wol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WoLSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_COMPUTERS = "Computers";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MAC = "mac";
	public static final String COLUMN_IP = "ip";
	public static final String COLUMN_PASS = "password";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PORT = "port";
	public static final String COLUMN_VENDOR = "vendor";

	private static final String DATABASE_NAME = "compdb.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, but
	 * onUpgrade only handles a move to exactly 3.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Name is the primary key, and its ON CONFLICT REPLACE clause makes an insert with a name
	 * already stored delete the old row and keep the new one. The port is kept as text.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_COMPUTERS + "(" 
			+ COLUMN_NAME + " text UNIQUE NOT NULL primary key, "
			+ COLUMN_MAC + " text not null, " 
			+ COLUMN_IP + " text not null, " 
			+ COLUMN_PORT + " text not null, " 
			+ COLUMN_PASS + " text, "
			+ COLUMN_VENDOR + " text, "
			+ "UNIQUE(" + COLUMN_NAME + ") ON CONFLICT REPLACE);";

	public WoLSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because of IF NOT EXISTS, running this on a database that already has the table does
		// nothing.
		db.execSQL(DATABASE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(WoLSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ".");

		// Version 3 added the vendor column, so every older database gets it; SQLiteOpenHelper
		// then records the new version.
		if (oldVersion < 3 && newVersion == 3) {
			// The new column is nullable because rows already stored before version 3 get no
			// vendor value.
			String sql = "ALTER TABLE " + TABLE_COMPUTERS + " ADD COLUMN " + COLUMN_VENDOR + " text";
			db.execSQL(sql);
			db.setVersion(newVersion);
		}
	}

}
