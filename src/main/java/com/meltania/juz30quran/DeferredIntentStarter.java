package com.meltania.juz30quran;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity once an interstitial ad is done (AdManager.showInterstitial): how a list screen
 * opens its episode screen.
 */
final class DeferredIntentStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	DeferredIntentStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
