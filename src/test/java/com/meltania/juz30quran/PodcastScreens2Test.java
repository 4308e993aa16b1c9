package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Podcast36539..Podcast36542 and their episode screens, opened from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens2Test {
	private static final String[] SCREENS = { "Podcast36539", "Podcast36540", "Podcast36541", "Podcast36542" };
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
	private AudioService audio;
	private AudioCacheService cache;
	private final List<String> started = new ArrayList<>();
	private int startId;

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubFeedServer.start();
		// the host's part: the episodes last two seconds, and the screens bind to the two services
		for (int i = 1; i <= 3; i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubFeedServer.BASE_URL + "audio/episode" + i + ".ogg"),
					new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind("com.meltania.juz30quran.audio.action.START", audio);
		bind("com.meltania.juz30quran.AudioCache.action.START", cache);
	}

	/** Leaves no cache records, receivers or playing service to the test classes that follow. */
	@After
	public void tearDown() {
		audio.onDestroy();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	private void bind(String action, Service service) {
		Intent intent = new Intent(action, null, app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** Runs the services the app starts, as Android would, until done. */
	@SuppressWarnings("unchecked")
	private void runUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				started.add(intent.getAction());
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				if (type == AudioService.class) audio.onStartCommand(intent, 0, ++startId);
				else if (type == AudioCacheService.class) cache.onStartCommand(intent, 0, ++startId);
				else {
					if (!running.containsKey(type)) running.put(type, Robolectric.buildService(type).create());
					running.get(type).withIntent(intent).startCommand(0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(done.call());
	}

	/** Taps the screen's row on the dashboard and builds the activity that the tap starts. */
	private ActivityController<? extends Activity> open(String screen) throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		List<String> classes = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes));
		layout((RecyclerView) dashboard.findViewById(R.id.recycler)).getChildAt(classes.indexOf(screen)).performClick();
		return start(shadowOf(dashboard).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static RecyclerView layout(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		list.layout(0, 0, 480, 100000);
		return list;
	}

	private static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static int episodes(Activity screen) {
		RecyclerView.Adapter<?> adapter = list(screen).getAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/** Opens the screen and waits until its feed's episodes are listed. */
	private Activity openWithEpisodes(String screen) throws Exception {
		return openWithEpisodes(open(screen), screen);
	}

	private Activity openWithEpisodes(ActivityController<? extends Activity> controller, String screen) throws Exception {
		String feed = new String(Files.readAllBytes(Paths.get("stubs/www/feeds/" + screen + ".xml")), "UTF-8");
		final int count = feed.split("<item>").length - 1;
		StubFeedServer.start(); // binds the port if the process that served it has ended
		final Activity activity = controller.get();
		runUntil(() -> episodes(activity) == count);
		return activity;
	}

	@Test
	public void listScreensOpenFromTheDashboardWithTheirFeedsEpisodes() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = openWithEpisodes(screen);
			assertEquals(screen, activity.getClass().getSimpleName());
			assertEquals("Episode 1", ((PlaylistAdapter2) list(activity).getAdapter()).getItem(0).title);
		}
	}

	@Test
	public void tapOnAnEpisodeOpensItsScreenWhichPlaysIt() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = openWithEpisodes(screen);
			layout(list(activity)).getChildAt(1).performClick();
			final Activity episode = start(shadowOf(activity).getNextStartedActivity()).get();
			assertEquals(screen + "_Episode", episode.getClass().getSimpleName());
			assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Placeholder episode 2: a short tone.",
					((TextView) episode.findViewById(R.id.description_text)).getText().toString());
			started.clear();
			episode.findViewById(R.id.buttons).performClick();
			runUntil(() -> audio.getPlaybackState() == AudioService.PlaybackState.Playing);
			assertEquals("Episode 2", audio.getCurrentItem().title);
		}
	}

	@Test
	public void theListIsSavedLoadedOnTheNextStartAndKeptOverARotation() throws Exception {
		for (String screen : SCREENS) {
			openWithEpisodes(screen);
			started.clear();
			ActivityController<? extends Activity> next = open(screen);
			openWithEpisodes(next, screen);
			assertTrue(started.contains("com.meltania.juz30quran." + screen + ".PlaylistManager.action.LOAD"));
			assertFalse(started.contains("com.meltania.juz30quran." + screen + ".PlaylistManager.action.EXPAND"));
			openWithEpisodes(next.recreate(), screen);
		}
	}

	@Test
	public void inDownloadModePlayDownloadsTheEpisodeFirst() throws Exception {
		android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("DEFAULT_PLAY_MODE", PlayerMode.DOWNLOAD.name()).commit();
		for (String screen : SCREENS) {
			Activity activity = openWithEpisodes(screen);
			layout(list(activity)).getChildAt(0).performClick();
			Activity episode = start(shadowOf(activity).getNextStartedActivity()).get();
			started.clear();
			episode.findViewById(R.id.buttons).performClick();
			final String uri = StubFeedServer.BASE_URL + "audio/episode1.ogg";
			runUntil(() -> cache.isCached(uri));
			assertFalse(screen, started.contains(AudioService.ACTION_PLAY));
			cache.deleteFile(uri); // the next screen lists the same episodes
			runUntil(() -> !cache.isCached(uri));
		}
	}
}
