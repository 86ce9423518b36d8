package mg.locations.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Geocoding.class)
public class TrackingTest {
	static final String MAP = "http://maps.google.com/maps?q=";
	Phone phone = new Phone();

	@Before
	public void reset() {
		ChatService.randoms2.clear();
		ChatService.contacts2.clear();
		ChatService.notifications2.clear();
		LocationsView.staticact = null;
		LocationsView.Locationsactivityontop = false;
		MainscreenActivity.activityontop = false;
	}

	@After
	public void off() {
		phone.off();
	}

	/** Each test has its own number: Phone.connect looks for it in the hub's log of all tests. */
	void connect(String own) throws Exception {
		phone.own(own).connect(own);
	}

	void location(boolean on) {
		LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	LocationsView open(String number) {
		phone.startActivity(new Intent(phone.app, LocationsView.class).putExtra("Number2", number));
		return phone.pump().find(LocationsView.class);
	}

	static ListView list(LocationsView v) {
		return (ListView) v.findViewById(R.id.locationsList);
	}

	/** The number the LocationsView on top shows, which is then closed. */
	String viewed() {
		LocationsView v = phone.find(LocationsView.class);
		v.finish();
		phone.pump();
		return v.Number;
	}

	void viewedVia2(String number) {
		List<String> o = phone.opened;
		assertEquals(Arrays.asList("InteristialSample2", "LocationsView"), o.subList(o.size() - 2, o.size()));
		assertEquals(number, viewed());
	}

	DBHelper db() {
		DBHelper db = new DBHelper(phone.app);
		db.open();
		return db;
	}

	int stored(String number) {
		DBHelper db = db();
		int n = db.getLocations(number).size();
		db.close();
		return n;
	}

	List<String> trackers() {
		DBHelper db = db();
		List<String> l = new ArrayList<>();
		for (Cursor c = db.GetAllTrackedBy(); c.moveToNext();)
			l.add(c.getString(0));
		db.close();
		return l;
	}

	void run(Intent service) {
		phone.app.startService(service);
		phone.pump();
	}

	void trackedBy(String... numbers) {
		DBHelper db = db();
		for (String n : numbers)
			db.insertTrackedBy(n);
		db.close();
	}

	@Test
	public void locationsViewListsStoredPositionsNewestFirstAndOpensTheirMap() throws Exception {
		Phone.Other b = new Phone.Other("5550111");
		connect("5550101");
		b.send("5550111", "5550101", "infoosad 80 " + MAP + "1.5,2.5");
		phone.await(() -> stored("5550111") == 1);
		b.send("5550111", "5550101", "infoosad 70 " + MAP + "3.5,4.5 ?*msg:meet here");
		phone.await(() -> stored("5550111") == 2);
		b.send("5550111", "5550101", "infoosad 60 " + MAP + "0,0"); // no address: none of the last one's
		phone.await(() -> stored("5550111") == 3);

		ListView list = list(open("5550111"));
		String date = "\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
		assertEquals(3, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().matches("   \nBattery: 60%\n" + date));
		assertTrue(list.getItemAtPosition(1).toString().matches("Street 3.5 Area 4.5 City 3 Country 4\nBattery: 70%\nmeet here " + date));
		assertTrue(list.getItemAtPosition(2).toString().matches("Street 1.5 Area 2.5 City 1 Country 2\nBattery: 80%\n" + date));
		list.performItemClick(null, 2, 0);
		phone.pump();
		Intent map = phone.others.get(phone.others.size() - 1);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals(MAP + "1.5,2.5", map.getDataString());
	}

	/** A tracks B, lists each position B gives, until A sends Stop. */
	@Test
	public void trackingANumberListsEachPositionItGivesUntilStop() throws Exception {
		Phone.Other b = new Phone.Other("5550112");
		connect("5550102");
		LocationsView v = open("5550112");
		v.findViewById(R.id.btnTrack).performClick();
		phone.await(() -> b.received.contains("5550102 Track") && ShadowToast.showedToast("Track Request Sent"));
		for (int i = 1; i <= 2; i++) {
			b.send("5550112", "5550102", "infoosad 50 " + MAP + i + ".5,2.5");
			final int n = i;
			phone.await(() -> list(v).getCount() == n);
		}
		v.findViewById(R.id.btnStop).performClick();
		phone.await(() -> b.received.contains("5550102 Stop"));
	}

	@Test
	public void mainScreenHistoryAndNotificationOpenLocationsViewForTheContact() throws Exception {
		Phone.Other b = new Phone.Other("5550113");
		connect("5550103");
		DBHelper db = db();
		db.insertRecentContact("7", "Bob", "5550113");
		db.close();
		phone.startActivity(new Intent(phone.app, MainscreenActivity.class));
		ListView list = (ListView) phone.pump().find(MainscreenActivity.class).findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(1), 1, 0);
		phone.pump();
		assertEquals("5550113", viewed());
		list.getChildAt(1).findViewById(R.id.addtoFav).performClick();
		phone.pump();
		viewedVia2("5550113");

		b.send("5550113", "5550103", "infoosad 60 " + MAP + "1.5,2.5");
		phone.await(() -> phone.notification("Location Received") != null);
		Notification n = phone.notification("Location Received");
		phone.tap(n.contentIntent);
		viewedVia2("5550113");
		phone.tap(n.actions[0].actionIntent);
		viewedVia2("5550113");
	}

