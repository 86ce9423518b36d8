/*
 * Shows the user's recent contacts from a local database and sends each chosen contact the fixed
 * "osad" notification. Whether it goes by SMS or through the ChatService hub proxy depends on what
 * Via.WhichMethod returns. Contacts come either from checked rows in the list or from a system
 * contact picker. A picked contact is first stored in the recent table, then notified.
 * LongOperation does the hub send on a background thread; when the hub is not connected or the
 * call fails, it adds a from/to pair to Utilities.outbound and restarts ChatService. Static flags
 * such as inthesameApp, aftercontactselected and activityontop are public and are set around
 * navigation and lifecycle callbacks.
 */
package mg.locations.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class MainscreenActivity extends Activity  {

	/**
	 * Public connection constants; no code in this class reads them.
	 */
	public static final String HUB_NAME = "MyHub";
	public static final String SERVER_ADDRESS = "203.0.113.10:8084";
	public static final String HUB_URL = "http://203.0.113.10:8084/signalr";
	public static final String CONNECTION_QUERYSTRING = "myVal=1";
	/**
	 * These three hold the ID, name and phone read from the row that onActivityResult picks.
	 */
	String SelectedcontactId;
	String SelectedContactPhone;
	String SelectedcontactName;
	/**
	 * Adapter over contactList; GetAllRecentContacts notifies it after it changes the list in
	 * place.
	 */
	CustomAdapter dataAdapter = null;
	CustomAdapter2 mAdapter = null;
	/**
	 * Shared database helper; each method that uses it opens it and closes it again.
	 */
	DBHelper dbhelp;
	Button btnAdd, btnShareLocation;
	ArrayList contactList;
	private ArrayList mPeopleList;
	/**
	 * Set to true before moving to another screen of the app; onResume resets it to false unless
	 * aftercontactselected is set.
	 */
	public static boolean inthesameApp = false;
	Contact selectedContact;
	/**
	 * Set just before ReminderActivity starts, so the next onResume keeps inthesameApp true once
	 * and then clears this flag.
	 */
	public static boolean aftercontactselected = false;
	/**
	 * True from onCreate/onResume until onPause/onDestroy.
	 */
	public static boolean activityontop = false;
	/**
	 * True when the location-share dialog opens, false when the app-share chooser opens.
	 */
	public static boolean shareButton = false;
//ADs
	private InterstitialAd interstitialAd;
	boolean interstitialCanceled;
	EditText et;
	TextView tv;	
	/**
	 * Refreshed each time the options menu is built, from whether the Facebook share dialog can be
	 * shown.
	 */
	static boolean fbInstalled = true;

	/**
	 * Records which picker intent SendMessageToContact launched, so onActivityResult knows how to
	 * read the returned URI: true for a pick on the phone table, false for the GET_CONTENT
	 * fallback.
	 */
	boolean First=true;


	ListView listView = null;
	Bundle params = new Bundle();
	/**
	 * Last contact tapped in the list, kept static so other activities can read it.
	 */
	public static Contact totransfer;
	/**
	 * Facebook lifecycle helper; every lifecycle callback below forwards to it.
	 */
	private UiLifecycleHelper uiHelper;
	int countAdLoads=0;

	/**
	 * Loads the recent contacts, binds them to listView and sends row taps to LocationsView;
	 * dbhelp must already be set because GetAllRecentContacts uses it.
	 */
	private void displayListView() {

		contactList = new ArrayList();
		GetAllRecentContacts();

		dataAdapter = new CustomAdapter(this, R.layout.contact_info, contactList);
		listView = (ListView) findViewById(R.id.listView1);

		if(!(dataAdapter==null))
			listView.setAdapter(dataAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter's items are the Contact objects of contactList, so this cast holds.
				totransfer = (Contact) parent.getItemAtPosition(position);
				Toast.makeText(getApplicationContext(),
						"Clicked on Row: " + totransfer.getName(),
						Toast.LENGTH_LONG).show();

				Intent I = new Intent(MainscreenActivity.this,LocationsView.class);
				I.putExtra("Number2", totransfer.phone);
				// SINGLE_TOP with CLEAR_TOP reuses a LocationsView already on the back stack and
				// removes the activities above it, instead of stacking a second copy.
				I.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(I);
			}
		});

	}

	/**
	 * Sends the notification to every checked row of contactList and returns true if at least one
	 * row was checked; for example, with three rows and only the second checked, one send happens
	 * and the result is true. With none checked it returns false, and SendMessageToContact then
	 * opens the contact picker.
	 */
	boolean CheckSelectedContact() {

		StringBuffer responseText = new StringBuffer();
		responseText.append("The following were selected...\n");
		boolean returned = false;
		for (int i = 0; i < contactList.size(); i++) {
			Contact contact = (Contact) contactList.get(i);
			if (contact.isSelected()) {

				responseText.append("\n" + contact.getName());
				// The transport is chosen again for each contact: "SignalR" goes through
				// LongOperation, and any other value sends an SMS.
				if (Via.WhichMethod(getApplicationContext()).equals("SignalR")) {
					DBHelper dbhelper = new DBHelper(getApplicationContext());
					dbhelper.open();
					try {
						// The user's own number is stored under contact ID "-2" and is used as the
						// sender. Any exception from this lookup or from starting the task is
						// printed, and the contact still counts as selected.
						String sender_phone = dbhelper.getContact("-2").phone;
						// The regex removes whitespace, hyphens and parentheses, so "(555)
						// 123-4567" becomes "5551234567"; the empty third element means a bare
						// notification with no message text.
						new LongOperation(this).execute(new String[] {
								sender_phone.replaceAll("[\\s\\-()]", ""),
								contact.phone.replaceAll("[\\s\\-()]", ""), "" });
					} catch (Exception e) {
						e.printStackTrace();
					}
					dbhelper.close();
				} else {
					SmsManager sm = SmsManager.getDefault();
					// No sent or delivery intents are passed, so the result of the SMS is not
					// reported back.
					sm.sendTextMessage(contact.phone, null, "osad", null, null);

				}
				returned = true;
			}
		}
		return returned;
	}

	/**
	 * Clears contactList in place and refills it, so the adapter holding the same list sees the
	 * new rows. Columns 1 to 3 of each row become ID, name and phone. The method opens and closes
	 * dbhelp itself, so dbhelp is closed on return.
	 */
	public void GetAllRecentContacts() {

		dbhelp.open();
		Cursor allContact;
		contactList.clear();

		allContact = dbhelp.getAllrecentContacts();

		// On an empty cursor moveToFirst returns false and the list stays empty.
		if (allContact.moveToFirst()) {
			do {
				contactList.add(new Contact(allContact.getString(1), allContact.getString(2),allContact.getString(3), false));

			} while (allContact.moveToNext());
		}
		allContact.close();
		if (!(dataAdapter == null))
			dataAdapter.notifyDataSetChanged();
		dbhelp.close();
	}

	/**
	 * Background sender; its parameters are [0] sender number, [1] recipient number, [2] message
	 * text or "" for a bare notification.
	 */
	class LongOperation extends AsyncTask<String , Void, String >
	{
		boolean flagError = true;
		Timer timer = new Timer();
	 /**
	  * Volatile because it is written on the worker thread and read by the Runnable posted to the
	  * UI thread.
	  */
	 volatile boolean sentCorrectly=false;
		final MainscreenActivity activity;
		LongOperation(MainscreenActivity activ) {
			super();
			activity = activ;
		}

		/**
		 * Takes one of three paths. If the hub is not connected, the pair is queued and
		 * ChatService restarted. If a proxy exists, the call is tried up to twice. Afterwards
		 * anything not sent is queued and the service restarted.
		 */
		protected String doInBackground(String... messages) {
			Log.i("osad", "Messages" + messages[2]);

			
			try{
				boolean notexist = true;
			// The platform component is loaded before the SignalR connection state is read.
			Platform.loadPlatformComponent(new AndroidPlatformComponent());
			sentCorrectly = false;

			if (ChatService.connection == null
					|| ChatService.proxy == null || !ChatService.connection.getState().equals(ConnectionState.Connected)) {
			
				// A pair is added only if no queued Message has the same from and to, so repeated
				// sends to one recipient queue once; only from and to are passed to the queued
				// Message.
				for (int a = 0; a < Utilities.outbound.size(); a++) {
					if (Utilities.outbound.get(a).from.equals(messages[0])
							&& Utilities.outbound.get(a).to
									.equals(messages[1]))
						notexist = false;
				}
				if (notexist)
					Utilities.outbound.add(new Message(messages[0],
							messages[1]));

				Intent i = new Intent(activity.getApplicationContext(),
						ChatService.class);
				// Stopping before starting makes ChatService get created again instead of only
				// receiving another start command.
				activity.stopService(i);
				Intent i2 = new Intent(activity.getApplicationContext(),
						ChatService.class);

				activity.startService(i2);

			} else {

				if (ChatService.connection == null) {
					for (int a = 0; a < Utilities.outbound.size(); a++) {
						if (Utilities.outbound.get(a).from
								.equals(messages[0])
								&& Utilities.outbound.get(a).to
										.equals(messages[1]))
							notexist = false;
					}
					if (notexist)
						Utilities.outbound.add(new Message(messages[0],
								messages[1]));

					Intent i = new Intent(activity.getApplicationContext(),
							ChatService.class);
					activity.stopService(i);
					Intent i2 = new Intent(activity.getApplicationContext(),
							ChatService.class);

					activity.startService(i2);

				} else if (ChatService.proxy != null) {
					// Each try blocks on get() until the hub call completes. For example, if the
					// first try throws ExecutionException, trials becomes 1 and it retries; if the
					// second fails too, trials is 2, the loop ends with sentCorrectly false and
					// the queueing step below runs.
					if (messages[0] != null
							&& messages[1] != null) {
						int trials=0;
						do {
							try {
								// An empty text sends the bare notification; otherwise the text is
								// appended after a marker, so "share:hi" is sent as "osad
								// ?*msg:share:hi".
								if (messages[2].equals("")) {
									ChatService.proxy
											.invoke("SendChatMessage",
													messages[0], messages[1],"osad")
											.get();
									Log.i("osad Message", "No Messages"
											+ messages[2]);
								} else {
									ChatService.proxy
											.invoke("SendChatMessage",
													messages[0], messages[1],"osad ?*msg:"+messages[2])
											.get();
									Log.i("osad Message", "Messages"
											+ messages[2]);
								}
								
								sentCorrectly = true;
							} catch (InterruptedException e) {
								e.printStackTrace();
								sentCorrectly = false;
								trials++;
							} catch (ExecutionException e) {
								e.printStackTrace();
								sentCorrectly = false;
								trials++;
							}
							catch (Exception e) {
								sentCorrectly=false;
								trials++;
							}
						} while (!sentCorrectly && trials<2);
					}

					// Toasts must be shown on the UI thread, so the success message is posted
					// there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (sentCorrectly) // else it is queued below
							Toast.makeText(
									activity.getApplicationContext(),
									activity.getApplicationContext().getResources().getString(R.string.sentSuccessfully),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			if (ChatService.proxy == null)
				flagError = true;
			else
				flagError = false;
		}
		catch(Exception e)
		{}
		// Any failure above, whether caught by the retry loop or by the outer empty catch, ends
		// here. On the not-connected path this repeats the queueing, which the duplicate check
		// makes a no-op, and restarts the service a second time.
		try{
			if (!sentCorrectly)
			{
				boolean notexist = true;
				for (int a = 0; a < Utilities.outbound.size(); a++) {
					if (Utilities.outbound.get(a).from.equals(messages[0])
							&& Utilities.outbound.get(a).to
							.equals(messages[1]))
						notexist = false;
				}
				if (notexist)
					Utilities.outbound.add(new Message(messages[0],
							messages[1]));

				Intent i = new Intent(activity.getApplicationContext(),
						ChatService.class);
				activity.stopService(i);
				Intent i2 = new Intent(activity.getApplicationContext(),
						ChatService.class);

				activity.startService(i2);
				return "";
			}
		}
		catch(Exception e)
		{}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Cancels the timer once the background work is done.
			timer.cancel();
		}

		/**
		 * Counts CONNECTING as available as well as CONNECTED; with no active network it returns
		 * false.
		 */
		boolean isNetworkConnectionAvailable() {
			ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) return false;
			NetworkInfo.State network = info.getState();
			return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
			
		}
       
	}
	/**
	 * Runs PopulatePeopleList on a worker thread.
	 */
	private class mytask extends AsyncTask<Void, Void, Void>{
		final MainscreenActivity activity;
		private mytask(MainscreenActivity activit) {
			super();
			activity = activit;

		}

		@Override
		protected Void doInBackground(Void... params) {
			activity.PopulatePeopleList();
			return null;
		}
		
	}
	/**
	 * Fills mPeopleList with one Contact per phone number of every device contact that has one, so
	 * a contact with two numbers appears twice under the same ID. managedQuery ties the outer
	 * cursor to this activity's lifecycle.
	 */
	public void PopulatePeopleList() {
		mPeopleList.clear();
		
  final Cursor c = managedQuery(ContactsContract.Contacts.CONTENT_URI, null, null, null,
	    null);		
  if(c!=null){	
		 
		while (c.moveToNext()) {
			String contactName = c.getString(c
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

			String hasPhone = c
					.getString(c
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

			// HAS_PHONE_NUMBER comes back as a string, "0" or greater, so it is parsed before the
			// comparison.
			if (Integer.parseInt(hasPhone) > 0) {

				// You know it has a number so now query it like this
				Cursor phones = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
								+ contactId, null, null);
				if(phones!=null){
				while (phones.moveToNext()) {
					String phoneNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				
					mPeopleList.add(new Contact(contactId,contactName,phoneNumber,false));

				}
			}
			}
		}
  }

	}
	/**
	 * Opens a contact picker only when no row is checked. Checked rows are sent by
	 * CheckSelectedContact instead.
	 */
	void SendMessageToContact() {
		if (!CheckSelectedContact()) {
			try {
				
				First=true;
				// A pick on the phone table returns the URI of a single phone row, which
				// onActivityResult can query directly.
				Intent intent = new Intent(Intent.ACTION_PICK,

				ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

				// onActivityResult does not check request code 1; it treats any OK result that
				// carries a data URI as a picked contact.
				startActivityForResult(intent, 1);
						
			} catch (Exception e) {
				// If the pick intent cannot be started, GET_CONTENT for a contact is used instead;
				// it returns a contact URI, so First is false and the result is looked up by ID.
				First=false;
				Intent contactPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		        contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		        startActivityForResult(contactPickerIntent, 1);			
				
			}
		}
	}

	/**
	 * Stores the picked contact in the recent table if its ID is not there yet. It then sends it
	 * the notification by the chosen transport, reloads the list and clears selectedContact, so a
	 * later empty pick does nothing.
	 */
	void SendMessageToContactAfterContactSelected() {

		if (!(selectedContact == null)) {

			dbhelp.open();
			if (!dbhelp.checkRecent(selectedContact.ID))
				dbhelp.insertRecentContact(selectedContact.ID,
						selectedContact.name,
						selectedContact.phone.replaceAll("[\\s\\-()]", ""));

			if (Via.WhichMethod(getApplicationContext()).equals("SignalR")) {
				try {
					// Both flags are set before ReminderActivity opens, so the onResume that
					// follows keeps inthesameApp true.
					inthesameApp = true;
					aftercontactselected = true;
					Intent intent = new Intent(MainscreenActivity.this, ReminderActivity.class);
					startActivity(intent);
					// Read while dbhelp is still open; it is closed right after the send starts.
					String sender_phone = dbhelp.getContact("-2").phone;
					new LongOperation(this).execute(new String[] {
							sender_phone.replaceAll("[\\s\\-()]", ""),
							selectedContact.phone.replaceAll(	"[\\s\\-()]", ""), "" });
					dbhelp.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				SmsManager sm = SmsManager.getDefault();
				sm.sendTextMessage(selectedContact.phone, null, "osad", null,null);
			}

			dbhelp.close();
			GetAllRecentContacts();
			selectedContact = null;

		}
	}

	/**
	 * Starts one LongOperation per stored contact with the text "share:" plus msg; for example,
	 * three stored contacts start three background sends. The contact's number goes in the sender
	 * slot and the user's own number (ID "-2") in the recipient slot. The database reads run on
	 * the calling thread.
	 */
	public void ShareLocation(String msg) {
		DBHelper dbhelper = new DBHelper(getApplicationContext());
		dbhelper.open();
		// Sync all Cantacts
		int countContacts = 0;

		Cursor allContact = dbhelper.getAllContacts();
		if (allContact.moveToFirst()) {
			do {

						new LongOperation(this).execute(new String[] {
								allContact.getString(3).replaceAll("[\\s\\-()]", ""),
								dbhelper.getContact("-2").phone.replaceAll("[\\s\\-()]", ""), 
								"share:"+msg });
		
			} while (allContact.moveToNext());
		}
		allContact.close();

		Log.i("count contact", "" + countContacts);
		dbhelper.close();
	}

	/**
	 * Builds an ad request with one test device registered and loads it into interstitialAd;
	 * showInterstitial shows it only once it has loaded.
	 */
	public void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("88923177E0EF3E5664DBB193ECF3EE11").
				build();
		interstitialAd.loadAd(adRequest);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first so results of a Facebook share dialog reach its callbacks; the contact
		// handling below then runs for any OK result with data.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onComplete(
							FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i("Activity", "Success!");
					}

					@Override
					public void onError(FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Log.e("Activity",
								String.format("Error: %s", error.toString()));
					}
				});

		if (resultCode == Activity.RESULT_OK && data != null) {
			// Get the URI of the selected contact

			Uri uri = data.getData();
			if (uri != null) {
				// Get the contact ID from the Uri
				String id = uri.getLastPathSegment();
				
				try {
					Cursor cur =null;
					
					try {
					// When First is true the URI is a phone row and is queried directly. Otherwise
					// the phone table is searched for rows whose CONTACT_ID or _ID equals the ID;
					// for example, "42" matches the phones of contact 42 or phone row 42,
					// whichever exist.
					if(First)
						cur = getContentResolver()
							.query(uri,
									new String[] {ContactsContract.CommonDataKinds.Phone._ID,
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.Contacts.DISPLAY_NAME}, null,
									null, null);
					
					else
					{	if(!id.trim().equals(""))
							cur = getContentResolver()
							.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									new String[] {ContactsContract.CommonDataKinds.Phone._ID,
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.Contacts.DISPLAY_NAME},
													ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ " = ?"
														+ " OR "
														+ ContactsContract.CommonDataKinds.Phone._ID
														+ " = ?", new String[] { id, id },
						null);
						else
							cur = getContentResolver()
							.query(uri,
									new String[] {ContactsContract.CommonDataKinds.Phone._ID,
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.Contacts.DISPLAY_NAME}, null,
									null, null);
					}
					} catch (Exception e) {
						// Fall back to querying the returned Uri directly
						cur = getContentResolver()
							.query(uri,
									new String[] {ContactsContract.CommonDataKinds.Phone._ID,
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.Contacts.DISPLAY_NAME}, null,
									null, null);
					}
					
					// Only the first row is used, so for a contact with several numbers the first
					// number returned is chosen.
					if (cur != null && cur.moveToFirst())
					{
						 SelectedcontactId = cur.getString(0);
						String phoneNumber = cur.getString(1);
						// The phone type is read but its value is not kept.
						cur.getInt(2);
						 SelectedcontactName=cur.getString(3);
						 Log.i("osad", "selected contact name"+SelectedcontactName);
						 SelectedContactPhone=phoneNumber;
							showSelectedNumber(SelectedcontactName,SelectedContactPhone );
						// An existing selectedContact object is overwritten in place; otherwise a
						// new one is made.
						if(selectedContact==null)
							selectedContact = new Contact(SelectedcontactId, SelectedcontactName,SelectedContactPhone, false);
						else
						{	selectedContact.ID=SelectedcontactId;
							selectedContact.name=SelectedcontactName;
							selectedContact.phone=SelectedContactPhone;}
							
					}
					else
					{
						Log.i("osad", "Cursor is Null");

					}
					if (cur != null)
						cur.close();
					// Runs even when the cursor was empty; selectedContact is then null and
					// nothing is sent.
					SendMessageToContactAfterContactSelected();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// Set for every result, so the next onResume sees navigation within the app.
		inthesameApp = true;
	}

	/**
	 * The helper is created before anything else, ChatService is started if needed, and dbhelp is
	 * assigned before displayListView, which needs it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainscreen);

		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		activityontop = true;

		// ChatService is restarted when it has no connection or is not connected; otherwise a
		// toast says the connection is up.
		if (ChatService.connection == null
				|| !ChatService.connection.getState().equals(
						ConnectionState.Connected)) {

			stopService(new Intent(this, ChatService.class));
			startService(new Intent(this, ChatService.class));
		} else {
			Toast.makeText(this,
					getApplicationContext().getResources().getString(R.string.connectionestablished),
					Toast.LENGTH_LONG).show();
		}

		dbhelp = new DBHelper(this);
		displayListView();
		
		LocationManager 	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// isProviderEnabled may throw, so each provider check defaults to false when it does.
		boolean GpsLocationStatus = false;
		try{
			GpsLocationStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception e){};

			boolean NetworkLocationStatus = false;
			try{
				NetworkLocationStatus=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}catch(Exception e){};
			
			
			
		// With both providers off, the user is asked whether to open the location settings.
		if (!GpsLocationStatus && !NetworkLocationStatus) {

			final AlertDialog dialog = new AlertDialog.Builder(MainscreenActivity.this)
					.create();
			dialog.setTitle("Location Settings");
			dialog.setMessage(getResources().getString(R.string.no_location_service_is_enabled));
			dialog.setButton(getResources().getString(R.string.yesdialog),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int which) {
							dialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
			dialog.setButton2(getResources().getString(R.string.nodialog),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();

		}
		
		// With GPS on, a second dialog offers the settings screen for battery-saving options; it
		// is not shown when both providers are off.
		if (GpsLocationStatus) {

			final AlertDialog dialog = new AlertDialog.Builder(MainscreenActivity.this)
					.create();
			dialog.setTitle("Battery Saving");
			dialog.setMessage(getResources().getString(R.string.battery_saving_options));
			dialog.setButton(getResources().getString(R.string.yesdialog),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int which) {
							dialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
			dialog.setButton2(getResources().getString(R.string.nodialog),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		
		}

		btnShareLocation = (Button) findViewById(R.id.shareLocation);
		btnShareLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				inthesameApp = true;
				shareButton = true;
				// The first entry is a hint; picking one of the other three copies its text into
				// the edit field.
				final String text[] = {getResources().getString(R.string.please_write_a_message_too)
										,getResources().getString(R.string.document_location)
										,getResources().getString(R.string.assistance_required)
										,getResources().getString(R.string.meet_at_this_point)};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainscreenActivity.this, android.R.layout.simple_spinner_item, text);
				
				
				final Spinner sp = new Spinner(MainscreenActivity.this);
				sp.setAdapter(adapter);
			    AlertDialog.Builder builder = new AlertDialog.Builder(MainscreenActivity.this);
			    builder.setTitle(getResources().getString(R.string.enter_a_message));
			    builder.setMessage(getResources().getString(R.string.enter_a_message_which_will_be_send_with_the_location));
			    LinearLayout ll = new LinearLayout(MainscreenActivity.this);
			    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			    ll.setOrientation(LinearLayout.VERTICAL);
			    final EditText et = new EditText(MainscreenActivity.this);
			    ll.addView(sp);
			    ll.addView(et);
			    
			    sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int location, long arg3) {
						// The first entry is only a hint and is not copied into the text
						if ( location != 0){
							et.setText(text[location]);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						et.setText("");}
			       
			   });
			    
			    builder.setView(ll);
			    builder.setPositiveButton(getResources().getString(R.string.yesdialog), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	
			        	// Concatenation turns the Editable into a String and gives "" for empty
			        	// input.
			        	String s = "" + et.getText();
			        	
			        	ShareLocation(s);
			        }
			    });
			    builder.setNegativeButton(getResources().getString(R.string.nodialog), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            // Canceled.
			        }
			    });

			  AlertDialog dialog = builder.create();
				
				dialog.show();
			}
		});

		btnAdd = (Button) findViewById(R.id.btnAdd);
        
		// mPeopleList is created only here, so PopulatePeopleList must not run before onCreate
		// reaches this line.
		mPeopleList = new ArrayList();
		mAdapter = new CustomAdapter2(this, R.layout.contact_info2, mPeopleList);

		Button btnFaceBook = (Button) findViewById(R.id.btnFacebook);
		btnFaceBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try{
					inthesameApp = true;
					shareButton = false;
					// Opens a plain-text share chooser with a subject and an invitation message.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							getApplicationContext()
								.getResources().getString(R.string.download_this_app));
					String msgtext = "\n" + "\n"+ getApplicationContext().getResources().getString(R.string.share_this_app_to_join_me_using_this_app)+ "\n" + "\n";
					intent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							 msgtext
									+ "https://play.google.com/store/apps/details?id=mg.locations.share");
					startActivity(Intent.createChooser(intent, "choose one"));
				}
				catch(Exception e){}
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inthesameApp = true;
				SendMessageToContact();

			}
		});
		
		LinearLayout.LayoutParams parHeight2 = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams parHeight = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels: 150 on the left and right for all three buttons, 40 above and 10
		// below the add button, and 15 above and below the other two.
		int leftMargin=150;
		int topMargin=40;
		int rightMargin=150;
		int bottomMargin=10;
		parHeight2.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		
		btnAdd.setLayoutParams(parHeight2);
		
		leftMargin=150;
		topMargin=15;
		rightMargin=150;
		bottomMargin=15;
		parHeight.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		
		btnFaceBook.setLayoutParams(parHeight);
		
		// The Facebook and share-location buttons share one LayoutParams instance.
		btnShareLocation.setLayoutParams(parHeight);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mainscreen, menu);
		// When the share dialog cannot be shown, the link menu item is hidden and fbInstalled is
		// set to false.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG) == false) {
			fbInstalled = false;
			menu.findItem(R.id.link).setVisible(false);
		} else
			fbInstalled = true;
		return true;
	}

	@Override
	public void onDestroy() {
		// Cleared before teardown so other classes no longer see this screen as on top.
		activityontop = false;
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Deletes each checked row from the recent table by its ID, then reloads the list; for
		// example, two checked rows mean two deletes and a toast naming both.
		if (item.getItemId() == R.id.delete) {

			StringBuffer responseText = new StringBuffer();
			responseText.append("The following were selected...\n");
			ListView listView = (ListView) findViewById(R.id.listView1);
			// The adapter is backed by contactList, so this walks the same rows
			// CheckSelectedContact reads.
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				Contact contact = (Contact) listView.getAdapter()
						.getItem(i);

				if (contact.isSelected()) {

					responseText.append("\n" + contact.getName());
					dbhelp.open();
					dbhelp.deleteRecentContact(contact.ID);
					dbhelp.close();
				}
			}
			GetAllRecentContacts();
			dataAdapter.notifyDataSetChanged();

			Toast.makeText(getApplicationContext(), responseText + " Deleted",
					Toast.LENGTH_LONG).show();
			return true;
		}

		if (item.getItemId() == R.id.setting) {
			inthesameApp = true;
			Intent setting = new Intent(this, SettingsActivity.class);
			startActivity(setting);
			return true;
		}

		if (item.getItemId() == R.id.link) {
			if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				// Publish the post using the Share Dialog

				FacebookDialog.ShareDialogBuilder shareDialog = new FacebookDialog.ShareDialogBuilder(
						this).setLink(
						"https://play.google.com/store/apps/details?id=mg.locations.share");
				shareDialog.setCaption(getApplicationContext().getResources().getString(R.string.download_this_app));
				String facebookmsg = getApplicationContext().getResources().getString(R.string.share_this_app_to_join_me_using_this_app);
				shareDialog.setDescription(facebookmsg);
				FacebookDialog buildit = shareDialog.build();
				// The pending call is tracked so the dialog's result comes back through uiHelper
				// in onActivityResult.
				uiHelper.trackPendingDialogCall(buildit.present());

			} else {
				Toast.makeText(this,
						"Please Install facebook app to share your location",
						Toast.LENGTH_LONG).show();
			}

			return true;
		}
		// Any other item is also reported as handled.
		return true;
	}

	@Override
	public void onPause() {
		// Cleared before the pause so other classes stop treating this screen as visible.
		activityontop = false;
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();

		// The connection is checked again on each resume, since ChatService may have dropped it
		// while the screen was hidden.
		if (ChatService.connection == null
				|| !ChatService.connection.getState().equals(
						ConnectionState.Connected)) {
			stopService(new Intent(this, ChatService.class));
			startService(new Intent(this, ChatService.class));

		}

		// Only the first resume after a contact pick keeps inthesameApp; every other resume resets
		// it.
		if (!aftercontactselected)
			inthesameApp = false;
		else
			aftercontactselected = false;
		activityontop = true;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwarded so the helper can keep its pending dialog state across recreation.
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Does nothing if no ad has finished loading.
	 */
	public void showInterstitial() {
		if (interstitialAd.isLoaded())
			interstitialAd.show();
	}
	
	/**
	 * Shows the picked contact's name and number as a long toast.
	 */
	public void showSelectedNumber(String fName, String phone) {
		Toast.makeText(this, fName+ ": " + phone, Toast.LENGTH_LONG).show();
	}
}
