/*
 * Restarts location tracking for each number returned by GetAllTrackedBy. onStartCommand first
 * stops any running TrackService, then walks the DBHelper cursor and sends TrackService one start
 * request per distinct number. It closes the cursor and database and then stops itself.
 */
package mg.locations.share;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class TrackerManagerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("signalr","Track service onStart");
		// Holds the numbers already handed to TrackService, so a number that appears in three rows
		// still starts only one request.
		ArrayList<String> trackedBy= new ArrayList<String>();
		this.stopService(new Intent(this.getApplicationContext(), TrackService.class)); 
		Cursor crsrTrackedBy;
        final DBHelper databasehelper = new DBHelper(getApplicationContext());
        databasehelper.open();
        crsrTrackedBy=databasehelper.GetAllTrackedBy();
	if(crsrTrackedBy!=null&&crsrTrackedBy.moveToFirst()) {
		do {
	    	Log.i("osad","start tracking To" + crsrTrackedBy.getString(0));
	    	// start one tracking service per distinct number
	    	if(!trackedBy.contains(crsrTrackedBy.getString(0))){
	    		trackedBy.add(crsrTrackedBy.getString(0));
	    		Intent intent_track=new Intent(getApplicationContext(), TrackService.class);
		        // TrackService gets the number as senderTel, with the Track marker in both the str
		        // and Track extras.
		        intent_track.putExtra("senderTel", crsrTrackedBy.getString(0));
			    intent_track.putExtra("str", "Track");
			    intent_track.putExtra("Track", "Track");
			    startService(intent_track);
	    	}
		} while(crsrTrackedBy.moveToNext());
	}
	crsrTrackedBy.close();
	databasehelper.close();
	stopSelf();
	return START_STICKY;
}

}
