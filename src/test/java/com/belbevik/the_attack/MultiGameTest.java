/*
 * Plays the two-players-on-one-phone game from start to finish. It covers choosing colours, board
 * size and background on the Multi tab, placing each player's pawns, turns that are handed over
 * with a dialog and replayed for the other player, quitting, and saving and restoring through the
 * database. The @Before opens ChoiceGameActivity directly on tab 1 and keeps its pager page, so
 * later lookups by id stay on that page. Games are either random placements started with
 * startRandomGame, or 5x5 positions written with TestPhone.board, stored as the default profile's
 * "multi" save and restored from the tab. touch() waits the pressed-state duration after each tap,
 * so the grid has taken the click before the next one.
 */
package com.belbevik.the_attack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;
import com.belbevik.the_attack.core.Save;
import com.belbevik.the_attack.database.DatabaseDAO;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Two players on one phone, from the Multi tab of the main screen, one test a job of issue 7. */
@RunWith(RobolectricTestRunner.class)
public class MultiGameTest {

	private ChoiceGameActivity main;
	/** The Multi tab's page: the other pages hold views with the same ids. */
	private View page;

	@Before
	public void openMultiTab() {
		// Waits for the sign-in answer before switching to the Multi tab.
		main = Robolectric.buildActivity(ChoiceGameActivity.class).setup().get();
		TestPhone.idleFor(GoogleApiClient.ANSWER_DELAY_MS);
		TestPhone.tab(main, 1);
		page = main.findViewById(R.id.launchMultiGameImageView);
		// Climbs until the view is a direct child of the pager, that is, the Multi page holding
		// the launch image.
		while (page.getParent() != main.findViewById(R.id.pager))
			page = (View) page.getParent();
	}

	@Test
	public void setUpTakesTwoColoursSizeAndBackground() {
		AdapterView<?> colors1 = (AdapterView<?>) page.findViewById(R.id.player1ColorChooser);
		AdapterView<?> colors2 = (AdapterView<?>) page.findViewById(R.id.player2ColorChooser);
		// Player 1's flag then shows blue, not red.
		TestPhone.tap(TestPhone.item(colors1, 501)); // red, player 2's
		assertEquals(R.drawable.ic_drapeau_bleu, image(page.findViewById(R.id.player1Flag)));
		TestPhone.tap(TestPhone.item(colors1, 499)); // cyan
		TestPhone.tap(TestPhone.item(colors2, 502)); // green
		assertEquals(R.drawable.ic_drapeau_cyan, image(page.findViewById(R.id.player1Flag)));
		assertEquals(R.drawable.ic_drapeau_vert, image(page.findViewById(R.id.player2Flag)));
		((Spinner) page.findViewById(R.id.mapSpinner)).setSelection(1);
		TestPhone.tap(TestPhone.item((AdapterView<?>) page.findViewById(R.id.mapBackgroundChooser), 201));
		assertEquals(R.drawable.ic_map_sand, image(page.findViewById(R.id.mapSizeImageView)));

		TestPhone.tap(page.findViewById(R.id.launchMultiGameImageView));
		MultiPreGameActivity1 placement = TestPhone.next(MultiPreGameActivity1.class);
		Intent intent = placement.getIntent();
		// The default profile, both colours, size 5 and the sand board reach the placement screen
		// as extras.
		assertEquals(Profile.DEFAULT, intent.getStringExtra("profile"));
		assertEquals(Pawn.CYAN, intent.getIntExtra("player1", 0));
		assertEquals(Pawn.GREEN, intent.getIntExtra("player2", 0));
		assertEquals(5, intent.getIntExtra("mapsize", 0));
		assertEquals(R.drawable.boardgame_sand, intent.getIntExtra("mapbackground", 0));
		assertEquals(R.drawable.ic_invisible_cyan, image(placement.findViewById(R.id.playerColorImageView)));
		// The placement grid for size 5 holds 15 cell views, and the deck starts with the cyan
		// flag.
		assertEquals(15, ((AdapterView<?>) placement.findViewById(R.id.mapGridView)).getChildCount());
		assertEquals(R.drawable.ic_drapeau_cyan, image(TestPhone.item((AdapterView<?>) placement.findViewById(R.id.pawnsGridView), 0)));
	}

