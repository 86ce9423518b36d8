/*
 * Emulates Android for the tests under Robolectric: pump drains the main looper, then plays the
 * service stops, service starts and activity starts that the app queued on the shadow application,
 * keeping one controller per service class and a stack of activity controllers whose last entry is
 * on top. Intents with no component or for another package are only recorded in others, and opened
 * names every app activity started. One hub server, started on first use, serves all tests, and
 * Other is a bare hub client standing for another phone. The constructor resets ChatService's
 * static connection state and the outbound queues, and off must run after each test to disconnect
 * clients and destroy services and activities.
 */
package mg.locations.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hub.HubServer;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler3;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Plays Android for the tests and the start: runs the app's activities and services as the app
 * starts them (one instance a service, single-top activities get onNewIntent), keeps the rest
 * of the started intents, and gives the phone its contacts, position and hub.
 */
class Phone {
	/**
	 * Static, so the server started for the first test is reused by later ones; its log records
	 * each hub call as one line.
	 */
	static HubServer hub;
	/**
	 * Owned by Robolectric and shared by every component built here.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	final List<Intent> others = new ArrayList<>();
	final List<String> opened = new ArrayList<>();
	/**
	 * Start ids passed to onStartCommand increase across all services.
	 */
	int startId;

	static HubServer hub() throws Exception {
		if (hub == null)
			hub = HubServer.start(Integer.parseInt(ChatService.SERVER_ADDRESS.split(":")[1]));
		return hub;
	}

	Phone() {
		dalvik.system.CloseGuard.setEnabled(false); // the app leaves cursors open
		try {
			hub();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// These static fields and queues would otherwise carry a connection and pending messages
		// from an earlier test in the same JVM.
		ChatService.connection = null;
		ChatService.proxy = null;
		ChatService.connectTimer = null;
		Utilities.outbound.clear();
		Utilities.outboundTrackMessage.clear();
		MovementService.FirstTime = false;
		// With no rows, every contacts query returns an empty cursor until a test supplies rows.
		contacts();
	}

	/** Runs what the app started until nothing is left to run. */
	Phone pump() {
		ShadowApplication shadow = shadowOf(app);
		boolean again = true;
		// Each step can queue more work, such as a service start posting tasks or starting
		// activities, so passes repeat until one finds nothing to do.
		while (again) {
			again = false;
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			Intent intent;
			// Stops are played before starts in each pass.
			while ((intent = shadow.getNextStoppedService()) != null) {
				stop(intent.getComponent().getClassName());
				again = true;
			}
			if ((intent = shadow.getNextStartedService()) != null) {
				startService(intent); // one at a time: the stops it asks for come before its next starts
				again = true;
				// continue goes back to draining the looper and stops before a further service or
				// any activity start is played.
				continue;
			}
			while ((intent = shadow.getNextStartedActivity()) != null) {
				startActivity(intent);
				again = true;
			}
			// Iterates a copy because finished controllers are removed; when the finished one was
			// on top, the one beneath is resumed, as on returning to a previous screen.
			for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
				if (c.get().isFinishing()) {
					boolean wasTop = c.get() == top();
					c.pause().stop().destroy();
					activities.remove(c);
					if (wasTop && top() != null)
						activities.get(activities.size() - 1).resume();
					again = true;
				}
			}
		}
		return this;
	}

	Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T find(Class<T> cls) {
		// Searches from the top, so the newest instance of the class wins.
		for (int i = activities.size() - 1; i >= 0; i--)
			if (activities.get(i).get().getClass() == cls)
				return (T) activities.get(i).get();
		return null;
	}

