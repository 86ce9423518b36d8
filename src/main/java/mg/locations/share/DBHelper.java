/*
 * Wraps locations.db at schema version 1, where onCreate builds five tables. open must be called
 * before any other method, because they all use the db field it sets. Helpers that read one answer
 * close their own cursor. The getAll methods return open cursors, which the caller must close.
 * contacts and recent share the insert and exists helpers.
 */
package mg.locations.share;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's database: approved contacts, recent contacts, the numbers this phone tracks, the
 * numbers that track it (with a status) and the locations received. Contact cursors give the
 * contact id, name and phone at columns 1, 2 and 3.
 */
public class DBHelper extends SQLiteOpenHelper {
	static final String DATABASE_NAME = "locations.db";
	/**
	 * IF NOT EXISTS lets execSQL rerun this without error, and the date column defaults to local
	 * time at insert, in SQLite's YYYY-MM-DD HH:MM:SS form.
	 */
	static final String CREATE_LOCATIONS = "CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " lat TEXT, lon TEXT, phone TEXT, bat TEXT, street TEXT, area TEXT, city TEXT, country TEXT, message TEXT,"
			+ " date TEXT DEFAULT (datetime('now','localtime')))";
	/**
	 * Set only by open, so it is null before that and every other method would throw
	 * NullPointerException.
	 */
	SQLiteDatabase db;

	public DBHelper(Context context) {
		// Schema changes made in onCreate reach only new installs unless this version is raised
		// and onUpgrade handles them.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contactid TEXT, name TEXT, phone TEXT)");
		db.execSQL("CREATE TABLE recent (_id INTEGER PRIMARY KEY AUTOINCREMENT, contactid TEXT, name TEXT, phone TEXT)");
		// tracking and trackedby have no key, so the same phone inserted twice gives two rows;
		// status stays null until ModifyTrackedBy sets it.
		db.execSQL("CREATE TABLE tracking (phone TEXT)");
		db.execSQL("CREATE TABLE trackedby (phone TEXT, status TEXT)");
		db.execSQL(CREATE_LOCATIONS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		db = getWritableDatabase();
	}

	/**
	 * Makes sure the locations table exists.
	 */
	public void execSQL() {
		db.execSQL(CREATE_LOCATIONS);
	}

	/**
	 * Serves both contacts and recent, whose columns match; a repeated contactid is stored again,
	 * not refused.
	 */
	void insert(String table, String id, String name, String phone) {
		ContentValues values = new ContentValues();
		values.put("contactid", id);
		values.put("name", name);
		values.put("phone", phone);
		db.insert(table, null, values);
	}

	/**
	 * True when at least one row matches. The column name is joined into the SQL while the value
	 * is bound, so only fixed column names should be passed.
	 */
	boolean exists(String table, String column, String value) {
		Cursor c = db.query(table, null, column + " = ?", new String[] { value }, null, null, null);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	public void insertContact(String id, String name, String phone) {
		insert("contacts", id, name, phone);
	}

	public boolean checkContact(String id) {
		return exists("contacts", "contactid", id);
	}

	public Contact getContact(String id) {
		Cursor c = db.query("contacts", null, "contactid = ?", new String[] { id }, null, null, null);
		// After _id at column 0 come contactid, name and phone; with duplicates the first row
		// returned wins, and no match gives null.
		Contact contact = c.moveToFirst() ? new Contact(c.getString(1), c.getString(2), c.getString(3), false) : null;
		c.close();
		return contact;
	}

	public Cursor getAllContacts() {
		return db.query("contacts", null, null, null, null, null, null);
	}

	public void insertRecentContact(String id, String name, String phone) {
		insert("recent", id, name, phone);
	}

	public boolean checkRecent(String id) {
		return exists("recent", "contactid", id);
	}

	public void deleteRecentContact(String id) {
		db.delete("recent", "contactid = ?", new String[] { id });
	}

	public Cursor getAllrecentContacts() {
		return db.query("recent", null, null, null, null, null, null);
	}

	/**
	 * The name of the recent contact with this phone, or null.
	 */
	public String getRecentContactByPhone(String phone) {
		Cursor c = db.query("recent", new String[] { "name" }, "phone = ?", new String[] { phone }, null, null, null);
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}

	public void insertTracking(String phone) {
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		db.insert("tracking", null, values);
	}

	public void insertTrackedBy(String phone) {
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		db.insert("trackedby", null, values);
	}

	public boolean checkTrackedBy(String phone) {
		return exists("trackedby", "phone", phone);
	}

	public void ModifyTrackedBy(String phone, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Updates every row with this phone; an unknown phone changes nothing.
		db.update("trackedby", values, "phone = ?", new String[] { phone });
	}

	public void deleteTrackedBy(String phone) {
		db.delete("trackedby", "phone = ?", new String[] { phone });
	}

	/**
	 * The numbers that track this phone at column 0, their status at 1.
	 */
	public Cursor GetAllTrackedBy() {
		return db.query("trackedby", new String[] { "phone", "status" }, null, null, null, null, null);
	}

	public void insertLocations(String lat, String lon, String phone, String bat, String street, String area,
			String city, String country, String message) {
		ContentValues values = new ContentValues();
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("phone", phone);
		values.put("bat", bat);
		values.put("street", street);
		values.put("area", area);
		values.put("city", city);
		values.put("country", country);
		values.put("message", message);
		db.insert("locations", null, values);
	}

	/**
	 * The locations received from this phone, newest first.
	 */
	public ArrayList<ContactLocation> getLocations(String phone) {
		ArrayList<ContactLocation> locations = new ArrayList<ContactLocation>();
		// AUTOINCREMENT ids only grow, so _id DESC puts the latest insert first: ids 1 and 2 for
		// one phone come back as 2, then 1.
		Cursor c = db.query("locations", null, "phone = ?", new String[] { phone }, null, null, "_id DESC");
		while (c.moveToNext()) {
			ContactLocation l = new ContactLocation();
			// Indexes follow CREATE_LOCATIONS: _id, lat, lon, phone, bat, street, area, city,
			// country, message, then date at 10.
			l.id = c.getInt(0);
			l.Lat = c.getString(1);
			l.Lon = c.getString(2);
			l.Phone = c.getString(3);
			l.Bat = c.getString(4);
			l.Street = c.getString(5);
			l.Area = c.getString(6);
			l.City = c.getString(7);
			l.Country = c.getString(8);
			l.txtMessage = c.getString(9);
			l.LocationDate = c.getString(10);
			locations.add(l);
		}
		c.close();
		return locations;
	}
}
