// Stand-in for Google Play Games services: the opponent picker intent opens SelectOpponentsActivity,
// and createMatch answers through the main looper with a success status and a new match (the
// matches made are kept in createdMatches).
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SelectOpponentsActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TurnBasedMultiplayer {

	public static class InitiateMatchResult {
		private final Status status;
		private final TurnBasedMatch match;

		private InitiateMatchResult(Status status, TurnBasedMatch match) {
			this.status = status;
			this.match = match;
		}

		public Status getStatus() {
			return status;
		}

		public TurnBasedMatch getMatch() {
			return match;
		}
	}

	/** Every match created, in order. */
	public static final List<TurnBasedMatch> createdMatches = new CopyOnWriteArrayList<TurnBasedMatch>();

	/** The stand-in picker ignores the bounds; see SelectOpponentsActivity. */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		return new Intent(client.getContext(), SelectOpponentsActivity.class);
	}

	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		TurnBasedMatch match = new TurnBasedMatch(config);
		createdMatches.add(match);
		return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(new Status(Status.SUCCESS), match));
	}
}
