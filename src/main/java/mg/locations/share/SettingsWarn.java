/*
 * Turns an incoming tracking request into a notification. It matches the sender's number to a
 * contact name, then posts one notification per name, or updates it, with actions to share
 * location or battery status, and closes at once. Three static lists hold, at the same index, the
 * names, their random notification ids and the last notification built. A repeat request from a
 * name therefore reuses its id and raises the count. The location listener replies with the
 * battery level and a map link, through the SignalR hub via LongOperation or by SMS, as
 * Via.WhichMethod selects.
 */
package mg.locations.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

@SuppressLint("NewApi") public class SettingsWarn extends Activity  {
	/**
	 * Overwritten by every launch from the "senderTel" extra and read again by the location
	 * listener, which strips its formatting in place when a fix arrives.
	 */
	public static String senderTel;
	LocationManager lm;
	AlertDialog ad;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	public static IntentFilter batteryLevelFilter;
	/**
	 * Battery text placed between the "infoosad" prefix and the map link in every reply.
	 */
	public static String batteryLevel;
	 LocationListener locationListener;
	 String contactName = "";
	 String ContactId = "";
	 /**
	  * randoms, notifications and contacts are parallel: index i holds a name, its notification id
	  * and its last notification. Being static, they outlive this activity, which finishes at the
	  * end of every onCreate, so a later request from the same name finds its earlier slot.
	  */
	 public static ArrayList randoms=new ArrayList();
	 public static ArrayList notifications =new ArrayList();
	 public static ArrayList contacts =new ArrayList();
	 Random r = new Random();
	 Context  ctx;
	 
