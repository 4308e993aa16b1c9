package com.meltania.juz30quran;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad layer (banners and interstitials), which can't be had here: it shows no ad.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	public static void onScreenCreated() {
	}

	public static void loadBanner(Activity activity, LinearLayout container, String placement) {
	}

	// no interstitial to show: what follows the ad runs at once
	public static void showInterstitial(Activity activity, Runnable then) {
		then.run();
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void resume() {
	}
}
