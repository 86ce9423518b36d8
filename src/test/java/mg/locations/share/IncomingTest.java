/*
 * Drives the app as phone B over a local hub: another hub client, A (and C in one test), sends
 * requests, replies or commands to B, and the test pumps the emulated phone until a notification,
 * a stored row, a preference or an outgoing hub or SMS message shows the result. Setup empties the
 * static notification lists of SettingsWarn and ChatService and resets MainscreenActivity's static
 * flags, since these outlive a test. It then stores B's own number, posts a battery broadcast and
 * waits until ChatService has registered B with the hub. Helpers open notifications, press dialog
 * buttons and wait for lines that A receives.
 */
package mg.locations.share;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Phone B (5550100) receives requests, replies and commands from A (5550111) through the hub. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {
	/**
	 * B is the phone under test and A and C send to it; MAP is the prefix of every position link,
	 * so a fix at 1.5,2.5 reads MAP + "1.5,2.5".
	 */
	static final String B = "5550100", A = "5550111", C = "5550122", MAP = "http://maps.google.com/maps?q=";
	Phone phone;
	Phone.Other other;

	@Before
	public void on() throws Exception {
		// These static lists and flags persist between tests in one JVM, so each test starts them
		// empty; otherwise a count such as a notification number of 2 would include earlier
		// requests.
		SettingsWarn.randoms.clear();
		SettingsWarn.contacts.clear();
		SettingsWarn.notifications.clear();
		ChatService.randoms2.clear();
		ChatService.contacts2.clear();
		ChatService.notifications2.clear();
		MainscreenActivity.activityontop = false;
		MainscreenActivity.fbInstalled = true;
		phone = new Phone().own(B);
		// This sticky broadcast gives level 50 on scale 100, which is why every reply below
		// carries "50" after "infoosad".
		phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Waits until the hub has logged B's registration, so that messages A sends after this are
		// addressed to a registered number.
		phone.connect(B);
		other = new Phone.Other(A);
	}

	@After
	public void off() {
		phone.off();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(phone.app);
	}

	NotificationManager nm() {
		return (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** batteryact asks for positions when it runs: then the phone gets its fix. */
	void fix(double lat, double lon) throws Exception {
		// position pumps after feeding both providers, so batteryact's location handling runs
		// before this returns.
		phone.await(() -> phone.find(batteryact.class) != null).position(lat, lon);
	}

	void received(String text) throws Exception {
		// Each line A receives is the sender's number, a space and the text, so B's reply is B + "
		// " + text.
		phone.await(() -> other.received.contains(B + " " + text));
	}

	/** Opens the request notification and presses a button of ApprovalActivity's dialog, then "ok". */
	void choose(Notification n, int button, boolean confirm) {
		// tap replays the saved intent of the content PendingIntent, which opens ApprovalActivity
		// and shows its choice dialog.
		phone.tap(n.contentIntent);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The pump lets the first button's handler run and show the confirmation dialog before the
		// next click looks up the latest dialog.
		phone.pump();
		if (confirm)
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.pump();
	}

	boolean approved(String id) {
		DBHelper db = new DBHelper(phone.app);
		db.open();
		// checkContact reports whether the number is stored as an approved contact: "allow once"
		// must leave A absent and "always allow" must add A.
		boolean found = db.checkContact(id);
		db.close();
		return found;
	}

	/** B shows A's request; after "always allow" A receives B's battery and position. */
	@Test
	public void unknownRequestNotifiesAndTheChoiceDecidesTheReply() throws Exception {
		other.send(A, B, "osad");
		phone.await(() -> phone.notification("Share Location") != null);
		Notification first = phone.notification("Share Location");
		// A second identical request updates the same notification, so its number becomes 2 rather
		// than a second notification appearing.
		other.send(A, B, "osad");
		phone.await(() -> phone.notification("Share Location").number == 2);
		Notification n = phone.notification("Share Location");
		// Both the first posted notification and the updated one are checked, so the update must
		// not rewrite the extras of the earlier action's PendingIntent.
		for (Notification x : asList(first, n)) // the battery action keeps its own extras
			assertEquals("-3000", shadowOf(x.actions[1].actionIntent).getSavedIntent().getStringExtra("ContactId"));

		choose(n, AlertDialog.BUTTON_NEUTRAL, false); // don't allow
		// With "don't allow" there is no confirmation, batteryact never opens and no reply is
		// sent.
		assertFalse(phone.opened.contains("batteryact"));

		choose(n, AlertDialog.BUTTON_NEGATIVE, true); // allow once
		fix(1.5, 2.5);
		received("infoosad 50 " + MAP + "1.5,2.5");
		assertFalse(approved(A));
		// Allowing once removes the request notification.
		assertNull(phone.notification("Share Location"));

		// The same notification object still works after it was cancelled, because tap replays its
		// saved intent rather than reading the notification manager.
		choose(n, AlertDialog.BUTTON_POSITIVE, true); // always allow
		fix(3.5, 4.5);
		received("infoosad 50 " + MAP + "3.5,4.5");
		assertTrue(approved(A));
		// Exactly two replies reached A: one for each allow and none for "don't allow".
		assertEquals(2, other.received.size());
	}

	/** Both providers are on, so both deliver the fix: the request is still answered once. */
	@Test
	public void approvedRequestIsAnsweredAtOnceWithItsMessage() throws Exception {
		// A is approved and a first fix at 0,0 already exists, so the request is answered without
		// asking; the later fix reaches both GPS and network listeners.
		phone.approve("7", "Ann", A);
		phone.position(0, 0);
		// Text after ?*msg: travels back unchanged at the end of the reply.
		other.send(A, B, "osad ?*msg:hello");
		fix(1.5, 2.5);
		received("infoosad 50 " + MAP + "1.5,2.5 ?*msg:hello");
		assertNull(phone.notification("Share Location"));
		// The pause gives a duplicate reply, from the second provider's fix, time to reach the hub
		// log before the count.
		Thread.sleep(1000);
		String reply = "SendChatMessage " + B + " " + A + " infoosad 50 " + MAP + "1.5,2.5 ?*msg:hello";
		// The hub logs each SendChatMessage call as one space-joined line, so counting equal lines
		// proves the reply went out once.
		assertEquals(1, Phone.hub.log.stream().filter(reply::equals).count());
	}

	@Test
	public void replyIsStoredNotifiedSpokenAndShared() throws Exception {
		other.send(A, B, "infoosad 80 " + MAP + "1.5,2.5 ?*msg:hi there");
		phone.await(() -> phone.notification("Location Received") != null);
		assertFalse(shadowOf(phone.notification("Location Received").actions[0].actionIntent).isCanceled()); // Reply
		DBHelper db = new DBHelper(phone.app);
		db.open();
		ContactLocation l = db.getLocations(A).get(0);
		db.close();
		// The stored message keeps a trailing space: txtMessage is "hi there ", not "hi there".
		assertEquals("1.5 2.5 80 hi there ", l.Lat + " " + l.Lon + " " + l.Bat + " " + l.txtMessage);
		// With speech off, no TextToSpeech engine is created at all.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance()); // speech is off

		prefs().edit().putBoolean("speech", true).commit();
		MainscreenActivity.activityontop = true;
		// Speech on, the main screen on top and fbInstalled false make the next reply be both
		// spoken and shared through an outside intent.
		MainscreenActivity.fbInstalled = false;
		// The message starts with share:, so its remaining text is what gets shared and spoken.
		other.send(A, B, "infoosad 70 " + MAP + "3.5,4.5 ?*msg:share:look");
		phone.await(() -> phone.notification("Location Update") != null && !phone.others.isEmpty());
		// A second reply from the same sender retitles the notification "Location Update" and
		// raises its number to 2.
		assertEquals(2, phone.notification("Location Update").number);
		// The shared text loses the share: prefix and is form-encoded: "look " becomes "look+",
		// followed by the position link as the url.
		assertEquals("https://twitter.com/intent/tweet?text=look+&url=" + MAP + "3.5,4.5",
				phone.others.get(0).getDataString());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Speech waits for the engine's init callback, which Robolectric does not send by itself,
		// so the test sends SUCCESS.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		assertEquals("look ", shadowOf(tts).getLastSpokenText());
	}

	/**
	 * Counts every posted notification with the title, unlike Phone.notification, which returns
	 * only the first match.
	 */
	int count(String title) {
		int n = 0;
		for (Notification x : shadowOf(nm()).getAllNotifications())
			n += title.equals(x.extras.getString(Notification.EXTRA_TITLE)) ? 1 : 0;
		return n;
	}

	@Test
	public void commandsRateAdsGmAndNotFound() throws Exception {
		other.send(A, B, "Rate");
		phone.await(() -> count("Please rate the app") == 1);
		other.send(A, B, "adson");
		phone.await(() -> prefs().getBoolean("ads", false));
		// With showrate false, a second Rate posts nothing; adsoff is sent after it and awaited,
		// and then the rating count must still be 1.
		prefs().edit().putBoolean("showrate", false).commit();
		other.send(A, B, "Rate");
		other.send(A, B, "adsoff");
		phone.await(() -> !prefs().getBoolean("ads", true));
		assertEquals(1, count("Please rate the app"));
		other.send(A, B, "GM friends near");
		phone.await(() -> phone.notification("Find near by friends") != null);
		// The notification text is what follows "GM " in the command.
		assertEquals("friends near",
				phone.notification("Find near by friends").extras.getString(Notification.EXTRA_TEXT));
		other.send(A, B, "Not Found");
		phone.await(() -> phone.notification("The app is active") != null);
	}

	@Test
	public void deleteIntentsAndTransActDropTheirNotification() throws Exception {
		other.send(A, B, "osad");
		other.send(A, B, "osad");
		other.send(C, B, "osad");
		// Two requests from A and one from C give two notifications; A's comes first in
		// SettingsWarn.notifications with number 2, C's second.
		phone.await(() -> SettingsWarn.contacts.size() == 2 && shadowOf(nm()).size() == 2
				&& ((Notification) SettingsWarn.notifications.get(0)).number == 2);
		Notification a = (Notification) SettingsWarn.notifications.get(0), c = (Notification) SettingsWarn.notifications.get(1);
		phone.tap(c.deleteIntent); // NotificationId as a String
		// Deleting C's notification removes C's entries from the parallel lists and cancels only
		// that notification.
		assertEquals(asList(A), SettingsWarn.contacts);
		assertEquals(1, shadowOf(nm()).size());
		phone.tap(a.deleteIntent); // as an Integer
		assertTrue(SettingsWarn.randoms.isEmpty() && SettingsWarn.contacts.isEmpty() && SettingsWarn.notifications.isEmpty());
		assertEquals(0, shadowOf(nm()).size());

		// Replies are tracked in ChatService's own lists, separate from SettingsWarn's request
		// lists.
		other.send(A, B, "infoosad 80 " + MAP + "1.5,2.5");
		other.send(C, B, "infoosad 70 " + MAP + "3.5,4.5");
		phone.await(() -> ChatService.contacts2.size() == 2 && shadowOf(nm()).size() == 2);
		phone.tap(ChatService.notifications2.get(0).deleteIntent); // DeleteIntent2
		assertEquals(asList(C), ChatService.contacts2);
		assertEquals(1, shadowOf(nm()).size());
		// TransAct gets the notification id taken from randoms2 and C's number, and must drop the
		// same entries and notification as a delete intent.
		phone.startActivity(new Intent(phone.app, TransAct.class).putExtra("NotificationId", ChatService.randoms2.get(0))
				.putExtra("Number", C));
		phone.pump();
		assertTrue(ChatService.randoms2.isEmpty() && ChatService.contacts2.isEmpty() && ChatService.notifications2.isEmpty());
		assertEquals(0, shadowOf(nm()).size());
	}

	/** Picks an entry of the "via" list in SettingsActivity, as the user does. */
	void via(int entry) {
		SettingsActivity settings = phone.find(SettingsActivity.class);
		ListView list = settings.getListView();
		// populateItems makes the ListView build its child rows, so getChildAt(0) exists for the
		// click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		phone.pump();
		// Entry 0 of the dialog selects SignalR and entry 1 SMS, as the assertions after each call
		// show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		phone.pump();
	}

	@Test
	public void settingsSwitchViaAndSmsModeRepliesBySms() throws Exception {
		phone.startActivity(new Intent(phone.app, SettingsActivity.class));
		via(1);
		assertEquals("SMS", Via.WhichMethod(phone.app));
		phone.approve("7", "Ann", A);
		other.send(A, B, "osad");
		fix(1.5, 2.5);
		// In SMS mode the reply goes to A's number through SmsManager, and nothing reaches A over
		// the hub.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(A + " infoosad 50 " + MAP + "1.5,2.5", sms.getDestinationAddress() + " " + sms.getText());
		assertTrue(other.received.isEmpty());
		via(0);
		assertEquals("SignalR", Via.WhichMethod(phone.app));
	}
}
