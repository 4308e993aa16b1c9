package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ContextMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreens1Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;
	private AudioCacheService cache;
	private final List<String> managerActions = new ArrayList<String>();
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

	// taps the screen's row on the dashboard, starts the screen and runs the playlist manager's work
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
			if (!name.endsWith("_PlaylistManager"))
				continue;
			managerActions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i);
			Service manager = controller.create().startCommand(0, 1).get();
			shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
			shadowOf(Looper.getMainLooper()).idle();
			controller.destroy();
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

	private void listsFeed(Activity screen, int episodes) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(episodes, list.getAdapter().getItemCount());
		assertEquals("Episode 1", text(row(list, 0), R.id.title_text));
		assertEquals("Episode 2", text(row(list, 1), R.id.title_text));
	}

	// taps an episode of Podcast35851 and starts the episode screen that the tap opens
	private Podcast35851_Episode openEpisode(int index) throws Exception {
		Podcast35851 screen = open(Podcast35851.class, 10).get();
		row((RecyclerView) screen.findViewById(R.id.recycler), index).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast35851_Episode.class.getName(), started.getComponent().getClassName());
		Podcast35851_Episode episode = build(Podcast35851_Episode.class, started).get();
		shadowOf(Looper.getMainLooper()).idle();
		return episode;
	}

	private Intent nextAudioCommand(Activity screen) {
		for (Intent i = shadowOf(screen).getNextStartedService(); i != null; i = shadowOf(screen).getNextStartedService()) {
			if (i.getComponent().getClassName().equals(AudioService.class.getName()) && !"com.meltania.juz30quran.audio.action.START".equals(i.getAction()))
				return i;
		}
		return null;
	}

	private static ContextMenu menuOf(Activity screen, int position) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, position);
		return menu;
	}

	private static List<String> contextMenu(Activity screen, int position) throws Exception {
		ContextMenu menu = menuOf(screen, position);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	@Test
	public void listScreensOpenFromDashboardWithTheirFeedsEpisodes() throws Exception {
		listsFeed(open(Podcast35851.class, 10).get(), 2);
		listsFeed(open(Podcast35852.class, 11).get(), 3);
		listsFeed(open(Podcast36412.class, 12).get(), 2);
	}

	@Test
	public void episodeScreenShowsTheTappedEpisodeAndPlaysItThroughTheService() throws Exception {
		Podcast35851_Episode episode = openEpisode(1);
		assertEquals("Episode 2", text(episode.getWindow().getDecorView(), R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		Intent play = nextAudioCommand(episode);
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("Episode 2", audio.getCurrentItem().title);
	}

	@Test
	public void playDownloadsFirstUnlessThePlayModeIsStream() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast35851_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		assertNull(nextAudioCommand(episode));
		String uri = Podcast35851_PlaylistManager.getCurrentPlaylist().getUri(0);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getState(uri));
	}

	@Test
	public void savedPlaylistLoadsOnTheNextStartAndRefreshExpandsAgain() throws Exception {
		open(Podcast36412.class, 12);
		assertEquals("LOAD", managerActions.get(0));
		assertTrue(managerActions.contains("EXPAND"));
		assertEquals(PlaylistStatus.SAVED, Podcast36412_PlaylistManager.getStatus(app));
		managerActions.clear();
		Podcast36412 again = build(Podcast36412.class, null).get();
		runManager(again);
		assertEquals("LOAD", managerActions.get(0));
		assertFalse(managerActions.contains("EXPAND"));
		listsFeed(again, 2);
		shadowOf(again).clickMenuItem(R.id.refresh);
		runManager(again);
		assertTrue(managerActions.contains("EXPAND"));
		listsFeed(again, 2);
	}

	@Test
	public void contextMenuFollowsCacheAndPlaybackState() throws Exception {
		Podcast36412 screen = open(Podcast36412.class, 12).get();
		String uri = Podcast36412_PlaylistManager.getLoadedPlaylist().getUri(0);
		cache.setFlagged(uri, false); // the feeds share their audio files, and the cache map outlives a test
		cache.setState(uri, CacheItem.CacheState.NONE);
		List<String> fresh = contextMenu(screen, 0);
		assertTrue(fresh.toString(), fresh.containsAll(Arrays.asList("Download and play", "Download", "Stream")));
		cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
		assertTrue(contextMenu(screen, 0).contains("Cancel download"));
		cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
		cache.setFlagged(uri, true);
		List<String> downloaded = contextMenu(screen, 0);
		assertTrue(downloaded.containsAll(Arrays.asList("Play", "Delete download")));
		assertFalse(downloaded.contains("Download"));
		ContextMenu menu = menuOf(screen, 0);
		for (int i = 0; i < menu.size(); i++)
			if ("Play".equals(menu.getItem(i).getTitle().toString()))
				screen.onContextItemSelected(menu.getItem(i));
		audio.onStartCommand(nextAudioCommand(screen), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(contextMenu(screen, 0).containsAll(Arrays.asList("Pause", "Stop")));
	}

	@Test
	public void preferencesItemOpensThePlayModeSetting() {
		ActivityController<Podcast36412> list = build(Podcast36412.class, new Intent(app, Podcast36412.class));
		assertTrue(shadowOf(list.get()).clickMenuItem(R.id.preferences));
		Intent started = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
		ActivityController<PodcastPreferences> settings = build(PodcastPreferences.class, started);
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(mode.getEntries()[0], mode.getSummary());
		assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(settings.get()));

		mode.setValue(PlayerMode.DOWNLOAD.name());
		assertEquals(mode.getEntries()[1], mode.getSummary());
		assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings.get()));
	}
}
