/*
 * Base screen for the app's dashboard activities. On creation it either turns off the action bar's
 * custom view, when the subclass reports the action bar hidden, or finds its own position in the
 * list from getActivityClasses. It then loads a banner when the subclass enables ads, and tells
 * AdManager a screen was created. The options menu pairs the inflated dashboard menu with a share
 * item. Selections go to the share intent first, then AppUtils, then the superclass.
 */
package com.meltania.juz30quran;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	/**
	 * Stays -1 until the lookup in onCreate runs, and also after it when the class is not in the
	 * list; the lookup runs only while it is -1 and the action bar is shown.
	 */
	int activityIndex = -1;

	protected abstract boolean isActionBarHidden();

	protected abstract boolean isAdEnabled();

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isActionBarHidden()) {
			ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setDisplayShowCustomEnabled(false);
			}
		} else if (this.activityIndex == -1) {
			// Find this activity's position in the app's list of activity class names
			String[] activities = getActivityClasses();
			String fullClassName = getClass().getName();
			// An entry such as "Foo" matches only when the running class name equals the package
			// name plus ".Foo"; the loop stops at the first match or leaves j at -1.
			String fullPrefix = getPackageName() + ".";
			int j = 0;
			int length = activities.length;
			while (true) {
				if (j >= length) {
					j = -1;
					break;
				} else if (fullClassName.equals(fullPrefix + activities[j])) {
					break;
				} else {
					j = j + 1;
				}
			}
			this.activityIndex = j;
		}
		if (isAdEnabled()) {
			AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}
		// Runs on every creation, with or without a banner.
		AdManager.onScreenCreated();
	}

	public boolean onCreateOptionsMenu(final Menu outMenu) {
		final MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, outMenu);
		}
		final MenuItem shareMenuItem = outMenu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (shareMenuItem != null) {
			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(outMenu);
	}

	public void onDestroy() {
		super.onDestroy();
		if (this.imageView != null) {
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
	}
	private ImageView imageView;

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.share) {
			startActivity(IntentFactory.createShareIntent(this));
			return true;
		} else if (AppUtils.handleOptionsItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
}
