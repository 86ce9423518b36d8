/*
 * Exercises the app's screens on the emulated Phone: each test opens an activity, clicks views,
 * menu items or dialog buttons, pumps, and checks the activities left on the stack, the outside
 * intents recorded in phone.others, preferences, view texts or what other hub clients received.
 * Helpers open the connected main screen, unwrap chooser intents, register a social app package as
 * installed, turn both location providers off and read TextViews. JUnit makes a new instance for
 * each test, so each test gets its own Phone, and off tears it down afterwards.
 */
package mg.locations.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Every share of the app ends with this store link.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=mg.locations.share";
	Phone phone = new Phone();

	@After
	public void off() {
		phone.off();
	}

	<T extends Activity> T open(Class<T> cls) {
		phone.startActivity(new Intent(phone.app, cls));
		phone.pump();
		return phone.find(cls);
	}

	MainscreenActivity main() throws Exception {
		// The main screen needs the own number stored and ChatService registered with the hub
		// before it opens.
		phone.own("5550100").connect("5550100");
		return open(MainscreenActivity.class);
	}

	void click(Activity a, int id) {
		a.findViewById(id).performClick();
		phone.pump();
	}

	Intent last() {
		// The intent most recently started outside the app.
		return phone.others.get(phone.others.size() - 1);
	}

	/** The ACTION_SEND intent of the last chooser. */
	Intent chosen() {
		// Sharing goes through a chooser whose EXTRA_INTENT holds the actual ACTION_SEND intent.
		assertEquals(Intent.ACTION_CHOOSER, last().getAction());
		Intent send = last().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	void installFacebook() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.facebook.katana";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// After this, the package manager reports the package as installed, which changes the main
		// screen's menu and where ShareFB sends its intent.
		shadowOf(phone.app.getPackageManager()).installPackage(info);
	}

	void assertFacebookShares(String link) {
		assertEquals("com.facebook.katana", last().getPackage());
		assertEquals(link, last().getStringExtra(Intent.EXTRA_TEXT));
	}

	Menu menu(MainscreenActivity a) {
		// A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, with no action bar
		// needed.
		Menu m = new PopupMenu(a, a.findViewById(R.id.btnFacebook)).getMenu();
		a.onCreateOptionsMenu(m);
		return m;
	}

	void providersOff() {
		// Both providers off, so the screens find no location.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			shadowOf(phone.app.getSystemService(LocationManager.class)).setProviderEnabled(p, false);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void shareLocationSendsThePositionToEachApprovedContact() throws Exception {
		MainscreenActivity a = main(); // the own number is the first contact, as SplashScreen stores it
		Phone.Other ann = new Phone.Other("5550111"), kim = new Phone.Other("5550199");
		// The numbers are stored with dashes, parentheses and spaces, yet the replies must reach
		// the plain numbers the clients registered.
		phone.approve("7", "Ann", "555-0111").approve("8", "Kim", "(555) 019-9");
		click(a, R.id.shareLocation);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup views = (ViewGroup) shadowOf(dialog).getView();
		((Spinner) views.getChildAt(0)).setSelection(2);
		phone.pump();
		String text = phone.app.getString(R.string.assistance_required);
		assertEquals(text, ((EditText) views.getChildAt(1)).getText().toString());

		// Each contact asks this phone in its name, so this phone answers each with its position.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Three batteryact screens, one per stored contact: the own number stored by own, Ann and
		// Kim; a single fix then answers all three.
		phone.await(() -> phone.activities.stream().filter(c -> c.get() instanceof batteryact).count() == 3)
				.position(1.5, 2.5);
		for (Phone.Other contact : new Phone.Other[] { ann, kim })
			phone.await(() -> contact.received.stream().anyMatch(m -> m.startsWith("5550100 infoosad ")
					&& m.endsWith(" http://maps.google.com/maps?q=1.5,2.5 ?*msg:share:" + text)));
	}

	@Test
	public void shareTheAppByChooserAndTheFacebookLinkWithTheFacebookApp() throws Exception {
		MainscreenActivity a = main();
		click(a, R.id.btnFacebook);
		// The chooser text ends with a blank line and then the store link.
		assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + STORE));

		// The link item is hidden until the package is installed; the menu is built again so the
		// check runs again.
		assertFalse(menu(a).findItem(R.id.link).isVisible());
		installFacebook();
		Menu m = menu(a);
		assertTrue(m.findItem(R.id.link).isVisible());
		a.onOptionsItemSelected(m.findItem(R.id.link));
		phone.pump();
		assertFacebookShares(STORE);
	}

	@Test
	public void shareFBSharesTheLinkToShareAndFinishes() {
		installFacebook();
		// ShareFB takes the link from the static ChatService.ToShare and the subject from the
		// TextMessage extra.
		ChatService.ToShare = "http://maps.google.com/maps?q=1.5,2.5";
		phone.startActivity(new Intent(phone.app, ShareFB.class).putExtra("TextMessage", "meet here"));
		phone.pump();
		assertFacebookShares("http://maps.google.com/maps?q=1.5,2.5");
		assertEquals("meet here", last().getStringExtra(Intent.EXTRA_SUBJECT));
		// ShareFB finishes itself, so pump destroys it and removes it from the stack.
		assertNull(phone.find(ShareFB.class));
	}

	@Test
	public void reminderSharesByChooserAndCloses() {
		ReminderActivity a = open(ReminderActivity.class);
		assertEquals(phone.app.getString(R.string.str_nolocation), text(a, R.id.tv_nolocation));
		click(a, R.id.btn_sharethis);
		assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
		click(a, R.id.btn_close);
		assertNull(phone.find(ReminderActivity.class));
	}

	@Test
	public void rateButtonsOpenTheStoreOrAnEmailAndStopAsking() {
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE };
		// Positive opens the store with no subject; neutral and negative send mail with these
		// subjects.
		String[] subjects = { null, "Needs Improvement!", "Very bad I don't like!" };
		for (int i = 0; i < 3; i++) {
			// showrate is set back to true before each round, since every button turns it off.
			PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("showrate", true).commit();
			open(RateActivity.class);
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			phone.pump();
			if (i == 0) {
				assertEquals(Intent.ACTION_VIEW, last().getAction());
				assertEquals("market://details?id=mg.locations.track5", last().getDataString());
			} else {
				assertEquals(Intent.ACTION_SEND, last().getAction());
				assertEquals("support@mail.example", last().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
				assertEquals(subjects[i], last().getStringExtra(Intent.EXTRA_SUBJECT));
			}
			assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("showrate", true));
			assertNull(phone.find(RateActivity.class));
		}
	}

	/** A no-store phone: the good rating still closes the screen. */
	@Test
	public void rateWithoutAStoreAppCloses() {
		// checkActivities(true) makes starting an intent that no activity resolves throw
		// ActivityNotFoundException; the screen must still finish.
		shadowOf(phone.app).checkActivities(true);
		open(RateActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(phone.pump().find(RateActivity.class));
	}

	@Test
	public void transActViewsTheNumberOfTheLatestUpdate() {
		// Both starts are single-top, so the second reaches the existing TransAct through
		// onNewIntent, and its dialog's confirm must pass the newer number as Number2.
		Intent update = new Intent(phone.app, TransAct.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		phone.startActivity(new Intent(update).putExtra("Number", "5550122"));
		phone.startActivity(new Intent(update).putExtra("Number", "5550111"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("5550111", phone.pump().find(LocationsView.class).getIntent().getStringExtra("Number2"));
	}

	@Test
	public void contactRowsCheckTheContactTheyShow() {
		Contact ann = new Contact("1", "Ann", "5550111", true), bob = new Contact("2", "Bob", "5550122", false);
		CustomAdapter adapter = new CustomAdapter(phone.app, R.layout.contact_info, new ArrayList(Arrays.asList(ann, bob)));
		View row = adapter.getView(0, null, null);
		// The row made for Ann is recycled for Bob, as a ListView would; clicking its checkbox
		// must select Bob, whom the row now shows, and leave Ann selected.
		adapter.getView(1, row, null); // the row recycled for Bob
		assertTrue(ann.isSelected() && !bob.isSelected());
		((CheckBox) row.findViewById(R.id.checkBox1)).performClick();
		assertTrue(ann.isSelected() && bob.isSelected());
	}

	/** "A", then "x" typed: the filter thread runs the "x" pass before "A"'s results are shown. */
	@Test
	public void aFilterPassLeavesTheResultsBeingShown() {
		for (ArrayAdapter adapter : new ArrayAdapter[] {
				new CustomAdapter(phone.app, 0, new ArrayList(Arrays.asList(new Contact("1", "Ann", "1", false), new Contact("2", "Bob", "2", false)))),
				new CustomAdapter2(phone.app, 0, new ArrayList(Arrays.asList(new Contact("1", "Ann", "1", false), new Contact("2", "Bob", "2", false)))) }) {
			Filter filter = adapter.getFilter();
			// The protected filter methods are called by reflection in the order fast typing
			// causes: results for "A" are computed, the "x" pass runs, then the "A" results are
			// published.
			Object shown = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "A"));
			ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "x"));
			ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, "A"),
					ClassParameter.from(shown.getClass(), shown));
			// Only Ann matches "A"; the "x" pass must not change what is shown.
			assertEquals(1, adapter.getCount());
			assertEquals("Ann", ((Contact) adapter.getItem(0)).getName());
		}
	}

	@Test
	public void preInteristialWithoutLocationOffersSettingsAndGoesOn() {
		providersOff();
		PreInteristial a = open(PreInteristial.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.pump();
		// The positive button opens the location source settings, recorded as an outside intent.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, last().getAction());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_nolocation).getVisibility());
		click(a, R.id.btn_viewads);
		// Pressing the button opens InteristialSample and finishes this screen.
		assertTrue(phone.opened.contains("InteristialSample"));
		assertNull(phone.find(PreInteristial.class));
	}

	@Test
	@Config(shadows = Phone.Geocoding.class)
	public void preInteristialShowsTheAddressOfANetworkFix() throws Exception {
		providersOff();
		// Only the network provider is on, so the address must come from the network fix.
		shadowOf(phone.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		PreInteristial a = open(PreInteristial.class);
		phone.position(-18.9, 47.5).await(() -> !text(a, R.id.tv_country).isEmpty());
		// The address lookup ran off the main thread.
		assertTrue(Phone.Geocoding.on != Looper.getMainLooper().getThread()); // not the UI thread
		assertEquals("Street: Street -18.9", text(a, R.id.tv_street));
		assertEquals("Area: Area 47.5", text(a, R.id.tv_area));
		// Each label prefixes a Geocoding part; "City -18" comes from the truncated latitude
		// -18.9.
		assertEquals("City: City -18", text(a, R.id.tv_city));
		assertEquals("Country: Country 47", text(a, R.id.tv_country));
	}

	@Test
	public void chatBubbleAddsBySendAndEnterOnAlternateSides() {
		ChatBubbleActivity a = open(ChatBubbleActivity.class);
		EditText msg = (EditText) a.findViewById(R.id.msg);
		msg.setText("hello");
		click(a, R.id.send);
		msg.setText("there");
		// Enter in the text field sends like the button.
		msg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		phone.pump();
		Adapter list = ((ListView) a.findViewById(R.id.msgview)).getAdapter();
		assertEquals(2, list.getCount());
		assertEquals("hello", ((ChatMessage) list.getItem(0)).message);
		assertEquals("there", ((ChatMessage) list.getItem(1)).message);
		// Consecutive messages are shown on opposite sides, and the field is cleared after each
		// send.
		assertTrue(((ChatMessage) list.getItem(0)).left != ((ChatMessage) list.getItem(1)).left);
		assertEquals("", msg.getText().toString());
	}
}
