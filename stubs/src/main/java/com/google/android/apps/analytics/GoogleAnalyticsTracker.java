package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the old analytics SDK's tracker: it reaches no analytics service; the page views
 * tracked in a session are written to the log when dispatched.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> pageViews = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	/**
	 * This does nothing here, unlike the SDK, which anonymizes the IP address of hits it sends.
	 */
	public void setAnonymizeIp(boolean anonymizeIp) {
	}

	public void trackPageView(String pageUrl) {
		if (accountId != null) {
			pageViews.add(pageUrl);
		}
	}

	public boolean dispatch() {
		for (String pageView : pageViews) {
			Log.i("GoogleAnalyticsTracker", accountId + " page view " + pageView);
		}
		pageViews.clear();
		return true;
	}

	public void stopSession() {
		accountId = null;
	}
}
