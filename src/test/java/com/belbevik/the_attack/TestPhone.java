package com.belbevik.the_attack;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Test helper: what a user does on the phone, with the main looper run by hand. */
public class TestPhone {

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A real touch (down, up) at the view's centre, so the app's touch rules apply. */
	public static void tap(View view) {
		touch(view, 0);
	}

	public static void hold(View view) {
		touch(view, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
	}

	private static void touch(View view, long pressMs) {
		// The user scrolls the view into sight first
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idleFor(pressMs);
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// A gallery scrolls to the tapped item with a task that reposts itself until its time is
		// up: while tasks keep coming, the clock runs on a frame at a time.
		for (int i = 1; !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			if (i % 50 == 0)
				ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
	}

	/** Chooses action-bar tab n and lets the pager scroll to its page. */
	public static void tab(Activity activity, int n) {
		activity.getActionBar().setSelectedNavigationItem(n);
		draw(activity);
	}

	/** Draws the screen, frame by frame, until nothing in it changes: Robolectric draws nothing
	 * itself, and views that scroll (the tabs' pager) move only when drawn. */
	public static void draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 100 && root.isDirty(); i++) {
			idleFor(16);
			root.draw(new Canvas(frame));
		}
		idle();
	}

	/** The child showing the adapter's item at position. */
	public static View item(AdapterView<?> list, int position) {
		idle();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("item " + position + " not on screen", child);
		return child;
	}

	/** Builds the activity the app started last, as the phone does, and checks its class. */
	public static <T extends Activity> T next(Class<T> type) {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * A 5x5 board of one (below) against two, built with the app's Map and written with
	 * Map.writeMap. A cell is "..", "~~" (lake), or a side (sides.charAt(0) for one, charAt(1) for
	 * two) and a rank: F flag, B bomb, S spy, M marshal or a digit; dead lists the pawns in the
	 * graveyards.
	 */
	public static String board(Player one, Player two, String sides, String dead, String... rows) {
		Player none = new Player(0, 5);
		Map map = new Map(none, one, two, 5);
		ArrayList<Pawn> pawns = new ArrayList<Pawn>(one.getPawnList());
		pawns.addAll(two.getPawnList());
		for (String pawn : dead.split(" ")) {
			if (pawn.isEmpty())
				continue;
			map.addPawn(0, 0, take(pawns, pawn.charAt(0) == sides.charAt(0) ? one : two, pawn));
			map.killPawn(0, 0);
		}
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 5; y++) {
				String cell = rows[x].split(" ")[y];
				if (cell.equals(".."))
					map.addPawn(x, y, new Pawn(none, 0, R.drawable.ic_empty));
				else if (cell.equals("~~"))
					map.addPawn(x, y, new Pawn(none, -3, R.drawable.ic_empty));
				else
					map.addPawn(x, y, take(pawns, cell.charAt(0) == sides.charAt(0) ? one : two, cell));
			}
		return map.writeMap();
	}

	private static Pawn take(ArrayList<Pawn> pawns, Player side, String cell) {
		int color = side.getColor();
		int rank = "FBSM".indexOf(cell.charAt(1)) >= 0 ? new int[] {-1, -2, 1, 10}["FBSM".indexOf(cell.charAt(1))] : cell.charAt(1) - '0';
		for (Pawn p : pawns)
			if (p.getColor() == color && p.getRank() == rank) {
				pawns.remove(p);
				return p;
			}
		throw new IllegalArgumentException(cell);
	}

	/** Back (finish) asks first: Cancel keeps the game, then OK leaves it. */
	public static void backCancelThenQuit(Activity game) {
		game.finish(); // Back
		tap(dialog().findViewById(R.id.cancelQuitGameDialogButton));
		assertNull(dialog());
		assertFalse(game.isFinishing());
		game.finish();
		tap(dialog().findViewById(R.id.okQuitGameDialogButton));
		assertTrue(game.isFinishing());
	}

	/** The dialog showing on top, or null. */
	public static Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i);
		return null;
	}
}
