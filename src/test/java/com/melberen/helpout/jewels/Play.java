package com.melberen.helpout.jewels;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melberen.helpout.jewels.gameView.Block;
import com.melberen.helpout.jewels.gameView.GameView;
import com.melberen.helpout.jewels.gameView.Move;
import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.UserManager;
import com.melberen.helpout.jewels.utility.Utility;

import java.time.Duration;
import java.util.ArrayList;

/** The player's gestures beyond AppDriver's (the level grid, swipes, the board) and what the tests read. */
final class Play {

	private Play() {
	}

	static int page(HelpOutJewels a, int animator) {
		return ((ViewAnimator) a.findViewById(animator)).getDisplayedChild();
	}

	/** The drawable resource an ImageView shows. */
	static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static String text(HelpOutJewels a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	/** The view under root that shows the text (the buttons the code finds by no id). */
	static View byText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** A quick horizontal swipe across a view, from x1 to x2. */
	static void fling(View v, float x1, float x2) {
		long now = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x2, y, 0));
		AppDriver.idle();
	}

	/** Home, Play, a tap on the picture of set 0: the level grid. */
	static void openSet0(HelpOutJewels a) {
		AppDriver.tap(a, R.id.HomeButtonPlay);
		AppDriver.tap(a, R.id.ALFlipper);
	}

	/** A tap on a level's cell of the grid (levels sit on the even cells of the even rows). */
	static void tapLevel(HelpOutJewels a, int level) {
		GridView g = (GridView) a.findViewById(R.id.gridView2);
		AppDriver.idle();
		View c = g.getChildAt(level / 4 * 14 + level % 4 * 2 - g.getFirstVisiblePosition());
		float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// the list clicks after the pressed state's time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Opens a level of set 0 from home, the instructions seen already, and draws its board. */
	static GameView openLevel(HelpOutJewels a, int level) {
		UserManager.getInstance().setInstructions(true);
		openSet0(a);
		tapLevel(a, level);
		return board(a);
	}

	static GameView board(HelpOutJewels a) {
		return draw(a, R.id.gameView);
	}

	/** Draws a board once: its model takes the cell size from the first draw. */
	static GameView draw(HelpOutJewels a, int id) {
		AppDriver.idle();
		GameView gv = (GameView) a.findViewById(id);
		gv.draw(new Canvas(Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888)));
		return gv;
	}

	/** The board as the level's path writes it. */
	static String state(GameView gv) {
		StringBuilder s = new StringBuilder();
		for (Block b : gv.wm.getArrayBlocks())
			s.append(b.print());
		return s.toString();
	}

	/** Drags a block, held by its first cell, along its axis by the given number of cells. */
	static void slide(GameView gv, int block, float cells) throws Exception {
		Block b = gv.wm.getArrayBlocks().get(block);
		Point p = gv.wm.fromGridToView(b.getPositionGridX(), b.getPositionGridY());
		float c = gv.wm.getCellDimension(), x = p.x + c / 2, y = p.y + c / 2;
		if (b.isHorizontal())
			AppDriver.drag(gv, x, y, x + cells * c, y);
		else
			AppDriver.drag(gv, x, y, x, y + cells * c);
	}

	/** Drags a block to a column (horizontal) or row (vertical): a third of a cell past, the release rounds back. */
	static void move(GameView gv, int block, int to) throws Exception {
		Block b = gv.wm.getArrayBlocks().get(block);
		int d = to - (b.isHorizontal() ? b.getPositionGridX() : b.getPositionGridY());
		slide(gv, block, d + Math.signum(d) / 3);
	}

	static String path(int set, int level) {
		return DataManager.getInstance().getLevelInfo(set, level)[3];
	}

	/** Drags the move that leads to the given state of the path. */
	static void solveStep(GameView gv, String path, int state) throws Exception {
		Move m = Utility.getMove(gv.wm.getArrayBlocks(), path.split("-")[state]);
		move(gv, m.getBlockId(), m.getEndPos());
	}

	/** The level's own solution dragged move by move, then the player out. */
	static void solve(GameView gv, String path) throws Exception {
		for (int i = 1; i < path.split("-").length; i++)
			solveStep(gv, path, i);
		move(gv, gv.wm.getArrayBlocks().size() - 1, 4);
	}

	/** Marks levels from .. to - 1 of a set won (perfect) through UserManager. */
	static void completed(int set, int from, int to) {
		for (int l = from; l < to; l++)
			UserManager.getInstance().setLevelCompleted((short) set, l, (short) 2);
	}
}
