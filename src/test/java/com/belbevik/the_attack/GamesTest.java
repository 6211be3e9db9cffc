/*
 * Drives the app's Google Play Games features on Robolectric: signing in and out from the main
 * screen's menu, the stored auto-sign-in switch, the stats dialog, the achievements and
 * leaderboard screens, what a won solo game submits, creating an online turn-based match, and
 * DatabaseDAO's profile and settings rules. Most tests begin with start(), which waits
 * GoogleApiClient.ANSWER_DELAY_MS so the sign-in answer is in before the menu is used. The system
 * property games.player picks the name a sign-in answers with, and clearing it makes the next
 * sign-in fail. games.invite picks the opponent the picker hands back. The static lists of
 * unlocked achievements, submitted scores and created matches are shared by all tests, so the
 * @Before method empties them.
 */
package com.belbevik.the_attack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbevik.the_attack.database.DatabaseDAO;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesListActivity;
import com.google.android.gms.games.SelectOpponentsActivity;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric runs the activities, dialogs, toasts and SQLite database without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

	/**
	 * Ann is signed in at the start of each test, and the recorder lists are emptied so one test's
	 * submissions never reach another test's assertions.
	 */
	@Before
	public void player() {
		System.setProperty("games.player", "Ann");
		Games.Achievements.unlocked.clear();
		Games.Leaderboards.scores.clear();
		TurnBasedMultiplayer.createdMatches.clear();
	}

	@After
	public void noPlayer() {
		// Both properties are cleared so that a player or an invite set by one test does not carry
		// over to the next.
		System.clearProperty("games.player");
		System.clearProperty("games.invite");
	}

	/** The main screen as the user opens it, once the sign-in service has answered. */
	private static ChoiceGameActivity start() {
		// MainActivity hands over to ChoiceGameActivity, so the screen under test is the activity
		// it starts, picked up with TestPhone.next.
		Robolectric.buildActivity(MainActivity.class).setup();
		ChoiceGameActivity main = TestPhone.next(ChoiceGameActivity.class);
		// The sign-in answer arrives only after ANSWER_DELAY_MS, so playerName and the connect
		// item are read after this wait.
		TestPhone.idleFor(GoogleApiClient.ANSWER_DELAY_MS);
		return main;
	}

	/**
	 * Clicks the item and lets the same delay pass, so the sign-in answer and its toast are in
	 * place before the caller asserts.
	 */
	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		TestPhone.idleFor(GoogleApiClient.ANSWER_DELAY_MS);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Returns the drawable resource id the icon was created from, which is how ic_on is told apart
	 * from ic_off.
	 */
	private static int icon(MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	@Test
	public void signInStoresTheProfileAndSignOutGoesBackToDefault() {
		ChoiceGameActivity main = start();
		// Ann is already signed in from start(), so this first click signs out, and the name falls
		// back to "default".
		menu(main, R.id.action_connect);
		assertEquals(string(R.string.text_signed_out), ShadowToast.getTextOfLatestToast());
		assertEquals("default", main.playerName);
		assertEquals(string(R.string.text_sign_in), main.menu.findItem(R.id.action_connect).getTitle());

		// With games.player now Bob, the next click signs Bob in, and his profile row must then
		// exist in the database under that name.
		System.setProperty("games.player", "Bob");
		menu(main, R.id.action_connect);
		assertEquals("Bob", main.playerName);
		assertEquals(string(R.string.text_sign_out), main.menu.findItem(R.id.action_connect).getTitle());
		DatabaseDAO db = new DatabaseDAO(main);
		db.open();
		assertEquals("Bob", db.getProfile("Bob").getName());
		db.close();

		// Signs Bob out, then clears the property so that the following sign-in attempt fails and
		// leaves the default player in place.
		menu(main, R.id.action_connect);
		System.clearProperty("games.player");
		menu(main, R.id.action_connect);
		assertEquals(string(R.string.text_sign_in_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("default", main.playerName);
	}

	@Test
	public void autoSignInSwitchedOffSignsInNoMoreAtTheNextStart() {
		ChoiceGameActivity main = start();
		assertEquals("Ann", main.playerName);
		MenuItem auto = main.menu.findItem(R.id.action_auto_sign_in);
		assertEquals(R.drawable.ic_on, icon(auto));
		// The switch is stored, so the second start(), a fresh MainActivity, stays signed out even
		// though games.player is still Ann.
		menu(main, R.id.action_auto_sign_in);
		assertEquals(R.drawable.ic_off, icon(auto));

		ChoiceGameActivity next = start();
		assertEquals("default", next.playerName);
		assertEquals(R.drawable.ic_off, icon(next.menu.findItem(R.id.action_auto_sign_in)));
	}

	@Test
	public void statsShowTheProfileWhenSignedInOnly() {
		ChoiceGameActivity main = start();
		DatabaseDAO db = new DatabaseDAO(main);
		db.open();
		// As the dialog checks read it: 250 experience, 7 played, 4 won, 3 lost. 250 lies in the
		// scout tier, which runs from 200 to 300, so the bar is at (250 − 200) / (300 − 200) = 50
		// and the text reads "250 / 300".
		db.updateProfile(new Profile("Ann", 250, 7, 4, 3));
		db.close();
		menu(main, R.id.action_stats);
		Dialog stats = TestPhone.dialog();
		assertEquals("Ann", text(stats, R.id.statsDialogTextView));
		assertEquals(R.drawable.ic_rank_scout, shadowOf(((ImageView) stats.findViewById(R.id.rankImageView)).getDrawable()).getCreatedFromResId());
		assertEquals(50, ((ProgressBar) stats.findViewById(R.id.progressExperience)).getProgress());
		assertEquals("250 / 300", text(stats, R.id.progressTextView));
		assertEquals("7", text(stats, R.id.gamePlayed));
		assertEquals("4", text(stats, R.id.gameWon));
		assertEquals("3", text(stats, R.id.gameLost));
		TestPhone.tap(stats.findViewById(R.id.okStatsDialogButton));
		assertFalse(stats.isShowing());

		// Once signed out, each of the three Games items shows only the not-connected toast: no
		// dialog opens and no activity starts.
		menu(main, R.id.action_connect);
		for (int id : new int[] { R.id.action_stats, R.id.action_achievements, R.id.action_leaderboard }) {
			menu(main, id);
			assertEquals(string(R.string.text_not_connected), ShadowToast.getTextOfLatestToast());
		}
		assertNull(TestPhone.dialog());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void achievementsAndLeaderboardsOpenTheirScreens() {
		ChoiceGameActivity main = start();
		menu(main, R.id.action_achievements);
		// The GamesListActivity title tells which list each menu item opened.
		assertEquals("Achievements", TestPhone.next(GamesListActivity.class).getTitle());
		menu(main, R.id.action_leaderboard);
		assertEquals("Leaderboards", TestPhone.next(GamesListActivity.class).getTitle());
	}

	@Test
	public void wonSoloGameSubmitsScoresAndUnlocksAchievements() throws Exception {
		ChoiceGameActivity main = start();
		// The solo image starts SoloPreGameActivity for a result, and its intent is reused below
		// to hand a result back.
		TestPhone.tap(main.findViewById(R.id.launchSoloGameImageView));
		ShadowActivity.IntentForResult solo = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SoloPreGameActivity.class.getName(), solo.intent.getComponent().getClassName());

		// exp 450 lies in the sergeant tier (400 to 499), ia 2 gives the moderate-AI achievement
		// and flag 1 the blue-flag one. Both leaderboards take their score from the extras: 450
		// for the ranking and the fixed 1234 for the best score.
		won(main, solo.intent, solo.requestCode, 450, 2, 1);
		assertEquals(Arrays.asList(string(R.string.leaderboard_ranking) + ": 450", string(R.string.leaderboard_best_score) + ": 1234"), Games.Leaderboards.scores);
		assertEquals(Arrays.asList(string(R.string.achievement_reach_sergeant_rank_), string(R.string.achievement_defeat_moderate_ai_),
				string(R.string.achievement_catch_blue_flag_)), Games.Achievements.unlocked);
	}

	/** The solo game hands back a win with these extras, as the phone does; waits for the submission. */
	private static void won(ChoiceGameActivity main, Intent solo, int requestCode, int exp, int ia, int flag) throws Exception {
		// Clearing on each call means the caller sees only this result's submissions.
		Games.Achievements.unlocked.clear();
		Games.Leaderboards.scores.clear();
		Intent result = new Intent().putExtra("ia", ia).putExtra("flag", flag).putExtra("exp", exp).putExtra("score", 1234);
		// Result code 2 together with these extras is what the tests treat as a won game.
		shadowOf(main).receiveResult(solo, 2, result);
		// The submission is not finished when receiveResult returns, so this polls every 10 ms, up
		// to 500 times (about five seconds). It waits for three achievements when exp is at least
		// 100, since a rank is added, and otherwise for the AI and flag ones only.
		for (int i = 0; i < 500 && Games.Achievements.unlocked.size() < (exp >= 100 ? 3 : 2); i++)
			Thread.sleep(10);
	}

	@Test
	public void unlockRankUnlocksTheHighestTierOnly() throws Exception {
		ChoiceGameActivity main = start();
		TestPhone.tap(main.findViewById(R.id.launchSoloGameImageView));
		ShadowActivity.IntentForResult solo = shadowOf(main).getNextStartedActivityForResult();
		// Tier boundaries: 99 earns no rank, 100 to 199 spy, 200 scout, then one rank every
		// hundred up to general at 900 to 999, and marshal from 1000 on.
		int[] exps = { 99, 100, 199, 200, 300, 400, 500, 600, 700, 800, 900, 999, 1000, 5000 };
		// 0 marks the one case where no rank achievement is expected.
		int[] tiers = { 0, R.string.achievement_reach_spy_rank_, R.string.achievement_reach_spy_rank_, R.string.achievement_reach_scout_rank_,
				R.string.achievement_reach_miner_rank_, R.string.achievement_reach_sergeant_rank_, R.string.achievement_reach_lieutenant_rank_,
				R.string.achievement_reach_captain_rank_, R.string.achievement_reach_major_rank_, R.string.achievement_reach_colonel_rank_,
				R.string.achievement_reach_general_rank_, R.string.achievement_reach_general_rank_, R.string.achievement_reach_marshal_rank_,
				R.string.achievement_reach_marshal_rank_ };
		for (int i = 0; i < exps.length; i++) {
			won(main, solo.intent, solo.requestCode, exps[i], 1, 2);
			List<String> rank = tiers[i] == 0 ? Collections.<String>emptyList() : Arrays.asList(string(tiers[i]));
			// Each call passes ia 1 and flag 2, whose two achievements come last, so cutting off
			// the last two leaves only the rank: at most one entry, the highest tier reached.
			assertEquals("exp " + exps[i], rank, Games.Achievements.unlocked.subList(0, Games.Achievements.unlocked.size() - 2));
		}
	}

	@Test
	public void onlineTabCreatesAMatchWithThePickedOpponents() {
		// With an invite, the match lists Bob and has no auto-match criteria. Without one, the
		// picker returns no players and the match asks for one auto-matched opponent.
		System.setProperty("games.invite", "Bob");
		TurnBasedMatch match = online();
		assertEquals(Arrays.asList("Bob"), match.getInvitedPlayers());
		assertNull(match.getAutoMatchCriteria());
		assertEquals("Your turn to play", ShadowToast.getTextOfLatestToast());

		System.clearProperty("games.invite");
		match = online();
		assertTrue(match.getInvitedPlayers().isEmpty());
		assertEquals(1, match.getAutoMatchCriteria().getInt("min_automatch_players"));
	}

	/** From the main screen's online tab to the match the picker's answer creates. */
	private static TurnBasedMatch online() {
		// Each call builds a new main screen, so emptying the list here leaves only this call's
		// match in it.
		TurnBasedMultiplayer.createdMatches.clear();
		ChoiceGameActivity main = start();
		// Tab 2 holds the online launch image.
		TestPhone.tab(main, 2);
		TestPhone.tap(main.findViewById(R.id.launchOnlineGameImageView));
		OnlineActivity online = TestPhone.next(OnlineActivity.class);
		TestPhone.idleFor(GoogleApiClient.ANSWER_DELAY_MS);
		ShadowActivity.IntentForResult pick = shadowOf(online).getNextStartedActivityForResult();
		// The picker finishes during setup, and its result code and intent are then handed to
		// OnlineActivity with receiveResult.
		SelectOpponentsActivity picker = Robolectric.buildActivity(SelectOpponentsActivity.class, pick.intent).setup().get();
		assertTrue(picker.isFinishing());
		shadowOf(online).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Idling lets the match creation finish before the matches are counted.
		TestPhone.idle();
		assertEquals(1, TurnBasedMultiplayer.createdMatches.size());
		return TurnBasedMultiplayer.createdMatches.get(0);
	}

	/** The sign-in screen did not help: the next failure is told, and the screen is not opened again. */
	@Test
	public void onlineSignInFailingAfterItsScreenIsToldNotRetried() {
		// A sign-in-required result that has a resolution, and whose resolution starts an intent
		// with the action "sign-in", so the test can see whether the resolution screen opens.
		ConnectionResult signInNeeded = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED) {
			@Override
			public boolean hasResolution() {
				return true;
			}

			@Override
			public void startResolutionForResult(Activity activity, int requestCode) {
				activity.startActivityForResult(new Intent("sign-in"), requestCode);
			}
		};
		OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).create().get();
		// Two failures in a row: the first opens the resolution screen, and the second must only
		// show the sign-in-failed toast.
		online.onConnectionFailed(signInNeeded);
		online.onConnectionFailed(signInNeeded);
		TestPhone.idle();
		assertEquals("sign-in", shadowOf(online).getNextStartedActivityForResult().intent.getAction());
		// A second started activity would mean the resolution was started again.
		assertNull(shadowOf(online).getNextStartedActivityForResult());
		assertEquals(string(R.string.text_sign_in_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void databaseProfileAndSettingsRules() {
		DatabaseDAO db = new DatabaseDAO(RuntimeEnvironment.getApplication());
		db.open();
		// An unknown name returns null, not an empty profile.
		assertNull(db.getProfile("Nobody"));
		db.addProfile("Bob");
		db.updateProfile(new Profile("Bob", 120, 3, 2, 1));
		// Adding a name that already exists keeps the updated row, so toString still shows 120 - 3
		// - 2 - 1.
		db.addProfile("Bob");
		assertEquals("Bob - 120 - 3 - 2 - 1", db.getProfile("Bob").toString());

		// A fresh database has auto sign-in on, stored as autosign 1 in Settings row 1, and
		// updateAutoSignIn switches it with 0 and 1.
		assertTrue(db.isAutoSignIn());
		Cursor row = db.getDb().rawQuery("select autosign from Settings where id = 1", null);
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getInt(0));
		row.close();
		db.updateAutoSignIn(0);
		assertFalse(db.isAutoSignIn());
		db.updateAutoSignIn(1);
		assertTrue(db.isAutoSignIn());
		db.close();
	}
}
