package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.GridView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 21 and 22: the ad views report to the activity, and the page views are tracked. */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

	@Test
	public void failedAdAsksItsViewForANewAd() throws Exception {
		HelpOutJewels a = AppDriver.start();
		AdView home = (AdView) a.findViewById(R.id.adMobContainer).findViewById(R.id.adView);
		assertSame(a, home.getAdListener());
		home.getAdListener().onFailedToReceiveAd(home, AdRequest.ErrorCode.NO_FILL);
		assertEquals(1, home.getRequests());

		AppDriver.tap(a, R.id.HomeButtonPlay);
		for (int id : new int[] {R.id.admob, R.id.admobS})
			assertSame(a, ((AdView) a.findViewById(id).findViewById(R.id.adView)).getAdListener());
	}

	@Test
	public void startAndEachOpenedLevelAreTracked() throws Exception {
		HelpOutJewels a = AppDriver.start();
		assertTrue(GoogleAnalyticsTracker.getInstance().getHits().contains("/app_entry_point_andr"));

		AppDriver.tap(a, R.id.HomeButtonPlay);
		AppDriver.tap(a, R.id.ALFlipper);
		GridView grid = (GridView) a.findViewById(R.id.gridView2);
		AppDriver.idle();
		AppDriver.tap(grid.getChildAt(0));
		ViewGroup instructions = (ViewGroup) ((ViewGroup) a.findViewById(R.id.instructions)).getChildAt(0);
		AppDriver.tap(instructions.getChildAt(instructions.getChildCount() - 1));
		assertEquals("/open_level_0", last(GoogleAnalyticsTracker.getInstance()));
	}

	private static String last(GoogleAnalyticsTracker t) {
		return t.getHits().get(t.getHits().size() - 1);
	}
}
