// Stand-in for Google Play Games services: what a new turn-based match is created with.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class TurnBasedMatchConfig {

	public static class Builder {
		private final List<String> invitedPlayers = new ArrayList<String>();
		private Bundle autoMatchCriteria;

		private Builder() {
		}

		public Builder addInvitedPlayers(ArrayList<String> playerIds) {
			if (playerIds != null)
				invitedPlayers.addAll(playerIds);
			return this;
		}

		/** Null means no auto-match. */
		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public TurnBasedMatchConfig build() {
			return new TurnBasedMatchConfig(invitedPlayers, autoMatchCriteria);
		}
	}

	final List<String> invitedPlayers;
	final Bundle autoMatchCriteria;

	private TurnBasedMatchConfig(List<String> invitedPlayers, Bundle autoMatchCriteria) {
		this.invitedPlayers = new ArrayList<String>(invitedPlayers);
		this.autoMatchCriteria = autoMatchCriteria;
	}

	public static Builder builder() {
		return new Builder();
	}
}
