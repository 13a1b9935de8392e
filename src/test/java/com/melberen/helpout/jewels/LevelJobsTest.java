/*
 * Drives main2's pages. It covers the set carousel (ALFlipper) with its dots, digit counters and
 * lock pictures, and the level grid of a set with its cell pictures, connectors and award icons.
 * It also covers opening a level with the instructions first, the solution page, the back key from
 * each page, and the continue row resuming a stored level. Progress is set on the UserManager
 * singleton before tapping, because each page reads it when shown.
 */
package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ViewFlipper;

import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The pages of main2 and their back key: the set carousel, a set, a level, continue. */
@RunWith(RobolectricTestRunner.class)
public class LevelJobsTest {

	private final UserManager um = UserManager.getInstance();

	@Before
	public void noServer() {
		StubServer.stop();
	}

	/**
	 * Drawable id of the view with that id.
	 */
	private static int image(HelpOutJewels a, int id) {
		return Play.image(a.findViewById(id));
	}

	/**
	 * Index of the set shown in the carousel.
	 */
	private static int set(HelpOutJewels a) {
		return ((ViewFlipper) a.findViewById(R.id.ALFlipper)).getDisplayedChild();
	}

	/**
	 * Visibility of the view with that id.
	 */
	private static int visible(HelpOutJewels a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void setCarouselShowsDotsCountsAndLocksAndMovesByArrowsAndFlings() throws Exception {
		HelpOutJewels a = AppDriver.start();
		// Three levels of set 0 count as won, so its counter reads 3 of 12.
		Play.completed(0, 0, 3);
		AppDriver.tap(a, R.id.HomeButtonPlay);
		assertEquals(0, set(a));
		assertEquals(R.drawable.setpoint, image(a, R.id.RLpoint0));
		// 3 / 12
		assertEquals(R.drawable.empty, image(a, R.id.ulDecine));
		assertEquals(R.drawable.n3, image(a, R.id.ulUnita));
		assertEquals(R.drawable.n1, image(a, R.id.mlCentinaia));
		assertEquals(R.drawable.n2, image(a, R.id.mlDecine));
		assertEquals(R.drawable.empty, image(a, R.id.mlUnita));

		// The right arrow flips to set 1 and moves the highlighted dot with it.
		AppDriver.tap(a, R.id.alllevels_right);
		assertEquals(1, set(a));
		assertEquals(R.drawable.point, image(a, R.id.RLpoint0));
		assertEquals(R.drawable.setpoint, image(a, R.id.RLpoint1));
		// the set before is open: the lock; before that one too is locked: the blocked picture
		assertEquals(View.VISIBLE, visible(a, R.id.IMflipperL1));
		assertEquals(View.INVISIBLE, visible(a, R.id.IMflipperLL1));
		// No level of set 1 is won, so its units digit shows 0.
		assertEquals(R.drawable.n0, image(a, R.id.ulUnita));
		// A fling from x 200 to 20 moves to set 2, which shows the blocked picture because set 1
		// is not open.
		Play.fling(a.findViewById(R.id.ALFlipper), 200, 20);
		assertEquals(2, set(a));
		assertEquals(View.VISIBLE, visible(a, R.id.IMflipperLL2));
		Play.fling(a.findViewById(R.id.ALFlipper), 20, 200);
		assertEquals(1, set(a));
		// Two left taps from set 1 reach set 0 and then wrap to set 11.
		AppDriver.tap(a, R.id.alllevels_left);
		AppDriver.tap(a, R.id.alllevels_left);
		assertEquals(11, set(a));
		// Set 11 hides its level table and shows no blocked picture.
		assertEquals(View.INVISIBLE, visible(a, R.id.ALTableLevels));
		assertEquals(View.INVISIBLE, visible(a, R.id.IMflipperLL11));

		// arrow_back on the carousel returns to the home page.
		AppDriver.tap(a, R.id.arrow_back);
		assertEquals(0, Play.page(a, R.id.mainAnimation));
	}

	@Test
	public void aBlockedSetDoesNothingAnOpenOneShowsItsLevels() throws Exception {
		HelpOutJewels a = AppDriver.start();
		Play.completed(0, 0, 1);
		AppDriver.tap(a, R.id.HomeButtonPlay);
		// With only level 0 won, set 1 stays blocked, so tapping it leaves the carousel on page 0.
		// Set 0 opens its grid on page 1.
		AppDriver.tap(a, R.id.alllevels_right);
		AppDriver.tap(a, R.id.ALFlipper);
		assertEquals(0, Play.page(a, R.id.main2Animation));
		AppDriver.tap(a, R.id.alllevels_left);
		AppDriver.tap(a, R.id.ALFlipper);
		assertEquals(1, Play.page(a, R.id.main2Animation));

		GridView grid = (GridView) a.findViewById(R.id.gridView2);
		// The grid creates its children only when the main looper runs.
		AppDriver.idle();
		// level 0 done, 1 open, 2 (an award) and 3 locked; a line joins 0 and 1
		assertEquals(R.drawable.block_completed_perfect, Play.image(grid.getChildAt(0).findViewById(R.id.img)));
		assertEquals(R.drawable.block_normal, Play.image(grid.getChildAt(2).findViewById(R.id.img)));
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.verticalLine).getVisibility());
		View award = grid.getChildAt(4).findViewById(R.id.LALImageViewAward);
		assertEquals(View.VISIBLE, award.getVisibility());
		// The icon is the award picture at the index parsed from the level info's second entry.
		assertEquals(DataManager.getInstance().getAwards()[Integer.parseInt(DataManager.getInstance().getLevelInfo(0, 2)[1])], Play.image(award));
		assertEquals(R.drawable.block_lock, Play.image(grid.getChildAt(6).findViewById(R.id.img)));

