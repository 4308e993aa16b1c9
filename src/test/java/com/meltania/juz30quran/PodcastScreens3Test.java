package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The podcast screens Podcast36543..Podcast36546 and their episode screens, started from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens3Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;
	private AudioCacheService cache;
	private final List<String> managerRequests = new ArrayList<>(); // the actions the managers were asked for

	@Before
	public void setUp() throws Exception {
		// a new process: no receivers or cache of earlier tests
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		StubFeedServer.start();
		// the host's part: every episode lasts two seconds, and binding reaches the two services
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent("com.meltania.juz30quran.audio.action.START")));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent cacheStart = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));
	}

	// taps the screen's row on the dashboard, starts the screen and runs the playlist manager it asks for
	private <T extends Activity> ActivityController<T> open(Class<T> screen, int dashboardRow) {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		row((RecyclerView) dashboard.findViewById(R.id.recycler), dashboardRow).performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
		runManagers();
		return controller;
	}

	// runs each request the screens sent to a playlist manager, as the system would, until none is left
	private void runManagers() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
			if (!name.endsWith("_PlaylistManager")) continue;
			managerRequests.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> manager = (Class<? extends Service>) Class.forName(name);
				Service service = Robolectric.buildService(manager, next).create().startCommand(0, 1).get();
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static View row(RecyclerView list, int index) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		list.layout(0, 0, 480, 100000);
		return list.getChildAt(index);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.title_text)).getText().toString();
	}

	// the feed's episodes are listed
	private static void listsEpisodes(Activity screen, int episodes) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());
		assertEquals(episodes, list.getAdapter().getItemCount());
		assertEquals("Episode 1", title(row(list, 0)));
		assertEquals("Episode " + episodes, title(row(list, episodes - 1)));
	}

	@Test
	public void podcast36543ListsItsFeed() {
		listsEpisodes(open(Podcast36543.class, 17).get(), 3);
	}

	@Test
	public void podcast36544ListsItsFeed() {
		listsEpisodes(open(Podcast36544.class, 18).get(), 2);
	}

	@Test
	public void podcast36545ListsItsFeed() {
		listsEpisodes(open(Podcast36545.class, 19).get(), 3);
	}

	@Test
	public void podcast36546ListsItsFeed() {
		listsEpisodes(open(Podcast36546.class, 20).get(), 2);
	}

	// a tap on the second episode opens the episode screen on it; its play button plays it through the service
	private void opensAndPlaysSecond(Activity list) {
		row((RecyclerView) list.findViewById(R.id.recycler), 1).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(list.getClass().getName() + "_Episode", started.getComponent().getClassName());
		Activity episode = Robolectric.buildActivity(episodeClass(list), started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Placeholder episode 2: a short tone.",
				((TextView) episode.findViewById(R.id.description_text)).getText().toString());
		episode.findViewById(R.id.play).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		while (play != null && !AudioService.ACTION_PLAY.equals(play.getAction())) play = shadowOf(app).getNextStartedService();
		assertNotNull(play);
		audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("Episode 2", audio.getCurrentItem().title);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> episodeClass(Activity list) {
		try {
			return (Class<? extends Activity>) Class.forName(list.getClass().getName() + "_Episode");
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void podcast36543EpisodeOpensAndPlays() {
		opensAndPlaysSecond(open(Podcast36543.class, 17).get());
	}

	@Test
	public void podcast36544EpisodeOpensAndPlays() {
		opensAndPlaysSecond(open(Podcast36544.class, 18).get());
	}

	@Test
	public void podcast36545EpisodeOpensAndPlays() {
		opensAndPlaysSecond(open(Podcast36545.class, 19).get());
	}

	@Test
	public void podcast36546EpisodeOpensAndPlays() {
		opensAndPlaysSecond(open(Podcast36546.class, 20).get());
	}

	@Test
	public void aSavedPlaylistIsLoadedAgainAndRefreshExpandsIt() {
		open(Podcast36544.class, 18).get().finish();
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerRequests);
		managerRequests.clear();
		// the saved file is fresh: loaded, not expanded again
		Podcast36544 again = open(Podcast36544.class, 18).get();
		assertEquals("LOAD", managerRequests.get(0));
		assertFalse(managerRequests.contains("EXPAND"));
		listsEpisodes(again, 2);
		assertTrue(shadowOf(again).clickMenuItem(R.id.refresh));
		runManagers();
		assertTrue(managerRequests.contains("EXPAND"));
		listsEpisodes(again, 2);
	}

	// the groups of the row's context menu: 11 download and play, 12 download, 14 stream, 15 play,
	// 16 pause, 17 stop, 18 rewind, 4 share
	private static List<Integer> menuGroups(PlaylistAdapter.ContextMenuListener screen, int position) {
		final List<Integer> groups = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(PodcastScreens3Test.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) groups.add((Integer) args[0]);
					return null;
				});
		screen.onCreateItemContextMenu(menu, position);
		return groups;
	}

	@Test
	public void contextMenuFollowsCacheAndPlaybackState() {
		Podcast36546 screen = open(Podcast36546.class, 20).get();
		assertEquals(Arrays.asList(11, 12, 14, 4), menuGroups(screen, 0));
		RoboMenuItem stream = new RoboMenuItem(0);
		stream.setGroupId(14);
		screen.onContextItemSelected(stream);
		Intent play = shadowOf(app).getNextStartedService();
		while (!AudioService.ACTION_PLAY.equals(play.getAction())) play = shadowOf(app).getNextStartedService();
		audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> playing = menuGroups(screen, 0);
		assertTrue(playing.toString(), playing.containsAll(Arrays.asList(16, 17)));
		assertEquals(Arrays.asList(11, 12, 14, 4), menuGroups(screen, 1));
	}

	@Test
	public void downloadModeDownloadsBeforePlaying() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast36545 list = open(Podcast36545.class, 19).get();
		row((RecyclerView) list.findViewById(R.id.recycler), 0).performClick();
		Activity episode = Robolectric.buildActivity(Podcast36545_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();
		episode.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String uri = StubFeedServer.BASE_URL + "audio/episode1.ogg";
		List<String> started = new ArrayList<>();
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) started.add(i.getAction());
		assertFalse(started.toString(), started.contains(AudioService.ACTION_PLAY));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getState(uri));
	}
}
