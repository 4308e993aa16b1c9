/*
 * Builds the app's launcher screen under Robolectric and prints the dashboard's title and each
 * row's text; it asserts nothing, so it is a runnable start, not a check.
 */
package com.meltania.juz30quran;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: builds the launcher under Robolectric and prints what the dashboard shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		// The dashboard's feeds are served by the local stub server, which must be up first.
		StubFeedServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.meltania.juz30quran");
		Class<? extends DashboardActivity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(DashboardActivity.class);
		DashboardActivity dashboard = Robolectric.buildActivity(launcher, launch).setup().get();
		RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// Measuring and laying out the list makes it create its row views; without this
		// getChildCount would be zero.
		list.measure(0, 0);
		list.layout(0, 0, 480, 10000);
		System.out.println("== " + dashboard.getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
		}
	}
}
