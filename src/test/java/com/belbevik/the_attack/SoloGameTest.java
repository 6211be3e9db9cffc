/*
 * Drives the solo game through its screens under Robolectric. The Solo tab sets colours, level,
 * size and background; the placement screen fills the player's rows; the game screen plays turns,
 * ends and saves. Most tests skip placement: restore() writes a 5x5 save for the default profile
 * and taps the restore button, so play starts from a known board. Cells of such a board are
 * numbered row by row, five to a row, and the tests idle 2100 ms for the computer's answer to
 * show.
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
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbevik.the_attack.core.IA;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;
import com.belbevik.the_attack.core.Save;
import com.belbevik.the_attack.database.DatabaseDAO;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The solo game, from the Solo tab of the main screen, one test a job of issue 6. */
@RunWith(RobolectricTestRunner.class)
public class SoloGameTest {

	private ChoiceGameActivity main;

	@Before
	public void openSoloTab() {
		// setup() takes the activity through create, start and resume; the idle lets work queued
		// for GoogleApiClient.ANSWER_DELAY_MS run before any test taps a view.
		main = Robolectric.buildActivity(ChoiceGameActivity.class).setup().get();
		TestPhone.idleFor(GoogleApiClient.ANSWER_DELAY_MS);
	}

	@Test
	public void setUpTakesFreeColoursLevelSizeAndBackground() {
		AdapterView<?> playerColors = (AdapterView<?>) main.findViewById(R.id.playerColorChooser);
		AdapterView<?> computerColors = (AdapterView<?>) main.findViewById(R.id.computerColorChooser);
		TestPhone.tap(TestPhone.item(playerColors, 501)); // red, the computer's
		TestPhone.tap(TestPhone.item(computerColors, 500)); // blue, the player's
		// Choosing the colour the other side holds leaves both flags at blue for the player and
		// red for the computer.
		assertEquals(R.drawable.ic_drapeau_bleu, image(main, R.id.playerFlag));
		assertEquals(R.drawable.ic_drapeau_rouge, image(main, R.id.computerFlag));
		TestPhone.tap(TestPhone.item(computerColors, 502)); // green
		TestPhone.tap(TestPhone.item(playerColors, 501)); // red, free now
		assertEquals(R.drawable.ic_drapeau_rouge, image(main, R.id.playerFlag));
		assertEquals(R.drawable.ic_drapeau_vert, image(main, R.id.computerFlag));
		((Spinner) main.findViewById(R.id.computerSpinner)).setSelection(2);
		((Spinner) main.findViewById(R.id.mapSpinner)).setSelection(1);
		// Level position 2 and map position 1 show up below as IA.HARD and size 5; background item
		// 201 picks sand.
		TestPhone.tap(TestPhone.item((AdapterView<?>) main.findViewById(R.id.mapBackgroundChooser), 201));
		assertEquals(R.drawable.ic_map_sand, image(main, R.id.mapSizeImageView));

		TestPhone.tap(main.findViewById(R.id.launchSoloGameImageView));
		SoloPreGameActivity pre = TestPhone.next(SoloPreGameActivity.class);
		Intent intent = pre.getIntent();
		assertEquals(Pawn.RED, intent.getIntExtra("player", 0));
		assertEquals(Pawn.GREEN, intent.getIntExtra("ia", 0));
		assertEquals(IA.HARD, intent.getIntExtra("level", 0));
		assertEquals(5, intent.getIntExtra("mapsize", 0));
		assertEquals(R.drawable.boardgame_sand, intent.getIntExtra("mapbackground", 0));
		assertEquals(R.drawable.ic_invisible_rouge, image(pre, R.id.playerColorImageView));
		assertEquals(15, ((AdapterView<?>) pre.findViewById(R.id.mapGridView)).getChildCount());
	}

