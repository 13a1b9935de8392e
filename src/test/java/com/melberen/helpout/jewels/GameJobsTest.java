/*
 * Plays the game page through AppDriver and Play, with the UserManager singleton as the shared
 * state. Winning is done by dragging along a level's stored path, and the tests then check the
 * completion overlay with its score and award bookkeeping. Undo, pause, reset, previous and next,
 * and the rate dialog are covered too. Each test begins with AppDriver.start, which swaps in a new
 * User. Any progress set through Play.completed or setters after that is what the game reads when
 * a level opens.
 */
package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ViewFlipper;

import com.melberen.helpout.jewels.gameView.GameView;
import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The board, the completion overlay, undo, pause, reset, previous / next, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

	/**
	 * Holds the singleton itself, so it sees whichever User AppDriver installed for the current
	 * test.
	 */
	private final UserManager um = UserManager.getInstance();

	/**
	 * Runs before every test, including those that never look at a dialog.
	 */
	@Before
	public void noServer() {
		// the server's info message would be the latest dialog
		StubServer.stop();
	}

	/**
	 * The overlay's image tells an award win from a perfect win.
	 */
	static int completedImage(HelpOutJewels a) {
		return Play.image(a.findViewById(R.id.levelcompleted));
	}

	@Test
	public void level0IsWonByDraggingItsBlocksAndNextOpensTheSecondLevel() throws Exception {
		HelpOutJewels a = AppDriver.start();
		GameView gv = Play.openLevel(a, 0);
		// The least-moves label counts the dash-separated states of the path; a path of four
		// states reads "Least 4".
		assertEquals("Least " + Play.path(0, 0).split("-").length, Play.text(a, R.id.txt_least));
		int score = um.getScore();

		Play.solve(gv, Play.path(0, 0));
		assertEquals(R.drawable.levelcompleted_perfect, completedImage(a));
		// A perfect win of a level without an award adds 3 in all; the fourth-award test below
		// expects a further 20 on top of the same 1 + 2.
		assertEquals(score + 1 + 2, um.getScore());
		// Level 0 of set 0 is stored as 2 and the last level moves on to index 1, the level Next
		// opens.
		assertEquals(2, um.getLevelCompleted((short) 0, 0));
		assertEquals(1, um.getLastLevel());
		// back does nothing while the overlay shows
		a.onBackPressed();
		assertNotNull(a.findViewById(R.id.RLLevelCompleted));

		// Next hides the overlay and loads the following level with its counter at 0; labels are
		// one-based, so index 1 reads "Level 2".
		AppDriver.tap(a, R.id.levelcompleted_next);
		assertNull(a.findViewById(R.id.RLLevelCompleted));
		assertEquals("Level 2", Play.text(a, R.id.txt_level));
		assertEquals("Moves 0", Play.text(a, R.id.txt_moves));
	}

	@Test
	public void completionOverlayRepeatsTheLevelAndAfterAnAwardLevelNextShowsTheGrid() throws Exception {
		HelpOutJewels a = AppDriver.start();
		// Levels 0 and 1 must count as won before award level 2 can be opened.
		Play.completed(0, 0, 2);
		Play.solve(Play.openLevel(a, 2), Play.path(0, 2));
		assertEquals(R.drawable.levelcompleted_award, completedImage(a));
		AppDriver.tap(a, R.id.levelcompleted_repeat);
		assertNull(a.findViewById(R.id.RLLevelCompleted));
		assertEquals("Level 3", Play.text(a, R.id.txt_level));
		assertEquals("Moves 0", Play.text(a, R.id.txt_moves));
		// the award is won once
		Play.solve(Play.board(a), Play.path(0, 2));
		assertEquals(R.drawable.levelcompleted_perfect, completedImage(a));
		// After an award level, Next leads to the level grid (main2 page 1) instead of loading the
		// following level.
		AppDriver.tap(a, R.id.levelcompleted_next);
		assertEquals(1, Play.page(a, R.id.main2Animation));
		assertNull(a.findViewById(R.id.RLLevelCompleted));
	}

	@Test
	public void theFourthAwardOfSet0OpensSet1WithItsSkin() throws Exception {
		HelpOutJewels a = AppDriver.start();
		// every level but the award level with the shortest path is won already
		int last = 2;
		// The candidates are levels 2, 5, 8 and 11; the one with the shortest path string is kept.
		// For example, if level 8's path is shortest, last ends as 8.
		for (int l = 5; l < 12; l += 3)
			if (Play.path(0, l).length() < Play.path(0, last).length())
				last = l;
		// Every other level is marked won, and where the level's info names an award, that award
		// index is recorded. Winning the remaining level then brings the set's fourth award.
		for (int l = 0; l < 12; l++)
			if (l != last) {
				Play.completed(0, l, l + 1);
				String award = DataManager.getInstance().getLevelInfo(0, l)[1];
				if (award != null)
					um.setAwardAchievedAt(Integer.parseInt(award), 0);
			}
		// Skin 2 is still locked before the final win.
		assertFalse(um.getAvailableSkinsAt(2));
		int score = um.getScore();

		Play.solve(Play.openLevel(a, last), Play.path(0, last));
		assertEquals(R.drawable.levelcompleted_award, completedImage(a));
		// The award that completes the set adds 20 on top of the usual 1 + 2.
		assertEquals(score + 1 + 2 + 20, um.getScore());
		AppDriver.tap(a, R.id.levelcompleted_next);
		// This time Next returns to the set carousel, already flipped to set 1, whose lock picture
		// is hidden because the set is now open.
		assertEquals(0, Play.page(a, R.id.main2Animation));
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.ALFlipper)).getDisplayedChild());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.IMflipperL1).getVisibility());
		// Entering set 1 unlocks skin 2 and selects it.
		AppDriver.tap(a, R.id.ALFlipper);
		assertEquals(1, Play.page(a, R.id.main2Animation));
		assertTrue(um.getAvailableSkinsAt(2));
		assertEquals(2, um.getLastSkinSelected());
	}

	@Test
	public void undoTakesBackAMoveFromTheButtonAndFromTheMenu() throws Exception {
		HelpOutJewels a = AppDriver.start();
		GameView gv = Play.openLevel(a, 0);
		String[] states = Play.path(0, 0).split("-");
		// Plays one step of the stored path, leaving the counter at 1.
		Play.solveStep(gv, Play.path(0, 0), 1);
		assertEquals("Moves 1", Play.text(a, R.id.txt_moves));
		AppDriver.tap(a, R.id.HomeButton1);
		// Undo moves the block back on a BlockAdjuster thread, so the test waits for it before
		// reading the counter and the board.
		AppDriver.settleBoard();
		assertEquals("Moves 0", Play.text(a, R.id.txt_moves));
		// The board string is compared with the path's first state, the level's starting layout.
		assertEquals(states[0], Play.state(gv));

		Play.solveStep(gv, Play.path(0, 0), 1);
		shadowOf(a).clickMenuItem(R.id.menuUndo);
		AppDriver.settleBoard();
		assertEquals("Moves 0", Play.text(a, R.id.txt_moves));
		assertEquals(states[0], Play.state(gv));
	}

	@Test
	public void pauseResumesRepeatsLeavesForTheLevelsAndGoesHome() throws Exception {
		HelpOutJewels a = AppDriver.start();
		GameView gv = Play.openLevel(a, 0);
		AppDriver.tap(a, R.id.HomeButton2);
		assertNotNull(a.findViewById(R.id.RLPause));
		// paused: the board takes no drag, back resumes
		Play.solveStep(gv, Play.path(0, 0), 1);
		assertEquals("Moves 0", Play.text(a, R.id.txt_moves));
		a.onBackPressed();
		assertNull(a.findViewById(R.id.RLPause));
		// After resuming, the same drag counts as a move.
		Play.solveStep(gv, Play.path(0, 0), 1);
		assertEquals("Moves 1", Play.text(a, R.id.txt_moves));

		// the options menu holds its four items while playing
		RoboMenu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu) && a.onPrepareOptionsMenu(menu));
		assertEquals(4, menu.size());
		// The menu's pause item shows the same overlay as HomeButton2.
		shadowOf(a).clickMenuItem(R.id.menuPause);
		AppDriver.tap(a, R.id.PauseResume);
		assertNull(a.findViewById(R.id.RLPause));
		AppDriver.tap(a, R.id.HomeButton2);
		// Repeat restarts the level, so the counter returns to 0.
		AppDriver.tap(a, R.id.PauseRepeat);
		assertNull(a.findViewById(R.id.RLPause));
		assertEquals("Moves 0", Play.text(a, R.id.txt_moves));
		AppDriver.tap(a, R.id.HomeButton2);
		// Levels leads to the level grid, and after reopening level 0, PauseIstruzioni leads to
		// the home page (main page 0).
		AppDriver.tap(a, R.id.PauseLivelli);
		assertEquals(1, Play.page(a, R.id.main2Animation));
		Play.tapLevel(a, 0);
		AppDriver.tap(a, R.id.HomeButton2);
		AppDriver.tap(a, R.id.PauseIstruzioni);
		assertEquals(0, Play.page(a, R.id.mainAnimation));
	}

	@Test
	public void resetFromTheMenuAndOnALockedLevelItsToast() throws Exception {
		HelpOutJewels a = AppDriver.start();
		Play.solveStep(Play.openLevel(a, 0), Play.path(0, 0), 1);
		shadowOf(a).clickMenuItem(R.id.menuResetLevel);
		assertEquals("Moves 0", Play.text(a, R.id.txt_moves));
		// Reset restores the path's starting layout as well as the counter.
		assertEquals(Play.path(0, 0).split("-")[0], Play.state(Play.board(a)));

		// Next reaches the second level, still locked
		AppDriver.tap(Play.byText(a.findViewById(R.id.RLGameMain), "Next"));
		// On a locked level, reset only shows a toast.
		shadowOf(a).clickMenuItem(R.id.menuResetLevel);
		assertEquals("This level is locked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previousAndNextLevelBeforeAMoveOnly() throws Exception {
		HelpOutJewels a = AppDriver.start();
		Play.openLevel(a, 0);
		// The Prev view is looked up once and reused after the level changes, because the same
		// button stays in the layout.
		View prev = Play.byText(a.findViewById(R.id.RLGameMain), "Prev");
		// Prev on the first level stays on Level 1.
		AppDriver.tap(prev);
		assertEquals("Level 1", Play.text(a, R.id.txt_level));
		AppDriver.tap(Play.byText(a.findViewById(R.id.RLGameMain), "Next"));
		assertEquals("Level 2", Play.text(a, R.id.txt_level));
		AppDriver.tap(prev);
		assertEquals("Level 1", Play.text(a, R.id.txt_level));
		// Once a move has been made, Prev is ignored and both the level and the counter stay the
		// same.
		Play.solveStep(Play.board(a), Play.path(0, 0), 1);
		AppDriver.tap(prev);
		assertEquals("Level 1", Play.text(a, R.id.txt_level));
		assertEquals("Moves 1", Play.text(a, R.id.txt_moves));
	}

	@Test
	public void rateAsksOnThe27thCompletionThenEvery26thUntilRatedOrNever() throws Exception {
		HelpOutJewels a = AppDriver.start();
		// Starting from 26, this win is the 27th completion and brings the prompt. The negative
		// button keeps the prompt enabled, and the counter reads 27.
		um.setNumAction(26);
		Play.solve(Play.openLevel(a, 0), Play.path(0, 0));
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate the game", shadowOf(rate).getTitle());
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertTrue(um.getViewDialog());
		assertEquals(27, um.getNumAction());

		um.setNumAction(53);
		AppDriver.tap(a, R.id.levelcompleted_repeat);
		Play.solve(Play.board(a), Play.path(0, 0));
		assertEquals(28, um.getNumAction());
		assertNotSame(rate, rate = ShadowAlertDialog.getLatestAlertDialog());
		// The positive button turns the prompt off for good and starts a view of the review page.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertFalse(um.getViewDialog());
		assertEquals("http://www.studio.example/helpoutjewels/review.htm", shadowOf(a).getNextStartedActivity().getDataString());

		// The prompt is re-enabled and the counter set back to 26, so the next win prompts again.
		um.setViewDialog(true);
		um.setNumAction(26);
		AppDriver.tap(a, R.id.levelcompleted_repeat);
		Play.solve(Play.board(a), Play.path(0, 0));
		assertNotSame(rate, rate = ShadowAlertDialog.getLatestAlertDialog());
		// The neutral button also turns the prompt off.
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
		assertFalse(um.getViewDialog());
		// The overlay's Levels button leads to the level grid.
		AppDriver.tap(a, R.id.levelcompleted_levels);
		assertEquals(1, Play.page(a, R.id.main2Animation));
	}
}
