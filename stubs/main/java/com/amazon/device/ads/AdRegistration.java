// Stand-in for the Amazon Mobile Ads SDK: no ad network here; setAppKey only keeps the key.
package com.amazon.device.ads;

public class AdRegistration {
	private static volatile String appKey;

	public static void setAppKey(String key) {
		appKey = key;
	}
}
