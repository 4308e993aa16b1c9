/*
 * Opens four further podcast screens through the harness and checks their episode lists, opening
 * and playing an episode, loading of the saved playlist, the context menu per row and download
 * mode. Service intents are read from Robolectric's started-service queue. The test hands the play
 * command to the harness's audio service itself, then idles the main looper. The context menu is
 * captured through a dynamic proxy that records only the group of each added item, so checks
 * compare group numbers rather than titles.
 */
package com.meltania.juz30quran;

import static com.meltania.juz30quran.ScreenHarness.row;
import static com.meltania.juz30quran.ScreenHarness.shareText;
import static com.meltania.juz30quran.ScreenHarness.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** The podcast screens Podcast36543..Podcast36546 and their episode screens, started from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens3Test {
	@Rule
	public final ScreenHarness h = new ScreenHarness(true); // a new process: no receivers or cache of earlier tests

	// the feed's episodes are listed
	private static void listsEpisodes(Activity screen, int episodes) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The adapter is expected once the playlist has arrived, so a missing adapter means the
		// feed was never listed.
		assertNotNull(list.getAdapter());
		assertEquals(episodes, list.getAdapter().getItemCount());
		// Titles are numbered from 1, so the last of n rows must read Episode n: for 3 episodes
		// row 2 is Episode 3.
		assertEquals("Episode 1", title(row(list, 0)));
		assertEquals("Episode " + episodes, title(row(list, episodes - 1)));
		assertTrue(shareText(screen, 1).contains("Apr 7, 2020"));
	}

	@Test
	public void podcast36543ListsItsFeed() {
		// The second argument to open and the episode count differ per screen: 17 with 3, 18 with
		// 2, 19 with 3, 20 with 2.
		listsEpisodes(h.open(Podcast36543.class, 17).get(), 3);
	}

	@Test
	public void podcast36544ListsItsFeed() {
		listsEpisodes(h.open(Podcast36544.class, 18).get(), 2);
	}

	@Test
	public void podcast36545ListsItsFeed() {
		listsEpisodes(h.open(Podcast36545.class, 19).get(), 3);
	}

	@Test
	public void podcast36546ListsItsFeed() {
		listsEpisodes(h.open(Podcast36546.class, 20).get(), 2);
	}

	// a tap on the second episode opens the episode screen on it; its play button plays it through the service
	private void opensAndPlaysSecond(Activity list) {
		row((RecyclerView) list.findViewById(R.id.recycler), 1).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		// The episode screen class is the list screen's class name with _Episode appended.
		assertEquals(list.getClass().getName() + "_Episode", started.getComponent().getClassName());
		Activity episode = h.start(started).get();
		// Idled so the episode screen has shown its episode before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Placeholder episode 2: a short tone.",
				((TextView) episode.findViewById(R.id.description_text)).getText().toString());
		episode.findViewById(R.id.play).performClick();
		Intent play = shadowOf(h.app).getNextStartedService();
		while (play != null && !AudioService.ACTION_PLAY.equals(play.getAction())) play = shadowOf(h.app).getNextStartedService();
		assertNotNull(play);
		h.audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
		assertEquals("Episode 2", h.audio.getCurrentItem().title);
		// Once playing, the episode screen shows its pause button.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertTrue(h.offersDelete(episode, h.audio.getCurrentItem().uri));
	}

	@Test
	public void podcast36543EpisodeOpensAndPlays() {
		opensAndPlaysSecond(h.open(Podcast36543.class, 17).get());
	}

	@Test
	public void podcast36544EpisodeOpensAndPlays() {
		opensAndPlaysSecond(h.open(Podcast36544.class, 18).get());
	}

	@Test
	public void podcast36545EpisodeOpensAndPlays() {
		opensAndPlaysSecond(h.open(Podcast36545.class, 19).get());
	}

	@Test
	public void podcast36546EpisodeOpensAndPlays() {
		opensAndPlaysSecond(h.open(Podcast36546.class, 20).get());
	}

	@Test
	public void aSavedPlaylistIsLoadedAgainAndRefreshExpandsIt() {
		// The screen is finished after the first start, by which point the manager has recorded
		// exactly a load followed by an expansion.
		h.open(Podcast36544.class, 18).get().finish();
		assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
		h.managerActions.clear();
		// the saved file is fresh: loaded, not expanded again
		Podcast36544 again = h.open(Podcast36544.class, 18).get();
		assertEquals("LOAD", h.managerActions.get(0));
		assertFalse(h.managerActions.contains("EXPAND"));
		listsEpisodes(again, 2);
		// clickMenuItem returns true only when refresh was handled; running the managers then
		// records a new expansion while the list keeps its two episodes.
		assertTrue(shadowOf(again).clickMenuItem(R.id.refresh));
		h.runManagers();
		assertTrue(h.managerActions.contains("EXPAND"));
		listsEpisodes(again, 2);
	}

	// the groups of the row's context menu: 11 download and play, 12 download, 14 stream, 15 play,
	// 16 pause, 17 stop, 18 rewind, 4 share
	private static List<Integer> menuGroups(PlaylistAdapter.ContextMenuListener screen, int position) {
		final List<Integer> groups = new ArrayList<>();
		// The proxy answers every menu call with null and records the group of each four-argument
		// add, in call order; other add forms are not counted.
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
		Podcast36546 screen = h.open(Podcast36546.class, 20).get();
		// A row with nothing cached or playing offers download and play, download, stream and
		// share.
		assertEquals(Arrays.asList(11, 12, 14, 4), menuGroups(screen, 0));
		// A menu item in the stream group, as the screen would receive it from the menu.
		RoboMenuItem stream = new RoboMenuItem(0);
		stream.setGroupId(14);
		screen.onContextItemSelected(stream);
		Intent play = shadowOf(h.app).getNextStartedService();
		while (!AudioService.ACTION_PLAY.equals(play.getAction())) play = shadowOf(h.app).getNextStartedService();
		h.audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> playing = menuGroups(screen, 0);
		// The playing row gains pause and stop, while row 1 keeps the menu of a row that is not
		// playing.
		assertTrue(playing.toString(), playing.containsAll(Arrays.asList(16, 17)));
		assertEquals(Arrays.asList(11, 12, 14, 4), menuGroups(screen, 1));
	}

	@Test
	public void downloadModeDownloadsBeforePlaying() {
		// External storage is reported mounted before the screen opens, along with the DOWNLOAD
		// play mode.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast36545 list = h.open(Podcast36545.class, 19).get();
		row((RecyclerView) list.findViewById(R.id.recycler), 0).performClick();
		// The episode screen is built directly from the intent the tap started.
		Activity episode = Robolectric.buildActivity(Podcast36545_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Services started while the screens opened are discarded, so only those started by the
		// play click are collected below.
		shadowOf(h.app).clearStartedServices();
		episode.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String uri = StubFeedServer.BASE_URL + "audio/episode1.ogg";
		List<String> started = new ArrayList<>();
		for (Intent i = shadowOf(h.app).getNextStartedService(); i != null; i = shadowOf(h.app).getNextStartedService()) started.add(i.getAction());
		assertFalse(started.toString(), started.contains(AudioService.ACTION_PLAY));
		// Instead of a play command, the first episode's audio file is queued in the cache.
		assertEquals(CacheItem.CacheState.QUEUED, h.cache.getState(uri));
	}
}
