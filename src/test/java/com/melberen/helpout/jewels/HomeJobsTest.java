/*
 * Drives the home page for a new player. It covers the skin carousel on the underview flipper
 * (moved by arrow buttons and flings) and the score and awards pages of mainAnimation with the
 * links between them. It also covers the rename dialog and its storage, the share and more-games
 * intents, and the back key with its leave confirmation. Progress is written to the UserManager
 * singleton before tapping, because each page reads it when shown.
 */
package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The home page and its back key: skins, score, awards, rename, share, website, exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * The singleton that AppDriver.start refreshes with a new User.
	 */
	private final UserManager um = UserManager.getInstance();

	@Before
	public void noServer() {
		StubServer.stop();
	}

	/**
	 * Index of the shown skin page; 0 is the first skin and 13 the random page.
	 */
	private static int skinPage(HelpOutJewels a) {
		return ((ViewFlipper) a.findViewById(R.id.underview)).getDisplayedChild();
	}

	@Test
	public void skinCarouselCyclesThroughTheRandomPageAndALockedSkinRefusesPlay() throws Exception {
		HelpOutJewels a = AppDriver.start();
		// Two taps of ">" from page 0 reach page 2, a skin a new player has not unlocked, so Play
		// only shows a toast and home stays.
		AppDriver.tap(Play.byText(a.findViewById(R.id.home), ">"));
		AppDriver.tap(Play.byText(a.findViewById(R.id.home), ">"));
		assertEquals(2, skinPage(a));
		AppDriver.tap(a, R.id.HomeButtonPlay);
		assertEquals("This skin is locked", ShadowToast.getTextOfLatestToast());
		assertNotNull(a.findViewById(R.id.mainAnimation));

		// A fling from x 250 to 50 moves one page forward (2 to 3); the reverse fling moves back
		// to 2.
		Play.fling(a.findViewById(R.id.underview), 250, 50);
		assertEquals(3, skinPage(a));
		Play.fling(a.findViewById(R.id.underview), 50, 250);
		// Three taps of "<" from page 2 pass 1 and 0 and wrap to 13, the last page.
		for (int i = 0; i < 3; i++)
			AppDriver.tap(Play.byText(a.findViewById(R.id.home), "<"));
		assertEquals(13, skinPage(a));
		// the random page plays with the open skins
		AppDriver.tap(a, R.id.HomeButtonPlay);
		// Play from the random page opens the set carousel. arrow_back returns home still on page
		// 13, and ">" then wraps to page 0.
		assertEquals(0, Play.page(a, R.id.main2Animation));
		AppDriver.tap(a, R.id.arrow_back);
		assertEquals(13, skinPage(a));
		AppDriver.tap(Play.byText(a.findViewById(R.id.home), ">"));
		assertEquals(0, skinPage(a));
	}

	@Test
	public void scorePageCountsCompletedAndPerfectLevelsAndLeadsToTheAwards() throws Exception {
		HelpOutJewels a = AppDriver.start();
		Play.completed(0, 0, 3);
		// Level 1 of set 0 is overwritten with 1, and a level of set 1 is added with 1. Together
		// with the levels from Play.completed they give the completed, star and gem counts checked
		// below.
		um.setLevelCompleted((short) 0, 1, (short) 1);
		um.setLevelCompleted((short) 1, 0, (short) 1);
		um.setAwardAchievedAt(0, 0);
		um.setScore(42);
		// HomeButtonSettings opens the score page, mainAnimation page 2.
		AppDriver.tap(a, R.id.HomeButtonSettings);
		assertEquals(2, Play.page(a, R.id.mainAnimation));
		assertEquals("Your name", Play.text(a, R.id.ScorePlayerName));
		assertEquals("42", Play.text(a, R.id.ScorePlayerScore));
		assertEquals("Levels completed: 4", Play.text(a, R.id.ScoreTVLevelsCompleted));
		assertEquals("x 2", Play.text(a, R.id.ScoreTVNstars));
		assertEquals("x 1", Play.text(a, R.id.ScoreTVNgems));
		assertEquals("Days of unblocking: 1", Play.text(a, R.id.ScoreTVDaysUnblocking));
		assertEquals("42", Play.text(a, R.id.ScoreTVOverallScoreScore));

		// buttonGems opens the awards page (page 1), and buttonBackHome returns to page 0.
		AppDriver.tap(a, R.id.buttonGems);
		assertEquals(1, Play.page(a, R.id.mainAnimation));
		AppDriver.tap(a, R.id.buttonBackHome);
		assertEquals(0, Play.page(a, R.id.mainAnimation));
	}

	@Test
	public void awardsPageShowsWonAndOpenAwardsAndLeadsToTheScore() throws Exception {
		HelpOutJewels a = AppDriver.start();
		um.setAwardAchievedAt(1, 0);
		AppDriver.tap(a, R.id.HomeButtonAwards);
		assertEquals(1, Play.page(a, R.id.mainAnimation));
		assertEquals(String.valueOf(um.getScore()), Play.text(a, R.id.PlayerScore));
		GridView grid = (GridView) a.findViewById(R.id.awardsGridView);
		// The grid creates its children only when the main looper runs, so it must go idle before
		// getChildAt.
		AppDriver.idle();
		// There are 44 cells, one per entry of the award picture array.
		assertEquals(44, grid.getCount());
		DataManager dm = DataManager.getInstance();
		// Award 0 is not won and shows its plain picture; award 1 shows its won picture.
		assertEquals(dm.getAwards()[0], Play.image(grid.getChildAt(0)));
		assertEquals(dm.getAwardsTaken()[1], Play.image(grid.getChildAt(1)));

		AppDriver.tap(a, R.id.buttonScore);
		assertEquals(2, Play.page(a, R.id.mainAnimation));
		AppDriver.tap(Play.byText(a.findViewById(R.id.score), "Home"));
		assertEquals(0, Play.page(a, R.id.mainAnimation));
	}

	@Test
	public void renameCutsTheNameTo15CharactersAndSavesIt() throws Exception {
		HelpOutJewels a = AppDriver.start();
		AppDriver.tap(a, R.id.HomeButtonAwards);
		AppDriver.tap(a, R.id.PlayerName);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		EditText name = (EditText) d.findViewById(R.id.NewPlayerName);
		assertEquals("Your name", name.getText().toString());
		// The 17-character name is cut to its first 15 characters, "Seventeen lette".
		name.setText("Seventeen letters");
		AppDriver.tap(d.findViewById(R.id.buttonChangePlayerName));
		assertFalse(d.isShowing());
		assertEquals("Seventeen lette", Play.text(a, R.id.PlayerName));
		// A new User reloaded from storage still carries the name, which shows it was saved and
		// not only held in memory.
		AppDriver.newPlayer();
		um.loadUserFromStorage();
		assertEquals("Seventeen lette", um.getName());

		AppDriver.tap(a, R.id.buttonScore);
		assertEquals("Seventeen lette", Play.text(a, R.id.ScorePlayerName));
		// Tapping the name on the score page opens the rename dialog too.
		AppDriver.tap(a, R.id.ScorePlayerName);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shareStartsTheChooserOrToastsAndTheWebsiteOpens() throws Exception {
		HelpOutJewels a = AppDriver.start();
		AppDriver.tap(Play.byText(a.findViewById(R.id.home), "Share"));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I am playing HelpOut Jewels, a sliding-block puzzle.", share.getStringExtra(Intent.EXTRA_TEXT));

		// nothing on the device takes it
		shadowOf(a.getApplication()).checkActivities(true);
		AppDriver.tap(Play.byText(a.findViewById(R.id.home), "Share"));
		assertEquals("No app can share this", ShadowToast.getTextOfLatestToast());
		shadowOf(a.getApplication()).checkActivities(false);

		// More games starts an activity whose data is the store search string.
		AppDriver.tap(Play.byText(a.findViewById(R.id.home), "More games"));
		assertEquals("market://search?q=pub:SampleStudio!", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void backLeadsHomeFromScoreAndAwardsThenAsksBeforeLeavingAndYesFinishes() throws Exception {
		HelpOutJewels a = AppDriver.start();
		// Back from the score page and from the awards page each return to home page 0.
		AppDriver.tap(a, R.id.HomeButtonSettings);
		a.onBackPressed();
		assertEquals(0, Play.page(a, R.id.mainAnimation));
		AppDriver.tap(a, R.id.HomeButtonAwards);
		a.onBackPressed();
		assertEquals(0, Play.page(a, R.id.mainAnimation));
		// Back on the home page asks first, and the negative button keeps the activity.
		a.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to leave the game?", shadowOf(exit).getMessage());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		// The positive button finishes the activity once the main looper has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(a.isFinishing());
	}
}
