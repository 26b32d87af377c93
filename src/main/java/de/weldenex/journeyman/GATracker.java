/*
 * Wraps an analytics tracker that starts a session with IP anonymizing when constructed and on
 * restart. trackView records a page view and dispatches it at once, logging SQLite errors instead
 * of throwing. If starting fails with a SQLite error the tracker is null, and trackView and stop
 * do nothing until a restart succeeds; stop ends the session, so callers pair it with restart.
 */
package de.weldenex.journeyman;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GATracker {
	private Context context;
	private String trackingId;
	private GoogleAnalyticsTracker tracker;

	public GATracker(Context applicationContext, String googleAnalyticsId) {
		this.trackingId = googleAnalyticsId;
		// Keeps the application context so the tracker does not hold an activity.
		this.context = applicationContext.getApplicationContext();
		this.tracker = startAnalyticsTracker();
	}

	public void trackView(String view) {
		if (tracker != null) {
			try {
				tracker.trackPageView(view);
				// Sends each page view right after recording it.
				tracker.dispatch();
			} catch (SQLiteException e) {
				Log.e(getClass().getSimpleName(),
						"Database is not available at the moment.");
			}
		}
	}

	private GoogleAnalyticsTracker startAnalyticsTracker() {
		boolean google_analytics_enabled = true;
		if (!google_analytics_enabled) {
			return null;
		}
		GoogleAnalyticsTracker tracker = null;
		try {
			tracker = GoogleAnalyticsTracker.getInstance();
			if (tracker != null) {
				// An IllegalStateException here is only logged, and the instance is still
				// returned.
				try {
					// Start the tracker in manual dispatch mode
					tracker.startNewSession(trackingId, this.context);
					tracker.setAnonymizeIp(true);
				} catch (IllegalStateException e) {
					Log.e(getClass().getSimpleName(),
							"Illegal State in Google Analytics ", e);
				}

			}
		} catch (SQLiteException e) {
			Log.e(GATracker.class.getSimpleName(),
					"No Google Analytics available", e);
			tracker = null;
		}

		return tracker;
	}

	public void stop() {
		if (tracker != null) {
			tracker.stopSession();
		}
	}

	/**
	 * Starts a new session on the shared instance after stop; a SQLite failure leaves the tracker
	 * null.
	 */
	public void restart() {
		tracker = startAnalyticsTracker();
	}

}
