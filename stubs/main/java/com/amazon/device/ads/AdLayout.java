// Stand-in for the Amazon Mobile Ads SDK: no ad network here; the banner is an empty View that can be
// inflated from XML, and loadAd loads nothing.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdLayout extends View {
	public AdLayout(Context context) {
		super(context);
	}

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad network: nothing is loaded. */
	public boolean loadAd(AdTargetingOptions options) {
		return false;
	}
}
