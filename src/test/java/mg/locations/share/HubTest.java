/*
 * End-to-end tests of the hub path. Most tests set this phone's own number and connect to the
 * fixture's hub. They then drive MainscreenActivity or ChatService and use phone.await until a
 * simulated number receives the text or the hub log shows the call. One test switches to SMS and
 * checks SmsManager instead.
 */
package mg.locations.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
	/**
	 * A new Phone for each test, since JUnit builds a new instance per test; the last test
	 * replaces it partway through.
	 */
	Phone phone = new Phone();

	@After
	public void off() {
		phone.off();
	}

	MainscreenActivity main() {
		phone.startActivity(new Intent(phone.app, MainscreenActivity.class));
		return phone.pump().find(MainscreenActivity.class);
	}

	/**
	 * Populates the list so that row views exist before the row's checkbox is clicked.
	 */
	void check(MainscreenActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		((CheckBox) list.getChildAt(row).findViewById(R.id.checkBox1)).performClick();
	}

	@Test
	public void chatServiceRegistersSendsTheQueueAndReconnectsByItsAlarm() throws Exception {
		Phone.Other other = new Phone.Other("5550301");
		// Entries queued before connecting; the test passes only when both queues have drained to
		// the other number.
		Utilities.outbound.add(new Message("5550300", "5550301"));
		Utilities.outboundTrackMessage.add(new TrackMessage("5550300", "5550301", "Track"));
		phone.own("5550300").connect("5550300");
		phone.await(() -> other.received.contains("5550300 osad") && other.received.contains("5550300 Track")
				&& Utilities.outbound.isEmpty() && Utilities.outboundTrackMessage.isEmpty());
		List<Long> intervals = new ArrayList<>();
		Intent starter = null;
		// Records each alarm's interval in minutes and keeps the intent of the 20-minute alarm,
		// which is started by hand below.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			intervals.add(alarm.getIntervalMs() / 60000);
			if (alarm.getIntervalMs() == 20 * 60000)
				starter = shadowOf(alarm.operation).getSavedIntent();
		}
		// A 40-minute repeating alarm must also be set.
		assertTrue(intervals.contains(40L));
		// The 20-minute alarm's ChatServiceStarter connects again once the connection is lost.
		ChatService.connection.disconnect();
		// Counts the registrations so far, so the wait below succeeds only on a new
		// SendPhoneNumber after the restart.
		long registered = Phone.hub.log.stream().filter("SendPhoneNumber 5550300"::equals).count();
		phone.app.startService(starter);
		phone.await(() -> Phone.hub.log.stream().filter("SendPhoneNumber 5550300"::equals).count() > registered);
	}

	/** No own number yet (SMS mode asks for none): the failed registration is not shown as connected. */
	@Test
	public void aFailedRegistrationIsNotShownAsConnected() throws Exception {
		main();
		// Waits for the signalR toast, then gives background work half a second before checking
		// that the connected toast never appeared.
		phone.await(() -> ShadowToast.showedToast(phone.app.getString(R.string.signalR)));
		Thread.sleep(500);
		phone.pump();
		assertFalse(ShadowToast.showedToast(phone.app.getString(R.string.connected)));
	}

	Phone recent(String id, String name, String number) {
		DBHelper db = new DBHelper(phone.app);
		db.open();
		db.insertRecentContact(id, name, number);
		db.close();
		return phone;
	}

	@Test
	public void aCheckedContactIsAskedThroughTheHub() throws Exception {
		Phone.Other other = new Phone.Other("5550311");
		// The contact is saved as 555-0311 but the receiver listens as 5550311, so the dashes must
		// be gone by the time the request is sent.
		recent("7", "Bob", "555-0311").own("5550310").connect("5550310");
		MainscreenActivity main = main();
		check(main, 0);
		main.findViewById(R.id.btnAdd).performClick();
		phone.await(() -> other.received.contains("5550310 osad"));
	}

	@Test
	public void withNoneCheckedThePickedContactIsSavedRemindedAndAsked() throws Exception {
		Phone.Other other = new Phone.Other("5550321");
		phone.own("5550320").contacts("21", "555-0321", "Carol").connect("5550320");
		MainscreenActivity main = main();
		main.findViewById(R.id.btnAdd).performClick();
		// With no row checked, the last intent started must be the contact pick.
		Intent pick = phone.pump().others.get(phone.others.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the pick with the phone data row whose id matches the one given to contacts
		// above.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "21")));
		phone.await(() -> other.received.contains("5550320 osad"));
		assertTrue(phone.opened.contains("ReminderActivity"));
		DBHelper db = new DBHelper(phone.app);
		db.open();
		assertEquals("Carol", db.getRecentContactByPhone("5550321"));
		db.close();
	}

	@Test
	public void inSmsModeTheRequestIsATextMessage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("via", "SMS").commit();
		phone.own("5550330");
		check(main(), 0);
		phone.find(MainscreenActivity.class).findViewById(R.id.btnAdd).performClick();
		// The sent SMS must carry osad to 5550330, the number just set with own.
		assertEquals("5550330", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("osad", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void aMessageReachingTheAppIsAcknowledged() throws Exception {
		phone.own("5550340").connect("5550340");
		// Another number sends adson; the ads preference must then turn on, and MessageDelivered
		// must appear in the hub log.
		new Phone.Other("5550341").send("5550341", "5550340", "adson");
		phone.await(() -> PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("ads", false));
		phone.await(() -> Phone.hub.log.stream().anyMatch(l -> l.startsWith("MessageDelivered")));
	}

	/** Two copies of the app one after the other: the second gets the first's request when it connects. */
	@Test
	public void aRequestWaitsForItsReceiver() throws Exception {
		recent("8", "Dan", "5550351").own("5550350").connect("5550350");
		MainscreenActivity main = main();
		check(main, 0);
		main.findViewById(R.id.btnAdd).performClick();
		phone.await(() -> Phone.hub.log.contains("SendChatMessage 5550350 5550351 osad"));
		// Shuts the first copy and deletes its database, so the second Phone starts with nothing
		// stored.
		phone.off();
		phone.app.deleteDatabase("locations.db");
		phone = new Phone();
		phone.own("5550351").connect("5550351");
		// The waiting request shows up as a notification titled with the app name.
		phone.await(() -> phone.notification(phone.app.getString(R.string.app_name)) != null);
	}
}
