/*
 * Stores computer records in an SQLite table named Computers and maps its rows to Computer
 * objects. The helper is created in the constructor, but db is only set by open(), so open() must
 * run before any data method. Rows are looked up, updated and deleted by name, and addComputer
 * refuses to insert a name that already exists. Each read method runs one query, copies every
 * column into a new Computer and closes the cursor before returning.
 */
package com.almevo.wol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class DataSource {

	/**
	 * Null until open() runs; every data method uses it directly, so calling one first throws a
	 * NullPointerException.
	 */
	public SQLiteDatabase db;
	public WoLSQLiteHelper dbhelper;
	
	/**
	 * Only builds the helper; no database connection is made here.
	 */
	public DataSource(Context context) {
		this.dbhelper = new WoLSQLiteHelper(context);
	}
	
	/**
	 * The helper creates or upgrades the database file when needed before handing back a writable
	 * connection.
	 */
	public void open() throws SQLException {
		this.db = this.dbhelper.getWritableDatabase();
	}
	
	/**
	 * Closing the helper also closes the connection it handed out, so open() must run again before
	 * more queries.
	 */
	public void close() {
		this.dbhelper.close();
	}
	
	// ####################################################################################
	// ####################################################################################
	// ####################################################################################
	// ####################### PROTECTED DATA MANIPULATION METHODS ########################
	// ####################################################################################
	// ####################################################################################
	// ####################################################################################
	protected Boolean nameExists(String name) {
		// moveToFirst returns true only when the query yields at least one row, so finding a row
		// is the answer; the cursor is closed before returning.
		Cursor c = db.query(
				"Computers",
				null,
				"name=?",
				new String[] { name },
				null, null, null);
		
	    Boolean exists = c.moveToFirst();
	    c.close();
	    return exists;
	}
	
	/**
	 * Keeps names unique: when a row with this name already exists it returns false and writes
	 * nothing; otherwise it inserts the record and returns true.
	 */
	protected Boolean addComputer(Computer cmp) {
		Cursor c = db.query(
				"Computers",
				null,
				"name=?",
				new String[] { cmp.getName() },
				null, null, null);
		if (c.moveToFirst()) {
			// TODO
			// $name exists, do not insert record, do something to notify user
			c.close();
			return false;
		}
		c.close();
		
		// Each Computer property goes into the column of the same name; mac, ip, port, password
		// and vendor are not checked for uniqueness.
		ContentValues values = new ContentValues();
		values.put("name", cmp.getName());
		values.put("mac", cmp.getMac());
		values.put("ip", cmp.getIp());
		values.put("port", cmp.getPort());
		values.put("password", cmp.getPass());
		values.put("vendor", cmp.getVendor());
		// name does not exist, create new record
		db.insert("Computers", null, values);
		return true;
	}
	
	public ArrayList<String> showCreate() {
		ArrayList<String> s = new ArrayList<String>();
		return s;
	}
	
	// ####################################################################################
	// ####################################################################################
	// ####################################################################################
	// ######################### PUBLIC DATA MANIPULATION METHODS #########################
	// ####################################################################################
	// ####################################################################################
	// ####################################################################################
	public Computer getFirst() {
		// Returns null if the table is empty. Only name, mac, ip and port are filled in; password
		// and vendor stay unset.
		Computer cmp = new Computer();
		// The query has no ORDER BY, so the row returned is just the first one SQLite produces.
		Cursor c = db.rawQuery("SELECT * from Computers", null);
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		cmp.setName(c.getString(c.getColumnIndex("name")));
		cmp.setMac(c.getString(c.getColumnIndex("mac")));
		cmp.setIp(c.getString(c.getColumnIndex("ip")));
		cmp.setPort(c.getString(c.getColumnIndex("port")));
		c.close();
		return cmp;
	}
	
	/**
	 * Returns null when no row has this name. With duplicate names the first row wins.
	 */
	public Computer getComputerByName(String name) {
		Cursor c = db.query(
				"Computers",
				null,
				"name=?",
				new String[] { name },
				null, null, null);
		
		Computer computer = null;
		
		// With no match moveToFirst is false, computer stays null and the caller gets null.
		if (c != null && c.moveToFirst()){
			computer = new Computer();
			computer.setName(c.getString(c.getColumnIndex("name")));
			computer.setMac(c.getString(c.getColumnIndex("mac")));
			computer.setIp(c.getString(c.getColumnIndex("ip")));
			computer.setPort(c.getString(c.getColumnIndex("port")));
			computer.setPass(c.getString(c.getColumnIndex("password")));
			computer.setVendor(c.getString(c.getColumnIndex("vendor")));
		}
		c.close();
		
		return computer;
	}
	
	/**
	 * Sorting uses the name column's collation; under SQLite's default binary collation "Zed"
	 * comes before "alpha".
	 */
	public ArrayList<Computer> allSortedByName() {
		ArrayList<Computer> comps = new ArrayList<Computer>();
		Cursor c = db.rawQuery("SELECT * from Computers ORDER BY name", null);
		
		if (c != null  && c.moveToFirst()) {
			do {
				Computer cmp = new Computer();
				cmp.setName(c.getString(c.getColumnIndex("name")));
				cmp.setMac(c.getString(c.getColumnIndex("mac")));
				cmp.setIp(c.getString(c.getColumnIndex("ip")));
				cmp.setPort(c.getString(c.getColumnIndex("port")));
				cmp.setPass(c.getString(c.getColumnIndex("password")));
				cmp.setVendor(c.getString(c.getColumnIndex("vendor")));
				comps.add(cmp);
			} while (c.moveToNext());
		}
		c.close();
		return comps;
	}
	
	public ArrayList<Computer> allSortedByIp() {
        ArrayList<Computer> comps = new ArrayList<Computer>();
        Cursor c = db.rawQuery("SELECT * from Computers", null);
 
        if (c != null && c.moveToFirst()) {
            do {
                Computer cmp = new Computer();
                cmp.setName(c.getString(c.getColumnIndex("name")));
                cmp.setMac(c.getString(c.getColumnIndex("mac")));
                cmp.setIp(c.getString(c.getColumnIndex("ip")));
                cmp.setPort(c.getString(c.getColumnIndex("port")));
                cmp.setPass(c.getString(c.getColumnIndex("password")));
                cmp.setVendor(c.getString(c.getColumnIndex("vendor")));
                comps.add(cmp);
            } while (c.moveToNext());
        }
        c.close();
        return Utils.sortCompArrayIp(comps);
	}
	
	/**
	 * The mac values are compared as text, character by character.
	 */
	public ArrayList<Computer> allSortedByMac() {
		ArrayList<Computer> comps = new ArrayList<Computer>();
		Cursor c = db.rawQuery("SELECT * from Computers ORDER BY mac", null);
		
		if (c != null  && c.moveToFirst()) {
			do {
				Computer cmp = new Computer();
				cmp.setName(c.getString(c.getColumnIndex("name")));
				cmp.setMac(c.getString(c.getColumnIndex("mac")));
				cmp.setIp(c.getString(c.getColumnIndex("ip")));
				cmp.setPort(c.getString(c.getColumnIndex("port")));
				cmp.setPass(c.getString(c.getColumnIndex("password")));
				cmp.setVendor(c.getString(c.getColumnIndex("vendor")));
				comps.add(cmp);
			} while (c.moveToNext());
		}
		c.close();
		return comps;
	}
	
	/**
	 * Returns an empty list, never null, when the table has no rows.
	 */
	public ArrayList<Computer> allComputers() {
		ArrayList<Computer> comps = new ArrayList<Computer>();
		Cursor c = db.rawQuery("SELECT * from Computers", null);
		
		// TODO see if moveToFirst returns false if there was no selected record, should be if no records found selected
		if (c != null  && c.moveToFirst()) {
		do {
			Computer cmp = new Computer();
			cmp.setName(c.getString(c.getColumnIndex("name")));
			cmp.setMac(c.getString(c.getColumnIndex("mac")));
			cmp.setIp(c.getString(c.getColumnIndex("ip")));
			cmp.setPort(c.getString(c.getColumnIndex("port")));
			cmp.setPass(c.getString(c.getColumnIndex("password")));
			cmp.setVendor(c.getString(c.getColumnIndex("vendor")));
			comps.add(cmp);
		} while (c.moveToNext());
		}
		c.close();
		return comps;
	}
	
	/**
	 * Matches substrings anywhere in name, ip or mac: s = "192.168" becomes "%192.168%". SQLite's
	 * LIKE ignores ASCII case, and any % or _ typed in s also acts as a wildcard. The distinct
	 * flag removes rows that are identical in all six columns.
	 */
	public ArrayList<Computer> search(String s) {
		ArrayList<Computer> comps = new ArrayList<Computer>();
		// search term is bound as an argument, not concatenated into the SQL
		String pattern = "%" + s + "%";
		// Joined with "name", this gives three placeholders, and each one is bound to the same
		// pattern.
		String extraArgs = " LIKE ? OR ip LIKE ? OR mac LIKE ?";
		Cursor c = this.db.query(
				true,  // distinct
				"Computers",  // table
				new String[] {"name",
						"mac",
						"ip",
						"port",
						"password",
						"vendor"},  // columns
				"name" + extraArgs,  // selection
				new String[] { pattern, pattern, pattern },  // selectionArgs
				null,  // groupBy
				null,  // having
				null,  // orderBy
				null   // limit
			);
		// TODO see if moveToFirst returns false if there was no selected record, should be if no records found selected
		if (c != null  && c.moveToFirst()) {
		do {
			Computer cmp = new Computer();
			cmp.setName(c.getString(c.getColumnIndex("name")));
			cmp.setMac(c.getString(c.getColumnIndex("mac")));
			cmp.setIp(c.getString(c.getColumnIndex("ip")));
			cmp.setPort(c.getString(c.getColumnIndex("port")));
			cmp.setPass(c.getString(c.getColumnIndex("password")));
			cmp.setVendor(c.getString(c.getColumnIndex("vendor")));
			comps.add(cmp);
		} while (c.moveToNext());
		}
		
		c.close();
		return comps;
	}
	
	/**
	 * Deletes every row, but the Computers table itself stays in place.
	 */
	public void dropTable() {
		this.db.delete("Computers", null, null);
	}
	
	/**
	 * Deletes every row with this exact name; if no row matches, nothing changes. The compiled
	 * statement is closed after it runs.
	 */
	public void removeComputer(String name) {
		// TODO maybe move these to class statics?
		String sql = "DELETE FROM Computers WHERE name=?";
		SQLiteStatement stmt = this.db.compileStatement(sql);
		stmt.bindString(1, name);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Same delete as the String overload, keyed on the computer's name.
	 */
	public void removeComputer(Computer c) {
		// TODO maybe move these to class statics?
		String sql = "DELETE FROM Computers WHERE name=?";
		SQLiteStatement stmt = this.db.compileStatement(sql);
		stmt.bindString(1, c.getName());
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Returns false when no row has this name. The name cannot be changed here because it is the
	 * lookup key.
	 */
	public Boolean updateComputer(Computer cmp) {
		
		// The existence check lets the method return false for an unknown name instead of running
		// an UPDATE that changes nothing.
		Cursor c = this.db.query(
				"Computers",
				null,
				"name=?",
				new String[] { cmp.getName() },
				null, null, null);
		
		Boolean found = c.moveToFirst();
		c.close();
		if (!found)
			return false;
		
		// All five other columns are overwritten, so each field in cmp must already hold the value
		// it should keep.
		String sql = "UPDATE Computers"
				+" SET mac = ?, "
				+"ip = ?, "
				+"port = ?, "
				+"password = ?, "
				+"vendor = ? "
				+"WHERE name= ?";
		SQLiteStatement stmt = this.db.compileStatement(sql);
		// bindString rejects null with an IllegalArgumentException, so every getter bound here
		// must return a non-null string.
		stmt.bindString(1, cmp.getMac()); 
		stmt.bindString(2, cmp.getIp());
		stmt.bindString(3, cmp.getPort());
		stmt.bindString(4, cmp.getPass());
		stmt.bindString(5, cmp.getVendor());
		// The name is bound last because it fills the WHERE placeholder.
		stmt.bindString(6, cmp.getName());
		stmt.execute();
		stmt.close();
		
		return true;
	}
	
}
