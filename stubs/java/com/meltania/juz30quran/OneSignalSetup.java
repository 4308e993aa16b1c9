package com.meltania.juz30quran;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the push-notification service's settings (OneSignal), which can't be had here: it
 * sets nothing up.
 */
public final class OneSignalSetup {
	private OneSignalSetup() {
	}

	public static void setUp(PreferenceFragmentCompat fragment) {
	}
}