		// a level's cell that the grid hands back for a connector or a spacer shows none of the level
		ListAdapter cells = grid.getAdapter();
		// Each position is handed the view built for level 2 at position 4. The adapter must clear
		// the image, award icon and table it had set.
		for (int position : new int[] {1, 8, 36}) {
			View cell = cells.getView(position, cells.getView(4, null, grid), grid);
			assertEquals(R.drawable.empty, Play.image(cell.findViewById(R.id.img)));
			assertEquals(View.INVISIBLE, cell.findViewById(R.id.LALImageViewAward).getVisibility());
			assertEquals(View.INVISIBLE, cell.findViewById(R.id.LALTableLayout).getVisibility());
		}
	}

	@Test
	public void aBlockedLevelIsIgnoredTheFirstOneShowsTheInstructionsAndBackLeadsHome() throws Exception {
		HelpOutJewels a = AppDriver.start();
		Play.openSet0(a);
		// Level 1 is locked for a new player, so tapping it leaves the grid on page 1.
		Play.tapLevel(a, 1);
		assertEquals(1, Play.page(a, R.id.main2Animation));
		// The first level opens the instructions page (page 4) and records that they were shown.
		Play.tapLevel(a, 0);
		assertEquals(4, Play.page(a, R.id.main2Animation));
		assertTrue(um.getInstructions());
		// Back is ignored on the instructions page.
		a.onBackPressed();
		assertEquals(4, Play.page(a, R.id.main2Animation));
		// Play leads to the board on page 2.
		AppDriver.tap(Play.byText(a.findViewById(R.id.instructions), "Play"));
		assertEquals(2, Play.page(a, R.id.main2Animation));
		assertEquals("Level 1", Play.text(a, R.id.txt_level));

		// no move made: back goes straight to the levels
		a.onBackPressed();
		assertEquals(1, Play.page(a, R.id.main2Animation));
		// The level page's Play reopens the board, and its Sets button leads to the carousel.
		AppDriver.tap(Play.byText(a.findViewById(R.id.level), "Play"));
		assertEquals(2, Play.page(a, R.id.main2Animation));
		a.onBackPressed();
		AppDriver.tap(Play.byText(a.findViewById(R.id.level), "Sets"));
		assertEquals(0, Play.page(a, R.id.main2Animation));
		// Tapping the carousel opens the set's grid; back from there returns to the carousel, and
		// back again leads home.
		AppDriver.tap(a, R.id.ALFlipper);
		a.onBackPressed();
		assertEquals(0, Play.page(a, R.id.main2Animation));
		a.onBackPressed();
		assertEquals(0, Play.page(a, R.id.mainAnimation));
	}

	@Test
	public void backFromABoardWithMovesAsksFirstAndBackFromTheSolutionPlaysAgain() throws Exception {
		HelpOutJewels a = AppDriver.start();
		Play.openLevel(a, 0);
		// Confirming the show-solution prompt opens page 3, and back from there returns to the
		// board.
		shadowOf(a).clickMenuItem(R.id.menuShowSolution);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(3, Play.page(a, R.id.main2Animation));
		a.onBackPressed();
		assertEquals(2, Play.page(a, R.id.main2Animation));

		// After a move, back asks before leaving, and the positive button leads to the level grid.
		Play.solveStep(Play.board(a), Play.path(0, 0), 1);
		a.onBackPressed();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the level", shadowOf(leave).getTitle());
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(1, Play.page(a, R.id.main2Animation));
	}

	@Test
	public void continueResumesTheStoredLevelOrFallsBackToTheSets() throws Exception {
		// The player is prepared and saved before launch, because launch reads the stored player
		// while start would replace it.
		AppDriver.newPlayer();
		um.setInstructions(true);
		Play.completed(0, 0, 3);
		um.setLastLevelSet((short) 0);
		um.setLastLevel(3);
		um.saveUserToStorage();
		HelpOutJewels a = AppDriver.launch();
		AppDriver.tap(a, R.id.HomeButtonContinue);
		assertEquals(2, Play.page(a, R.id.main2Animation));
		// The stored last level 3 is shown one-based as Level 4.
		assertEquals("Level 4", Play.text(a, R.id.txt_level));

		// home from the pause overlay, then continue again
		AppDriver.tap(a, R.id.HomeButton2);
		AppDriver.tap(a, R.id.PauseIstruzioni);
		assertEquals(0, Play.page(a, R.id.mainAnimation));
		AppDriver.tap(a, R.id.HomeButtonContinue);
		assertEquals("Level 4", Play.text(a, R.id.txt_level));

		// set 11 has no level to resume
		um.setLastLevelSet((short) 11);
		// With nothing to resume, Continue falls back to the carousel on page 0.
		um.setLastLevel(0);
		AppDriver.tap(a, R.id.HomeButton2);
		AppDriver.tap(a, R.id.PauseIstruzioni);
		AppDriver.tap(a, R.id.HomeButtonContinue);
		assertEquals(0, Play.page(a, R.id.main2Animation));
		// the play button of the continue row opens the sets too
		a.onBackPressed();
		// The continue row's Play button also leads to the carousel.
		AppDriver.tap(Play.byText(a.findViewById(R.id.rowContinue), "Play"));
		assertEquals(0, Play.page(a, R.id.main2Animation));
	}
}
