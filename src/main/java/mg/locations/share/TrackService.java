/*
 * Keeps a single location listener for the whole service. The first non-Stop start registers it on
 * the enabled providers. Later starts only add their senderTel to trackers, without duplicates.
 * Each update sends the battery level and position to every tracker. A Stop removes its sender and
 * stops the service once trackers is empty, and onDestroy then unregisters the listener.
 */
package mg.locations.share;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Sends this phone's position to each tracker number (senderTel) on every location update, until
 * that tracker's "Stop" arrives; it stops when no tracker is left.
 */
public class TrackService extends Service {
	/**
	 * Held only in memory: the list is lost when the service is destroyed, and START_NOT_STICKY
	 * keeps the system from re-creating the service.
	 */
	final ArrayList<String> trackers = new ArrayList<String>();
	LocationManager lm;
	LocationListener locationListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String senderTel = intent.getStringExtra("senderTel");
		// A Stop from a sender not in the list still stops the service when nobody else is
		// tracked.
		if ("Stop".equals(intent.getStringExtra("Track"))) {
			trackers.remove(senderTel);
			if (trackers.isEmpty())
				stopSelf();
			return START_NOT_STICKY;
		}
		if (!trackers.contains(senderTel))
			trackers.add(senderTel);
		if (locationListener == null) {
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					String text = "infoosad " + batteryact.readBattery(TrackService.this) + " http://maps.google.com/maps?q="
							+ location.getLatitude() + "," + location.getLongitude();
					for (String tracker : trackers)
						batteryact.send(TrackService.this, tracker, text);
				}

				public void onProviderDisabled(String provider) {}

				public void onProviderEnabled(String provider) {}

				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			batteryact.requestUpdates(lm, locationListener);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (locationListener != null)
			lm.removeUpdates(locationListener);
		super.onDestroy();
	}
}
