/*
 * Sets MainscreenActivity.inthesameApp, then either goes straight to Next when the ads preference
 * is false, or loads an interstitial and shows it as soon as it loads. A failed load and a closed
 * ad both end in Next, which subclasses override to continue elsewhere.
 */
package mg.locations.share;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows an interstitial ad while the "ads" preference is on, then goes on with Next().
 */
public class InteristialSample extends Activity {
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainscreenActivity.inthesameApp = true;
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ads", true)) {
			Next();
			return;
		}
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitialAd.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Next();
			}

			@Override
			public void onAdClosed() {
				Next();
			}
		});
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * The base version only closes this screen.
	 */
	void Next() {
		finish();
	}
}
