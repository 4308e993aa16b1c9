/*
 * Exercises the per-screen playlist manager services and the Playlist class. run starts one
 * manager with a request the way the program does, drains the manager's worker looper and then the
 * main looper, and returns the last prefixed broadcast gathered in broadcasts. callStatic finds a
 * manager's static current-playlist getter or setter by signature, so generated classes named only
 * by string can be driven. StubFeedServer.start runs before each test, and episodes parsed from
 * the feed point under its BASE_URL. The tests cover expand, save and load for every screen, feed
 * parsing, staleness and errors, and how advance, previous, repeat and shuffle walk the play
 * order.
 */
package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Seventeen screens; each has a class named screen plus _PlaylistManager and resource arrays
	 * named screen plus _track_files, _track_titles, _track_descriptions and _track_types.
	 */
	private static final String[] SCREENS = { "Audio114299", "Audio114319", "Audio114331", "Podcast35851",
			"Podcast35852", "Podcast36412", "Podcast36539", "Podcast36540", "Podcast36541", "Podcast36542",
			"Podcast36543", "Podcast36544", "Podcast36545", "Podcast36546", "Podcast37684", "Podcast38523",
			"Podcast_1586189627_e1dc835210" };
	/**
	 * Extra keys share one prefix for all screens, while actions and broadcasts carry the screen
	 * name through prefix(screen).
	 */
	private static final String EXTRA = "com.meltania.juz30quran.PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	/** Podcast38523's manager, whose feed entry points at a port where nothing listens. */
	public static class OfflineManager extends Podcast38523_PlaylistManager {
		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			// Same assets, metrics and configuration as the real resources, so only the one
			// overridden array differs.
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Port 1 makes the feed download fail on connect, while the titles,
					// descriptions and types still come from the real resources.
					return id == R.array.Podcast38523_track_files ? new String[] { "http://localhost:1/feed.xml" }
							: super.getStringArray(id);
				}
			};
		}
	}

	@Before
	public void startFeeds() throws Exception {
		StubFeedServer.start();
	}

	private String prefix(String screen) {
		return "com.meltania.juz30quran." + screen + ".PlaylistManager.";
	}

	/** Runs one request through the manager service as the program starts it; returns its last broadcast. */
	private Intent run(Class<? extends Service> manager, String screen, Intent intent) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "LOADED", "NOT_LOADED", "EXPANDED", "SAVED" }) {
			filter.addAction(prefix(screen) + "broadcast.PLAYLIST_" + name);
		}
		filter.addAction(prefix(screen) + "broadcast.ERROR");
		// An IntentFilter match fails when the intent carries a category the filter lacks, so
		// DEFAULT is added in case the manager's broadcasts carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				broadcasts.add(i);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Cleared after registering so the list holds only this run's broadcasts, which callers
		// read by position.
		broadcasts.clear();
		Service service = Robolectric.buildService(manager, intent).create().startCommand(0, 1).get();
		// IntentService handles requests on its own looper held in mServiceLooper; idling it runs
		// onHandleIntent, and the main looper idle after it delivers the resulting local
		// broadcasts.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistered so a later run for another screen does not also collect into this list;
		// null is returned when nothing was broadcast.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private static Object callStatic(Class<?> manager, Class<?> returns, Object... args) throws Exception {
		for (Method m : manager.getDeclaredMethods()) {
			if (m.getReturnType() == returns && Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == args.length
					&& (args.length == 0 || m.getParameterTypes()[0] == Playlist.class)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new AssertionError(manager + " has no current playlist slot");
	}

	private Intent expandIntent(Class<?> manager, String screen, String playlistId) throws Exception {
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(context);
		base.playlistId = playlistId;
		// Seeds the manager's current slot with an empty playlist carrying only playlistId before
		// the expand request is built.
		callStatic(manager, void.class, base.build());
		Intent intent = new Intent(prefix(screen) + "action.EXPAND", null, context, manager);
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		// getIdentifier looks each array up by the screen's name and returns 0 when no such array
		// exists.
		intent.putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(screen + "_track_files", "array", pkg));
		intent.putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(screen + "_track_titles", "array", pkg));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(screen + "_track_descriptions", "array", pkg));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(screen + "_track_types", "array", pkg));
		intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		// Saving after expanding is what makes the manager send PLAYLIST_SAVED after
		// PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	@Test
	public void loadOfMissingFileIsNotFound() {
		Intent result = run(Podcast38523_PlaylistManager.class, "Podcast38523",
				Podcast38523_PlaylistManager.createLoadIntent(context, "Podcast38523_playlist.json"));
		// Nothing in this test has saved that file, so the load ends in NOT_LOADED with status
		// NOT_FOUND.
		assertEquals(prefix("Podcast38523") + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
		// Every data source, whatever its URL, gets 2000 ms media so the service can prepare any
		// track an expanded playlist holds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		for (String screen : SCREENS) {
			Class<? extends Service> manager = Class.forName("com.meltania.juz30quran." + screen + "_PlaylistManager")
					.asSubclass(Service.class);
			String id = screen + "/playlist";
			// a play of the second track waits for the playlist, which only the expanded one holds
			Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
			play.putExtra(AudioService.EXTRA_PLAYLIST_ID, id);
			play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
			play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
					PendingIntent.getService(context, 0, new Intent(context, manager), 0));
			audio.onStartCommand(play, 0, 1);
			run(manager, screen, expandIntent(manager, screen, id));
			assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
			// Expanded is broadcast first and saved second, and the list was cleared at the start
			// of run.
			assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
			Playlist expanded = (Playlist) callStatic(manager, Playlist.class);
			// More than one track, so the waiting play's index 1 exists.
			assertEquals(screen, true, expanded.size() > 1);
			assertEquals(screen, expanded, audio.getPlaylist());
			// Emptying the slot means the playlist checked below can only have come from the saved
			// JSON file.
			callStatic(manager, void.class, (Playlist) null);
			Intent load = new Intent(prefix(screen) + "action.LOAD", null, context, manager);
			load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
			assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_LOADED", run(manager, screen, load).getAction());
			Playlist loaded = (Playlist) callStatic(manager, Playlist.class);
			assertEquals(screen, id, loaded.id);
			assertEquals(true, loaded.isEqualTo(expanded));
		}
	}

	@Test
	public void podcastFeedBecomesEpisodesThatSurviveReloadUntilStale() throws Exception {
		Intent expand = expandIntent(Podcast38523_PlaylistManager.class, "Podcast38523", "Podcast38523/podcast_playlist_26");
		run(Podcast38523_PlaylistManager.class, "Podcast38523", expand);
		Playlist expanded = Podcast38523_PlaylistManager.getCurrentPlaylist();
		// The feed yields two episodes plus the channel's title and image; classNameHint is set to
		// the screen name.
		assertEquals(2, expanded.size());
		assertEquals("Podcast38523 feed", expanded.title);
		assertEquals("http://localhost:18741/cover.png", expanded.imageUrl);
		assertEquals("Podcast38523", expanded.classNameHint);
		AudioItem second = expanded.getItem(1);
		assertEquals(StubFeedServer.BASE_URL + "audio/episode2.ogg", second.uri);
		assertEquals("Episode 2", second.title);
		assertEquals(1, second.duration);
		assertEquals("Placeholder host", second.artist);
		assertEquals(1586246400000L, DateParser.parse(second.date).getTime());
		// a date is read whole: an RFC 822 date without weekday and seconds is not the year 12
		assertEquals(1586709900000L, DateParser.parse(expanded.getItem(0).date).getTime());
		// A day, month and year with no time is rejected with null, while a bare year string still
		// parses.
		assertEquals(null, DateParser.parse("07 Apr 2020"));
		assertEquals("2019", new java.text.SimpleDateFormat("yyyy").format(DateParser.parse("2019")));
		assertEquals(true, second.isRemote());

		Podcast38523_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(prefix("Podcast38523") + "broadcast.PLAYLIST_LOADED", run(Podcast38523_PlaylistManager.class,
				"Podcast38523", Podcast38523_PlaylistManager.createLoadIntent(context, "Podcast38523_playlist.json"))
				.getAction());
		AudioItem reloaded = Podcast38523_PlaylistManager.getCurrentPlaylist().getItem(1);
		// Compared as one concatenated string: the saved JSON must bring back the episode's uri,
		// title, date, duration, artist and type.
		assertEquals(second.uri + second.title + second.date + second.duration + second.artist + second.type,
				reloaded.uri + reloaded.title + reloaded.date + reloaded.duration + reloaded.artist + reloaded.type);

		// Five milliseconds make the saved file older than the 1 ms maximum age below, so the load
		// reports STALE.
		Thread.sleep(5);
		Intent load = Podcast38523_PlaylistManager.createLoadIntent(context, "Podcast38523_playlist.json");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		Intent result = run(Podcast38523_PlaylistManager.class, "Podcast38523", load);
		assertEquals(prefix("Podcast38523") + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void unreachableFeedIsErrorExpanding() throws Exception {
		Intent result = run(OfflineManager.class, "Podcast38523",
				expandIntent(OfflineManager.class.getSuperclass(), "Podcast38523", "Podcast38523/podcast_playlist_26")
						.setClass(context, OfflineManager.class));
		assertEquals(prefix("Podcast38523") + "broadcast.ERROR", result.getAction());
		assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
		// After the failure the slot still holds the empty playlist that expandIntent seeded.
		assertEquals(0, Podcast38523_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void advancePreviousRepeatAndShuffleFollowThePlayOrder() {
		assertEquals(true, Playlist.isExpandable(context, R.array.Podcast36412_track_types, R.array.Podcast36412_track_files));
		// Podcast arrays are expandable and audio arrays are not.
		assertEquals(false, Playlist.isExpandable(context, R.array.Audio114299_track_types, R.array.Audio114299_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).addTracks(context,
				R.array.Audio114299_track_files, R.array.Audio114299_track_titles,
				R.array.Audio114299_track_descriptions, R.array.Audio114299_track_types);
		expander.playlistId = "Audio114299/playlist_23";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Playlist p = expander.build();
		// The first audio track is a packaged asset, not a remote file.
		assertEquals(true, p.getItem(0).isAsset() && !p.getItem(0).isRemote());
		Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, ended = Playlist.AdvanceReason.AUTOMATIC;
		// Trace: a fresh playlist's manual advance gives 0; at index 2 with repeat off a manual
		// advance stays on 2, while the automatic one at the end gives -1.
		assertEquals(0, p.advance(manual));
		p.setCurrentIndex(2);
		assertEquals(2, p.advance(manual));
		assertEquals(-1, p.advance(ended));
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, p.advance(ended));
		// ALL_TRACKS wraps both ways: the automatic advance from 2 gives 0, and previous from 0
		// gives 2.
		assertEquals(2, p.previous());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, p.advance(ended));
		// ONE_TRACK repeats only the automatic advance; previous still steps from 2 to 1.
		assertEquals(1, p.previous());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.expandMode = Playlist.ExpandMode.MANUAL;
		// With expandMode MANUAL, even ALL_TRACKS gives -1 for an automatic advance.
		assertEquals(-1, p.advance(ended));

		p.setCurrentIndex(1);
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		int second = p.advance(manual), third = p.advance(manual);
		// After shuffling from index 1, two manual advances visit the other two indexes, so the
		// three sum to 0 + 1 + 2 = 3.
		assertEquals(3, 1 + second + third);
		assertEquals(second, p.previous());
		assertEquals(1, p.previous());
		// Previous walks back through the shuffled order and stays on 1 once it reaches the first
		// item played.
		assertEquals(1, p.previous());
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		p.setCurrentIndex(0);
		assertEquals(1, p.advance(manual));
		assertEquals(2, p.advance(manual));
		assertEquals(1, p.previous());
		assertEquals(0, p.previous());
		p.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Back in AUTOMATIC mode with repeat off, the automatic advance moves from 0 to 1 in index
		// order.
		assertEquals(1, p.advance(ended));
		Playlist sequential = expander.build();
		// After the shuffle above, p holds the same tracks as a fresh build from the same
		// expander, but hasSameOrder is false against it.
		assertEquals(true, p.isEqualTo(sequential) && !p.hasSameOrder(sequential));
	}
}
