package com.belbevik.the_attack;

import android.app.Activity;
import android.widget.Toast;

public class Util {

	/**
	 * Shows a Toast on the UI thread of the given activity.
	 * 
	 * @param main
	 *            the activity instance
	 * @param text
	 *            The text to be shown
	 */
	public static void showToast(final Activity main, final String text) {
		// Posting to the UI thread lets callers on any thread show the toast.
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(main, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
