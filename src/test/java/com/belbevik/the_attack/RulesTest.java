/*
 * Checks the game core without any screen. Each test builds a board through board(), which places
 * pawns drawn from the players' own pools, then checks battle verdicts, the computer's list of
 * moves, a write-then-read round trip of the board text, the rank a profile derives from
 * experience, and the save table. JUnit builds a fresh instance for each test, so the players and
 * their pawn pools are not shared between tests.
 */
package com.belbevik.the_attack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belbevik.the_attack.core.IA;
import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;
import com.belbevik.the_attack.core.Save;
import com.belbevik.the_attack.database.DatabaseDAO;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The solo game's rules: battles, the computer's legal moves, saved boards, ranks, saves. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * none owns the empty and lake cells; blue and red supply every pawn that board() places.
	 */
	private final Player none = new Player(0, 10), blue = new Player(Pawn.BLUE, 10);
	private final IA red = new IA(Pawn.RED, 10, IA.EASY);

	/** A 10x10 board of empty cells, the standard lakes, and the given pawns at {x, y, rank} (blue first, then red). */
	private Map board(int[][] bluePawns, int[][] redPawns) {
		Map map = new Map(none, blue, red, 10);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				map.addPawn(x, y, new Pawn(none, (x == 4 || x == 5) && (y % 4 == 2 || y % 4 == 3) ? -3 : 0, R.drawable.ic_empty));
		// Each request takes the first unused pawn of its colour and rank from this copied pool,
		// so two requests for rank 3 get two distinct pawns, and a rank with none left is skipped
		// without error.
		ArrayList<Pawn> pawns = new ArrayList<Pawn>(blue.getPawnList());
		pawns.addAll(red.getPawnList());
		for (int side = 0; side < 2; side++)
			for (int[] at : side == 0 ? bluePawns : redPawns)
				for (Pawn p : pawns)
					if (p.getColor() == (side == 0 ? Pawn.BLUE : Pawn.RED) && p.getRank() == at[2]) {
						map.addPawn(at[0], at[1], p);
						// Removing inside the for-each works only because break follows at once;
						// going on with the loop would throw ConcurrentModificationException.
						pawns.remove(p);
						break;
					}
		return map;
	}

	/** Blue at (9,0) attacks red at (8,0): the result and what then stands on both cells. */
	private String fight(int attacker, int defender, boolean simulate) {
		Map map = board(new int[][] {{9, 0, attacker}}, new int[][] {{8, 0, defender}});
		String res = simulate ? map.simulateBattle(9, 0, 8, 0) : map.battle(9, 0, 8, 0);
		// Pawns print as two numbers joined by '#', so fight(7, 6, false) gives "WIN 0#0 1#7 dead
		// 0/1": the winner has left (9,0) for (8,0) and one red pawn is counted dead.
		return res + " " + map.getPawn(9, 0) + " " + map.getPawn(8, 0) + " dead " + map.getDeadCount(Pawn.BLUE) + "/" + map.getDeadCount(Pawn.RED);
	}

	@Test
	public void battleAndSimulatedBattle() {
		assertEquals("DRAWN 0#0 0#0 dead 1/1", fight(5, 5, false));
		assertEquals("WIN 0#0 1#3 dead 0/1", fight(Pawn.DEMINEUR, Pawn.BOMB, false));
		// A bomb beats the marshal and stays on its cell, so only the blue graveyard grows; the
		// miner before it is the attacker that wins.
		assertEquals("LOSS 0#0 2#-2 dead 1/0", fight(Pawn.MARECHAL, Pawn.BOMB, false));
		// The spy beats the marshal only when it attacks; the next two checks show it losing its
		// own attack on a scout and being taken by an attacking marshal.
		assertEquals("WIN 0#0 1#1 dead 0/1", fight(Pawn.ESPION, Pawn.MARECHAL, false));
		assertEquals("LOSS 0#0 2#2 dead 1/0", fight(Pawn.ESPION, Pawn.ECLAIREUR, false));
		assertEquals("WIN 0#0 1#10 dead 0/1", fight(Pawn.MARECHAL, Pawn.ESPION, false));
		assertEquals("WIN 0#0 1#7 dead 0/1", fight(7, 6, false));
		assertEquals("LOSS 0#0 2#7 dead 1/0", fight(6, 7, false));
		assertEquals("FLAG 0#0 1#2 dead 0/1", fight(Pawn.ECLAIREUR, Pawn.FLAG, false));
		// The same verdicts without touching the board, but for the flag
		assertEquals("DRAWN 1#5 2#5 dead 0/0", fight(5, 5, true));
		assertEquals("WIN 1#3 2#-2 dead 0/0", fight(Pawn.DEMINEUR, Pawn.BOMB, true));
		assertEquals("LOSS 1#10 2#-2 dead 0/0", fight(Pawn.MARECHAL, Pawn.BOMB, true));
		assertEquals("WIN 1#1 2#10 dead 0/0", fight(Pawn.ESPION, Pawn.MARECHAL, true));
		assertEquals("LOSS 1#1 2#2 dead 0/0", fight(Pawn.ESPION, Pawn.ECLAIREUR, true));
		assertEquals("WIN 1#10 2#1 dead 0/0", fight(Pawn.MARECHAL, Pawn.ESPION, true));
		assertEquals("LOSS 1#6 2#7 dead 0/0", fight(6, 7, true));
		assertEquals("FLAG 0#0 1#2 dead 0/1", fight(Pawn.ECLAIREUR, Pawn.FLAG, true));
	}

	@Test
	public void computersValidMovesAreOneStepOfItsMovablePawns() {
		Map map = board(new int[][] {{1, 1, 6}},
				new int[][] {{0, 0, Pawn.ECLAIREUR}, {0, 1, Pawn.BOMB}, {1, 0, Pawn.FLAG}, {2, 1, 8}, {3, 2, 5}, {9, 9, Pawn.ESPION}});
		ArrayList<String> moves = new ArrayList<String>();
		// Each move is {fromX, fromY, toX, toY}, and the expected string also fixes their order:
		// pawns in board order, each trying x+1, x-1, y+1, y-1. The lieutenant's x+1 step would
		// land on the lake at (4,2), and the spy's x+1 and y+1 steps would leave the board.
		for (int[] m : red.getAllValidMoves(map))
			moves.add(Arrays.toString(m));
		// scout boxed in by its own pawns; the bomb and flag stay; the colonel may take the blue
		// pawn; the lieutenant may not step into the lake; the spy stays on the board
		assertEquals("[[2, 1, 3, 1], [2, 1, 1, 1], [2, 1, 2, 2], [2, 1, 2, 0], [3, 2, 2, 2], [3, 2, 3, 3], [3, 2, 3, 1],"
				+ " [9, 9, 8, 9], [9, 9, 9, 8]]", moves.toString());
	}

	@Test
	public void savedBoardReadsBackWithItsGraveyards() {
		Map map = board(new int[][] {{9, 0, 3}, {9, 1, Pawn.FLAG}, {8, 0, 3}, {6, 0, 7}},
				new int[][] {{7, 0, Pawn.BOMB}, {0, 0, Pawn.FLAG}, {5, 0, 7}, {0, 9, 3}});
		map.battle(8, 0, 7, 0); // a blue miner takes a red bomb
		map.battle(6, 0, 5, 0); // two majors die
		// The text holds the cells and both graveyards, each graveyard in death order: bomb first,
		// then the major.
		String saved = map.writeMap();

		Player blue2 = new Player(Pawn.BLUE, 10);
		Map read = new Map(none, blue2, new IA(Pawn.RED, 10, IA.EASY), 10);
		read.readMap(saved);
		assertEquals(saved, read.writeMap());
		assertEquals(R.drawable.ic_demineur_bleu, read.getPawn(7, 0).getDrawable());
		assertEquals(1, read.getDeadCount(Pawn.BLUE));
		assertEquals(R.drawable.ic_major_bleu, read.getDeadPawn(Pawn.BLUE, 0).getDrawable());
		assertEquals(2, read.getDeadCount(Pawn.RED));
		assertEquals(R.drawable.ic_bombe_rouge, read.getDeadPawn(Pawn.RED, 0).getDrawable());
		assertEquals(R.drawable.ic_major_rouge, read.getDeadPawn(Pawn.RED, 1).getDrawable());
	}

	@Test
	public void rankAndRankPictureFollowTheExperience() {
		// Every case fits exp / 100 + 1 with Java's truncating division: 999 gives 9 + 1 = 10,
		// 5000 gives 51, and -1 gives 0 + 1 = 1. Negative experience gets picture 0 even though
		// its rank is 1, and all ranks from 11 up share the marshal picture.
		int[] exp = {-1, 0, 99, 100, 199, 200, 300, 400, 500, 600, 700, 800, 900, 999, 1000, 5000};
		int[] rank = {1, 1, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 11, 51};
		int[] picture = {0, R.drawable.ic_empty, R.drawable.ic_empty, R.drawable.ic_rank_spy, R.drawable.ic_rank_spy,
				R.drawable.ic_rank_scout, R.drawable.ic_rank_miner, R.drawable.ic_rank_sergeant, R.drawable.ic_rank_lieutenant,
				R.drawable.ic_rank_captain, R.drawable.ic_rank_major, R.drawable.ic_rank_colonel, R.drawable.ic_rank_general,
				R.drawable.ic_rank_general, R.drawable.ic_rank_marshal, R.drawable.ic_rank_marshal};
		for (int i = 0; i < exp.length; i++) {
			Profile p = new Profile("p", exp[i], 0, 0, 0);
			assertEquals("rank at " + exp[i], rank[i], p.getRank());
			assertEquals("picture at " + exp[i], picture[i], p.getRankPicture());
		}
	}

	@Test
	public void aSaveIsKeptUntilDeleted() {
		// With two saves for one profile getSave returns the one added first; deleteSave then
		// removes both of Ann's and leaves Bob's.
		DatabaseDAO db = new DatabaseDAO(RuntimeEnvironment.getApplication());
		db.open();
		assertNull(db.getSave("solo", "Ann"));
		db.addSave("solo", "Ann", 10, 1, Pawn.BLUE, Pawn.RED, IA.EASY, "first");
		db.addSave("solo", "Ann", 5, 2, Pawn.GREEN, Pawn.RED, IA.HARD, "second");
		db.addSave("solo", "Bob", 5, 2, Pawn.GREEN, Pawn.RED, IA.HARD, "Bob's");
		assertEquals("first", db.getSave("solo", "Ann").getMap());
		db.deleteSave("solo", "Ann");
		assertNull(db.getSave("solo", "Ann"));
		db.addSave("solo", "Ann", 5, 2, Pawn.GREEN, Pawn.RED, IA.HARD, "second");
		Save s = db.getSave("solo", "Ann");
		assertEquals("solo Ann 5 2 3 2 3 second", s.getType() + " " + s.getProfile() + " " + s.getMapSize() + " " + s.getMapBackground()
				+ " " + s.getColor() + " " + s.getIaColor() + " " + s.getIaLevel() + " " + s.getMap());
		assertEquals("Bob's", db.getSave("solo", "Bob").getMap());
		db.close();
	}
}