	@Test
	public void placementFillsEachPlayersRowsThenStartsTheGame() {
		TestPhone.tap(page.findViewById(R.id.launchMultiGameImageView));
		MultiPreGameActivity1 first = TestPhone.next(MultiPreGameActivity1.class);
		AdapterView<?> board = (AdapterView<?>) first.findViewById(R.id.mapGridView);
		AdapterView<?> deck = (AdapterView<?>) first.findViewById(R.id.pawnsGridView);
		// Touching the flag in the deck selects it and hides it there.
		touch(deck, 0); // the flag
		assertEquals("Flag", ((TextView) first.findViewById(R.id.pawnName)).getText().toString());
		assertEquals(View.INVISIBLE, TestPhone.item(deck, 0).getVisibility());
		// A tap on cell 0 leaves it empty and keeps the flag selected, so the tap on cell 20
		// places it.
		touch(board, 0); // a centre row
		touch(board, 20); // player 1's first row
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 0)));
		assertEquals(R.drawable.ic_drapeau_bleu, image(TestPhone.item(board, 20)));
		// Play with pawns still in the deck only shows the all-pawns toast and starts nothing.
		menu(first, R.id.action_play);
		assertEquals(first.getString(R.string.text_all_pawns), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// Reset puts the flag back in the deck and empties its cell.
		menu(first, R.id.action_reset);
		assertEquals(View.VISIBLE, TestPhone.item(deck, 0).getVisibility());
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 20)));
		menu(first, R.id.action_random);
		menu(first, R.id.action_play);

		// On red's placement screen the order is turned round: the centre rows come last, at cell
		// 40, and red's own first row comes first, at cell 0.
		MultiPreGameActivity2 second = TestPhone.next(MultiPreGameActivity2.class);
		assertEquals(R.drawable.ic_invisible_rouge, image(second.findViewById(R.id.playerColorImageView)));
		board = (AdapterView<?>) second.findViewById(R.id.mapGridView);
		touch((AdapterView<?>) second.findViewById(R.id.pawnsGridView), 0);
		touch(board, 40); // a centre row
		touch(board, 0); // player 2's first row
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 40)));
		assertEquals(R.drawable.ic_drapeau_rouge, image(TestPhone.item(board, 0)));
		menu(second, R.id.action_play);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		menu(second, R.id.action_random);
		menu(second, R.id.action_play);

		MultiGameActivity game = TestPhone.next(MultiGameActivity.class);
		// The map extra is cut at "=" and its first part split on ":". Cells 0 to 39 belong to
		// player 2 ("2#") and cells 60 to 99 to player 1 ("1#"). Rows 4 and 5 are empty "0#0"
		// cells, except the eight lake cells in columns 2, 3, 6 and 7, which are "0#-3".
		String[] cells = game.getIntent().getStringExtra("map").split("=")[0].split(":");
		for (int i = 0; i < 100; i++) {
			String lake = i == 42 || i == 43 || i == 46 || i == 47 || i == 52 || i == 53 || i == 56 || i == 57 ? "0#-3" : "0#0";
			assertTrue(i + " " + cells[i], i < 40 ? cells[i].startsWith("2#") : i < 60 ? cells[i].equals(lake) : cells[i].startsWith("1#"));
		}
		// The game opens with the first-turn dialog.
		assertEquals(game.getString(R.string.text_first_turn), text(TestPhone.dialog(), R.id.nextTurnDialogTextView));
	}

	/** A grid reuses a cell's view for another cell as it scrolls: the view then shows that cell's pawn. */
	@Test
	public void boardCellReusedForAPawnShowsThePawn() {
		// Each deck list joins 5 ic_empty pawns to blue's pawns: in front of them in first, behind
		// them in second.
		Player blue = new Player(Pawn.BLUE, 5), red = new Player(Pawn.RED, 5);
		ArrayList<Pawn> first = new ArrayList<Pawn>(), second = new ArrayList<Pawn>(blue.getPawnList());
		for (int i = 0; i < 5; i++) {
			first.add(new Pawn(new Player(0, 5), 0, R.drawable.ic_empty));
			second.add(new Pawn(new Player(0, 5), 0, R.drawable.ic_empty));
		}
		first.addAll(blue.getPawnList());
		GridView grid = new GridView(main);
		PawnDeck1Adapter centreFirst = new PawnDeck1Adapter(main, first);
		// As a scrolling grid does, the view made for position 1 is passed back as convertView for
		// position 5, blue's first pawn. That cell must then show its pawn.
		showsAPawn(centreFirst.getView(5, centreFirst.getView(1, null, grid), grid)); // a lake's view
		PawnDeck2Adapter centreLast = new PawnDeck2Adapter(main, second);
		// The second adapter gets the same check, with the view for position 11 reused for
		// position 0.
		showsAPawn(centreLast.getView(0, centreLast.getView(11, null, grid), grid));
		Map map = new Map(new Player(0, 5), blue, red, 5);
		// Cell 11 (row 2, column 1) is a lake and cell 20 (row 4, column 0) is blue's flag, so the
		// lake's view is reused for the flag.
		map.readMap(TestPhone.board(blue, red, "br", "", "rF .. .. .. ..", ".. .. .. .. ..", ".. ~~ .. ~~ ..", ".. .. .. .. ..", "bF .. .. .. .."));
		MapAdapter game = new MapAdapter(main, map, Pawn.BLUE);
		showsAPawn(game.getView(20, game.getView(11, null, grid), grid));
	}

	private static void showsAPawn(View cell) {
		assertEquals(View.VISIBLE, cell.getVisibility());
		// Alpha 255 is fully opaque.
		assertEquals(255, ((ImageView) cell).getImageAlpha());
		assertFalse(cell.isClickable()); // a clickable cell keeps the tap from the grid
	}

	@Test
	public void gameHandsOverEachActionReplaysItAndEndsOnTheFlagOrNoMove() {
		MultiGameActivity game = startRandomGame();
		AdapterView<?> board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		Dialog turn = TestPhone.dialog();
		// Blue plays first, and while the turn dialog is up even blue's own pawns are drawn
		// hidden.
		assertEquals(R.drawable.ic_invisible_bleu, image(turn.findViewById(R.id.nextTurnColorImageView)));
		assertEquals(R.drawable.ic_invisible_bleu, image(TestPhone.item(board, 99)));
		TestPhone.tap(turn.findViewById(R.id.closeNextTurnDialogButton));
		// Row 6 is blue's front row.
		int col = movable(board, 6);
		// Once the dialog is closed, blue sees its own pawn, and red's pawns stay hidden.
		int pawn = image(TestPhone.item(board, 60 + col));
		assertNotEquals(R.drawable.ic_invisible_bleu, pawn);
		assertEquals(R.drawable.ic_invisible_rouge, image(TestPhone.item(board, 0)));
		// Holding a pawn opens a dialog showing it.
		TestPhone.hold(TestPhone.item(board, 60 + col));
		assertEquals(pawn, image(TestPhone.dialog().findViewById(R.id.pawnImage)));
		TestPhone.dialog().cancel();

		touch(board, 60 + col);
		touch(board, 50 + col);
		// 600 ms after the move the board hides and red's turn dialog comes up, with blue's pawns
		// hidden.
		TestPhone.idleFor(600);
		turn = TestPhone.dialog();
		assertEquals(R.drawable.ic_invisible_rouge, image(turn.findViewById(R.id.nextTurnColorImageView)));
		assertEquals(R.drawable.ic_invisible_bleu, image(TestPhone.item(board, 60 + col))); // hidden
		TestPhone.tap(turn.findViewById(R.id.closeNextTurnDialogButton));
		assertNotEquals(R.drawable.ic_invisible_rouge, image(TestPhone.item(board, 0)));
		assertEquals(R.drawable.ic_invisible_bleu, image(TestPhone.item(board, 60 + col)));
		// Once the dialog is closed, the move is replayed for red. The old square empties and the
		// new one shows the blue pawn hidden.
		TestPhone.idleFor(2100); // the move replayed
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 60 + col)));
		assertEquals(R.drawable.ic_invisible_bleu, image(TestPhone.item(board, 50 + col)));
		// Finishing asks first, and the OK button confirms the quit.
		game.finish();
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.okQuitGameDialogButton));

		// A battle won, replayed for red, who is left with no move: blue wins
		game = restore("",
				"rF rB .. .. ..",
				".. .. .. .. ..",
				".. ~~ .. ~~ r2",
				".. .. .. .. bM",
				"bF .. .. .. ..");
		board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		// Blue's marshal at cell 19 attacks red's 2 at cell 14, and during the battle the red pawn
		// is shown face up as ic_eclaireur_rouge.
		touch(board, 19);
		touch(board, 14);
		assertEquals(R.drawable.ic_eclaireur_rouge, image(TestPhone.item(board, 14)));
		// 2600 ms covers the battle and the hand-over to red's turn dialog.
		TestPhone.idleFor(2600);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		TestPhone.idleFor(2100);
		// After the replay, cell 14 holds blue's marshal, hidden from red, and red's lost pawn is
		// first in red's graveyard. Red is left with only the flag and the bomb, so the end dialog
		// names blue.
		assertEquals(R.drawable.ic_invisible_bleu, image(TestPhone.item(board, 14)));
		assertEquals(R.drawable.ic_eclaireur_rouge, image(TestPhone.item((AdapterView<?>) game.findViewById(R.id.graveYard2GridView), 0)));
		Dialog end = TestPhone.dialog();
		assertEquals(R.drawable.ic_invisible_bleu, image(end.findViewById(R.id.winnerColorImageView)));
		TestPhone.tap(end.findViewById(R.id.closeEndGameDialogButton));
		assertTrue(game.isFinishing());

		// The second ending: the flag is taken.
		game = blueTakesTheFlag();
		end = TestPhone.dialog();
		assertEquals(R.drawable.ic_invisible_bleu, image(end.findViewById(R.id.winnerColorImageView)));
		assertEquals(R.drawable.ic_marechal_bleu, image(TestPhone.item((AdapterView<?>) game.findViewById(R.id.mapGridView), 0)));
	}

	@Test
	public void aMoveIsReplayedFromItsSquareThoughAnotherPawnIsTappedDuringThePause() {
		MultiGameActivity game = restore("",
				"rF r2 .. .. ..",
				".. .. .. .. ..",
				".. ~~ .. ~~ ..",
				".. .. .. .. ..",
				"bF b7 .. .. b6");
		AdapterView<?> board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		// Blue's 7 at cell 21 moves to 16. The tap on cell 24 lands while the board is still
		// showing.
		touch(board, 21);
		touch(board, 16); // the major moves up
		touch(board, 24); // the captain, before the board is hidden
		TestPhone.idleFor(600);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		TestPhone.idleFor(2100); // the move replayed for red
		// The replay still starts from 21: the major ends on 16 and the captain stays on 24.
		assertEquals(R.drawable.ic_invisible_bleu, image(TestPhone.item(board, 16)));
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 21)));
		assertEquals(R.drawable.ic_invisible_bleu, image(TestPhone.item(board, 24)));
	}

	@Test
	public void backAsksBeforeQuitting() {
		MultiGameActivity game = startRandomGame();
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		TestPhone.backCancelThenQuit(game);
	}

	@Test
	public void restoreResumesTheGameSavedAtPlayer1sTurn() {
		// With no save yet, the restore button only shows the toast and starts nothing.
		TestPhone.tap(page.findViewById(R.id.restoreMultiGameImageView));
		assertEquals("No game found !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		MultiGameActivity game = startRandomGame();
		AdapterView<?> board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		int blue = movable(board, 6);
		int pawn = image(TestPhone.item(board, 60 + blue));
		touch(board, 60 + blue);
		touch(board, 50 + blue);
		TestPhone.idleFor(600);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		TestPhone.idleFor(2100);
		// Nothing is saved while it is red's turn. A save appears once red has moved and it is
		// blue's turn again.
		assertNull(save()); // red's turn
		// Row 3 is red's front row, and red moves down into row 4.
		int red = movable(board, 3);
		touch(board, 30 + red);
		touch(board, 40 + red);
		TestPhone.idleFor(600);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		TestPhone.idleFor(2100);
		String[] cells = save().getMap().split(":");
		// Cells are "owner#…", so "1#" marks blue's pawn on its new square and "2#" red's.
		assertTrue(cells[50 + blue].startsWith("1#") && cells[40 + red].startsWith("2#"));
		game.finish();
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.okQuitGameDialogButton));

		TestPhone.tap(page.findViewById(R.id.restoreMultiGameImageView));
		game = TestPhone.next(MultiGameActivity.class);
		board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		// Restored at blue's turn, blue sees its own pawn on the new square, while red's pawn
		// stays hidden.
		assertEquals(pawn, image(TestPhone.item(board, 50 + blue)));
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 60 + blue)));
		assertEquals(R.drawable.ic_invisible_rouge, image(TestPhone.item(board, 40 + red)));
		assertEquals(R.drawable.ic_empty, image(TestPhone.item(board, 30 + red)));
		game.finish();
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.okQuitGameDialogButton));

		// A finished game is not restored
		blueTakesTheFlag();
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeEndGameDialogButton));
		ShadowToast.reset();
		TestPhone.tap(page.findViewById(R.id.restoreMultiGameImageView));
		assertEquals("No game found !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	/** Launch, Random and Play for each player: the game, its first-turn dialog showing. */
	private MultiGameActivity startRandomGame() {
		TestPhone.tap(page.findViewById(R.id.launchMultiGameImageView));
		MultiPreGameActivity1 first = TestPhone.next(MultiPreGameActivity1.class);
		// Random fills each player's rows, so Play moves on at once.
		menu(first, R.id.action_random);
		menu(first, R.id.action_play);
		MultiPreGameActivity2 second = TestPhone.next(MultiPreGameActivity2.class);
		menu(second, R.id.action_random);
		menu(second, R.id.action_play);
		return TestPhone.next(MultiGameActivity.class);
	}

	/**
	 * Saves a 5x5 game of the default profile, blue (player 1, below) against red, built with
	 * Map.writeMap, and restores it from the Multi tab. A cell is "..", "~~" (lake), or b or r and
	 * a rank: F flag, B bomb, M marshal or a digit; dead lists the pawns in the graveyards.
	 */
	private MultiGameActivity restore(String dead, String... rows) {
		String board = TestPhone.board(new Player(Pawn.BLUE, 5), new Player(Pawn.RED, 5), "br", dead, rows);
		DatabaseDAO db = new DatabaseDAO(main);
		db.open();
		// Any earlier save is deleted first, so the restore reads this board.
		db.deleteSave("multi", Profile.DEFAULT);
		db.addSave("multi", Profile.DEFAULT, 5, R.drawable.boardgame, Pawn.BLUE, Pawn.RED, 0, board);
		db.close();
		TestPhone.tap(page.findViewById(R.id.restoreMultiGameImageView));
		return TestPhone.next(MultiGameActivity.class);
	}

	/** A restored game in which blue's marshal takes red's flag: the end dialog showing. */
	private MultiGameActivity blueTakesTheFlag() {
		MultiGameActivity game = restore("",
				"rF .. .. .. r2",
				"bM .. .. .. ..",
				".. ~~ .. ~~ ..",
				".. .. .. .. ..",
				"bF .. .. .. ..");
		AdapterView<?> board = (AdapterView<?>) game.findViewById(R.id.mapGridView);
		TestPhone.tap(TestPhone.dialog().findViewById(R.id.closeNextTurnDialogButton));
		// Blue's marshal at cell 5 steps onto red's flag at cell 0, and 2100 ms lets the battle
		// end and the end dialog appear.
		touch(board, 5);
		touch(board, 0);
		TestPhone.idleFor(2100);
		return game;
	}

	/** A column of that row of a 10x10 board where the pawn shown moves (no bomb, no flag) to no lake. */
	private static int movable(AdapterView<?> board, int row) {
		// Columns 2, 3, 6 and 7 are left out because they lie in line with the lakes of rows 4 and
		// 5. Bombs and flags of either colour are skipped, since they cannot move.
		for (int col : new int[] {0, 1, 4, 5, 8, 9}) {
			int shown = image(TestPhone.item(board, row * 10 + col));
			if (shown != R.drawable.ic_bombe_bleu && shown != R.drawable.ic_drapeau_bleu
					&& shown != R.drawable.ic_bombe_rouge && shown != R.drawable.ic_drapeau_rouge)
				return col;
		}
		throw new AssertionError("no pawn moves in row " + row);
	}

	/** An action-bar item, then the screen is laid out again. */
	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		// Idling lets the screen act on the item, including starting the next screen.
		TestPhone.idle();
	}

	/** A tap on a grid cell; the grid takes the click once the pressed state is shown. */
	private static void touch(AdapterView<?> grid, int position) {
		TestPhone.tap(TestPhone.item(grid, position));
		TestPhone.idleFor(ViewConfiguration.getPressedStateDuration());
	}

	private static int image(View view) {
		// The drawable resource id the cell or icon shows.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private Save save() {
		DatabaseDAO db = new DatabaseDAO(main);
		db.open();
		// null when no "multi" save exists for the default profile.
		Save s = db.getSave("multi", Profile.DEFAULT);
		db.close();
		return s;
	}
}
