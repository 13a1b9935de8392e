/*
 * Checks that the activity is the listener of the home ad view and of the two ad views on the play
 * pages, and that a failed ad makes the home view ask again. Also checks that analytics hits are
 * recorded for app entry and for opening level 0.
 */
package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad views report to the activity, and the page views are tracked. */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

	@Test
	public void failedAdAsksItsViewForANewAd() throws Exception {
		HelpOutJewels a = AppDriver.start();
		AdView home = (AdView) a.findViewById(R.id.adMobContainer).findViewById(R.id.adView);
		assertSame(a, home.getAdListener());
		// The NO_FILL failure is passed straight to the listener, and the activity's reaction
		// should leave the home view's request count at exactly 1.
		home.getAdListener().onFailedToReceiveAd(home, AdRequest.ErrorCode.NO_FILL);
		assertEquals(1, home.getRequests());

		// The play page's two ad views exist only after Play has been tapped, so their listeners
		// are checked afterwards.
		AppDriver.tap(a, R.id.HomeButtonPlay);
		for (int id : new int[] {R.id.admob, R.id.admobS})
			assertSame(a, ((AdView) a.findViewById(id).findViewById(R.id.adView)).getAdListener());
	}

	@Test
	public void startAndEachOpenedLevelAreTracked() throws Exception {
		HelpOutJewels a = AppDriver.start();
		assertTrue(GoogleAnalyticsTracker.getInstance().getHits().contains("/app_entry_point_andr"));

		Play.openSet0(a);
		Play.tapLevel(a, 0);
		// Opening the level from the instructions page records the hit, so the test checks that it
		// is the latest hit rather than just present.
		AppDriver.tap(Play.byText(a.findViewById(R.id.instructions), a.getString(R.string.buttonInstructions)));
		assertEquals("/open_level_0", last(GoogleAnalyticsTracker.getInstance()));
	}

	/**
	 * Returns the most recent hit; an empty hit list makes get throw.
	 */
	private static String last(GoogleAnalyticsTracker t) {
		return t.getHits().get(t.getHits().size() - 1);
	}
}
