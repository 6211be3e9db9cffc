// Stand-in for Google Play Games services: a turn-based match made by createMatch; it keeps its
// invitees and auto-match criteria, and has no data until a turn is taken (never, here).
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

public class TurnBasedMatch {
	private final List<String> invitedPlayers;
	private final Bundle autoMatchCriteria;

	TurnBasedMatch(TurnBasedMatchConfig config) {
		this.invitedPlayers = Collections.unmodifiableList(config.invitedPlayers);
		this.autoMatchCriteria = config.autoMatchCriteria;
	}

	/** Null: a new match has no data yet. */
	public byte[] getData() {
		return null;
	}

	public List<String> getInvitedPlayers() {
		return invitedPlayers;
	}

	/** Null when the match was created without auto-match. */
	public Bundle getAutoMatchCriteria() {
		return autoMatchCriteria;
	}
}
