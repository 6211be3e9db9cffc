// Stand-in for the Amazon Mobile Ads SDK: no ad network here; the reason a load failed.
package com.amazon.device.ads;

public class AdError {
	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
