/*
 * Drives the podcast list and episode screens for three feeds under Robolectric through a shared
 * ScreenHarness rule. It checks episode lists, playback through the audio service, download-first
 * play mode, playlist loading and expanding, the row context menu and the play-mode preference.
 * Service intents are not run by the framework here. Each test takes the command the screen sent
 * and hands it to the harness's audio service itself, then idles the main looper so the resulting
 * state is visible before asserting.
 */
package com.meltania.juz30quran;

import static com.meltania.juz30quran.ScreenHarness.listsFeed;
import static com.meltania.juz30quran.ScreenHarness.nextAudioCommand;
import static com.meltania.juz30quran.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ContextMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreens1Test {
	@Rule
	public final ScreenHarness h = new ScreenHarness();

	/**
	 * Builds a real framework context menu by reflection on its internal builder class, with the
	 * activity as context, and lets the screen fill it for the given row; the activity must
	 * implement PlaylistAdapter.ContextMenuListener or the cast throws.
	 */
	private static ContextMenu menuOf(Activity screen, int position) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, position);
		return menu;
	}

	/**
	 * Returns the menu's item titles in the order the screen added them, so tests can check
	 * entries by their visible labels.
	 */
	private static List<String> contextMenu(Activity screen, int position) throws Exception {
		ContextMenu menu = menuOf(screen, position);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	@Test
	public void listScreensOpenFromDashboardWithTheirFeedsEpisodes() throws Exception {
		// The second argument to open differs per screen, and listsFeed is given each feed's
		// expected episode count: 2, 3 and 2.
		listsFeed(h.open(Podcast35851.class, 10).get(), 2);
		listsFeed(h.open(Podcast35852.class, 11).get(), 3);
		listsFeed(h.open(Podcast36412.class, 12).get(), 2);
	}

	@Test
	public void episodeScreenShowsTheTappedEpisodeAndPlaysItThroughTheService() throws Exception {
		// Position 1 is the second row, which is why the expected title is "Episode 2".
		Podcast35851_Episode episode = h.openEpisode(Podcast35851.class, 10, Podcast35851_Episode.class, 1);
		assertEquals("Episode 2", text(episode.getWindow().getDecorView(), R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		Intent play = nextAudioCommand(episode);
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		// The click only produces the intent; delivering it to the harness's service and idling
		// the looper is what moves playback to Playing.
		h.audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
		assertEquals("Episode 2", h.audio.getCurrentItem().title);
		assertTrue(h.offersDelete(episode, h.audio.getCurrentItem().uri));
	}

	@Test
	public void playDownloadsFirstUnlessThePlayModeIsStream() throws Exception {
		// The preference is written before the episode screen is opened, so the screen reads
		// DOWNLOAD when the play button is clicked.
		PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast35851_Episode episode = h.openEpisode(Podcast35851.class, 10, Podcast35851_Episode.class, 0);
		episode.findViewById(R.id.play).performClick();
		// In download mode no audio command is sent at all; instead the first playlist entry's URI
		// is expected to sit queued in the cache.
		assertNull(nextAudioCommand(episode));
		String uri = Podcast35851_PlaylistManager.getCurrentPlaylist().getUri(0);
		assertEquals(CacheItem.CacheState.QUEUED, h.cache.getState(uri));
	}

	@Test
	public void savedPlaylistLoadsOnTheNextStartAndRefreshExpandsAgain() throws Exception {
		h.open(Podcast36412.class, 12);
		// On the first start the manager loads before it expands, and the result ends up saved.
		assertEquals("LOAD", h.managerActions.get(0));
		assertTrue(h.managerActions.contains("EXPAND"));
		assertEquals(PlaylistStatus.SAVED, Podcast36412_PlaylistManager.getStatus(h.app));
		h.managerActions.clear();
		// A second build with a null intent, after clearing the recorded actions, checks the next
		// start: it loads the saved playlist without expanding again, yet still lists both
		// episodes.
		Podcast36412 again = h.build(Podcast36412.class, null).get();
		h.runManagers();
		assertEquals("LOAD", h.managerActions.get(0));
		assertFalse(h.managerActions.contains("EXPAND"));
		listsFeed(again, 2);
		// Refresh asks for an expansion again even though a saved playlist exists.
		shadowOf(again).clickMenuItem(R.id.refresh);
		h.runManagers();
		assertTrue(h.managerActions.contains("EXPAND"));
		listsFeed(again, 2);
	}

	@Test
	public void contextMenuFollowsCacheAndPlaybackState() throws Exception {
		Podcast36412 screen = h.open(Podcast36412.class, 12).get();
		String uri = Podcast36412_PlaylistManager.getLoadedPlaylist().getUri(0);
		h.cache.setFlagged(uri, false); // the feeds share their audio files, and the cache map outlives a test
		// With no cached file the row offers both downloading and streaming.
		h.cache.setState(uri, CacheItem.CacheState.NONE);
		List<String> fresh = contextMenu(screen, 0);
		assertTrue(fresh.toString(), fresh.containsAll(Arrays.asList("Download and play", "Download", "Stream")));
		h.cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
		assertTrue(contextMenu(screen, 0).contains("Cancel download"));
		// Once downloaded and flagged, the row switches to Play and Delete download and drops the
		// plain Download entry.
		h.cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
		h.cache.setFlagged(uri, true);
		List<String> downloaded = contextMenu(screen, 0);
		assertTrue(downloaded.containsAll(Arrays.asList("Play", "Delete download")));
		assertFalse(downloaded.contains("Download"));
		// A fresh menu is built and only the entry titled Play is selected, so the play command
		// comes from that item.
		ContextMenu menu = menuOf(screen, 0);
		for (int i = 0; i < menu.size(); i++)
			if ("Play".equals(menu.getItem(i).getTitle().toString()))
				screen.onContextItemSelected(menu.getItem(i));
		h.audio.onStartCommand(nextAudioCommand(screen), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// After the play command runs, the same row's menu offers Pause and Stop.
		assertTrue(contextMenu(screen, 0).containsAll(Arrays.asList("Pause", "Stop")));
	}

	@Test
	public void preferencesItemOpensThePlayModeSetting() {
		ActivityController<Podcast36412> list = h.build(Podcast36412.class, new Intent(h.app, Podcast36412.class));
		// clickMenuItem returns true only when the screen handled the preferences item, and the
		// started intent must name the preferences activity.
		assertTrue(shadowOf(list.get()).clickMenuItem(R.id.preferences));
		Intent started = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
		ActivityController<PodcastPreferences> settings = h.build(PodcastPreferences.class, started);
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// Initially the play mode reads as STREAM and its summary shows the first entry; setting
		// DOWNLOAD switches the summary to the second entry and the value read back by
		// getDefaultPlayMode.
		assertEquals(mode.getEntries()[0], mode.getSummary());
		assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(settings.get()));

		mode.setValue(PlayerMode.DOWNLOAD.name());
		assertEquals(mode.getEntries()[1], mode.getSummary());
		assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings.get()));
	}
}
