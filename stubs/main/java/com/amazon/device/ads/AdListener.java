// Stand-in for the Amazon Mobile Ads SDK: no ad network here; the callbacks an interstitial reports to.
package com.amazon.device.ads;

public interface AdListener {
	void onAdLoaded(Ad ad, AdProperties adProperties);

	void onAdFailedToLoad(Ad ad, AdError adError);

	void onAdExpanded(Ad ad);

	void onAdDismissed(Ad ad);

	void onAdCollapsed(Ad ad);
}
