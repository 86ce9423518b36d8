package mg.locations.share;

import android.app.Activity;
import android.os.Bundle;

/**
 * Cancels a received-location notification ("NotificationId", an int) and drops its entry from
 * ChatService's parallel lists.
 */
public class DeleteIntent2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeleteIntent.Drop(this, getIntent().getIntExtra("NotificationId", 0), ChatService.randoms2, ChatService.contacts2,
				ChatService.notifications2);
	}
}
