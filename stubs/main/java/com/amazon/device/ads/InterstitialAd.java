// Stand-in for the Amazon Mobile Ads SDK: no ad network here; loadAd reports onAdFailedToLoad through
// the main looper, so the caller goes on as if no ad were available.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private AdListener listener;

	public InterstitialAd(Activity activity) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		final AdListener l = listener;
		if (l == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onAdFailedToLoad(InterstitialAd.this, new AdError("No ad network available"));
			}
		});
	}

	/** Never has an ad to show. */
	public void showAd() {
	}
}
