package com.belbevik.the_attack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbevik.the_attack.core.Player;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import phone.PhoneRunner;

/**
 * Two phones in one test (host and client), talking UDP over loopback on the app's ports 8011 and
 * 8012. Both share the main looper, which the test runs while it waits for the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiGameTest {

	private final List<Object> opened = new ArrayList<Object>();
	private final List<Intent> started = new ArrayList<Intent>();

	@After
	public void closeSockets() throws Exception {
		// Threads still blocked in a receive end when their socket closes: no port outlives a test
		for (Object o : opened)
			for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.getType() == DatagramSocket.class) {
						f.setAccessible(true);
						DatagramSocket s = (DatagramSocket) f.get(o);
						if (s != null)
							s.close();
					}
	}

	@Test
	public void hostChoosesColourSizeBackgroundCreatesAndCancels() throws Exception {
		ChoiceGameActivity host = phone();
		choose(view(host, R.id.playerColorChooser), 502);
		((Spinner) view(host, R.id.mapSpinner)).setSelection(1);
		choose(view(host, R.id.mapBackgroundChooser), 201);
		assertEquals(R.drawable.ic_drapeau_vert, image(view(host, R.id.playerFlag)));
		assertEquals(R.drawable.ic_map_sand, image(view(host, R.id.mapSizeImageView)));

		TestPhone.tap(view(host, R.id.createGameImageView));
		Dialog waiting = dialog(host, R.id.waitOpponentProgressBar);
		assertNotNull(waiting);
		assertEquals(R.drawable.ic_drapeau_vert, image(waiting.findViewById(R.id.colorHostImageView)));
		// A searching phone's question gets the choices back
		assertEquals("TESTOK:3:5:" + R.drawable.boardgame_sand, ask("TEST"));

		TestPhone.tap(waiting.findViewById(R.id.cancelWaitOpponentDialogButton));
		assertFalse(waiting.isShowing());
		waitFor("host port released", () -> free(8011));
	}

	@Test
	public void clientSearchSaysNoneOrListsTheHostThenSendsItsColour() throws Exception {
		ChoiceGameActivity client = phone();
		search(client);
		assertEquals(View.VISIBLE, view(client, R.id.noDevicesFoundTextView).getVisibility());

		ChoiceGameActivity host = phone();
		choose(view(host, R.id.playerColorChooser), 502);
		((Spinner) view(host, R.id.mapSpinner)).setSelection(1);
		choose(view(host, R.id.mapBackgroundChooser), 202);
		choose(view(host, R.id.mapBackgroundChooser), 203);
		create(host);
		search(client);
		assertEquals(View.GONE, view(client, R.id.noDevicesFoundTextView).getVisibility());
		View row = TestPhone.item((AdapterView<?>) view(client, R.id.devicesListView), 0);
		assertFalse(((TextView) row.findViewById(R.id.deviceNameTextView)).getText().toString().isEmpty());
		assertEquals(R.drawable.ic_drapeau_vert, image(row.findViewById(R.id.hostColorImageView)));
		assertEquals("5 x 5", ((TextView) row.findViewById(R.id.mapSizeTextView)).getText().toString());
		assertEquals(R.drawable.ic_map_space, image(row.findViewById(R.id.mapBackgroundImageView)));
		assertEquals(R.drawable.ic_ping_green, image(row.findViewById(R.id.devicePingImageView)));

		tapItem(view(client, R.id.devicesListView), 0);
		Dialog colour = dialog(client, R.id.playerColorChooser);
		assertEquals(R.drawable.ic_drapeau_bleu, image(colour.findViewById(R.id.playerFlag)));
		choose(colour.findViewById(R.id.playerColorChooser), 501);
		TestPhone.tap(colour.findViewById(R.id.okQuitGameDialogButton));
		assertNotNull(dialog(client, R.id.waitHostProgressBar));
		ImageView opponent = (ImageView) dialog(host, R.id.colorOpponentImageView).findViewById(R.id.colorOpponentImageView);
		waitFor("host sees the colour", () -> opponent.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.ic_drapeau_rouge, image(opponent));
	}

	@Test
	public void hostRefusesThenAcceptsAndBothGoToPlacement() throws Exception {
		ChoiceGameActivity host = phone(), client = phone();
		create(host);
		search(client);
		join(client);
		Dialog waiting = waitForColour(host);
		TestPhone.tap(waiting.findViewById(R.id.cancelWaitOpponentDialogButton));
		waitFor("client's wait ends", () -> dialog(client, R.id.waitHostProgressBar) == null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		create(host);
		join(client);
		TestPhone.tap(waitForColour(host).findViewById(R.id.okWaitOpponentDialogButton));
		Activity hostPre = next(WifiHostPreGameActivity.class), clientPre = next(WifiClientPreGameActivity.class);
		assertEquals(R.drawable.ic_invisible_bleu, image(hostPre.findViewById(R.id.playerColorImageView)));
		assertEquals(R.drawable.ic_invisible_rouge, image(clientPre.findViewById(R.id.playerColorImageView)));
		assertNull(dialog(client, R.id.waitHostProgressBar));
	}

	@Test
	public void theClientLeavesTheWaitForTheHostWithBack() throws Exception {
		ChoiceGameActivity host = phone(), client = phone();
		create(host);
		search(client);
		join(client);
		waitForColour(host);
		dialog(client, R.id.waitHostProgressBar).onBackPressed();
		assertNull(dialog(client, R.id.waitHostProgressBar));
		waitFor("client port released", () -> free(8012));
	}

	@Test
	public void aPlacementWhosePortIsTakenSaysConnectionFailedAndCloses() throws Exception {
		for (Class<? extends Activity> type : new Class[] {WifiHostPreGameActivity.class, WifiClientPreGameActivity.class}) {
			int port = type == WifiHostPreGameActivity.class ? 8011 : 8012;
			waitFor("port " + port + " released", () -> free(port));
			try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress(port))) {
				ShadowToast.reset();
				Activity pre = game(type, 1, 2, "");
				menu(pre, R.id.action_random);
				menu(pre, R.id.action_play);
				waitFor("connection failed", () -> "Connection failed !".equals(ShadowToast.getTextOfLatestToast()));
				waitFor("the placement closes", pre::isFinishing);
				assertNull(dialog(pre, R.id.quitGameDialogTextView));
			}
		}
	}

	@Test
	public void bothPlaceAndPlayStartsBothGamesFromTheMergedBoardHostFirst() throws Exception {
		Activity[] pre = preGames(5, 202);
		// Both placement boards show the centre row and the player's two rows
		assertEquals(15, grid(pre[0]).getCount());
		assertEquals(15, grid(pre[1]).getCount());
		menu(pre[0], R.id.action_random);
		int[] hostPawns = cells(grid(pre[0]), 5, 15);
		place(pre[1], 10, 5, 0, 9);
		int[] clientPawns = cells(grid(pre[1]), 5, 15);
		Activity[] game = play(pre);

		for (int p = 0; p < 2; p++) {
			GridView board = grid(game[p]);
			assertEquals(5, board.getNumColumns());
			assertEquals(R.drawable.boardgame_snow, shadowOf(board.getBackground()).getCreatedFromResId());
			int[] cells = cells(board, 0, 25);
			int hidden = p == 0 ? R.drawable.ic_invisible_rouge : R.drawable.ic_invisible_bleu;
			for (int i = 0; i < 10; i++) {
				assertEquals(hidden, cells[i]);
				assertEquals((p == 0 ? hostPawns : clientPawns)[i], cells[15 + i]);
			}
		}
		// The host moves first: the client waits
		assertNotNull(dialog(game[1], R.id.nextTurnDialogTextView));
		assertNull(dialog(game[0], R.id.nextTurnDialogTextView));
	}

	@Test
	public void movesAndBattlesAreReplayedMirroredAndTheFlagEndsBothGames() throws Exception {
		// 10x10: host flag at (6,9), marshal at (6,1); client scout at (6,0), marshal at (6,8)
		Activity[] pre = preGames(10, 200);
		place(pre[0], 40, 20, 0, 29, 1, 21);
		place(pre[1], 40, 20, 32, 20, 1, 28);
		Activity[] game = play(pre);
		GridView host = grid(game[0]), client = grid(game[1]);

		move(host, 61, 51);
		waitFor("client replays the move", () -> cell(client, 48) == R.drawable.ic_invisible_bleu);
		assertEquals(R.drawable.ic_empty, cell(client, 38));
		move(client, 68, 58);
		waitFor("host replays the move", () -> cell(host, 41) == R.drawable.ic_invisible_rouge);
		// Marshal against marshal: both die, on both phones
		move(host, 51, 41);
		waitFor("client replays the battle", () -> cell(client, 58) == R.drawable.ic_empty);
		for (Activity g : game) {
			assertEquals(1, ((GridView) g.findViewById(R.id.graveYard1GridView)).getAdapter().getCount());
			assertEquals(1, ((GridView) g.findViewById(R.id.graveYard2GridView)).getAdapter().getCount());
		}
		// The client's scout runs up to the host's flag
		move(client, 60, 30);
		waitFor("client wins", () -> dialog(game[1], R.id.winnerColorImageView) != null);
		assertNull(dialog(game[1], R.id.nextTurnDialogTextView));
		waitFor("host loses", () -> dialog(game[0], R.id.winnerColorImageView) != null);
		for (Activity g : game)
			assertEquals(R.drawable.ic_invisible_rouge, image(dialog(g, R.id.winnerColorImageView).findViewById(R.id.winnerColorImageView)));

		// 5x5: host scout at (3,4) runs up to the client's flag at (3,0), turned to (1,4)
		pre = preGames(5, 200);
		place(pre[0], 10, 5, 8, 9);
		place(pre[1], 10, 5, 0, 5);
		Activity[] small = play(pre);
		move(grid(small[0]), 19, 9);
		for (Activity g : small) {
			waitFor("game over", () -> dialog(g, R.id.winnerColorImageView) != null);
			assertEquals(R.drawable.ic_invisible_bleu, image(dialog(g, R.id.winnerColorImageView).findViewById(R.id.winnerColorImageView)));
		}
	}

	@Test
	public void aPawnTappedDuringTheMoveDelayLeavesTheMoveToTheChosenPawn() throws Exception {
		String[] rows = {"cF .. .. .. c3", "c6 .. .. .. ..", ".. ~~ .. ~~ ..", ".. .. .. .. ..", "h6 .. h3 .. hF"};
		// The client's board is the host's turned half round
		String[] turned = new String[5];
		for (int x = 0; x < 5; x++) {
			List<String> cells = Arrays.asList(rows[x].split(" "));
			Collections.reverse(cells);
			turned[4 - x] = String.join(" ", cells);
		}
		Activity host = game(WifiHostGameActivity.class, 1, 2, TestPhone.board(new Player(1, 5), new Player(2, 5), "hc", "", rows));
		Activity client = game(WifiClientGameActivity.class, 2, 1, TestPhone.board(new Player(2, 5), new Player(1, 5), "ch", "", turned));
		listening(client);
		// The host's captain steps up; its deminer is tapped before the move is played
		move(grid(host), 20, 15);
		tapItem(grid(host), 22);
		TestPhone.idleFor(500);
		assertEquals(R.drawable.ic_capitain_bleu, cells(grid(host), 15, 16)[0]);
		assertEquals(R.drawable.ic_demineur_bleu, cell(grid(host), 22));
		waitFor("client's turn", () -> cell(grid(client), 9) == R.drawable.ic_invisible_bleu);
		move(grid(client), 19, 14);
		tapItem(grid(client), 20);
		TestPhone.idleFor(500);
		assertEquals(R.drawable.ic_capitaine_rouge, cells(grid(client), 14, 15)[0]);
		assertEquals(R.drawable.ic_demineur_rouge, cell(grid(client), 20));
	}

	@Test
	public void aSideLeftWithNoLegalMoveLosesOnBothPhones() throws Exception {
		// 5x5 as the pre-games merge it: the client (red) keeps a flag, a bomb and a spy; the
		// host's scout takes the spy
		String e = "0#0:", lake = "0#-3:";
		String hostMap = "2#-1:2#-2:" + e + e + e + e + e + e + e + "2#1:" + e + lake + e + lake + e
				+ e + e + e + e + "1#2:" + "1#-1:" + e + e + e + e + "=";
		String clientMap = e + e + e + e + "1#-1:" + "1#2:" + e + e + e + e + e + lake + e + lake + e
				+ "2#1:" + e + e + e + e + e + e + e + "2#-2:2#-1:" + "=";
		Activity host = game(WifiHostGameActivity.class, 1, 2, hostMap);
		Activity client = game(WifiClientGameActivity.class, 2, 1, clientMap);
		listening(client);
		move(grid(host), 19, 9);
		for (Activity g : new Activity[] {client, host}) {
			waitFor("game over", () -> dialog(g, R.id.winnerColorImageView) != null);
			assertEquals(R.drawable.ic_invisible_bleu, image(dialog(g, R.id.winnerColorImageView).findViewById(R.id.winnerColorImageView)));
		}
	}

	@Test
	public void backOpensTheQuitDialogOnEitherPhone() throws Exception {
		Activity[] pre = preGames(10, 200);
		place(pre[0], 40, 20);
		menu(pre[1], R.id.action_random);
		Activity[] game = play(pre);
		back(game[0], false);
		// The host's marshal, placed on (6,1), steps forward; then it is the client's turn
		move(grid(game[0]), 61, 51);
		waitFor("client's turn", () -> dialog(game[1], R.id.nextTurnDialogTextView) == null);
		back(game[1], false);
		back(game[1], true);
	}

	/** The Back key, which ends in finish() on a phone: the quit dialog, then Cancel or OK. */
	private static void back(Activity game, boolean quit) {
		game.finish();
		Dialog dialog = dialog(game, R.id.okQuitGameDialogButton);
		assertNotNull(dialog);
		TestPhone.tap(dialog.findViewById(quit ? R.id.okQuitGameDialogButton : R.id.cancelQuitGameDialogButton));
		assertFalse(dialog.isShowing());
		assertEquals(quit, game.isFinishing());
	}

	/** A phone started from its launcher, on the Wi-Fi tab. */
	private ChoiceGameActivity phone() throws Exception {
		PhoneRunner.setUpPhone(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(MainActivity.class).setup();
		ChoiceGameActivity main = next(ChoiceGameActivity.class);
		main.getActionBar().setSelectedNavigationItem(3);
		// The screen's frames end the pager's scroll to the tab
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		for (int i = 0; i < 3; i++) {
			TestPhone.idleFor(1000);
			pager.computeScroll();
		}
		opened.add(wifi(main));
		return main;
	}

	/** Host (board size, background) and client connected, on their placement screens. */
	private Activity[] preGames(int size, int background) throws Exception {
		ChoiceGameActivity host = phone(), client = phone();
		((Spinner) view(host, R.id.mapSpinner)).setSelection(size == 5 ? 1 : 0);
		choose(view(host, R.id.mapBackgroundChooser), background);
		create(host);
		search(client);
		join(client);
		TestPhone.tap(waitForColour(host).findViewById(R.id.okWaitOpponentDialogButton));
		return new Activity[] {next(WifiHostPreGameActivity.class), next(WifiClientPreGameActivity.class)};
	}

	/** Both press Play; the games they start. */
	private Activity[] play(Activity[] pre) throws Exception {
		menu(pre[0], R.id.action_play);
		menu(pre[1], R.id.action_play);
		Activity[] game = {next(WifiHostGameActivity.class), next(WifiClientGameActivity.class)};
		listening(game[1]);
		return game;
	}

	/** Waits till the client's game listens for the host's first move, as a user's pause would. */
	private static void listening(Activity client) throws Exception {
		Field socket = WifiClientGameActivity.class.getDeclaredField("clientUdpSocket");
		socket.setAccessible(true);
		waitFor("client listens", () -> {
			try {
				return socket.get(client) != null && ((DatagramSocket) socket.get(client)).isBound();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** A game as a pre-game starts it, on the loopback. */
	private Activity game(Class<? extends Activity> type, int player1, int player2, String map) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("player1", player1)
				.putExtra("player2", player2).putExtra("map", map).putExtra("ip", "127.0.0.1")
				.putExtra("mapsize", 5).putExtra("mapbackground", R.drawable.boardgame);
		Activity game = Robolectric.buildActivity(type, intent).setup().get();
		opened.add(game);
		TestPhone.idle();
		return game;
	}

	/** The host creates its game; the test waits till it answers a search. */
	private static void create(ChoiceGameActivity host) throws Exception {
		TestPhone.tap(view(host, R.id.createGameImageView));
		assertNotNull(ask("TEST"));
	}

	private void search(ChoiceGameActivity client) throws Exception {
		TestPhone.tap(view(client, R.id.searchGameImageView));
		waitFor("search ends", () -> view(client, R.id.searchDevicesProgressBar).getVisibility() == View.GONE);
	}

	/** The client picks the first host found and sends its colour. */
	private void join(ChoiceGameActivity client) {
		tapItem(view(client, R.id.devicesListView), 0);
		TestPhone.tap(dialog(client, R.id.playerColorChooser).findViewById(R.id.okQuitGameDialogButton));
		assertNotNull(dialog(client, R.id.waitHostProgressBar));
	}

	private Dialog waitForColour(ChoiceGameActivity host) throws Exception {
		Dialog waiting = dialog(host, R.id.colorOpponentImageView);
		waitFor("client's colour", () -> waiting.findViewById(R.id.colorOpponentImageView).getVisibility() == View.VISIBLE);
		// The user takes a moment to answer: by then the client's colour socket, which shares the
		// client's port with its wait for the answer, has closed as it does right after sending
		Thread.sleep(300);
		return waiting;
	}

	/** Places the deck by hand from cell first on, pawn a to cell b for each given pair (a, b). */
	private static void place(Activity pre, int pawns, int first, int... pairs) {
		List<Integer> free = new ArrayList<Integer>();
		for (int c = first; c < first + pawns; c++)
			free.add(c);
		for (int i = 1; i < pairs.length; i += 2)
			free.remove(Integer.valueOf(pairs[i]));
		for (int pawn = 0; pawn < pawns; pawn++) {
			int target = -1;
			for (int i = 0; i < pairs.length; i += 2)
				if (pairs[i] == pawn)
					target = pairs[i + 1];
			tapItem(pre.findViewById(R.id.pawnsGridView), pawn);
			tapItem(grid(pre), target >= 0 ? target : free.remove(0));
		}
	}

	private static void move(GridView board, int from, int to) {
		tapItem(board, from);
		tapItem(board, to);
	}

	private static void menu(Activity activity, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
		TestPhone.idle();
	}

	/** Builds the activity the app started (on either phone) once it has. */
	private <T extends Activity> T next(Class<T> type) throws Exception {
		Intent[] intent = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				started.add(i);
			for (Intent s : started)
				if (s.getComponent().getClassName().equals(type.getName()))
					intent[0] = s;
			return intent[0] != null;
		});
		started.remove(intent[0]);
		T activity = Robolectric.buildActivity(type, intent[0]).setup().get();
		opened.add(activity);
		TestPhone.idle();
		return activity;
	}

	private static Fragment wifi(ChoiceGameActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
	}

	private static View view(ChoiceGameActivity main, int id) {
		return wifi(main).getView().findViewById(id);
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.mapGridView);
	}

	/** The showing dialog of that phone holding the view id, or null. */
	private static Dialog dialog(Activity owner, int id) {
		TestPhone.idle();
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && owner(d.getContext()) == owner && d.findViewById(id) != null)
				found = d;
		return found;
	}

	private static Context owner(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		return c;
	}

	/** A touch on a gallery's item: the click it gives (its fling never ends on the paused clock). */
	private static void choose(View gallery, int position) {
		AdapterView<?> g = (AdapterView<?>) gallery;
		TestPhone.idleFor(50);
		g.performItemClick(TestPhone.item(g, position), position, 0);
		TestPhone.idle();
	}

	/** A touch on a list's or grid's item once a frame has laid it out; its click comes after the pressed state. */
	private static void tapItem(View list, int position) {
		// Each phone's screen has the focus a list's click needs; here one process holds both
		((ShadowViewRootImpl) Shadow.extract(list.getViewRootImpl())).callWindowFocusChanged(true);
		TestPhone.idleFor(50);
		TestPhone.tap(TestPhone.item((AdapterView<?>) list, position));
		TestPhone.idleFor(300);
	}

	private static int image(View v) {
		return ((ImageView) v).getDrawable() == null ? 0 : shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** The image of a board cell, 0 while the board is not laid out. */
	private static int cell(GridView board, int position) {
		View v = board.getChildAt(position);
		return v == null ? 0 : image(v);
	}

	private static int[] cells(GridView board, int from, int to) {
		TestPhone.idle();
		int[] images = new int[to - from];
		for (int i = from; i < to; i++)
			images[i - from] = cell(board, i);
		return images;
	}

	private static boolean free(int port) {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(port))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Asks the host on this machine as a client would, from the client's port. */
	private static String ask(String question) throws Exception {
		try (DatagramSocket s = new DatagramSocket(null)) {
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(8012));
			s.setSoTimeout(500);
			byte[] q = question.getBytes("UTF-8"), buffer = new byte[100];
			DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
			for (int tries = 0; tries < 10; tries++) {
				s.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 8011));
				try {
					s.receive(answer);
					return new String(buffer, 0, answer.getLength(), "UTF-8");
				} catch (java.net.SocketTimeoutException e) {
					TestPhone.idle();
				}
			}
			return null;
		}
	}

	/** Runs the main looper (and its clock) until the condition holds, 25 s at most. */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 25000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			TestPhone.idleFor(50);
			Thread.sleep(10);
		}
	}
}
