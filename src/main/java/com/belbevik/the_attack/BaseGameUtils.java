package com.belbevik.the_attack;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helpers for the Google Play Games sign-in flow.
 */
public class BaseGameUtils {

	/**
	 * Starts the resolution of a failed connection when it has one.
	 *
	 * @return true if a resolution was started, else the message is shown and false returned
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The intent was cancelled: try to connect again
				client.connect();
				return false;
			}
		}
		Util.showToast(activity, fallbackErrorMessage);
		return false;
	}
}
