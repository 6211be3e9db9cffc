// Stand-in for Google Play services: a sign-in service. connect() signs in the player named by the
// system property games.player and calls onConnected through the main looper; with that property
// empty it calls onConnectionFailed with a ConnectionResult that has no resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks, failedListeners);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	/** The signed-in player's name; null while not connected. */
	private volatile String player;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
		this.context = context;
		this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
		this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
	}

	/** How long the answer takes, as over the network: it comes after the screen is up. */
	public static final long ANSWER_DELAY_MS = 200;

	/** Does nothing when already connected; otherwise reports the outcome through the main looper. */
	public void connect() {
		if (isConnected())
			return;
		Handler handler = new Handler(Looper.getMainLooper());
		if (signIn()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Disconnected again before this ran: nothing to report.
					if (!isConnected())
						return;
					for (ConnectionCallbacks c : callbacks)
						c.onConnected(null);
				}
			}, ANSWER_DELAY_MS);
		} else {
			final ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					for (OnConnectionFailedListener l : failedListeners)
						l.onConnectionFailed(result);
				}
			}, ANSWER_DELAY_MS);
		}
	}

	/** Signs in at once, on any thread, without calling the callbacks. */
	public ConnectionResult blockingConnect() {
		if (isConnected() || signIn())
			return new ConnectionResult(ConnectionResult.SUCCESS);
		return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
	}

	public void disconnect() {
		player = null;
	}

	public boolean isConnected() {
		return player != null;
	}

	/** Stand-in only: the signed-in player's name, or null (read by Plus.PeopleApi). */
	public String getPlayerName() {
		return player;
	}

	/** Stand-in only: the context given to the Builder (for the stand-in screens' intents). */
	public Context getContext() {
		return context;
	}

	private boolean signIn() {
		String name = System.getProperty("games.player", "");
		if (name.isEmpty())
			return false;
		player = name;
		return true;
	}
}
