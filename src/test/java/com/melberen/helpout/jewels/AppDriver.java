package com.melberen.helpout.jewels;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melberen.helpout.jewels.resources.UserManager;
import com.melberen.helpout.jewels.resources.v1.User;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/** Drives the app the way its host and its player do: start, taps, drags, waits. */
public final class AppDriver {

	private AppDriver() {
	}

	/** A new player: UserManager keeps its User for as long as Robolectric reuses the sandbox. */
	public static void newPlayer() throws Exception {
		Field f = UserManager.class.getDeclaredField("user");
		f.setAccessible(true);
		f.set(UserManager.getInstance(), new User());
	}

	/** Starts HelpOutJewels for a new player and waits until the splash has given way to main. */
	public static HelpOutJewels start() throws Exception {
		newPlayer();
		return launch();
	}

	/** Starts HelpOutJewels on whatever player is stored and waits for main. */
	public static HelpOutJewels launch() throws Exception {
		HelpOutJewels a = Robolectric.buildActivity(HelpOutJewels.class).setup().get();
		waitFor(a, R.id.mainAnimation);
		return a;
	}

	/** Lets threads (timer, BlockAdjuster, loaders) post to the main looper until the view exists. */
	public static void waitFor(android.app.Activity a, int id) throws Exception {
		for (int i = 0; i < 200 && a.findViewById(id) == null; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what the main looper has and what background threads post within the given time. */
	public static void settle(long millis) throws Exception {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			idle();
		}
	}

	/** A real tap: touch down and up on the view's centre, then the posted click. */
	public static void tap(View v) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	public static void tap(android.app.Activity a, int id) {
		tap(a.findViewById(id));
	}

	/** A drag in small steps from one point of the view to another, then the release settles. */
	public static void drag(View v, float x1, float y1, float x2, float y2) throws Exception {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x2, y2, 0));
		settleBoard();
	}

	/** Waits for the board's animation threads (BlockAdjuster), then runs what they posted. */
	public static void settleBoard() throws Exception {
		for (boolean busy = true; busy;) {
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getSimpleName().equals("BlockAdjuster")) {
					t.join(5000);
					busy = true;
				}
			idle();
		}
	}
}
