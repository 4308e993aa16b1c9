/*
 * Builds the Dashboard activity anew for each test and checks the list of screens named by the
 * activity_000_classes array. The checks cover row titles, AppUtils' fallback to the app label,
 * and what a row tap, the email row or the share menu starts. The last test checks that Glide
 * picks up GlideConfiguration with ARGB_8888 decoding. Rows are reached by measuring and laying
 * out the RecyclerView by hand, since a Robolectric activity is never drawn.
 */
package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * JUnit makes a new test object per test, so this initializer gives every test a freshly
	 * set-up activity.
	 */
	private final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
	private final String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);

	private View row(int index) {
		RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		// A 100000 pixel tall layout makes the RecyclerView create a child for every row, so
		// getChildAt(index) is the row at adapter position index; a short layout would leave later
		// rows such as 24 as null.
		list.layout(0, 0, 480, 100000);
		return list.getChildAt(index);
	}

	@Test
	public void listsEveryScreenWithItsTitle() {
		// 25 entries, so rows run from 0 to 24, and row 24 is the email entry.
		assertEquals(25, classes.length);
		assertEquals("Juz 30 Quran", dashboard.getTitle().toString());
		assertEquals("Page 157303", ((TextView) row(1)).getText().toString());
		assertEquals("Podcast 1586189627", ((TextView) row(23)).getText().toString());
		assertEquals("Email us", ((TextView) row(24)).getText().toString());
		assertEquals(0, dashboard.activityIndex);
	}

	@Test
	public void titleFallsBackToTheAppLabel() {
		assertEquals("Juz 30 Quran", AppUtils.getActivityName(dashboard, -1));
		// -1 and classes.length (25) lie just outside each end of the array, and both fall back to
		// the app label.
		assertEquals("Juz 30 Quran", AppUtils.getActivityName(dashboard, classes.length));
		assertEquals(-1, AppUtils.getActivityIndex(dashboard, "com.meltania.juz30quran.Podcast35851_Episode"));
	}

	@Test
	public void tapStartsThatScreen() {
		// Row 0 is Dashboard's own entry, matching activityIndex 0 above, so the tap starts
		// Dashboard again.
		row(0).performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void emailEntrySendsTheMail() {
		row(24).performClick();
		Intent mail = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:contact@example.com", mail.getDataString());
		assertEquals("Juz 30 Quran", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Salaam,", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareSendsTheApp() {
		ShadowActivity shadow = shadowOf(dashboard);
		assertTrue(shadow.clickMenuItem(R.id.share));
		Intent chooser = shadow.getNextStartedActivity();
		// The started intent is a chooser; the actual send intent travels inside its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.meltania.juz30quran"));
	}

	@Test
	public void glideAppliesTheAppModule() throws Exception {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());
		Glide.get(RuntimeEnvironment.getApplication());
		// decodeFormat is read by reflection from the Glide singleton that Glide.get built just
		// before.
		java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
