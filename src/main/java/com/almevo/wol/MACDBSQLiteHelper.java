package com.almevo.wol;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt vendor MAC database copied from the app assets instead of one built by
 * onCreate.
 */
public class MACDBSQLiteHelper extends SQLiteOpenHelper {
		    
	private static String DB_PATH;
    private static String DB_NAME_INPUT = "vendormacs.jet";
    private static String DB_NAME = "vendormacs.db";
    private static final int DB_VERSION = 3;
    private static final String COL_ID = "_id";
    private static final String TABLE_VENDORMACS = "vendor_macs";
    private static final String COL_MAC = "mac";
    private static final String COL_VEN = "vendor";
    
    private SQLiteDatabase mDataBase;
    private final Context mContext;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public MACDBSQLiteHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            mContext = context;	
            String pkg_name = mContext.getResources().getString(R.string.pkg_name);
            // The path is built from the pkg_name string resource, which must equal the real
            // package name or the file is not found.
            DB_PATH = "/data/data/" + pkg_name + "/databases/";

    }	

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException {
    	boolean dbExist = checkDataBase();
    	if (!dbExist) {
        	this.getReadableDatabase();
    	    try {
    	    	copyDataBase();
    	    } catch (IOException e) {
        		// A failed copy is reported as the declared IOException, which the callers catch.
        		throw new IOException("Error copying database", e);
        	}
    		setDatabaseVersion();
    	} 
    }

    /**
     * Stamps the copied file so later checks see it as current; a failure is ignored and the next
     * start copies again.
     */
    private void setDatabaseVersion() {
		try {
			SQLiteDatabase dbload = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			dbload.setVersion(DB_VERSION);
			dbload.close();
		} catch (SQLiteException se) {
		}
    }
    
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	try {
    		checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    	} catch (SQLiteException se) {
    		checkDB = null;
    	}
    	boolean exists = true;
    	if (checkDB != null) {
    		boolean outdated = false;
    		if (checkDB.getVersion() < DB_VERSION) outdated = true;
    		checkDB.close();
    		if (outdated) {
	    		checkDB = null;
	    		mContext.deleteDatabase(DB_NAME);
	    		exists = false;
    		}
    	} else {
    		exists = false;
    	}
    	return exists;
    }
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering bytestream.
     * */
    private void copyDataBase() throws IOException{
    	//Open your local db as the input stream
    	InputStream myInput = mContext.getAssets().open(DB_NAME_INPUT);
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName, false);    	//transfer bytes from the inputfile to the outputfile
    	// Copies in 1 KB chunks until read reports end of stream.
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }

    /**
     * Opens the copied file read-only for lookups; getVendorInfo needs this to have succeeded. A
     * handle from an earlier open is closed first, so one close() releases it.
     */
    public void open() throws SQLiteException {
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
        if (mDataBase != null) mDataBase.close();
    	mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }
    @Override
    public synchronized void close() {
            if(mDataBase != null)
            		mDataBase.close();
            super.close();
    }

    @Override
	public void onCreate(SQLiteDatabase db) {}
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// An old file is deleted rather than migrated; createDataBase copies a fresh one.
    	mContext.deleteDatabase(DB_NAME);
    }
    /**
     * Only a 20-character "prefix/bits" string is shortened: bits/4 hex digits are kept, colons
     * passed through. E.g. "00:11:22:33:44:55/28" keeps 7 digits, giving "00:11:22:33:4". Other
     * input is returned unchanged.
     */
    public String simplifyMac(String mac) {
    	if(mac.length() == 20) {
    		String [] reg = mac.split("[/]");
    		if (reg.length == 2) {
    			int i = 0; 
    			int rem = Integer.parseInt(reg[1]) / 4; 
    			String smac = "";
    			while(rem > 0) {
    				smac += reg[0].charAt(i);
    				if(reg[0].charAt(i) != ':') { 
    					rem -= 1;
    				}
    				i++;
    			}
    			mac = smac;
    		}
    	}
    	return mac;
    }
    public synchronized String getVendorInfo(String mac) throws SQLiteException {
    	// Matches rows whose mac column is a prefix of the given address, so the stored prefix
    	// format must match the caller's.
    	String sql = "SELECT * FROM vendor_macs WHERE ? LIKE mac||'%'";
		Cursor c = mDataBase.rawQuery(sql, new String[] { mac });
		String ven = null;
		if (c != null) {
			if (c.moveToFirst()) {
				int idx = c.getColumnIndex("vendor");
				// Takes the first match only; null when none.
				ven = c.getString(idx).trim();
			}
			c.close();
		}
		return ven;
    }
}
