/*
 * Stand-in for the phone, the app's host: starts the manifest's launcher activity under
 * Robolectric and turns typed lines into what a user does on a phone. It keeps the main looper
 * running with the wall clock, builds each activity the app starts, hands results back and
 * prints each toast. Settings (system properties) stand for what the phone gives the app: see
 * the README.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {BluetoothRadio.Adapter.class, BluetoothRadio.Device.class, BluetoothRadio.Socket.class, BluetoothRadio.ServerSocket.class})
public class PhoneRunner {

	/** One activity on the phone's back stack. */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Activity requester;
		Intent intent;
		int requestCode;
	}

	private final Deque<Entry> stack = new ArrayDeque<Entry>();
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private Application app;
	private long lastTick;
	private int toastsShown = 0;
	private Bitmap frame;

	public static void main(String[] args) {
		// Defaults that let one phone alone sign in to the Google Play Games stand-in.
		if (System.getProperty("games.player") == null)
			System.setProperty("games.player", "Player");
		// This phone's Bluetooth radio: give each runner its own address and port
		String[][] bluetooth = {{"bt.address", "02:00:00:00:00:01"}, {"bt.name", "Phone"}, {"bt.port", "7601"}, {"bt.peers", ""}};
		for (String[] setting : bluetooth)
			if (System.getProperty(setting[0]) == null)
				System.setProperty(setting[0], setting[1]);
		Result result = JUnitCore.runClasses(PhoneRunner.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// App threads may still be blocked in a receive: stop them all.
		Runtime.getRuntime().halt(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void phone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		keepStorage(app);
		setUpPhone(app);
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null)
						lines.add(line);
				} catch (Exception e) {
					e.printStackTrace();
				}
				lines.add("quit");
			}
		}, "phone-input");
		reader.setDaemon(true);
		reader.start();

		lastTick = System.currentTimeMillis();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launcher, -1);
		System.out.println("phone: started " + launcher.getComponent().getClassName());
		while (!stack.isEmpty()) {
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			pump();
			if (line == null || line.trim().isEmpty())
				continue;
			try {
				if (!act(line.trim().split("\\s+")))
					break;
			} catch (Exception e) {
				System.out.println("phone: " + line + ": " + e);
			}
			pump();
		}
		if (stack.isEmpty())
			System.out.println("phone: the app is closed");
	}

	/** What the phone gives the app: Wi-Fi DhcpInfo. */
	public static void setUpPhone(Context context) throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = littleEndian(System.getProperty("wifi.ip", "127.0.0.1"));
		dhcp.netmask = littleEndian(System.getProperty("wifi.netmask", "255.0.0.0"));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** With the setting phone.data, the app's storage is that folder, kept from one start to the next. */
	private static void keepStorage(Context context) throws Exception {
		String data = System.getProperty("phone.data");
		if (data == null)
			return;
		Path storage = Paths.get(data).toAbsolutePath();
		Files.createDirectories(storage);
		Path dataDir = Paths.get(context.getApplicationInfo().dataDir);
		// The app's data folder, new and empty, becomes a link to that folder
		Files.delete(dataDir);
		Files.createSymbolicLink(dataDir, storage);
	}

	private static int littleEndian(String dotted) throws Exception {
		byte[] b = java.net.InetAddress.getByName(dotted).getAddress();
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	/** Lets the wall-clock time pass on the main looper, then follows the app's activities and toasts. */
	private void pump() {
		long now = System.currentTimeMillis();
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.max(0, now - lastTick)));
		lastTick = now;
		draw();
		for (int guard = 0; guard < 20; guard++) {
			boolean changed = false;
			Entry top = stack.peek();
			ShadowActivity.IntentForResult started = top == null ? null : shadowOf(top.activity).getNextStartedActivityForResult();
			if (started != null) {
				open(started.intent, started.requestCode);
				changed = true;
			}
			for (Entry e : new ArrayList<Entry>(stack)) {
				if (e.activity.isFinishing()) {
					close(e);
					changed = true;
				}
			}
			printToasts();
			if (!changed)
				break;
			ShadowLooper.shadowMainLooper().idle();
		}
	}

	/** Draws the top screen when something in it changed, as a phone does each frame (Robolectric
	 * draws nothing itself); views that scroll, such as the tabs' pager, move only when drawn. */
	private void draw() {
		if (stack.isEmpty())
			return;
		View root = top().getWindow().getDecorView();
		if (!root.isDirty() || root.getWidth() == 0 || root.getHeight() == 0)
			return;
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
	}

	// Toasts are printed to standard output, each once, instead of being drawn over the screen as
	// on Android.
	private void printToasts() {
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			Object shadow = Shadow.extract(toasts.get(toastsShown));
			try {
				Field text = shadow.getClass().getDeclaredField("text");
				text.setAccessible(true);
				System.out.println("toast: " + text.get(shadow));
			} catch (Exception e) {
				System.out.println("toast: (custom view)");
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void open(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		Class<? extends Activity> type = null;
		try {
			if (component != null)
				type = (Class<? extends Activity>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			type = null;
		}
		// Bluetooth requests are granted at once without asking, unlike Android, which shows the
		// user a dialog; RESULT_OK also comes back for a discoverable request, for which Android
		// returns the discoverable time in seconds as the result code.
		if (type == null && BluetoothRadio.grant(intent)) {
			// The user says yes to switching Bluetooth on or to becoming discoverable
			System.out.println("phone: granted " + intent.getAction());
			if (requestCode >= 0 && !stack.isEmpty())
				shadowOf(stack.peek().activity).receiveResult(intent, Activity.RESULT_OK, null);
			return;
		}
		// Only an intent that names its activity class opens here; an implicit intent, which
		// Android would resolve to a matching activity through the package manager, is printed and
		// dropped.
		if (type == null) {
			System.out.println("phone: cannot open " + intent.toUri(0));
			return;
		}
		Entry entry = new Entry();
		entry.requester = stack.isEmpty() ? null : stack.peek().activity;
		entry.intent = intent;
		entry.requestCode = requestCode;
		// The covered activity is only paused, never stopped, unlike Android, which stops an
		// activity once another fully covers it; close later only resumes it.
		if (!stack.isEmpty())
			stack.peek().controller.pause();
		entry.controller = Robolectric.buildActivity((Class) type, intent).setup();
		entry.activity = entry.controller.get();
		stack.push(entry);
	}

	private void close(Entry entry) {
		boolean wasTop = stack.peek() == entry;
		stack.remove(entry);
		try {
			// The finishing activity is paused, stopped and destroyed before the one below
			// resumes, whereas Android resumes the one below before it stops and destroys the
			// finishing one.
			entry.controller.pause().stop().destroy();
		} catch (Exception e) {
			System.out.println("phone: closing " + entry.activity.getClass().getSimpleName() + ": " + e);
		}
		if (entry.requestCode >= 0 && entry.requester != null && stack.contains(findEntry(entry.requester))) {
			ShadowActivity finished = shadowOf(entry.activity);
			shadowOf(entry.requester).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
		}
		if (wasTop && !stack.isEmpty())
			stack.peek().controller.resume();
	}

	private Entry findEntry(Activity activity) {
		for (Entry e : stack)
			if (e.activity == activity)
				return e;
		return null;
	}

	private Activity top() {
		return stack.peek().activity;
	}

	private Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i);
		return null;
	}

	private View find(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0)
			id = app.getResources().getIdentifier(name, "id", "android");
		if (id == 0)
			throw new IllegalArgumentException("no id " + name);
		Dialog d = dialog();
		View v = d == null ? null : d.findViewById(id);
		if (v == null)
			v = shown(top().getWindow().getDecorView(), id);
		if (v == null)
			v = top().findViewById(id);
		if (v == null)
			throw new IllegalArgumentException("no view " + name + " on screen");
		return v;
	}

	/** The view with that id that is on the screen (the pager's other pages hold the same ids). */
	private static View shown(View v, int id) {
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect()))
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shown(((ViewGroup) v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	private View target(String[] a) {
		View v = find(a[1]);
		if (a.length > 2) {
			AdapterView<?> list = (AdapterView<?>) v;
			int position = Integer.parseInt(a[2]);
			if (list instanceof android.widget.ListView && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())) {
				// The user scrolls the list to that item first
				list.setSelection(position);
				ShadowLooper.shadowMainLooper().idle();
			}
			if (list instanceof Gallery && position != list.getSelectedItemPosition()) {
				// The user scrolls the gallery until that item is in the middle
				list.setSelection(position);
				ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
			}
			int first = list.getFirstVisiblePosition();
			View child = position >= first && position - first < list.getChildCount() ? list.getChildAt(position - first) : list.getChildAt(position);
			if (child == null)
				throw new IllegalArgumentException(a[1] + " shows no item " + position);
			return child;
		}
		return v;
	}

	/** One typed action; false to stop. */
	private boolean act(String[] a) throws Exception {
		String cmd = a[0];
		if (cmd.equals("quit")) {
			return false;
		} else if (cmd.equals("show")) {
			show();
		} else if (cmd.equals("tap")) {
			touch(target(a), false);
		} else if (cmd.equals("hold")) {
			touch(target(a), true);
		} else if (cmd.equals("menu")) {
			Activity activity = top();
			if (a[1].equals("home")) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
			} else {
				int id = app.getResources().getIdentifier(a[1], "id", app.getPackageName());
				Menu menu = shadowOf(activity).getOptionsMenu();
				MenuItem item = menu == null ? null : menu.findItem(id);
				if (item == null)
					item = new RoboMenuItem(id);
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}
		} else if (cmd.equals("pick")) {
			((Spinner) find(a[1])).setSelection(Integer.parseInt(a[2]));
		} else if (cmd.equals("tab")) {
			top().getActionBar().setSelectedNavigationItem(Integer.parseInt(a[1]));
			// The page slides in as the screen is drawn, and settles
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1000));
			View screen = top().getWindow().getDecorView();
			Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
			screen.draw(canvas);
			screen.draw(canvas);
		} else if (cmd.equals("back")) {
			// With no dialog, back calls finish directly, so an onBackPressed the activity
			// overrides is never called, unlike the back key on Android.
			Dialog d = dialog();
			if (d != null && ((ShadowDialog) Shadow.extract(d)).isCancelable())
				d.cancel();
			else if (d == null)
				top().finish();
		} else if (cmd.equals("wait")) {
			long end = System.currentTimeMillis() + Long.parseLong(a[1]);
			while (System.currentTimeMillis() < end && !stack.isEmpty()) {
				Thread.sleep(10);
				pump();
			}
		} else if (cmd.equals("shot")) {
			Dialog d = dialog();
			View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(a[1]);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("phone: saved " + a[1]);
		} else {
			System.out.println("phone: unknown action " + cmd);
		}
		return true;
	}

	private void touch(View view, boolean hold) {
		// The user scrolls the view into sight first
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		ShadowLooper.shadowMainLooper().idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (hold)
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		else
			ShadowLooper.shadowMainLooper().idle();
		long up = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		// A gallery scrolls to the tapped item with a task that reposts itself until its time is
		// up: while tasks keep coming, the clock runs on a frame at a time.
		for (int i = 1; !ShadowLooper.shadowMainLooper().isIdle(); i++) {
			ShadowLooper.shadowMainLooper().runOneTask();
			if (i % 50 == 0)
				ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
		// A list or grid clicks once its tap and pressed state are over: before the next action
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getPressedStateDuration()));
	}

	private void show() {
		Dialog d = dialog();
		System.out.println("screen: " + top().getClass().getSimpleName() + (d != null ? " + dialog" : ""));
		if (d != null)
			showViews(d.getWindow().getDecorView(), "  dialog ");
		showViews(top().getWindow().getDecorView(), "  ");
	}

	private void showViews(View v, String indent) {
		// Hidden, or off the screen (the pager's other pages)
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v.getId() > 0 && !(v.getParent() instanceof AdapterView)) {
			String name;
			try {
				name = v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
				name = "#" + v.getId();
			}
			StringBuilder line = new StringBuilder(indent).append(name).append(' ').append(v.getClass().getSimpleName());
			if (v instanceof TextView)
				line.append(" \"").append(((TextView) v).getText()).append('"');
			if (v instanceof ImageView)
				line.append(' ').append(drawableName((ImageView) v));
			if (v instanceof AdapterView && ((AdapterView<?>) v).getSelectedItemPosition() >= 0 && !(v instanceof GridView))
				line.append(" selected ").append(((AdapterView<?>) v).getSelectedItemPosition());
			if (!(name.startsWith("action_bar") || name.equals("content") || name.startsWith("#")))
				System.out.println(line);
			if (v instanceof GridView) {
				GridView grid = (GridView) v;
				int columns = Math.max(1, grid.getNumColumns());
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < grid.getChildCount(); i++) {
					View cell = grid.getChildAt(i);
					row.append(i % columns == 0 ? indent + "  | " : " ");
					if (cell.getVisibility() != View.VISIBLE)
						row.append('.');
					else
						row.append(cell instanceof ImageView ? drawableName((ImageView) cell) : cell.getClass().getSimpleName());
					if (i % columns == columns - 1 || i == grid.getChildCount() - 1) {
						System.out.println(row);
						row.setLength(0);
					}
				}
				return;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				showViews(group.getChildAt(i), indent);
		}
	}

	private static String drawableName(ImageView view) {
		int id = 0;
		try {
			Field resource = ImageView.class.getDeclaredField("mResource");
			resource.setAccessible(true);
			id = resource.getInt(view);
		} catch (Exception e) {
			id = 0;
		}
		if (id == 0 && view.getDrawable() != null)
			id = shadowOf(view.getDrawable()).getCreatedFromResId();
		if (id == 0)
			return view.getDrawable() == null ? "-" : "(image)";
		try {
			return view.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return "#" + id;
		}
	}
}