	@SuppressWarnings("unchecked")
	void startActivity(Intent intent) {
		// Implicit intents and intents for other packages, such as choosers, store links and
		// settings screens, are only recorded for assertions.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			others.add(intent);
			return;
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Recorded even when the intent goes to an existing instance.
			opened.add(cls.getSimpleName());
			// Only with FLAG_ACTIVITY_SINGLE_TOP set does a live instance of the class get
			// onNewIntent; any such instance in the stack qualifies, not just the top one.
			for (ActivityController<? extends Activity> c : activities)
				if (c.get().getClass() == cls && !c.get().isFinishing()
						&& (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
					c.newIntent(intent);
					return;
				}
			// The old top is paused before setup creates, starts and resumes the new activity.
			if (!activities.isEmpty())
				activities.get(activities.size() - 1).pause();
			activities.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		try {
			// One controller per class name: a repeated start reuses the created service and only
			// calls onStartCommand again.
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
			// A service that called stopSelf during this command is destroyed at once.
			if (shadowOf(c.get()).isStoppedBySelf())
				stop(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	void stop(String name) {
		// Removing first makes a second stop of the same name do nothing.
		ServiceController<? extends Service> c = services.remove(name);
		if (c != null)
			c.destroy();
	}

	/** Ends every service, so no hub connection outlives the test. */
	void off() {
		// Other clients are kept in a static list, so every client from this test is disconnected
		// here and none keeps receiving during later tests.
		for (Other other : Other.all)
			other.connection.disconnect();
		Other.all.clear();
		// Copies the keys because stop removes entries from the map.
		for (String name : new ArrayList<>(services.keySet()))
			stop(name);
		// Activities already destroyed by pump are skipped, so none is destroyed twice.
		for (ActivityController<? extends Activity> c : activities)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		activities.clear();
	}

	/** Pumps until the condition holds, at most 30 s. */
	Phone await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each pump; once it holds, one more pump runs the work
		// its fulfilment queued.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			pump();
			// The sleep lets hub messages arrive on their own threads between pumps.
			Thread.sleep(50);
		}
		return pump();
	}

	/** The phone's own number and its database entries, as SplashScreen saves them. */
	Phone own(String phone) {
		DBHelper db = new DBHelper(app);
		db.open();
		// The number is stored both as a recent contact and as an approved contact.
		db.insertRecentContact("-2", "My Phone", phone);
		db.insertContact("-2", "My Phone", phone);
		db.close();
		return this;
	}

	/** Stores an approved contact. */
	Phone approve(String id, String name, String phone) {
		DBHelper db = new DBHelper(app);
		db.open();
		db.insertContact(id, name, phone);
		db.close();
		return this;
	}

	/** The phone's address book: rows of id, number, name. */
	Phone contacts(String... rows) {
		// Columns are _id, data1 (the number), data2 (every row gets 2) and display_name.
		final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "data1", "data2", "display_name" });
		// Arguments are read in threes; for example contacts("1", "5550111", "Ann") gives one row,
		// and a count not divisible by three throws on the last partial row.
		for (int i = 0; i < rows.length; i += 3)
			cursor.addRow(new Object[] { rows[i], rows[i + 1], 2, rows[i + 2] });
		// Registered under the contacts authority, so the app's address-book queries reach this
		// provider.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// selection, args and order are ignored: every row is returned, with the requested
				// columns in the requested order, or all four when projection is null.
				MatrixCursor result = new MatrixCursor(projection == null ? cursor.getColumnNames() : projection);
				for (cursor.moveToPosition(-1); cursor.moveToNext();) {
					Object[] row = new Object[result.getColumnCount()];
					for (int c = 0; c < row.length; c++)
						row[c] = cursor.getString(cursor.getColumnIndex(result.getColumnName(c)));
					result.addRow(row);
				}
				return result;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		return this;
	}

	/** Turns the location providers on and gives a position. */
	Phone position(double lat, double lon) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are enabled and get the same fix, so a listener on either receives it.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location location = new Location(provider);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(location);
		}
		return pump();
	}

	/** Starts ChatService as the app does and waits until it has registered with the hub. */
	Phone connect(String phone) throws Exception {
		String line = "SendPhoneNumber " + phone;
		// Earlier registrations of the number are counted first, so a repeated connect must log a
		// new one.
		long before = hub.log.stream().filter(line::equals).count();
		app.startService(new Intent(app, ChatService.class));
		return await(() -> hub.log.stream().filter(line::equals).count() > before);
	}

	Notification notification(String title) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the first posted notification with the title, or null.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
				return n;
		return null;
	}

	/** Opens what a notification's or an action's PendingIntent holds. */
	Phone tap(PendingIntent pendingIntent) {
		// The saved intent is started as an activity, so one for another package only lands in
		// others.
		startActivity(shadowOf(pendingIntent).getSavedIntent());
		return pump();
	}

	/** The geocoding service: a position's address names its coordinates; the sea at 0,0 has none. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * Set by whichever thread ran the lookup; volatile so the test thread reads the last
		 * value.
		 */
		static volatile Thread on; // the thread that asked last

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			on = Thread.currentThread();
			// 0,0 yields an empty list, as a position without an address.
			if (lat == 0 && lon == 0)
				return new ArrayList<>();
			Address address = new Address(Locale.US);
			// Parts derive from the coordinates: -18.9,47.5 gives "Street -18.9", "Area 47.5",
			// "City -18" and "Country 47", since the int cast truncates toward zero.
			address.setAddressLine(0, "Street " + lat);
			address.setAddressLine(1, "Area " + lon);
			address.setAddressLine(2, "City " + (int) lat);
			address.setCountryName("Country " + (int) lon);
			return Arrays.asList(address);
		}
	}

	/** Another phone: a plain hub client registered under its number, keeping what it receives. */
	static class Other {
		static final List<Other> all = new ArrayList<>();
		final HubConnection connection = new HubConnection(ChatService.HUB_URL);
		final HubProxy proxy = connection.createHubProxy("MyHub");
		/**
		 * Synchronized because the hub handler adds from the connection's thread while the test
		 * thread reads.
		 */
		final List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());

		Other(String phone) throws Exception {
			hub();
			// Subscribed before the connection starts.
			proxy.on("addChatMessage", new SubscriptionHandler3<String, String, String>() {
				public void run(String n, String from, String text) {
					try {
						proxy.invoke("MessageDelivered", n).get(); // as the app: acknowledged before it is seen
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					received.add(from + " " + text);
				}
			});
			connection.start().get();
			// Registers the number on the hub, so SendChatMessage to it arrives in received.
			proxy.invoke("SendPhoneNumber", phone).get();
			all.add(this);
		}

		void send(String from, String to, String text) throws Exception {
			// get waits for the hub to complete the call, not for the receiver to handle the
			// message.
			proxy.invoke("SendChatMessage", from, to, text).get();
		}
	}
}
