/*
 * Splash screen that loads an Amazon interstitial ad on start and shows it as soon as it arrives.
 * Closing the ad or failing to load it both start ChoiceGameActivity and finish this activity, so
 * the game menu follows the splash either way.
 */
package com.belbevik.the_attack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;

/**
 * Activité du splashscreen.
 * Affiche une pub Amazon
 */
public class MainActivity extends Activity {
	private InterstitialAd amazonAd;
	private com.google.android.gms.ads.InterstitialAd googleAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The title bar must be removed before setContentView, because window features cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Amazon :
		AdRegistration.setAppKey(getResources().getString(R.string.amazon_id));
		amazonAd = new InterstitialAd(this);
		amazonAd.setListener(new AdListener() {

			@Override
			public void onAdLoaded(Ad ad, AdProperties adProperties) {
				// The identity check means only this activity's own ad is shown when a load
				// completes.
				if (ad==amazonAd){
					amazonAd.showAd();
				}
			}

			@Override
			public void onAdFailedToLoad(Ad ad, AdError adError) {
				Intent intent = new Intent(MainActivity.this, ChoiceGameActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so pressing Back from the menu
				// does not return here.
				finish();
			}

			@Override
			public void onAdExpanded(Ad ad) {
			}

			@Override
			public void onAdDismissed(Ad ad) {
				Intent intent = new Intent(MainActivity.this, ChoiceGameActivity.class);
				startActivity(intent);
				finish();

			}

			@Override
			public void onAdCollapsed(Ad ad) {
			}
		});

		amazonAd.loadAd();
	}

	private void requestInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		googleAd.loadAd(adRequest);
	}
}
