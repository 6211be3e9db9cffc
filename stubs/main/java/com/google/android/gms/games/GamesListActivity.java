// Stand-in for the Google Play Games achievements and leaderboards screens: a plain list of the
// achievements unlocked or the scores submitted so far (kept in Games).
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class GamesListActivity extends Activity {
	/** Which list to show: LIST_ACHIEVEMENTS or LIST_LEADERBOARDS. */
	public static final String EXTRA_LIST = "list";
	public static final String LIST_ACHIEVEMENTS = "achievements";
	public static final String LIST_LEADERBOARDS = "leaderboards";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> items;
		if (LIST_LEADERBOARDS.equals(getIntent().getStringExtra(EXTRA_LIST))) {
			setTitle("Leaderboards");
			items = new ArrayList<String>(Games.Leaderboards.scores);
		} else {
			setTitle("Achievements");
			items = new ArrayList<String>(Games.Achievements.unlocked);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		setContentView(list);
	}
}
