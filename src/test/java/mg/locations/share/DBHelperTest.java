/*
 * Exercises DBHelper on a Robolectric database: each test stores a few rows and reads them back
 * through the helper's query methods. The last test drives MainscreenActivity's list and menu over
 * the recent table. After each test, the database is closed and the Phone fixture is shut down.
 */
package mg.locations.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own Phone and helper from
	 * these initialisers.
	 */
	Phone phone = new Phone();
	DBHelper db = new DBHelper(phone.app);

	@Before
	public void open() {
		db.open();
	}

	@After
	public void off() {
		db.close();
		phone.off();
	}

	@Test
	public void recentContactsAndContactsAreFoundByIdUntilDeleted() {
		db.insertRecentContact("5", "Eve", "5550401");
		db.insertContact("6", "Fay", "5550402");
		assertTrue(db.checkRecent("5") && db.checkContact("6"));
		// Ids are checked per table: the recent id is absent from contacts, and the other way
		// round.
		assertFalse(db.checkRecent("6") || db.checkContact("5"));
		assertEquals("5550402", db.getContact("6").phone);
		Cursor all = db.getAllContacts();
		assertTrue(all.moveToFirst());
		assertEquals("6 Fay 5550402", all.getString(1) + " " + all.getString(2) + " " + all.getString(3));
		db.deleteRecentContact("5");
		assertFalse(db.checkRecent("5"));
	}

	@Test
	public void aRecentContactIsNamedByPhone() {
		db.insertRecentContact("5", "Eve", "5550401");
		assertEquals("Eve", db.getRecentContactByPhone("5550401"));
		assertNull(db.getRecentContactByPhone("5550499"));
	}

	@Test
	public void trackedByKeepsItsStatusUntilDeleted() {
		db.insertTrackedBy("5550403");
		assertTrue(db.checkTrackedBy("5550403"));
		db.ModifyTrackedBy("5550403", "Active");
		Cursor c = db.GetAllTrackedBy();
		assertTrue(c.moveToFirst());
		assertEquals("5550403 Active", c.getString(0) + " " + c.getString(1));
		db.deleteTrackedBy("5550403");
		assertFalse(db.checkTrackedBy("5550403"));
	}

	@Test
	public void locationsComeBackNewestFirst() {
		// Creates the locations table first, just as LocationsView does before it reads.
		db.execSQL();
		db.insertLocations("1.5", "2.5", "5550404", "80", "Main St", "Centre", "Town", "Land", "hi");
		db.insertLocations("3.5", "4.5", "5550404", "70", "", "", "", "", "");
		db.insertLocations("5.5", "6.5", "5550405", "60", "", "", "", "", "");
		// Only the two rows for 5550404 match; the third, for 5550405, is filtered out.
		ArrayList<ContactLocation> locations = db.getLocations("5550404");
		assertEquals(2, locations.size());
		// Newest first: the second insert, with lat 3.5, comes back at index 0.
		assertEquals("3.5", locations.get(0).Lat);
		ContactLocation l = locations.get(1);
		assertEquals("1.5 2.5 5550404 80 Main St Centre Town Land hi",
				String.join(" ", l.Lat, l.Lon, l.Phone, l.Bat, l.Street, l.Area, l.City, l.Country, l.txtMessage));
		// No date was passed in, so this value comes from the column default.
		assertTrue(l.LocationDate.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	/** The main screen lists the recent contacts; the menu deletes the checked ones. */
	@Test
	public void theMainScreenListsAndDeletesRecentContacts() {
		db.insertRecentContact("5", "Eve", "5550401");
		db.insertRecentContact("6", "Fay", "5550402");
		phone.startActivity(new Intent(phone.app, MainscreenActivity.class));
		MainscreenActivity main = phone.pump().find(MainscreenActivity.class);
		ListView list = (ListView) main.findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox1)).performClick();
		// With the first row's box checked, the activity's menu is built into a PopupMenu so its
		// items can be selected directly.
		PopupMenu menu = new PopupMenu(main, list);
		main.onCreateOptionsMenu(menu.getMenu());
		main.onOptionsItemSelected(menu.getMenu().findItem(R.id.delete));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Fay", ((Contact) list.getAdapter().getItem(0)).getName());
		assertFalse(db.checkRecent("5"));
		main.onOptionsItemSelected(menu.getMenu().findItem(R.id.setting));
		// The settings item must open SettingsActivity, as reported by pump's opened list.
		assertTrue(phone.pump().opened.contains("SettingsActivity"));
	}
}
