/*
 * Tests the solution feature on level 0 of set 0 with the server stopped: the confirmation dialog,
 * a replay page that steps through the stored path forward and back, the return to play, and the
 * half-hour wait before another level's solution opens. The ask helper taps the solution button,
 * dismisses whichever dialog appears and returns its title, so a test can tell "Solution" from
 * "Please wait". The time the solution was last opened is set in UserManager to fall either side
 * of 30 minutes.
 */
package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melberen.helpout.jewels.gameView.Block;
import com.melberen.helpout.jewels.gameView.GameView;
import com.melberen.helpout.jewels.resources.UserManager;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The solution, its replay page and its 30-minute wait. */
@RunWith(RobolectricTestRunner.class)
public class SolutionJobsTest {

	@Before
	public void noServer() {
		StubServer.stop();
	}

	/** Taps the board's solution button: the dialog it opens. */
	private static String ask(HelpOutJewels a) {
		AppDriver.tap(a, R.id.HomeButton3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(d).getTitle().toString();
		// The Solution dialog is closed with its negative button and the wait notice with its
		// neutral one, so the board page stays shown either way.
		d.getButton(title.equals("Solution") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
		return title;
	}

	@Test
	public void solutionStepsToTheEndAndBackThenPlaysAgainAndAnotherLevelsWaits() throws Exception {
		HelpOutJewels a = AppDriver.start();
		Play.openLevel(a, 0);
		AppDriver.tap(a, R.id.HomeButton3);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to see the solution of this level?", shadowOf(sure).getMessage());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		// Page 3 of main2Animation is the replay page and page 2 is the board.
		assertEquals(3, Play.page(a, R.id.main2Animation));
		assertEquals("Solution", Play.text(a, R.id.solution_title));

		GameView gv = Play.draw(a, R.id.gameViewSolution);
		String[] states = Play.path(0, 0).split("-");
		for (int i = 1; i < states.length; i++) {
			AppDriver.tap(a, R.id.SolutionButtonNext);
			AppDriver.settleBoard();
			assertEquals(states[i], Play.state(gv));
		}
		// the last step slides the player out
		AppDriver.tap(a, R.id.SolutionButtonNext);
		AppDriver.settleBoard();
		// Each block takes four characters, so the player, the last block, has index length / 4 -
		// 1; for example, 12 characters give block 2.
		Block player = gv.wm.getArrayBlocks().get(states[0].length() / 4 - 1);
		// The player ends seven cells from the board's left, within 3 pixels.
		assertEquals(gv.wm.getCellDimension() * 7, player.getPositionViewX(), 3);
		// The first Prev takes back the exit and returns the player to the path's final state.
		for (int i = states.length - 1; i >= 0; i--) {
			AppDriver.tap(a, R.id.SolutionButtonPrev);
			AppDriver.settleBoard();
			assertEquals(states[i], Play.state(gv));
		}
		// Watching the solution does not complete the level.
		assertEquals(0, UserManager.getInstance().getLevelCompleted((short) 0, 0));

		AppDriver.tap(a, R.id.SolutionButtonRepeat);
		assertEquals(2, Play.page(a, R.id.main2Animation));
		assertNull(a.findViewById(R.id.RLLevelCompleted));
		assertEquals(states[0], Play.state(Play.board(a)));
		// the same level's solution again, from the button and the menu; the next level's waits
		assertEquals("Solution", ask(a));
		shadowOf(a).clickMenuItem(R.id.menuShowSolution);
		assertEquals("Solution", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Next on the game page opens level 1, whose solution must wait.
		AppDriver.tap(Play.byText(a.findViewById(R.id.RLGameMain), "Next"));
		assertEquals("Please wait", ask(a));
		assertEquals(2, Play.page(a, R.id.main2Animation));
	}

	@Test
	public void anotherLevelsSolutionWaitsUntilHalfAnHourHasPassed() throws Exception {
		HelpOutJewels a = AppDriver.start();
		UserManager um = UserManager.getInstance();
		// Opened 29 minutes ago, another level's solution still waits; at 31 minutes, after a
		// level reset, it opens.
		um.setLastAccessSolutionDate(new Date(System.currentTimeMillis() - 29 * 60000));
		Play.openLevel(a, 0);
		assertEquals("Please wait", ask(a));
		um.setLastAccessSolutionDate(new Date(System.currentTimeMillis() - 31 * 60000));
		shadowOf(a).clickMenuItem(R.id.menuResetLevel);
		assertEquals("Solution", ask(a));
	}
}
