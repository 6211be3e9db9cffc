/*
 * Checks the main screen's tab pages and swipe paging, the pawn help list, that three screens open
 * under a Material theme, the store links in the menu, and the battle outcomes of Pawn.defeat. The
 * @Before launches MainActivity and keeps the ChoiceGameActivity it starts in main, which every
 * test except defeatRules goes through. Helpers find a pager page by its fragment tag and check
 * that it is on screen, list the red pawn icons a help row shows, and register a viewer app for a
 * link scheme, so that the test can see which link the menu fires.
 */
package com.belbevik.the_attack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private ChoiceGameActivity main;

	@Before
	public void start() {
		Robolectric.buildActivity(MainActivity.class).setup();
		main = TestPhone.next(ChoiceGameActivity.class);
	}

	@Test
	public void bluetoothTabShowsItsPageAndSwipingBackSelectsTheWifiTab() {
		// Tab 4 is the Bluetooth page.
		TestPhone.tab(main, 4);
		assertTrue(shown(4) instanceof BTFragment);

		// The finger drags the page to the right: the page before comes in
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The drag runs along the vertical middle of the pager, in window coordinates, so every
		// touch lands inside it.
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		float y = at[1] + pager.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		View root = pager.getRootView();
		// Down at x 20, then moves of 20 px every 10 ms up to x 300. This rightward drag of 280 px
		// makes the pager turn back to the previous page.
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int x = 40; x <= 300; x += 20) {
			TestPhone.idleFor(10);
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 300, y, 0));
		// Drawing lets the pager settle and the action bar follow before index 3, the WiFi tab, is
		// checked.
		TestPhone.draw(main);
		assertEquals(3, main.getActionBar().getSelectedNavigationIndex());
		assertTrue(shown(3) instanceof WifiFragment);
	}

	/** The pager's fragment at position, when its page is on screen. */
	private Fragment shown(int position) {
		// Pages carry the tag FragmentPagerAdapter gives them, "android:switcher:<pager
		// id>:<position>". The visible-rect check tells a page on screen from one kept alive
		// beside it.
		Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		assertTrue("page " + position + " not on screen", page != null && page.getView().getGlobalVisibleRect(new Rect()));
		return page;
	}

	@Test
	public void helpListsEachPawnWithWhomItDefeatsAndIsDefeatedBy() {
		shadowOf(main).clickMenuItem(R.id.action_help);
		HelpActivity help = TestPhone.next(HelpActivity.class);
		ListView list = (ListView) help.findViewById(R.id.helpListView);
		// 12 rows, one for each pawn type, from the marshal at 0 to the flag at 11.
		assertEquals(12, list.getCount());

		View marshal = TestPhone.item(list, 0);
		assertEquals("Marshal", text(marshal, R.id.pawnName));
		assertEquals("Rank: 10", text(marshal, R.id.pawnRank));
		assertEquals("Amount: 1", text(marshal, R.id.pawnAmount));
		// The marshal defeats the ten icons below it, the flag among them, and is defeated only by
		// the spy and the bomb.
		assertArrayEquals(new int[] { R.drawable.ic_general_rouge, R.drawable.ic_colonel_rouge, R.drawable.ic_major_rouge, R.drawable.ic_capitaine_rouge,
				R.drawable.ic_lieutenant_rouge, R.drawable.ic_sergeant_rouge, R.drawable.ic_demineur_rouge, R.drawable.ic_eclaireur_rouge,
				R.drawable.ic_espion_rouge, R.drawable.ic_drapeau_rouge }, pawns(marshal, R.id.defeatPawnLayout));
		assertArrayEquals(new int[] { R.drawable.ic_espion_rouge, R.drawable.ic_bombe_rouge }, pawns(marshal, R.id.defeatedByPawnLayout));

		View details = marshal.findViewById(R.id.detailsLayout);
		assertEquals(View.GONE, details.getVisibility());
		// Each tap on the arrow switches the details between GONE and VISIBLE.
		TestPhone.tap(marshal.findViewById(R.id.showDetailsImageView));
		assertEquals(View.VISIBLE, details.getVisibility());
		TestPhone.tap(marshal.findViewById(R.id.showDetailsImageView));
		assertEquals(View.GONE, details.getVisibility());

		// Selecting row 11 scrolls it into view, so the list has a view to return for it.
		list.setSelection(11);
		View flag = TestPhone.item(list, 11);
		assertEquals("Flag", text(flag, R.id.pawnName));
		assertEquals("Rank: F", text(flag, R.id.pawnRank));
		assertEquals("Special: Cannot move. Capture it to win the game.", text(flag, R.id.pawnSpec));
		// The flag defeats nobody, and 10 pawns can take it.
		assertEquals(0, pawns(flag, R.id.defeatPawnLayout).length);
		assertEquals(10, pawns(flag, R.id.defeatedByPawnLayout).length);

		// The home button finishes the help screen.
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.isFinishing());
	}

	/** A platform theme whose action bar has no title view of that id (Material): the screens open. */
	@Test
	public void screensOpenUnderAThemeWithoutTheActionBarTitleView() {
		// Under Theme_Material_Light there is no android:id/action_bar_title, as the assertion
		// confirms, and each of these screens must still come up and be shown.
		for (Class<? extends Activity> screen : Arrays.asList(HelpActivity.class, SoloPreGameActivity.class, MultiPreGameActivity1.class)) {
			ActivityController<? extends Activity> phone = Robolectric.buildActivity(screen);
			phone.get().setTheme(android.R.style.Theme_Material_Light);
			phone.setup();
			assertNull(phone.get().findViewById(main.getResources().getIdentifier("action_bar_title", "id", "android")));
			assertTrue(screen.getSimpleName(), phone.get().getWindow().getDecorView().isShown());
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The red pawns a row shows in one of its two pawn layouts. */
	private static int[] pawns(View row, int id) {
		LinearLayout layout = (LinearLayout) row.findViewById(id);
		ArrayList<Integer> shown = new ArrayList<Integer>();
		// Child 0 of the layout is left out, and only visible icons are listed, in their order.
		for (int i = 1; i < layout.getChildCount(); i++) {
			ImageView pawn = (ImageView) layout.getChildAt(i);
			if (pawn.getVisibility() == View.VISIBLE)
				shown.add(shadowOf(pawn.getDrawable()).getCreatedFromResId());
		}
		int[] ids = new int[shown.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = shown.get(i);
		return ids;
	}

	@Test
	public void storeLinksOpenTheStoreAppOrElseTheWebPage() {
		// With checkActivities on, startActivity fails when no app resolves the intent, so which
		// link opens depends on the apps canOpen has installed.
		shadowOf(main.getApplication()).checkActivities(true);
		// With only a browser for https, both items open the web pages.
		canOpen("https", "browser");
		assertEquals("https://play.google.com/store/apps/details?id=com.belbevik.the_attack", opened(R.id.action_rate));
		assertEquals("https://play.google.com/store/apps/details?id=com.belbevik.turris", opened(R.id.action_turris));

		// Once a store app handles market links as well, the market links are the ones opened.
		canOpen("market", "store");
		assertEquals("market://details?id=com.belbevik.the_attack", opened(R.id.action_rate));
		assertEquals("market://details?id=com.belbevik.turris", opened(R.id.action_turris));
	}

	/** Installs an app on the phone that views the links of that scheme. */
	private void canOpen(String scheme, String app) {
		ComponentName viewer = new ComponentName("com.example." + app, "com.example." + app + ".View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// The activity is added to the package manager and then given the VIEW filter for the
		// scheme, so it resolves VIEW intents with such a link.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	private String opened(int menuId) {
		shadowOf(main).clickMenuItem(menuId);
		// Returns the link of the VIEW intent the menu item started.
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		return link.getDataString();
	}

	@Test
	public void defeatRules() {
		// As the asserts read it: 1 means the calling pawn wins, -1 that it loses, 0 a draw or two
		// pawns that cannot meet, and 2 the spy–marshal pair.
		Player owner = new Player(0, 0);
		Pawn bomb = new Pawn(owner, Pawn.BOMB, 0), flag = new Pawn(owner, Pawn.FLAG, 0), miner = new Pawn(owner, Pawn.DEMINEUR, 0);
		Pawn spy = new Pawn(owner, Pawn.ESPION, 0), scout = new Pawn(owner, Pawn.ECLAIREUR, 0), marshal = new Pawn(owner, Pawn.MARECHAL, 0);
		Pawn general = new Pawn(owner, Pawn.GENERAL, 0);
		// A bomb falls to the miner only, and beats every other attacker
		assertEquals(-1, bomb.defeat(miner));
		assertEquals(1, miner.defeat(bomb));
		assertEquals(1, bomb.defeat(marshal));
		assertEquals(-1, marshal.defeat(bomb));
		assertEquals(-1, scout.defeat(bomb));
		// The flag loses to every fighting pawn; bomb and flag never meet
		assertEquals(-1, flag.defeat(spy));
		assertEquals(1, spy.defeat(flag));
		assertEquals(0, flag.defeat(bomb));
		assertEquals(0, bomb.defeat(flag));
		// Spy and marshal each defeat the other
		assertEquals(2, spy.defeat(marshal));
		assertEquals(2, marshal.defeat(spy));
		// Otherwise the higher rank wins; equal ranks give 0
		assertEquals(1, general.defeat(scout));
		assertEquals(-1, scout.defeat(general));
		assertEquals(0, marshal.defeat(new Pawn(owner, Pawn.MARECHAL, 0)));
		assertEquals(0, bomb.defeat(new Pawn(owner, Pawn.BOMB, 0)));
		assertEquals(0, flag.defeat(new Pawn(owner, Pawn.FLAG, 0)));
	}
}
