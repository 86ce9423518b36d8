package mg.locations.share;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The way messages go out, as chosen in SettingsActivity: "SignalR" (the hub) or "SMS".
 */
public class Via {
	public static String WhichMethod(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("via", "SignalR");
	}
}