	@Test
	public void placementTakesPicksUpSwapsFillsEmptiesAndPlays() {
		((Spinner) main.findViewById(R.id.computerSpinner)).setSelection(1);
		// Level position 1 is the one the back-row check below reads as Moderate; with the map
		// size left alone, the player's 40 pawns go on cells 20 to 59.
		TestPhone.tap(main.findViewById(R.id.launchSoloGameImageView));
		SoloPreGameActivity pre = TestPhone.next(SoloPreGameActivity.class);
		AdapterView<?> board = (AdapterView<?>) pre.findViewById(R.id.mapGridView);
		AdapterView<?> deck = (AdapterView<?>) pre.findViewById(R.id.pawnsGridView);
		TextView held = (TextView) pre.findViewById(R.id.pawnName);

		touch(deck, 0); // the flag
		assertEquals("Flag", held.getText().toString());
		assertEquals(View.INVISIBLE, TestPhone.item(deck, 0).getVisibility());
		touch(board, 20); // first cell of the player's rows
		assertEquals(R.drawable.ic_drapeau_bleu, image(TestPhone.item(board, 20)));
		touch(board, 20); // picked up again
		assertEquals("Flag", held.getText().toString());
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 20)));
		touch(board, 25);
		touch(deck, 1); // the marshal, swapped with the flag
		touch(board, 25);
		assertEquals(R.drawable.ic_marechal_bleu, image(TestPhone.item(board, 25)));
		// Touching an occupied cell while holding a pawn swaps them: the marshal lands on cell 25
		// and the flag goes back to the hand, ready for cell 20.
		assertEquals("Flag", held.getText().toString());
		touch(board, 20);
		assertEquals(R.drawable.ic_drapeau_bleu, image(TestPhone.item(board, 20)));

		// Playing with pawns still in the deck only shows a toast; the null peek shows that no
		// game screen was started.
		shadowOf(pre).clickMenuItem(R.id.action_play);
		TestPhone.idle();
		assertEquals(pre.getString(R.string.text_all_pawns), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		shadowOf(pre).clickMenuItem(R.id.action_reset);
		assertEquals(View.VISIBLE, TestPhone.item(deck, 0).getVisibility());
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 20)));
		// Random placement empties the whole deck and fills each of the player cells 20 to 59.
		shadowOf(pre).clickMenuItem(R.id.action_random);
		for (int i = 0; i < 40; i++) {
			assertEquals(View.INVISIBLE, TestPhone.item(deck, i).getVisibility());
			assertFalse(image(TestPhone.item(board, 20 + i)) == R.drawable.ic_empty);
		}

		shadowOf(pre).clickMenuItem(R.id.action_play);
		SoloGameActivity game = TestPhone.next(SoloGameActivity.class);
		// Moderate: the computer's back row holds its flag, bombs, marshal, general and spy
		String[] cells = game.getIntent().getStringExtra("map").split(":");
		String[] backRow = Arrays.copyOfRange(cells, 0, 10);
		// Strings sort by character, so 2#10 comes before 2#9; the row holds one flag, six bombs
		// and three single pawns.
		Arrays.sort(backRow);
		assertEquals("[2#-1, 2#-2, 2#-2, 2#-2, 2#-2, 2#-2, 2#-2, 2#1, 2#10, 2#9]", Arrays.toString(backRow));
		// The computer's next three rows, cells 10 to 39, are all its own pawns.
		for (int i = 10; i < 40; i++)
			assertTrue(cells[i].startsWith("2#"));
		assertEquals(1, profile().getGamePlayedNumber());
	}

	@Test
	public void gameMarksMovesMovesAttacksAndTheComputerAnswers() {
		SoloGameActivity game = restore(IA.HARD, "",
				"cF cB .. .. c2",
				".. p3 .. .. ..",
				".. ~~ .. ~~ ..",
				"pS .. .. .. ..",
				"pF pB .. .. ..");
		AdapterView<?> board = (AdapterView<?>) game.findViewById(R.id.mapGridView);

		// The long press opens the details dialog, which is dismissed before play goes on.
		TestPhone.hold(TestPhone.item(board, 15));
		Dialog details = TestPhone.dialog();
		assertEquals("Spy", ((TextView) details.findViewById(R.id.pawnName)).getText().toString());
		details.dismiss();

		// Cell 15 is row 3, column 0, so its reachable cells are 10 above and 16 to the right,
		// while 20 below holds its own flag.
		touch(board, 15); // the spy
		for (int cell : new int[] {10, 16})
			assertTrue(marked(board, cell));
		assertFalse(marked(board, 20)); // its own flag
		touch(board, 10);
		assertEquals(R.drawable.ic_espion_bleu, image(TestPhone.item(board, 10)));
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 15)));
		// Hard: of its scout's two steps, the computer takes the one forward
		TestPhone.idleFor(2100);
		// The red scout went down from cell 4 to cell 9 rather than left to cell 3; computer pawns
		// show only as the hidden red picture.
		assertEquals(R.drawable.ic_invisible_rouge, image(TestPhone.item(board, 9)));
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 4)));

		touch(board, 6); // the miner takes the bomb
		touch(board, 1);
		TestPhone.idleFor(2100);
		assertEquals(R.drawable.ic_demineur_bleu, image(TestPhone.item(board, 1)));
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 6)));
		AdapterView<?> computerDead = (AdapterView<?>) game.findViewById(R.id.graveYard2GridView);
		assertEquals(R.drawable.ic_bombe_rouge, image(TestPhone.item(computerDead, 0)));
	}

	@Test
	public void backAsksBeforeQuitting() {
		SoloGameActivity game = restore(IA.EASY, "",
				"cF .. .. .. c2",
				".. .. .. .. ..",
				".. ~~ .. ~~ ..",
				"pS .. .. .. ..",
				"pF pB .. .. ..");
		TestPhone.backCancelThenQuit(game);
	}

	@Test
	public void endShowsTheScoreUpdatesTheProfileAndDeletesTheSave() {
		// The dead argument "cB" puts a red bomb in the graveyard before play, and the score below
		// counts it as killed.
		SoloGameActivity game = restore(IA.MODERATE, "cB",
				"cF p3 .. .. c2",
				".. .. .. .. ..",
				".. ~~ .. ~~ ..",
				"pS .. .. .. ..",
				"pF pB .. .. ..");
		AdapterView<?> board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		touch(board, 1);
		touch(board, 0); // the miner takes the flag
		TestPhone.idleFor(2100);
		Dialog score = TestPhone.dialog();
		// (miner 30 + spy 10 + flag 100 + bomb 30 left, bomb 30 + flag 100 killed) x level 2
		assertEquals("Total :  600", text(score, R.id.scoreNumberTextView));
		TestPhone.tap(score.findViewById(R.id.closeEndGameDialogButton));
		assertTrue(game.isFinishing());
		// The win ends with result code 2, the loss below with 1; the result intent carries
		// experience, score, level and the computer's colour.
		assertEquals(2, shadowOf(game).getResultCode());
		Intent result = shadowOf(game).getResultIntent();
		assertEquals(2, result.getIntExtra("exp", 0));
		assertEquals(600, result.getIntExtra("score", 0));
		assertEquals(IA.MODERATE, result.getIntExtra("ia", 0));
		assertEquals(Pawn.RED, result.getIntExtra("flag", 0));
		// After the loss below, only the last field of this profile text changes, from 0 to 1.
		assertEquals("default - 2 - 0 - 1 - 0", profile().toString());
		// Ending the game deletes its save, which also lets the next restore() load its new board.
		assertNull(save());

		// A player left with no legal move loses
		game = restore(IA.EASY, "",
				"cF .. .. .. c2",
				".. .. .. .. ..",
				".. ~~ .. ~~ ..",
				".. .. .. .. ..",
				"pF pB .. .. ..");
		// The player has only a flag and a bomb, so the end dialog shows as soon as the game
		// opens, with no move made.
		score = TestPhone.dialog();
		assertEquals("Total :  0", text(score, R.id.scoreNumberTextView));
		assertEquals(View.GONE, score.findViewById(R.id.scoreDetailsLayout).getVisibility());
		TestPhone.tap(score.findViewById(R.id.closeEndGameDialogButton));
		assertEquals(1, shadowOf(game).getResultCode());
		assertEquals("default - 2 - 0 - 1 - 1", profile().toString());
		assertNull(save());
	}

	@Test
	public void restoreResumesTheGameSavedAfterTheComputersTurn() {
		// With no save for the default profile, the restore button only shows a toast and opens
		// nothing.
		TestPhone.tap(main.findViewById(R.id.restoreSoloGameImageView));
		assertEquals("No game found !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		SoloGameActivity game = restore(IA.HARD, "p2 cB",
				"cF .. .. .. c2",
				".. .. .. .. ..",
				".. ~~ .. ~~ ..",
				"pS .. .. .. ..",
				"pF pB .. .. ..");
		AdapterView<?> board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		touch(board, 15);
		touch(board, 10);
		TestPhone.idleFor(2100);
		// The save is written after the computer's reply: the prefix's tenth entry shows the red
		// scout already on cell 9, the suffix the spy on cell 10, then '=' and the two graveyard
		// pawns.
		String saved = save().getMap();
		assertTrue(saved, saved.endsWith(":1#1:0#-3:0#0:0#-3:0#0:0#0:0#0:0#0:0#0:0#0:1#-1:1#-2:0#0:0#0:0#0:=1#2:2#-2:"));
		assertTrue(saved, saved.startsWith("2#-1:0#0:0#0:0#0:0#0:0#0:0#0:0#0:0#0:2#2:"));
		// finish() brings up the quit dialog; confirming it keeps the save for the restore below.
		game.finish();
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.okQuitGameDialogButton));

		TestPhone.tap(main.findViewById(R.id.restoreSoloGameImageView));
		game = TestPhone.next(SoloGameActivity.class);
		board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		assertEquals(R.drawable.ic_espion_bleu, image(TestPhone.item(board, 10)));
		assertEquals(R.drawable.ic_invisible_rouge, image(TestPhone.item(board, 9)));
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 4)));
		assertEquals(R.drawable.ic_eclaireur_bleu, image(TestPhone.item((AdapterView<?>) game.findViewById(R.id.graveYard1GridView), 0)));
		assertEquals(R.drawable.ic_bombe_rouge, image(TestPhone.item((AdapterView<?>) game.findViewById(R.id.graveYard2GridView), 0)));
	}

	/**
	 * Saves a 5x5 game of the default profile, blue against red, and restores it from the Solo tab.
	 * A cell is "..", "~~" (lake), or p (player) or c (computer) and a rank: F flag, B bomb, S spy,
	 * M marshal or a digit; dead lists the pawns in the graveyards.
	 */
	private SoloGameActivity restore(int level, String dead, String... rows) {
		String board = TestPhone.board(new Player(Pawn.BLUE, 5), new IA(Pawn.RED, 5, level), "pc", dead, rows);
		DatabaseDAO db = new DatabaseDAO(main);
		db.open();
		// addSave keeps any older save, and getSave returns the one added first, so a second
		// restore() only loads its board once the first game has ended and deleted its save.
		db.addSave("solo", Profile.DEFAULT, 5, R.drawable.boardgame, Pawn.BLUE, Pawn.RED, level, board);
		db.close();
		TestPhone.tap(main.findViewById(R.id.restoreSoloGameImageView));
		return TestPhone.next(SoloGameActivity.class);
	}

	/** A tap on a grid cell; the grid takes the click once the pressed state is shown. */
	private static void touch(AdapterView<?> grid, int position) {
		TestPhone.tap(TestPhone.item(grid, position));
		TestPhone.idleFor(ViewConfiguration.getPressedStateDuration());
	}

	private static boolean marked(AdapterView<?> board, int cell) {
		ImageView iv = (ImageView) TestPhone.item(board, cell);
		// A cell counts as marked only when both hold: alpha exactly 100 and not clickable.
		return iv.getImageAlpha() == 100 && !iv.isClickable();
	}

	private static int image(View view) {
		// Gives the R.drawable id the shadow records for the shown drawable; the view must be an
		// ImageView or the cast throws.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static int image(Activity activity, int id) {
		return image(activity.findViewById(id));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Each read opens and closes its own DatabaseDAO on the main activity, so it sees what the
	 * game has written by then.
	 */
	private Profile profile() {
		DatabaseDAO db = new DatabaseDAO(main);
		db.open();
		Profile p = db.getProfile(Profile.DEFAULT);
		db.close();
		return p;
	}

	private Save save() {
		DatabaseDAO db = new DatabaseDAO(main);
		db.open();
		Save s = db.getSave("solo", Profile.DEFAULT);
		db.close();
		return s;
	}
}
