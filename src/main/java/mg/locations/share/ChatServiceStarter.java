/*
 * Runs once per start: when ChatService has no connection or its state is not Connected, it stops
 * ChatService and starts it again to force a new connection, then stops itself.
 */
package mg.locations.share;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import microsoft.aspnet.signalr.client.ConnectionState;

/**
 * Target of ChatService's repeating alarm: restarts ChatService when it is not connected.
 */
public class ChatServiceStarter extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ChatService.connection == null
				|| !ChatService.connection.getState().equals(ConnectionState.Connected)) {
			stopService(new Intent(this, ChatService.class));
			startService(new Intent(this, ChatService.class));
		}
		// Nothing stays running between alarms, and START_NOT_STICKY keeps the system from
		// re-creating it.
		stopSelf();
		return START_NOT_STICKY;
	}
}
