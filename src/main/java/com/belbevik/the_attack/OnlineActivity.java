/*
 * Connects to the Google game services and starts a turn-based match. onCreate builds a
 * GoogleApiClient with the Plus and Games APIs, onStart connects it and onDestroy disconnects it.
 * A successful connection calls startMatch, which opens the opponent picker with
 * RC_SELECT_PLAYERS. onActivityResult then turns the picker's answer into a TurnBasedMatchConfig
 * and calls createMatch, whose outcome reaches MatchInitiatedCallback. A failed connection goes
 * through BaseGameUtils.resolveConnectionFailure, with mResolvingConnectionFailure marking whether
 * a resolution is in progress.
 */
package com.belbevik.the_attack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;

public class OnlineActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	
	/**
	 * Set only in MatchInitiatedCallback, from a successful createMatch result.
	 */
	private TurnBasedMatch match;
	/**
	 * Refers to this activity so that the inner callback class can pass a Context to
	 * Util.showToast.
	 */
	private Activity main;
	
	private String playerName;
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * True from the moment resolveConnectionFailure reports a started resolution until the next
	 * failure arrives.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * Request codes that tell results apart; only RC_SELECT_PLAYERS is checked in
	 * onActivityResult, and RC_SIGN_IN is handed to the resolution helper.
	 */
	private static final int RC_SELECT_PLAYERS = 9002;
	private static final int RC_SIGN_IN = 9001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_online);
		main=this;
		// If building the client throws, the stack trace is printed and mGoogleApiClient stays
		// null.
		try{
			
			mGoogleApiClient = new GoogleApiClient.Builder(this) 
			        .addConnectionCallbacks(this) 
			        .addOnConnectionFailedListener(this) 
			        .addApi(Plus.API) 
			        .addScope(Plus.SCOPE_PLUS_LOGIN) 
			        .addApi(Games.API)
			        .addScope(Games.SCOPE_GAMES)
			        .build(); 
		
		}catch(Exception e){
			
			e.printStackTrace();
			
		}
		
		getIntent();
	}
	
	protected void onStart() { 
		//Connect to the Google PlusService
		super.onStart(); 
		// connect returns at once; the result arrives later through onConnected or
		// onConnectionFailed.
		mGoogleApiClient.connect(); 
	}
	
	@Override
	protected void onDestroy() {
		// Leaving the screen ends the connection to the game services
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}
	
	private void startMatch(){
		Util.showToast(this, "Launching Match");
		
		// Arguments are the minimum and maximum number of opponents (0 and 1) and whether
		// auto-match is offered (true).
		Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(mGoogleApiClient, 0, 1, true);
		startActivityForResult(intent, RC_SELECT_PLAYERS);

	}

	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
        if (mResolvingConnectionFailure) {
            // Already resolving.
            Util.showToast(this, getResources().getString(R.string.text_sign_in_failed));
            mResolvingConnectionFailure = false;
            return;
        }
        
        // A failure after a started resolution is reported above. On false no resolution was
        // started, so the sign-in failure is reported at once.
        mResolvingConnectionFailure = true;
        if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, result, RC_SIGN_IN, getResources().getString(R.string.text_sign_in_failed))) { //Returns true if an attempt at resolving the issue was started
            mResolvingConnectionFailure = false;
            Util.showToast(this, getResources().getString(R.string.text_sign_in_failed));
        }
    }

	@Override
	public void onConnected(Bundle connectionHint) {
		Util.showToast(this, getResources().getString(R.string.text_sign_in_success));
		// Runs on every connection, so a reconnect from onConnectionSuspended opens the picker
		// again.
		startMatch();
	} 

	@Override
	public void onConnectionSuspended(int cause) { 
	    // Attempt to reconnect 
	    if (mGoogleApiClient != null) { 
	        mGoogleApiClient.connect(); 
	    } 
	}
	
	@Override 
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Any other request code only reaches the superclass call above.
		if(requestCode == RC_SELECT_PLAYERS){
			Util.showToast(main, "coming back");
			if(responseCode == RESULT_OK){
				Util.showToast(main, "poupi");
				// Get the invitee list.
				final ArrayList<String> invitees = intent.getStringArrayListExtra("players");
				// Both counts default to 0 when the extra is absent, and a 0 minimum means no
				// auto-match.
				final int minAutoMatchPlayers = intent.getIntExtra("min_automatch_players", 0);
				final int maxAutoMatchPlayers = intent.getIntExtra("max_automatch_players", 0);
				
				// Create the match.
				Bundle autoMatchCriteria = null;
				// For example, min 1 and max 1 give criteria for one auto-matched opponent, with
				// exclusive bit mask 0. When min is 0 the criteria stay null and only the invitees
				// are asked.
				if (minAutoMatchPlayers > 0) {
				    autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
				}
				
				// setAutoMatchCriteria accepts the null from above, so a match of invitees only is
				// built the same way.
				TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder().addInvitedPlayers(invitees).setAutoMatchCriteria(autoMatchCriteria).build();

				// Create and start the match.
				Games.TurnBasedMultiplayer.createMatch(mGoogleApiClient, tbmc) .setResultCallback(new MatchInitiatedCallback());
			}
		}
	}
	
	/**
	 * Receives the result of createMatch; it runs later, after onActivityResult has returned.
	 */
	public class MatchInitiatedCallback implements ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> { 

		@Override 
		public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
			//Check to see if the status is good 
			Status status = result.getStatus(); 
		    // On failure only the numeric status code is shown and match is left unchanged.
		    if (!status.isSuccess()) {
		    	Util.showToast(main, ""+status.getStatusCode());
		    	
		    } else {
		    	// Kept for later use; both branches below only show toasts.
		    	match = result.getMatch();
				if (match.getData() != null) {
					
					Util.showToast(main, "match.getData = null");
					
				} else {
					Util.showToast(main, "initGameState");
					Util.showToast(main, "Your turn to play");
				}
		    } 
		} 
	}
	
}