	@Test
	public void trackFromAnApprovedContactSendsEachPositionUntilStop() throws Exception {
		Phone.Other a = new Phone.Other("5550114");
		phone.approve("8", "Ann", "5550114");
		connect("5550104");
		location(true);
		phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
		a.send("5550114", "5550104", "Track");
		phone.await(() -> phone.services.containsKey(TrackService.class.getName()));
		assertNotNull(phone.notification("Track request received"));
		assertEquals(Arrays.asList("5550114"), trackers());
		for (int i = 1; i <= 2; i++) {
			phone.position(i + 0.5, 2.5);
			String sent = "5550104 infoosad 40 " + MAP + i + ".5,2.5";
			phone.await(() -> a.received.contains(sent));
		}

		a.send("5550114", "5550104", "Stop");
		phone.await(() -> !phone.services.containsKey(TrackService.class.getName()));
		assertTrue(trackers().isEmpty());
		phone.position(9.5, 2.5);
		Thread.sleep(1000);
		assertFalse(a.received.toString().contains("q=9.5"));
	}

	@Test
	public void trackerManagerRestartsTrackingForEachStoredTracker() throws Exception {
		Phone.Other a = new Phone.Other("5550115"), c = new Phone.Other("5550125");
		connect("5550105");
		location(true);
		trackedBy("5550115", "5550125");
		run(new Intent(phone.app, TrackerManagerService.class));
		phone.position(5.5, 6.5);
		phone.await(() -> a.received.toString().contains(MAP + "5.5,6.5") && c.received.toString().contains(MAP + "5.5,6.5"));
	}

	ScheduledAlarm movementAlarm() {
		for (ScheduledAlarm a : shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(MovementService.class.getName()))
				return a;
		return null;
	}

	@Test
	public void movementPulseRunsWhileSomeoneTracksAndRestartsTracking() throws Exception {
		connect("5550106");
		assertNull(movementAlarm());
		trackedBy("5550116");
		phone.app.startService(new Intent(phone.app, ChatService.class));
		phone.pump();
		ScheduledAlarm alarm = movementAlarm();
		assertEquals(5 * 60 * 1000L, alarm.interval);
		assertFalse(phone.services.containsKey(TrackService.class.getName()));
		run(shadowOf(alarm.operation).getSavedIntent());
		assertTrue(MovementService.FirstTime);
		assertTrue(phone.services.containsKey(TrackService.class.getName()));
	}

	@Test
	public void gmNotificationAndPreInteristialLeadToInteristialSample() throws Exception {
		Phone.Other g = new Phone.Other("5550117");
		connect("5550107");
		g.send("5550117", "5550107", "GM Friends nearby");
		phone.await(() -> phone.notification("Find near by friends") != null);
		phone.tap(phone.notification("Find near by friends").contentIntent);
		location(false);
		phone.startActivity(new Intent(phone.app, PreInteristial.class));
		phone.pump().find(PreInteristial.class).findViewById(R.id.btn_viewads).performClick();
		phone.pump();
		assertEquals(Arrays.asList("InteristialSample", "PreInteristial", "InteristialSample"), phone.opened);
		assertNull(phone.top());
	}
}
