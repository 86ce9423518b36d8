/*
 * Opened with a NotificationId extra, it cancels that notification, drops the matching index from
 * three lists kept in step, and finishes without a view.
 */
package mg.locations.share;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Cancels a SettingsWarn notification ("NotificationId", a String or an Integer) and drops its
 * entry from SettingsWarn's parallel lists.
 */
public class DeleteIntent extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// String.valueOf then parseInt accepts the extra whether it was stored as a String or an
		// Integer.
		int notificationId = Integer.parseInt(String.valueOf(getIntent().getExtras().get("NotificationId")));
		Drop(this, notificationId, SettingsWarn.randoms, SettingsWarn.contacts, SettingsWarn.notifications);
	}

	static void Drop(Activity activity, int notificationId, List randoms, List contacts, List notifications) {
		((NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
		// The int is boxed to an Integer for the lookup; removing at one index from all three
		// lists keeps them aligned.
		int index = randoms.indexOf(notificationId);
		if (index >= 0) {
			notifications.remove(index);
			contacts.remove(index);
			randoms.remove(index);
		}
		activity.finish();
	}
}
