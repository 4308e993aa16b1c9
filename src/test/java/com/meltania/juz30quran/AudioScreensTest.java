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
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private org.robolectric.android.controller.ServiceController<AudioService> serviceController;

	@Before
	public void setUp() {
		// the host's part: every track lasts two seconds, and binding reaches this service
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		serviceController = Robolectric.buildService(AudioService.class).create();
		AudioService created = serviceController.get();
		service = created;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				created.onBind(new Intent("com.meltania.juz30quran.audio.action.START")));
	}

	@After
	public void tearDown() {
		serviceController.destroy();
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

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static RoboMenuItem item(int group, int id) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void repeatAndShuffleCycleAndAreKeptAcrossRestarts() {
		Audio114299 screen = open(Audio114299.class, 7).get();
		View repeat = screen.findViewById(R.id.indicator_repeat);
		repeat.performClick();
		assertEquals("Repeating the current episode", toast());
		repeat.performClick();
		assertEquals("Repeating all episodes", toast());
		repeat.performClick();
		assertEquals("Repeat is off", toast());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", toast());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		// a new screen reads the modes back and hands them to the service with its playlist
		Audio114319 other = open(Audio114319.class, 8).get();
		row((RecyclerView) other.findViewById(R.id.recycler), 0).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		other.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", toast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void contextMenuOffersTheTrackActions() {
		Audio114331 screen = open(Audio114331.class, 9).get();
		final List<Integer> groups = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) groups.add((Integer) args[0]);
					return null;
				});
		screen.onCreateItemContextMenu(menu, 1);
		assertEquals(5, groups.size());
		assertTrue(groups.containsAll(java.util.Arrays.asList(6, 2, 3, 4)));
		groups.clear();
		screen.onCreateItemContextMenu(menu, 5);
		assertEquals(0, groups.size());
		// share the second track
		assertTrue(screen.onContextItemSelected(item(4, 1)));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone 2"));
	}

	@Test
	public void trackInfoShowsTheTrackOrReportsTheFailure() throws Exception {
		ActivityController<Audio114299> controller = open(Audio114299.class, 7);
		Audio114299 screen = controller.get();
		assertTrue(screen.onContextItemSelected(item(6, 1)));
		for (int i = 0; i < 50 && !screen.showingTrackInfo; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(screen.showingTrackInfo);
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertEquals("Tone 2", title.getText().toString());
		// the info survives a rotation
		screen = controller.recreate().get();
		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone 2", screen.trackTitle);
		// an asset that cannot be opened
		screen.pendingItem = new AudioItem("missing.ogg", "Gone", "", AudioItem.TrackType.parse("asset"));
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Could not get the selected item", toast());
	}
}
