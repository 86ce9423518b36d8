// Plain stand-in for Google's interstitial ad: it never has an ad to show, so every load reports
// failure (no fill) to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(3); // no fill
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
