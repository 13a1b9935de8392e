// Stand-in for the analytics service's tracker (no analytics service here): it keeps the session
// start and each page view in memory and logs them.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> hits = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		hits.add("session " + accountId);
		Log.i("Analytics", "session " + accountId);
	}

	public void trackPageView(String page) {
		hits.add(page);
		Log.i("Analytics", "page view " + page);
	}

	public List<String> getHits() {
		return hits;
	}
}
