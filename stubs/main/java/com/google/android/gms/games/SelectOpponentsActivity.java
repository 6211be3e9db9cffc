// Stand-in for the Google Play Games opponent picker: answers RESULT_OK at once with the invitees
// named by the system property games.invite (comma-separated); with none, it asks to auto-match
// one opponent.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SelectOpponentsActivity extends Activity {
	public static final String EXTRA_PLAYERS = "players";
	public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> invitees = new ArrayList<String>();
		for (String name : System.getProperty("games.invite", "").split(",")) {
			if (!name.trim().isEmpty())
				invitees.add(name.trim());
		}
		int autoMatch = invitees.isEmpty() ? 1 : 0;
		Intent data = new Intent();
		data.putStringArrayListExtra(EXTRA_PLAYERS, invitees);
		data.putExtra(EXTRA_MIN_AUTOMATCH_PLAYERS, autoMatch);
		data.putExtra(EXTRA_MAX_AUTOMATCH_PLAYERS, autoMatch);
		setResult(RESULT_OK, data);
		finish();
	}
}
