package mg.locations.share;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Target of the 5-minute alarm that runs while someone tracks this phone: it starts ChatService,
 * which restarts TrackService when it is no longer running.
 */
public class MovementService extends Service {
	public static boolean FirstTime = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FirstTime = true;
		startService(new Intent(this, ChatService.class));
		stopSelf();
		return START_NOT_STICKY;
	}
}
