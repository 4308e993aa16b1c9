package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;

	@Before
	public void setUp() {
		// the host's part: every track lasts two seconds, and binding reaches this service
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		service = created;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				created.onBind(new Intent(AudioService.ACTION_START)));
	}

	// taps the screen's row on the dashboard and starts the screen it opens
	private <T extends Activity> ActivityController<T> open(Class<T> screen, int dashboardRow) {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		row((RecyclerView) dashboard.findViewById(R.id.recycler), dashboardRow).performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static View row(RecyclerView list, int index) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		list.layout(0, 0, 480, 100000);
		return list.getChildAt(index);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.title_text)).getText().toString();
	}

	// lists the tracks, and a tap on the first hands PLAY for it to the service, which plays it
	private void listsAndPlays(Activity screen, int tracks) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(tracks, list.getAdapter().getItemCount());
		assertEquals("Tone 1", title(row(list, 0)));
		assertEquals("Tone 2", title(row(list, 1)));
		row(list, 0).performClick();
		Intent play = shadowOf(screen).getNextStartedService();
		while (play != null && !AudioService.ACTION_PLAY.equals(play.getAction())) {
			play = shadowOf(screen).getNextStartedService();
		}
		assertNotNull(play);
		assertEquals(0, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Tone 1", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Playing", ((TextView) row(list, 0).findViewById(R.id.current_mark)).getText().toString());
	}

	@Test
	public void audio114299ListsAndPlays() {
		listsAndPlays(open(Audio114299.class, 7).get(), 3);
	}

	@Test
	public void audio114319ListsAndPlays() {
		listsAndPlays(open(Audio114319.class, 8).get(), 3);
	}

	@Test
	public void audio114331ListsAndPlays() {
		listsAndPlays(open(Audio114331.class, 9).get(), 2);
	}
}
