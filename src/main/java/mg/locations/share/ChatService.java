/*
 * Keeps a background service running that schedules three repeating alarms, restarts TrackService
 * for each stored tracker phone, and starts a LongOperation task to connect to the SignalR hub
 * when a network is up. Its static fields hold the hub connection, proxy, reconnect timer and
 * notification bookkeeping that LongOperation reads and writes, so both classes rely on these
 * being the same objects from one run to the next. onStartCommand must run before
 * setAlarmManagerforMovement can do anything, because it stores the service instance that method
 * needs. onDestroy clears the connection, proxy and timer so the next start builds them again.
 */
package mg.locations.share;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import microsoft.aspnet.signalr.client.hubs.HubProxy;

public class ChatService extends Service {
	
	
	public ChatService() {}
	/**
	 * Last message body handled by the hub subscription in LongOperation; a repeat of it that does
	 * not start with "osad" is ignored.
	 */
	String prevMessage = "";
	public static  MyHubConnection connection;
	public static  HubProxy proxy;
	/**
	 * Set on every onStartCommand; while it is null, setAlarmManagerforMovement does nothing.
	 */
	public static Service myservice = null;
	/**
	 * Schedules ChatServiceStarter to run str minutes from now and every str minutes after, waking
	 * the device. Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier alarm of this kind.
	 * For "20" the period is 20 * 60 * 1000 = 1,200,000 ms, and a non-numeric str throws
	 * NumberFormatException.
	 */
	private void setAlarmManager(String str){
    	AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Activity.ALARM_SERVICE);
		Intent serviceIntent = new Intent(getApplicationContext(),ChatServiceStarter.class);
		PendingIntent intent = PendingIntent.getService(getApplicationContext(),0,serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, Integer.valueOf(str));
		
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), Integer.valueOf(str) * 60 * 1000, intent);
	}
	/**
	 * Same scheme for MovementService under request code 2, the code onStartCommand also uses when
	 * it cancels this alarm.
	 */
	public static void setAlarmManagerforMovement(String str){
		if(myservice != null){
	    	AlarmManager am = (AlarmManager) myservice.getSystemService(Activity.ALARM_SERVICE);
			Intent serviceIntent = new Intent(myservice,MovementService.class);
			PendingIntent intent = PendingIntent.getService(myservice,2,serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, Integer.valueOf(str));
			
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), Integer.valueOf(str) * 60 * 1000, intent);
		}
	}
	/**
	 * Same scheme for TrackerManagerService under request code 1.
	 */
	private void setAlarmManagerforTracking(String str){
    	AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Activity.ALARM_SERVICE);
		Intent serviceIntent = new Intent(getApplicationContext(),TrackerManagerService.class);
		PendingIntent intent = PendingIntent.getService(getApplicationContext(),1,serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, Integer.valueOf(str));
		
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), Integer.valueOf(str) * 60 * 1000, intent);
	}
    /**
     * Host and port come from the hub.address system property, with a built-in default.
     */
    public static String SERVER_ADDRESS = System.getProperty("hub.address", "203.0.113.10:8084");
    /**
     * randoms2, notifications2 and contacts2 are parallel lists: one index holds a contact's
     * notification id, its latest notification and its name.
     */
    public static ArrayList<Integer> randoms2 = new ArrayList<Integer>();
	public static ArrayList<Notification> notifications2 = new ArrayList<Notification>();
	public static ArrayList<String> contacts2 = new ArrayList<String>();
	
	public static double lon1,lat1;
	/**
	 * Built once when the class loads, so changing SERVER_ADDRESS later does not change the URL.
	 */
	public  static String HUB_URL = "http://" + SERVER_ADDRESS + "/signalr";
	public static String ToShare = "";
	public static String HUB_NAME = "MyHub";
	Handler handler,StatusHandler;
	/**
	 * Shared with LongOperation, which schedules connection attempts on it and creates a new one
	 * when this is null.
	 */
	static Timer connectTimer = new Timer();
	/**
	 * Returns false when the "speech" preference was never written, and its stored value
	 * otherwise.
	 */
	public boolean CheckSpeech(){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean yesorno = false;
		if(prefs.contains("speech")){
			yesorno = prefs.getBoolean("speech", true);
		}
		
		return yesorno;
	}
	
	
	/**
	 * Scans the running services for TrackService by class name and returns true at the first
	 * match.
	 */
	public boolean isTrackServiceRunning(){
		final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	    final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
	    boolean isServiceRunning = false;
	    for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
	        if (TrackService.class.getName().equals(runningServiceInfo.service.getClassName())){
	        	isServiceRunning = true;
	        	return isServiceRunning;
	        }
	    }
	    return isServiceRunning;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Clearing the static connection and proxy makes the next LongOperation build a new hub
	 * connection; the timer is cancelled and set to null so a fresh one replaces it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connection != null) {
			connection.disconnect();
			proxy = null;
			connection = null;
		}
		if(connectTimer!=null)
			connectTimer.cancel();
		connectTimer = null;
		
		System.gc();
	}

	/**
	 * The handlers are bound to the thread that runs this method, the main thread, so the tasks
	 * LongOperation posts to them run there. The self-restart alarm is renewed on every start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		myservice = this;
		handler = new Handler();
		StatusHandler = new Handler();

		setAlarmManager("20");
		
		// When TrackService is not running and MovementService.FirstTime is set, each distinct
		// phone in column 0 of GetAllTrackedBy gets its own TrackService start with "Track"
		// extras. Duplicates are skipped, so a phone stored twice starts it only once.
		if(!isTrackServiceRunning()&&MovementService.FirstTime)
		{
			ArrayList<String> trackedBy = new ArrayList<String>();
			stopService(new Intent(getApplicationContext(),TrackService.class));
			DBHelper db = new DBHelper(getApplicationContext());
	    	db.open();
	    	Cursor tbcursor = db.GetAllTrackedBy();
	    	if(tbcursor!=null&&tbcursor.moveToFirst())
	    	{
	    		do{
	    		if(!trackedBy.contains(tbcursor.getString(0)))
	    		{
		    		trackedBy.add(tbcursor.getString(0));
		    		Intent trackServiceIntent = new Intent(getApplicationContext(), TrackService.class);
			    	trackServiceIntent.putExtra("senderTel", tbcursor.getString(0));
					trackServiceIntent.putExtra("str", "Track");
			    	trackServiceIntent.putExtra("Track", "Track");
			    	startService(trackServiceIntent);
	    		}
	    		}
	    		while(tbcursor.moveToNext());
	    	}
	    	tbcursor.close();
	    	db.close();
	    	
	    	
		}
    	setAlarmManagerforTracking("40");
    	// The movement alarm runs every 5 minutes only while at least one tracked-by row exists;
    	// otherwise a matching PendingIntent with request code 2 is built so the alarm can be
    	// cancelled.
    	boolean flag = false;
    	DBHelper db = new DBHelper(getApplicationContext());
    	db.open();
    	Cursor tbcursor = db.GetAllTrackedBy();
    	if(tbcursor!=null&&tbcursor.getCount()>0)
    		flag = true;
    	tbcursor.close();
    	db.close();
    	if(flag){
    		setAlarmManagerforMovement("5");
    		Utilities.FirstTimeMovementService = true;
    	}
    	else
    	{
    		AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
    		Intent serviceIntent = new Intent(this,MovementService.class);
    		PendingIntent pendingIntent = PendingIntent.getService(this,2,serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    		
    		am.cancel(pendingIntent);
    	
    	}
    	
    	// The hub task starts only with a connected or connecting network, and any exception from
    	// starting it is ignored.
    	if(isNetworkConnectionAvailable()){
    	try{
    	new LongOperation(this).execute();
    	
    	}
    	catch(Exception e)
    	{
    		
    	}
    	}
    	// START_STICKY asks the system to recreate the service after it is killed.
    	return START_STICKY;
	}
	/**
	 * True for CONNECTED or CONNECTING, and false when there is no active network.
	 */
	boolean isNetworkConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return false;
		NetworkInfo.State network = info.getState();
		return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
	}
	
}
