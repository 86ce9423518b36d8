/*
 * After the ad, or with ads off, opens LocationsView with the Number2 extra passed on unchanged.
 */
package mg.locations.share;

import android.content.Intent;

/**
 * The interstitial, then LocationsView for "Number2".
 */
public class InteristialSample2 extends InteristialSample {
	@Override
	void Next() {
		Intent I = new Intent(this, LocationsView.class);
		I.putExtra("Number2", getIntent().getStringExtra("Number2"));
		startActivity(I);
		finish();
	}
}
