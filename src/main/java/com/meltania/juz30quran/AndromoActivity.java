package com.meltania.juz30quran;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. A subclass sets its layout in setContentLayout(), which onCreate
 * calls, and names itself through the title and type hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's content view; called from onCreate before it returns. */
	protected abstract void setContentLayout();

	/** The screen's title, used as its analytics label. */
	protected String getActivityTitle() {
		return String.valueOf(getTitle());
	}

	/** The analytics category of the screen, such as "Podcast" or "Audio". */
	protected String getActivityType() {
		return "";
	}

	/** The app's top-level screens, relative to the package. */
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Whether ads may show on this screen; the ad area is hidden when not. */
	protected boolean shouldShowAds() {
		return true;
	}

	/** Whether the action bar shows the Up button, which closes the screen. */
	protected boolean isHomeEnabled() {
		return false;
	}

	/** Colours for the screen's controls; -1 means not given. */
	protected void applyColors(int backgroundColor, int foregroundColor) {
	}

	/** Reloads the screen's banner; called again when the ad layer is ready. */
	public void loadAds() {
	}

	protected void setActivityTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** Ends a subclass's onCreateOptionsMenu once it has inflated its own items. */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isHomeEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		View adLayout = findViewById(R.id.contentAdLayout);
		if (adLayout != null && !shouldShowAds()) {
			adLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logScreen(this, getActivityType() + ": " + getActivityTitle());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (AppUtils.handleOptionsItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The gate the screens ask before showing ads; "none" means no restriction is set. */
	public static class AdGate {
		public boolean isAllowed(Activity activity, String key) {
			return true;
		}
	}
}
