package com.google.analytics.tracking.android;

/**
 * Stand-in for the analytics service's tracker: it logs what it is given and sends nothing.
 */
public class Tracker {

	private static final String TAG = "Tracker";

	public void trackEvent(String category, String action, String label, Long value) {
		android.util.Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void trackView(String view) {
		android.util.Log.d(TAG, "view " + view);
	}

	public void trackException(String description, Throwable throwable, boolean fatal) {
		android.util.Log.d(TAG, "exception " + description, throwable);
	}
}
