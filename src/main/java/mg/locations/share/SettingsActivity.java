package mg.locations.share;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferences: the way messages go out (see Via) and whether received messages are spoken.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
