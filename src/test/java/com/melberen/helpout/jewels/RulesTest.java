/*
 * Checks the game's rules in two ways: through the running activity, and directly on the board
 * model. The rules covered are clear and perfect scoring, level and set locking, block collisions
 * and edges, drawing at the background's size, and undo. Each test starts with the stub server
 * stopped. The activity tests open level 0 of set 0 with Play and AppDriver, drag blocks along the
 * level's stored path and read the board back as a string. The model tests build a WorldModel from
 * a block string and move blocks by pixel positions derived from the cell size that the first draw
 * sets. Score and completion are read from UserManager's instance after each action.
 */
package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.melberen.helpout.jewels.gameView.Block;
import com.melberen.helpout.jewels.gameView.GameView;
import com.melberen.helpout.jewels.gameView.Move;
import com.melberen.helpout.jewels.gameView.WorldModel;
import com.melberen.helpout.jewels.resources.ImageResourceManager;
import com.melberen.helpout.jewels.resources.UserManager;
import com.melberen.helpout.jewels.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The rules the jobs rest on: scoring and the perfect threshold, locked levels and sets, collisions, undo. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final UserManager um = UserManager.getInstance();

	@Before
	public void noServer() {
		// Stopped before each test so the game runs as with its server down.
		StubServer.stop();
	}

	@Test
	public void aClearPaysTheSetsPointsAPerfectOneTwiceMoreAndOnlyOnce() throws Exception {
		HelpOutJewels a = AppDriver.start();
		GameView gv = Play.openLevel(a, 0);
		String path = Play.path(0, 0);
		// least is the number of states on the path, which equals the solution's moves plus the
		// exit move; for least 8, ceil(64 / 100.0) is 1, so the expected threshold is 9.
		int least = path.split("-").length, threshold = least + (int) Math.ceil(least * least / 100.0);
		// The move from the start state to state 1 is dragged out and back, so the board is
		// unchanged and only the move count grows.
		Move first = Utility.getMove(gv.wm.getArrayBlocks(), path.split("-")[1]);
		// wasted moves (there and back) until the solution's moves and the exit pass the threshold
		for (int n = least; n <= threshold; n += 2) {
			// Each pass adds a move and its undoing; with least 8 and threshold 9 one pass runs (n
			// is 8, then 10), so 10 moves are made in all.
			Play.move(gv, first.getBlockId(), first.getEndPos());
			Play.move(gv, first.getBlockId(), first.getStartPos());
		}
		// The wasted moves left the board at states[0], so the solution can start from its first
		// step.
		for (int i = 1; i < least; i++)
			Play.solveStep(gv, path, i);
		// the exit by a release that rounds the player onto column 4
		int score = um.getScore(), player = gv.wm.getArrayBlocks().size() - 1;
		// The drag is 3.6 minus the player's current column, so the player ends 3.6 cells from the
		// left and the release rounds it to 4.
		Play.slide(gv, player, 3.6f - gv.wm.getArrayBlocks().get(player).getPositionGridX());
		// Going over the threshold gives the plain completed image, a level value of 1 and one
		// point.
		assertEquals(R.drawable.levelcompleted, GameJobsTest.completedImage(a));
		assertEquals(1, um.getLevelCompleted((short) 0, 0));
		assertEquals(score + 1, um.getScore());

		// Play.solve makes exactly least moves, within the threshold, so the level goes to 2 and
		// two more points are added.
		AppDriver.tap(a, R.id.levelcompleted_repeat);
		Play.solve(Play.board(a), path);
		assertEquals(R.drawable.levelcompleted_perfect, GameJobsTest.completedImage(a));
		assertEquals(2, um.getLevelCompleted((short) 0, 0));
		assertEquals(score + 1 + 2, um.getScore());

		// A second perfect clear pays nothing and the level still counts once among those
		// achieved.
		AppDriver.tap(a, R.id.levelcompleted_repeat);
		Play.solve(Play.board(a), path);
		assertEquals(score + 1 + 2, um.getScore());
		assertEquals(1, um.getNAchievedLevels(0));
	}

	@Test
	public void levelsWaitForTheirPrerequisitesAndSetsForFourAwardsOfTheSetBefore() throws Exception {
		AppDriver.newPlayer();
		assertFalse(Utility.isLevelBlocked((short) 0, 0));
		assertTrue(Utility.isLevelBlocked((short) 0, 1));
		// Marking level 0 perfect unblocks level 1, while level 5 stays blocked with only level 0
		// done.
		Play.completed(0, 0, 1);
		assertFalse(Utility.isLevelBlocked((short) 0, 1));
		// level 4 waits for level 0, not for level 3
		assertFalse(Utility.isLevelBlocked((short) 0, 4));
		assertTrue(Utility.isLevelBlocked((short) 0, 5));

		assertFalse(Utility.isSetBlocked(0));
		// Three awards in set 0 keep set 1 blocked and the fourth opens it, while set 2 still
		// waits for set 1's awards.
		for (int i = 0; i < 3; i++)
			um.setAwardAchievedAt(i, 0);
		assertTrue(Utility.isSetBlocked(1));
		um.setAwardAchievedAt(3, 0);
		assertFalse(Utility.isSetBlocked(1));
		assertTrue(Utility.isSetBlocked(2));
		// i / 4 gives four awards to each of sets 0 to 10, and set 11 stays blocked even so.
		for (int i = 0; i < 44; i++)
			um.setAwardAchievedAt(i, i / 4);
		assertTrue(Utility.isSetBlocked(11));
	}

	/** Drags a block's model from its cell by whole cells, as receiveDragMove does, and snaps it. */
	private static Point drag(WorldModel wm, int block, int dx, int dy) {
		Block b = wm.getArrayBlocks().get(block);
		Point p = wm.fromGridToView(b.getPositionGridX(), b.getPositionGridY());
		// The target is the block's top-left pixel plus whole cells, so a five-cell drag is cut
		// short by whatever block or edge lies in the way.
		wm.moveBlock(block, p.x + dx * wm.getCellDimension(), p.y + dy * wm.getCellDimension());
		wm.getBlockGridAlignment(block);
		return new Point(b.getPositionGridX(), b.getPositionGridY());
	}

	@Test
	public void blocksSlideAlongTheirAxisAndStopAtOtherBlocksAndTheEdges() {
		ImageResourceManager.getInstance(RuntimeEnvironment.getApplication());
		// a vertical 3 in column 3 over rows 0-2, a horizontal 2 on row 4 under it, the player in row 2
		WorldModel wm = new WorldModel(0, 1, "V330H224H202");
		// The first draw fixes the cell size from the 320-pixel canvas, and fromGridToView and
		// moveBlock depend on it.
		wm.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
		// A point 5 pixels inside cell (3,2) hits block 0, the vertical block over rows 0-2, and
		// cell (3,3) below it is empty (-1).
		assertEquals(0, wm.checkIfIsBlock(wm.fromGridToView(3, 2).x + 5, wm.fromGridToView(3, 2).y + 5));
		assertEquals(-1, wm.checkIfIsBlock(wm.fromGridToView(3, 3).x + 5, wm.fromGridToView(3, 3).y + 5));

		// The player covers columns 0-1 of row 2; column 3 is taken by the vertical block, so it
		// stops at column 1.
		assertEquals(new Point(1, 2), drag(wm, 2, 5, 0));
		// The vertical block stops with its top at row 1 because the horizontal block covers
		// column 3 of row 4.
		assertEquals(new Point(3, 1), drag(wm, 0, 0, 5));
		assertEquals(new Point(0, 4), drag(wm, 1, -5, 0));
		// With the horizontal block moved to columns 0-1, the vertical block reaches the bottom
		// edge, covering rows 3-5.
		assertEquals(new Point(3, 3), drag(wm, 0, 0, 5));
		assertFalse(wm.isWinner());
		// Row 2 is now open past column 3, so the player runs to the right edge at column 4 and
		// wins.
		assertEquals(new Point(4, 2), drag(wm, 2, 5, 0));
		assertTrue(wm.isWinner());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aBoardAsWideAsItsBackgroundDrawsIt() {
		ImageResourceManager.getInstance(RuntimeEnvironment.getApplication());
		// scaling to the size a picture already has hands back the picture itself
		int side = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.bgjade_mid).getWidth();
		// The test passes if this draw completes without throwing; native mode gives the decoded
		// picture its real width.
		new WorldModel(0, 1, "V330H224H202").draw(new Canvas(Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void undoTakesMovesBackLastFirstAndNothingAfterAWin() throws Exception {
		HelpOutJewels a = AppDriver.start();
		GameView gv = Play.openLevel(a, 0);
		String[] states = Play.path(0, 0).split("-");
		Move first = Utility.getMove(gv.wm.getArrayBlocks(), states[1]);
		Play.move(gv, first.getBlockId(), first.getEndPos());
		Play.move(gv, first.getBlockId(), first.getStartPos());
		Play.move(gv, first.getBlockId(), first.getEndPos());
		assertEquals(states[1], Play.state(gv));
		// The three drags made three moves: the first undo takes back the last drag, the second
		// returns to state 1, the third reaches the start, and the fourth finds nothing left.
		String[] back = {states[0], states[1], states[0], states[0]};
		for (String state : back) {
			AppDriver.tap(a, R.id.HomeButton1);
			AppDriver.settleBoard();
			assertEquals(state, Play.state(gv));
		}
		assertEquals("Moves 0", Play.text(a, R.id.txt_moves));

		Play.solve(gv, Play.path(0, 0));
		// The count after the win is kept so a later undo can be shown to change nothing.
		String moves = Play.text(a, R.id.txt_moves);
		AppDriver.tap(a, R.id.HomeButton1);
		AppDriver.settleBoard();
		assertEquals(moves, Play.text(a, R.id.txt_moves));
		assertNotNull(a.findViewById(R.id.RLLevelCompleted));
	}
}
