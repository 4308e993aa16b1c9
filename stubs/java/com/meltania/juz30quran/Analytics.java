package com.meltania.juz30quran;

import android.content.Context;
import android.util.Log;

/** Stand-in for the analytics service, which can't be had here: it logs what it is told. */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void trackEvent(String category, String action, String label) {
		Log.d(TAG, category + " / " + action + " / " + label);
	}

	public static void logScreen(Context context, String screenName) {
		Log.d(TAG, "screen " + screenName);
	}
}
