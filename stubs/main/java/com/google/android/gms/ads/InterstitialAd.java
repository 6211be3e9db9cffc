// Stand-in for Google Mobile Ads: no ad network here; loadAd loads nothing.
package com.google.android.gms.ads;

public class InterstitialAd {
	public void loadAd(AdRequest request) {
	}
}
