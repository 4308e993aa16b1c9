/*
 * Checks three more podcast screens through the harness: their lists, playing a tapped episode,
 * download-first play mode, auto-play of a track named in the launch intent, and the track-info
 * dialog across a rotation. Commands meant for the audio service are taken by the test and
 * delivered to the harness's service. The main looper is idled before state is read.
 */
package com.meltania.juz30quran;

import static com.meltania.juz30quran.ScreenHarness.item;
import static com.meltania.juz30quran.ScreenHarness.listsFeed;
import static com.meltania.juz30quran.ScreenHarness.nextAudioCommand;
import static com.meltania.juz30quran.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreens4Test {
	@Rule
	public final ScreenHarness h = new ScreenHarness();

	// the episode screen shows the tapped episode and its play button starts it through the service
	private void playsTheTappedEpisode(Activity episode, String title) {
		// The title is read from the episode screen's whole window.
		assertEquals(title, text(episode.getWindow().getDecorView(), R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		Intent play = nextAudioCommand(episode);
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		// Delivering the command and idling are what make the service report Playing with the same
		// title.
		h.audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
		assertEquals(title, h.audio.getCurrentItem().title);
		assertTrue(h.offersDelete(episode, h.audio.getCurrentItem().uri));
	}

	@Test
	public void podcast37684OpensFromDashboardWithItsFeedsEpisodes() throws Exception {
		// Each screen has its own second argument to open and expected count: 21 with 3, 22 with
		// 2, 23 with 3.
		listsFeed(h.open(Podcast37684.class, 21).get(), 3);
	}

	@Test
	public void podcast38523OpensFromDashboardWithItsFeedsEpisodes() throws Exception {
		listsFeed(h.open(Podcast38523.class, 22).get(), 2);
	}

	@Test
	public void podcast1586OpensFromDashboardWithItsFeedsEpisodes() throws Exception {
		listsFeed(h.open(Podcast_1586189627_e1dc835210.class, 23).get(), 3);
	}

	@Test
	public void podcast37684EpisodeShowsTheTappedEpisodeAndPlaysIt() throws Exception {
		playsTheTappedEpisode(h.openEpisode(Podcast37684.class, 21, Podcast37684_Episode.class, 1), "Episode 2");
	}

	@Test
	public void podcast38523EpisodeShowsTheTappedEpisodeAndPlaysIt() throws Exception {
		playsTheTappedEpisode(h.openEpisode(Podcast38523.class, 22, Podcast38523_Episode.class, 1), "Episode 2");
	}

	@Test
	public void podcast1586EpisodeShowsTheTappedEpisodeAndPlaysIt() throws Exception {
		playsTheTappedEpisode(h.openEpisode(Podcast_1586189627_e1dc835210.class, 23,
				Podcast_1586189627_e1dc835210_Episode.class, 1), "Episode 2");
	}

	@Test
	public void episodeScreensDownloadFirstUnlessThePlayModeIsStream() throws Exception {
		// Set once before all three screens open, so each reads DOWNLOAD.
		PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Activity episode = h.openEpisode(Podcast37684.class, 21, Podcast37684_Episode.class, 0);
		// The expected queued URI is the first entry of that screen's playlist manager's current
		// playlist.
		queuesInsteadOfPlaying(episode, Podcast37684_PlaylistManager.getCurrentPlaylist().getUri(0));
		episode = h.openEpisode(Podcast38523.class, 22, Podcast38523_Episode.class, 0);
		queuesInsteadOfPlaying(episode, Podcast38523_PlaylistManager.getCurrentPlaylist().getUri(0));
		episode = h.openEpisode(Podcast_1586189627_e1dc835210.class, 23, Podcast_1586189627_e1dc835210_Episode.class, 0);
		queuesInsteadOfPlaying(episode, Podcast_1586189627_e1dc835210_PlaylistManager.getCurrentPlaylist().getUri(0));
	}

	private void queuesInsteadOfPlaying(Activity episode, String uri) {
		episode.findViewById(R.id.play).performClick();
		// No audio command is sent; the click leaves the episode's URI queued in the cache
		// instead.
		assertNull(nextAudioCommand(episode));
		assertEquals(CacheItem.CacheState.QUEUED, h.cache.getState(uri));
	}

	@Test
	public void aTrackNamedByTheLaunchIntentPlaysOnceTheListArrives() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(Podcast37684.class, Podcast38523.class,
				Podcast_1586189627_e1dc835210.class)) {
			// Cleared per screen so the size check counts only this screen's commands.
			h.audioCommands.clear();
			// The screen is only built, not opened from the dashboard; the extra names track 1,
			// and the play command is expected only after the managers have run.
			h.build(screen, new Intent(h.app, screen).putExtra("AutoPlayTrack", 1));
			h.runManagers();
			assertEquals(screen.getName(), 1, h.audioCommands.size());
			assertEquals(AudioService.ACTION_PLAY, h.audioCommands.get(0).getAction());
			// The -1 default makes the check fail if the command lacks a track index.
			assertEquals(1, h.audioCommands.get(0).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 50 rounds of a 100 ms sleep and a looper idle, about five seconds, after which the
		// condition must hold.
		for (int i = 0; i < 50 && !condition.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	@Test
	public void trackInfoShowsTheEpisodeAndSurvivesARotation() throws Exception {
		ActivityController<Podcast38523> list38523 = h.open(Podcast38523.class, 22);
		// onContextItemSelected returns true when the screen handles the item; the assertions
		// expect Episode 2 for a second argument of 1 and Episode 3 for 2.
		assertTrue(list38523.get().onContextItemSelected(item(6, 1)));
		waitFor(() -> list38523.get().trackInfoShowing);
		assertEquals("Episode 2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		// The flag is read on the recreated activity, so the dialog state must survive the
		// rotation; the two screens keep it in fields of different names.
		assertTrue(list38523.recreate().get().trackInfoShowing);
		ActivityController<Podcast37684> list37684 = h.open(Podcast37684.class, 21);
		assertTrue(list37684.get().onContextItemSelected(item(6, 2)));
		waitFor(() -> list37684.get().showingTrackInfo);
		assertEquals("Episode 3", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		assertTrue(list37684.recreate().get().showingTrackInfo);
		// Podcast37684 also keeps the shown title across recreation.
		assertEquals("Episode 3", list37684.get().trackInfoTitle);
	}
}
