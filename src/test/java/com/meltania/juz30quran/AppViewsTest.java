/*
 * Builds a full Dashboard activity under Robolectric and checks three view behaviours in one test.
 * The now-playing title in music_controls reports focus. The dashboard's RecyclerView loses its
 * adapter once removed from its parent. AspectRatioImageView sizes itself from a ratio of a named
 * ancestor's size. The activity is then taken through pause, stop and destroy.
 */
package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppViewsTest {
	@Test
	public void theAppsViewsBehaveAsDesigned() {
		// setup() runs create, start and resume, so the dashboard's views and its list adapter
		// exist before the checks.
		ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class).setup();
		// the now-playing title always reports focus, so its marquee runs
		View controls = LayoutInflater.from(dashboard.get()).inflate(R.layout.music_controls, null);
		assertTrue(controls.findViewById(R.id.track_title).isFocused());
		// the dashboard's list drops its adapter once it leaves the window
		RecyclerView recycler = (RecyclerView) dashboard.get().findViewById(R.id.recycler);
		assertNotNull(recycler.getAdapter());
		((ViewGroup) recycler.getParent()).removeView(recycler);
		assertNull(recycler.getAdapter());
		// height follows width, bounded by half of a 600 px ancestor: a 200x100 image gets 300x150
		FrameLayout ancestor = new FrameLayout(dashboard.get());
		// The image's parentId attribute finds the ancestor by this id.
		ancestor.setId(R.id.contentAdLayout);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
		AspectRatioImageView image = new AspectRatioImageView(dashboard.get(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "height").addAttribute(R.attr.parentId, "@id/contentAdLayout")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		ancestor.addView(image);
		image.setImageDrawable(new BitmapDrawable(dashboard.get().getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// The offered exact width of 480 px is wider than the bound, so the bound sets the width,
		// and the 2:1 image gets a height of 150.
		image.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertEquals(150, image.getMeasuredHeight());
		// Takes the activity through its remaining lifecycle calls before the test ends.
		dashboard.pause().stop().destroy();
	}
}