	 public static final String SERVER_ADDRESS = "203.0.113.10:8084";
		 public static final String HUB_URL = "http://" + SERVER_ADDRESS + "/signalr";
		 public static final String HUB_NAME = "MyHub";
		 public static final String CONNECTION_QUERYSTRING = "myVal=1";
	 public static Activity CallingActivity;
	  public void onBackPressed() {
		    super.onBackPressed();
		    this.finish();
		   
		  }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainscreen);
		 ctx=this;
		 CallingActivity=this;
		
		 
		  // Replies once per registration: the first non-null fix is sent, then the listener
		  // unregisters itself.
		  locationListener = new LocationListener() {
			    public void onLocationChanged(Location location) {
			      if (location != null) {

			    	  Log.i("osad", "inside receiver location changed" );
			    	  // Strips whitespace, hyphens and parentheses, e.g. "+1 (555) 123-4567"
			    	  // becomes "+15551234567".
			    	  senderTel=senderTel.replaceAll("[\\s\\-()]", "");
			    	  Log.i("signalr Via",Via.WhichMethod(ctx));
			    	  // "SignalR" routes the reply through the hub; any other value sends an SMS
			    	  // straight to senderTel.
			    	  if ( Via.WhichMethod(ctx).equals("SignalR") )
			    	  {
			    		  try {
			    			  DBHelper dbhelp = new DBHelper(getApplicationContext());
									dbhelp.open();
			    		   // Contact "-2" is the number SplashScreen saves as "My Phone", so the
			    		   // arguments are sender, recipient and text, in the order LongOperation
			    		   // passes them to SendChatMessage.
			    		   new LongOperation().execute(dbhelp.getContact("-2").phone,senderTel, 
			    					"infoosad " + batteryLevel + " http://maps.google.com/maps?q="+ location.getLatitude()+","+ location.getLongitude());
			    		
			    			
									dbhelp.close();
			    		   
			    		  } catch (Exception e) {
											e.printStackTrace();
										}
			    	  }
			    	  else
			    	  {
			    		SmsManager.getDefault().sendTextMessage(senderTel, null,"infoosad " + batteryLevel + " http://maps.google.com/maps?q="+ location.getLatitude()+","+ location.getLongitude(), null, null);
			      }



			      lm.removeUpdates(locationListener);
			      }}

			    public void onProviderDisabled(String provider) {}

			    public void onProviderEnabled(String provider) {}

			    public void onStatusChanged(String provider, int status, Bundle extras) {}
			    
			  };
		 // getExtras() must be non-null and carry "senderTel"; the number stays unformatted here
		 // and SearchForContact strips formatting only for its comparisons.
		 senderTel=getIntent().getExtras().getString("senderTel");
			Log.i("Sender Tel", senderTel);
			 // Fills contactName and ContactId, which key the notification bookkeeping below.
			 SearchForContact();
			
				int x =0;
				
				// Only a name not yet in contacts gets a fresh id; for a known name x stays 0 and
				// the stored id is used instead.
				if (!contacts.contains(contactName))
				{
					 // nextInt(10,000,000) yields 0 to 9,999,999, and the loop redraws until no
					 // other name holds the value, so each name gets its own notification slot.
					 x= r.nextInt(1000*1000*10);
					 while (randoms.contains(x))
						{
							 x= r.nextInt(1000*1000*10);
						}
					 randoms.add(x);
				}
	
			Intent ApprovalIntent = new Intent(this, ApprovalActivity.class);
			ApprovalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ApprovalIntent.putExtra("str", getIntent().getExtras().getString("str"));
			ApprovalIntent.putExtra("senderTel", senderTel);
			ApprovalIntent.putExtra("ContactId", ContactId);
			ApprovalIntent.putExtra("ContactName", contactName);
			Log.i("ContactId", ContactId);
			// The battery-only action differs from the share action below only by ContactId
			// "-3000" in place of the resolved id.
			Intent batteryIntent = new Intent(this, batteryact.class);
			batteryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			batteryIntent.putExtra("str", getIntent().getExtras().getString("str"));
			batteryIntent.putExtra("senderTel", senderTel);
			batteryIntent.putExtra("ContactId", "-3000");
			batteryIntent.putExtra("ContactName", contactName);
			
			Intent batteryLocationIntent = new Intent(this, batteryact.class);
			batteryLocationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			batteryLocationIntent.putExtra("str", getIntent().getExtras().getString("str"));
			batteryLocationIntent.putExtra("senderTel", senderTel);
			batteryLocationIntent.putExtra("ContactId", ContactId);
			batteryLocationIntent.putExtra("ContactName", contactName);
			
			Intent denyIntent = new Intent(this, batteryact.class);
			denyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			denyIntent.putExtra("str", "deny" );
			denyIntent.putExtra("senderTel", senderTel);
			
			Log.i("Original x", x+"");
			

			ApprovalIntent.putExtra("NotificationId", x);
			batteryIntent.putExtra("NotificationId", x);
			batteryLocationIntent.putExtra("NotificationId", x);
			denyIntent.putExtra("NotificationId",x );
			// The batteryact intents differ only in their extras, so the request code alone keeps
			// their PendingIntents apart: the battery one takes the next code. FLAG_UPDATE_CURRENT
			// overwrites the extras of any PendingIntent that has the same code.
			int requestCode = (int) System.currentTimeMillis();
			PendingIntent pendingIntentBatteryact = PendingIntent.getActivity(
					this, requestCode + 1, batteryIntent,
		PendingIntent.FLAG_UPDATE_CURRENT);	
			PendingIntent pendingIntentBatteryLocationact = PendingIntent.getActivity(
					this, requestCode, batteryLocationIntent,
		PendingIntent.FLAG_UPDATE_CURRENT);	

			// This PendingIntent targets ApprovalActivity, a different component, so a millisecond
			// code equal to a batteryact code does not merge it with those.
			PendingIntent pendingIntentApproval = PendingIntent.getActivity(this, 
					(int) System.currentTimeMillis(), ApprovalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder n = new NotificationCompat.Builder(this)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(contactName + " " + getString(R.string.trackingWarning))
			.setSmallIcon(R.drawable.attach)
			.setContentIntent(pendingIntentApproval)
			.setStyle(new NotificationCompat.BigTextStyle()
     .bigText(contactName +getString(R.string.trackingWarning)))
			.addAction (R.drawable.location, getString(R.string.share), pendingIntentBatteryLocationact)
			.addAction (R.drawable.batteryicon, getString(R.string.batterystatus), pendingIntentBatteryact);
			Notification n2= new Notification() ;
			Notification n3= new Notification() ;
			 Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			 boolean inArray = false;
			
			  
			 if (!contacts.contains(contactName))
			{
				 // On a first request the count starts at 1, and the notification and name are
				 // appended together, keeping both lists aligned with randoms.
				 n.setNumber(1);
				 	Intent DeleteIntent = new Intent(this, DeleteIntent.class);
					// Here the id goes to DeleteIntent as a string built from the new x.
					DeleteIntent.putExtra("NotificationId", x + "");
						
					PendingIntent pendingIntentdelete = PendingIntent.getActivity(
							this, (int) System.currentTimeMillis(), DeleteIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);	
				
			n.setDeleteIntent(pendingIntentdelete);
			n2=n.build();
			notifications.add(n2);
			contacts.add(contactName);
				

			}
			else
			{
				// On a repeat request every intent is rebuilt with the id stored for this name, so
				// the new notification replaces the one already shown.
				Log.i("notification"," Contact name "+contactName);
				Intent ApprovalIntent1 = new Intent(this, ApprovalActivity.class);
				ApprovalIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ApprovalIntent1.putExtra("str", getIntent().getExtras().getString("str"));
				ApprovalIntent1.putExtra("senderTel", senderTel);
				ApprovalIntent1.putExtra("ContactId", ContactId);
				ApprovalIntent1.putExtra("ContactName", contactName);
				Log.i("ContactId", ContactId);
				Intent batteryIntent1 = new Intent(this, batteryact.class);
				batteryIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				batteryIntent1.putExtra("str", getIntent().getExtras().getString("str"));
				batteryIntent1.putExtra("senderTel", senderTel);
				batteryIntent1.putExtra("ContactId", "-3000");
				batteryIntent1.putExtra("ContactName", contactName);
				
				Intent batteryLocationIntent1 = new Intent(this, batteryact.class);
				batteryLocationIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				batteryLocationIntent1.putExtra("str", getIntent().getExtras().getString("str"));
				batteryLocationIntent1.putExtra("senderTel", senderTel);
				batteryLocationIntent1.putExtra("ContactId", ContactId);
				batteryLocationIntent1.putExtra("ContactName", contactName);
				
				Intent denyIntent1 = new Intent(this, batteryact.class);
				denyIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				denyIntent1.putExtra("str", "deny" );
				denyIntent1.putExtra("senderTel", senderTel);
				ApprovalIntent1.putExtra("NotificationId", (Serializable) randoms.get(contacts.indexOf(contactName)));
				batteryIntent1.putExtra("NotificationId", (Serializable) randoms.get(contacts.indexOf(contactName)));
				batteryLocationIntent1.putExtra("NotificationId", (Serializable) randoms.get(contacts.indexOf(contactName)));
				denyIntent1.putExtra("NotificationId", (Serializable) randoms.get(contacts.indexOf(contactName)));
				requestCode = (int) System.currentTimeMillis();
				PendingIntent pendingIntentBatteryact1 = PendingIntent.getActivity(
						this, requestCode + 1, batteryIntent1,
			PendingIntent.FLAG_UPDATE_CURRENT);	
				PendingIntent pendingIntentBatteryLocationact1 = PendingIntent.getActivity(
						this, requestCode, batteryLocationIntent1,
			PendingIntent.FLAG_UPDATE_CURRENT);	

				PendingIntent pendingIntentApproval1 = PendingIntent.getActivity(this, 
						(int) System.currentTimeMillis(), ApprovalIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
				 NotificationCompat.Builder n21 = new NotificationCompat.Builder(this)
				
				.setContentTitle(getString(R.string.app_name))
				.setContentText(contactName + " " + getString(R.string.trackingWarning))
				.setSmallIcon(R.drawable.attach)
				.setContentIntent(pendingIntentApproval1)
				.setStyle(new NotificationCompat.BigTextStyle()
	     .bigText(contactName +getString(R.string.trackingWarning)))
				.addAction (R.drawable.location, getString(R.string.share), pendingIntentBatteryLocationact1)
				.addAction (R.drawable.batteryicon, getString(R.string.batterystatus), pendingIntentBatteryact1);
				
				
				// Counts on from the stored notification: a third request from the same name shows
				// 3.
				n2=(Notification)notifications.get(contacts.indexOf(contactName));
				n21.setNumber(n2.number+1);
			
				Intent DeleteIntent = new Intent(this, DeleteIntent.class);
				Log.i("Notification ID Original", x+"");
				DeleteIntent.putExtra("NotificationId", (Serializable) randoms.get(contacts.indexOf(contactName)));
				DeleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
				PendingIntent pendingIntentdelete = PendingIntent.getActivity(
						this, (int) System.currentTimeMillis(), DeleteIntent,
			PendingIntent.FLAG_UPDATE_CURRENT);	
			
				n21.setDeleteIntent(pendingIntentdelete);
				
			n3=n21.build();
				Log.i("Notification Number", n3.number+"" );
			n3.sound=notification;
			
	// Storing the new notification lets the next request count on from it.
	notifications.set(contacts.indexOf(contactName), n3);
		

	inArray = true;

			}
			n2.sound=notification;
			
			    // using the same Id causes the new notification to replace an existing one
			    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			    // Auto-cancel dismisses the notification when the user taps it.
			    n2.flags |= Notification.FLAG_AUTO_CANCEL;
				// inArray is set only in the repeat branch, so a first request posts under x and a
				// repeat under the id stored for the name.
				if (!inArray)
				{
			    notificationManager.notify(x, n2);
				}
				else
				{
					   n3.flags |= Notification.FLAG_AUTO_CANCEL;
				    notificationManager.notify(((Integer) randoms.get(contacts.indexOf(contactName))).intValue(), n3);
				}

			
			

	// The user answers through the notification actions, which open ApprovalActivity or
	// batteryact, so this screen closes straight away.
	finish();
	}
	/**
	 * Takes the first device phone row whose number matches senderTel, both stripped of spaces,
	 * hyphens and parentheses. Failing that, it asks DBHelper for a recent contact, and last of
	 * all uses the number as both name and id.
	 */
	void SearchForContact() 
	{

Cursor contactsdata =  getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
	Log.i("osad","Try to Find a contact");
	Log.i("osad sender", senderTel);
boolean haveone = false;
while(contactsdata.moveToNext())
{
 // Matches when the stored number contains the sender's, or when the sender's contains the stored
 // one after its first character. For example, sender "+4412345678" and stored "12345678" match
 // because the stored number begins at index 3.
 if (contactsdata.getString(contactsdata.getColumnIndex("data1")).replaceAll("[\\s\\-()]", "").indexOf(senderTel.replaceAll("[\\s\\-()]", ""),0)>=0     ||    senderTel.replaceAll("[\\s\\-()]", "").indexOf(contactsdata.getString(contactsdata.getColumnIndex("data1")).replaceAll("[\\s\\-()]", ""),0)>0)
 {
  // A sender number under 7 characters (unstripped length) matches no device contact and falls
  // through to the DBHelper lookup.
  if (senderTel.length()>=7)
  {
	  
	  contactName = contactsdata.getString(contactsdata.getColumnIndex("display_name"));
	  ContactId = contactsdata.getString(contactsdata.getColumnIndex("_id"));
	  haveone=true;
	  break ;
  }
 }

}
if (haveone == false)
{
DBHelper dbhelp;
dbhelp  = new DBHelper(getApplicationContext());
dbhelp.open();
String name = dbhelp.getRecentContactByPhone(senderTel);
// null means DBHelper has no record of the number either, so the number serves as both name and
// id; a recent-contact match gets ContactId "-2".
if (name == null)
	
{
	contactName=senderTel;
	ContactId=senderTel;
}
else
{
	contactName=name;
	ContactId="-2";
}
dbhelp.close();



}

// The cursor is closed after the fallback, on either path.
contactsdata.close();


}
@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main, menu);
	    return true;
	  }
	  /**
	   * doInBackground returns at once; the sending happens on the Timer's own thread, so the
	   * task's completion says nothing about delivery.
	   */
	  private class LongOperation extends AsyncTask<String, Void, String> {
		  boolean flagError = true;
		  Timer timer = new Timer();
		  @Override
		  protected String doInBackground(final String... params) {
			  
			

			  // Runs at once and then every 20,000 ms. Each run starts the hub connection if it is
			  // Disconnected, then invokes SendChatMessage, blocking on get() for both.
			  timer.scheduleAtFixedRate(new TimerTask() {
				   int counter =0;

				  @Override
				  public void run(){
					
				     try {
							Platform.loadPlatformComponent(new AndroidPlatformComponent());
							if (ChatService.connection.getState() == ConnectionState.Disconnected)
							{
								ChatService.connection.start().get();	
							}
							
							ChatService.proxy.invoke("SendChatMessage", params[0], params[1], params[2]).get();
							// counter counts successful sends only; a failed run leaves it
							// unchanged and the next run retries 20 seconds later.
							flagError = false;
							counter++;
						} catch (InterruptedException e) {
							flagError = true;
							e.printStackTrace();
						} catch (ExecutionException e) {
							flagError = true;
							e.printStackTrace();
						}
				     // The first success cancels the timer, so the message goes out once.
				     if (  (flagError == false && counter ==1))
				     {
				    	
				    	 timer.cancel();
				    		 

				     }
				     if ((!isNetworkConnectionAvailable()&& counter >3))
				     {
				    	
				    	 Toast.makeText(ctx, "Sorry! Message was not sent check network connection", Toast.LENGTH_LONG).show();
				    		 timer.cancel();
				    		 
				     }
				     
				  }

				  // Returns false when there is no active network; CONNECTING counts as available,
				  // as well as CONNECTED.
				  boolean isNetworkConnectionAvailable() {
				        ConnectivityManager cm =
				            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				        NetworkInfo info = cm.getActiveNetworkInfo();
				        if(info == null) return false;
				        NetworkInfo.State network = info.getState();
				        return (network == NetworkInfo.State.CONNECTED ||
				                network == NetworkInfo.State.CONNECTING);
				    }
			  
				}, 0, 20000);
			  return "";
		

}}
}
