// Stand-in for Google Play Games services: achievements and scores are kept here (for the whole
// process) and printed one line each; the achievements and leaderboards intents open
// GamesListActivity, which lists what was kept.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("games");
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}

	public static class Achievements {
		/** Ids of the unlocked achievements, in the order they came. */
		public static final List<String> unlocked = new CopyOnWriteArrayList<String>();

		public static void unlock(GoogleApiClient client, String id) {
			unlocked.add(id);
			System.out.println("Games: achievement unlocked " + id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent(client.getContext(), GamesListActivity.class).putExtra(GamesListActivity.EXTRA_LIST, GamesListActivity.LIST_ACHIEVEMENTS);
		}
	}

	public static class Leaderboards {
		/** Submitted scores as "leaderboard id: score", in the order they came. */
		public static final List<String> scores = new CopyOnWriteArrayList<String>();

		public static void submitScore(GoogleApiClient client, String id, long score) {
			scores.add(id + ": " + score);
			System.out.println("Games: score " + score + " submitted to " + id);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent(client.getContext(), GamesListActivity.class).putExtra(GamesListActivity.EXTRA_LIST, GamesListActivity.LIST_LEADERBOARDS);
		}
	}
}
