/*
 * Opens four podcast screens by tapping their dashboard rows and checks them against the stub feed
 * server with real asynchronous loading. Because service intents are only queued under
 * Robolectric, runUntil acts as the dispatcher. It drains every started service intent, routes
 * audio and cache commands to the harness's services and any other service to a controller built
 * once and reused, and records each action in started. It then idles the main looper and sleeps
 * briefly until a condition holds. Tests clear started before the step whose services they
 * inspect.
 */
package com.meltania.juz30quran;

import static com.meltania.juz30quran.ScreenHarness.row;
import static com.meltania.juz30quran.ScreenHarness.shareText;
import static com.meltania.juz30quran.ScreenHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Podcast36539..Podcast36542 and their episode screens, opened from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens2Test {
	private static final String[] SCREENS = { "Podcast36539", "Podcast36540", "Podcast36541", "Podcast36542" };
	/** Leaves no cache records, receivers or playing service to the tests that follow. */
	@Rule
	public final ScreenHarness h = new ScreenHarness(true);
	/**
	 * Controllers for services other than audio and cache, keyed by class, created on first use
	 * and kept for the rest of the test so later commands reach the same instance.
	 */
	private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
	/**
	 * Actions of all service intents dispatched by runUntil, in start order.
	 */
	private final List<String> started = new ArrayList<>();
	/**
	 * Incremented before every delivered command, so each command gets a new start id.
	 */
	private int startId;

	/** Runs the services the app starts, as Android would, until done. */
	@SuppressWarnings("unchecked")
	private void runUntil(Callable<Boolean> done) throws Exception {
		// At most 1000 rounds of dispatch, idle and a 5 ms sleep, so a condition that never holds
		// fails the final assertion instead of hanging; the sleep lets background loading progress
		// between rounds.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			for (Intent intent; (intent = shadowOf(h.app).getNextStartedService()) != null; ) {
				started.add(intent.getAction());
				// The intent must name its service class explicitly, as the class is resolved from
				// its component.
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				if (type == AudioService.class) h.audio.onStartCommand(intent, 0, ++startId);
				else if (type == AudioCacheService.class) h.cache.onStartCommand(intent, 0, ++startId);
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
	private ActivityController<? extends Activity> open(String screen) {
		// The dashboard row index is the screen's position in the class-name array; a name missing
		// from it gives -1.
		List<String> classes = Arrays.asList(h.app.getResources().getStringArray(R.array.activity_000_classes));
		return h.start(tap(classes.indexOf(screen)));
	}

	private static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static int episodes(Activity screen) {
		RecyclerView.Adapter<?> adapter = list(screen).getAdapter();
		// Returns 0 until the list has an adapter, so polling works before the feed has loaded.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/** Opens the screen and waits until its feed's episodes are listed. */
	private Activity openWithEpisodes(String screen) throws Exception {
		return openWithEpisodes(open(screen), screen);
	}

	private Activity openWithEpisodes(ActivityController<? extends Activity> controller, String screen) throws Exception {
		String feed = new String(Files.readAllBytes(Paths.get("stubs/www/feeds/" + screen + ".xml")), "UTF-8");
		// Counting opening item tags gives the episode count: a feed with three item elements
		// splits into four pieces, giving 3.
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
			// Row 0 of each feed is titled Episode 1, and row 1's share text carries the publish
			// date.
			assertEquals("Episode 1", ((PlaylistAdapter2) list(activity).getAdapter()).getItem(0).title);
			assertTrue(screen, shareText(activity, 1).contains("Apr 7, 2020"));
		}
	}

	@Test
	public void tapOnAnEpisodeOpensItsScreenWhichPlaysIt() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = openWithEpisodes(screen);
			// Tapping row 1 must open the screen's own episode class on the second episode.
			row(list(activity), 1).performClick();
			final Activity episode = h.start(shadowOf(activity).getNextStartedActivity()).get();
			assertEquals(screen + "_Episode", episode.getClass().getSimpleName());
			assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Placeholder episode 2: a short tone.",
					((TextView) episode.findViewById(R.id.description_text)).getText().toString());
			started.clear();
			// The play control on these screens is the buttons view; its click only starts
			// services, so runUntil runs them until the audio service reports Playing.
			episode.findViewById(R.id.buttons).performClick();
			runUntil(() -> h.audio.getPlaybackState() == AudioService.PlaybackState.Playing);
			assertEquals("Episode 2", h.audio.getCurrentItem().title);
			assertTrue(screen, h.offersDelete(episode, h.audio.getCurrentItem().uri));
		}
	}

	@Test
	public void theListIsSavedLoadedOnTheNextStartAndKeptOverARotation() throws Exception {
		for (String screen : SCREENS) {
			openWithEpisodes(screen);
			// Cleared so only the second start's service actions are checked: it must load the
			// saved list and must not expand it.
			started.clear();
			ActivityController<? extends Activity> next = open(screen);
			openWithEpisodes(next, screen);
			assertTrue(started.contains("com.meltania.juz30quran." + screen + ".PlaylistManager.action.LOAD"));
			assertFalse(started.contains("com.meltania.juz30quran." + screen + ".PlaylistManager.action.EXPAND"));
			// recreate rebuilds the same screen as a rotation would, and the list must reach the
			// full count again.
			openWithEpisodes(next.recreate(), screen);
		}
	}

	@Test
	public void inDownloadModePlayDownloadsTheEpisodeFirst() throws Exception {
		android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(h.app).edit()
				.putString("DEFAULT_PLAY_MODE", PlayerMode.DOWNLOAD.name()).commit();
		for (String screen : SCREENS) {
			Activity activity = openWithEpisodes(screen);
			row(list(activity), 0).performClick();
			Activity episode = h.start(shadowOf(activity).getNextStartedActivity()).get();
			started.clear();
			episode.findViewById(R.id.buttons).performClick();
			// Row 0 is the first episode, whose audio file is served under this path by the stub
			// server.
			final String uri = StubFeedServer.BASE_URL + "audio/episode1.ogg";
			runUntil(() -> h.cache.isCached(uri));
			// The file gets cached through the cache service while no play command is dispatched.
			assertFalse(screen, started.contains(AudioService.ACTION_PLAY));
			h.cache.deleteFile(uri); // the next screen lists the same episodes
			// Waits for the deletion to take effect before the next screen is opened.
			runUntil(() -> !h.cache.isCached(uri));
		}
	}
}
