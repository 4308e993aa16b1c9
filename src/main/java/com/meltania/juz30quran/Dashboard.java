package com.meltania.juz30quran;

/** The launcher: the dashboard of the app's screens, with its action bar and banner. */
public class Dashboard extends DashboardActivity {
	@Override
	protected boolean isActionBarHidden() {
		return false;
	}

	@Override
	protected boolean isAdEnabled() {
		return shouldShowAds();
	}
}
