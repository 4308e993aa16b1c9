package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreens4Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;
	private AudioCacheService cache;
	private final List<Intent> audioCommands = new ArrayList<Intent>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void setUp() throws Exception {
		StubFeedServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the host's part: every episode lasts two seconds, and binding reaches these services
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = start(Robolectric.buildService(AudioService.class));
		ComponentName audioName = new ComponentName(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.meltania.juz30quran.audio.action.START").setComponent(audioName), audioName, audio.onBind(null));
		cache = start(Robolectric.buildService(AudioCacheService.class));
		ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.meltania.juz30quran.AudioCache.action.START").setComponent(cacheName), cacheName,
				cache.onBind(null));
	}

	private <S extends Service> S start(ServiceController<S> service) {
		services.add(service);
		return service.create().get();
	}

	// the app's receivers stay registered with the process-wide LocalBroadcastManager until their owners stop
	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		for (ServiceController<?> service : services)
			service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller;
	}

	// taps the screen's row on the dashboard, starts the screen and runs its playlist manager's work
	private <T extends Activity> ActivityController<T> open(Class<T> screen, int dashboardRow) throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		row((RecyclerView) dashboard.findViewById(R.id.recycler), dashboardRow).performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<T> controller = build(screen, started);
		runManager(controller.get());
		return controller;
	}

	// runs each request the screen hands its playlist manager, as the system would
	private void runManager(Activity screen) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i = shadowOf(screen).getNextStartedService(); i != null; i = shadowOf(screen).getNextStartedService()) {
			String name = i.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()) && !"com.meltania.juz30quran.audio.action.START".equals(i.getAction()))
				audioCommands.add(i);
			if (!name.endsWith("_PlaylistManager"))
				continue;
			Service manager = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create()
					.startCommand(0, 1).get();
			shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static View row(RecyclerView list, int index) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		list.layout(0, 0, 480, 100000);
		return list.getChildAt(index);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void listsFeed(Activity screen, int episodes) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(episodes, list.getAdapter().getItemCount());
		assertEquals("Episode 1", text(row(list, 0), R.id.title_text));
		assertEquals("Episode 2", text(row(list, 1), R.id.title_text));
	}

	// taps an episode of the list screen and starts the episode screen that the tap opens
	private <E extends Activity> E openEpisode(Class<? extends Activity> screen, int dashboardRow, Class<E> episodeScreen,
			int index) throws Exception {
		Activity list = open(screen, dashboardRow).get();
		row((RecyclerView) list.findViewById(R.id.recycler), index).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(episodeScreen.getName(), started.getComponent().getClassName());
		E episode = build(episodeScreen, started).get();
		shadowOf(Looper.getMainLooper()).idle();
		return episode;
	}

	private static Intent nextAudioCommand(Activity screen) {
		for (Intent i = shadowOf(screen).getNextStartedService(); i != null; i = shadowOf(screen).getNextStartedService()) {
			if (i.getComponent().getClassName().equals(AudioService.class.getName()) && !"com.meltania.juz30quran.audio.action.START".equals(i.getAction()))
				return i;
		}
		return null;
	}

	// the episode screen shows the tapped episode and its play button starts it through the service
	private void playsTheTappedEpisode(Activity episode, String title) {
		assertEquals(title, text(episode.getWindow().getDecorView(), R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		Intent play = nextAudioCommand(episode);
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals(title, audio.getCurrentItem().title);
	}

	@Test
	public void podcast37684OpensFromDashboardWithItsFeedsEpisodes() throws Exception {
		listsFeed(open(Podcast37684.class, 21).get(), 3);
	}

	@Test
	public void podcast38523OpensFromDashboardWithItsFeedsEpisodes() throws Exception {
		listsFeed(open(Podcast38523.class, 22).get(), 2);
	}

	@Test
	public void podcast1586OpensFromDashboardWithItsFeedsEpisodes() throws Exception {
		listsFeed(open(Podcast_1586189627_e1dc835210.class, 23).get(), 3);
	}

	@Test
	public void podcast37684EpisodeShowsTheTappedEpisodeAndPlaysIt() throws Exception {
		playsTheTappedEpisode(openEpisode(Podcast37684.class, 21, Podcast37684_Episode.class, 1), "Episode 2");
	}

	@Test
	public void podcast38523EpisodeShowsTheTappedEpisodeAndPlaysIt() throws Exception {
		playsTheTappedEpisode(openEpisode(Podcast38523.class, 22, Podcast38523_Episode.class, 1), "Episode 2");
	}

	@Test
	public void podcast1586EpisodeShowsTheTappedEpisodeAndPlaysIt() throws Exception {
		playsTheTappedEpisode(openEpisode(Podcast_1586189627_e1dc835210.class, 23,
				Podcast_1586189627_e1dc835210_Episode.class, 1), "Episode 2");
	}

	@Test
	public void episodeScreensDownloadFirstUnlessThePlayModeIsStream() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Activity episode = openEpisode(Podcast37684.class, 21, Podcast37684_Episode.class, 0);
		queuesInsteadOfPlaying(episode, Podcast37684_PlaylistManager.getCurrentPlaylist().getUri(0));
		episode = openEpisode(Podcast38523.class, 22, Podcast38523_Episode.class, 0);
		queuesInsteadOfPlaying(episode, Podcast38523_PlaylistManager.getCurrentPlaylist().getUri(0));
		episode = openEpisode(Podcast_1586189627_e1dc835210.class, 23, Podcast_1586189627_e1dc835210_Episode.class, 0);
		queuesInsteadOfPlaying(episode, Podcast_1586189627_e1dc835210_PlaylistManager.getCurrentPlaylist().getUri(0));
	}

	private void queuesInsteadOfPlaying(Activity episode, String uri) {
		episode.findViewById(R.id.play).performClick();
		assertNull(nextAudioCommand(episode));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getState(uri));
	}

	@Test
	public void aTrackNamedByTheLaunchIntentPlaysOnceTheListArrives() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(Podcast37684.class, Podcast38523.class,
				Podcast_1586189627_e1dc835210.class)) {
			audioCommands.clear();
			runManager(build(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 1)).get());
			assertEquals(screen.getName(), 1, audioCommands.size());
			assertEquals(AudioService.ACTION_PLAY, audioCommands.get(0).getAction());
			assertEquals(1, audioCommands.get(0).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 50 && !condition.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private static RoboMenuItem item(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void trackInfoShowsTheEpisodeAndSurvivesARotation() throws Exception {
		ActivityController<Podcast38523> list38523 = open(Podcast38523.class, 22);
		assertTrue(list38523.get().onContextItemSelected(item(6, 1)));
		waitFor(() -> list38523.get().trackInfoShowing);
		assertEquals("Episode 2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		assertTrue(list38523.recreate().get().trackInfoShowing);
		ActivityController<Podcast37684> list37684 = open(Podcast37684.class, 21);
		assertTrue(list37684.get().onContextItemSelected(item(6, 2)));
		waitFor(() -> list37684.get().showingTrackInfo);
		assertEquals("Episode 3", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		assertTrue(list37684.recreate().get().showingTrackInfo);
		assertEquals("Episode 3", list37684.get().trackInfoTitle);
	}
}
