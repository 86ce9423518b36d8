package mg.locations.share;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.SmsManager;

import microsoft.aspnet.signalr.client.ConnectionState;

/**
 * Answers a request from senderTel: replies with the battery level and one position fix, carrying
 * the request's "?*msg:" part back. With the "Track" extra "Track" or "Stop" it starts or stops
 * sending positions to senderTel through TrackService instead.
 */
public class batteryact extends Activity {
	LocationManager lm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		final String senderTel = intent.getStringExtra("senderTel");
		String str = intent.getStringExtra("str");
		String track = intent.getStringExtra("Track");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("NotificationId", 0));
		if ("Track".equals(track) || "Stop".equals(track)) {
			Intent trackIntent = new Intent(this, TrackService.class);
			trackIntent.putExtra("senderTel", senderTel);
			trackIntent.putExtra("Track", track);
			startService(trackIntent);
			finish();
			return;
		}
		SettingsWarn.batteryLevel = readBattery(this);
		final String msg = str != null && str.contains("?*msg:") ? " " + str.substring(str.indexOf("?*msg:")) : "";
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		LocationListener locationListener = new LocationListener() {
			boolean sent;

			public void onLocationChanged(Location location) {
				// One fix is sent: the listener removes itself after the first location, and a fix
				// that another provider had already delivered is dropped.
				lm.removeUpdates(this);
				if (sent)
					return;
				sent = true;
				send(batteryact.this, senderTel, "infoosad " + SettingsWarn.batteryLevel + " http://maps.google.com/maps?q="
						+ location.getLatitude() + "," + location.getLongitude() + msg);
				finish();
			}

			public void onProviderDisabled(String provider) {}

			public void onProviderEnabled(String provider) {}

			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		requestUpdates(lm, locationListener);
	}

	/**
	 * Asks each enabled provider for positions.
	 */
	static void requestUpdates(LocationManager lm, LocationListener listener) {
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (lm.isProviderEnabled(provider))
				lm.requestLocationUpdates(provider, 0, 0, listener);
		}
	}

	/**
	 * The battery level in percent, from the sticky battery broadcast.
	 */
	static String readBattery(Context ctx) {
		Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
			return "-1";
		return String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
				/ battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/**
	 * Sends text from the own number to the number "to", through the hub or by SMS as Via says.
	 * Without a hub connection the text waits in Utilities.outboundTrackMessage until ChatService
	 * connects.
	 */
	static void send(Context ctx, final String to, final String text) {
		if (!Via.WhichMethod(ctx).equals("SignalR")) {
			SmsManager.getDefault().sendTextMessage(to, null, text, null, null);
			return;
		}
		DBHelper db = new DBHelper(ctx.getApplicationContext());
		db.open();
		final String own = db.getContact("-2").phone;
		db.close();
		if (ChatService.proxy != null && ChatService.connection != null
				&& ChatService.connection.getState() == ConnectionState.Connected) {
			new Thread() {
				public void run() {
					try {
						ChatService.proxy.invoke("SendChatMessage", own, to, text).get();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			Utilities.outboundTrackMessage.add(new TrackMessage(own, to, text));
			ctx.stopService(new Intent(ctx, ChatService.class));
			ctx.startService(new Intent(ctx, ChatService.class));
		}
	}
}
