/*
 * Exercises the audio list screens through ScreenHarness, which shows a screen and provides an
 * AudioService as h.audio. listsAndPlays checks a screen's list and follows a row click to a PLAY
 * start intent, into the service, and back to the screen's controls and the row's mark. The other
 * tests cover repeat and shuffle modes kept across screens, the track context menu, and the track
 * info dialog with its failure toast.
 */
package com.meltania.juz30quran;

import static com.meltania.juz30quran.ScreenHarness.item;
import static com.meltania.juz30quran.ScreenHarness.row;
import static com.meltania.juz30quran.ScreenHarness.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
	@Rule
	public final ScreenHarness h = new ScreenHarness();

	// lists the tracks, and a tap on the first hands PLAY for it to the service, which plays it
	private void listsAndPlays(Activity screen, int tracks) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(tracks, list.getAdapter().getItemCount());
		assertEquals("Tone 1", title(row(list, 0)));
		assertEquals("Tone 2", title(row(list, 1)));
		row(list, 0).performClick();
		Intent play = shadowOf(screen).getNextStartedService();
		// A click may start other services first, so intents are skipped until one carries
		// ACTION_PLAY.
		while (play != null && !AudioService.ACTION_PLAY.equals(play.getAction())) {
			play = shadowOf(screen).getNextStartedService();
		}
		assertNotNull(play);
		assertEquals(0, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		// The test hands the intent to the harness's service itself, then idles the main looper so
		// the screen reflects the new state.
		h.audio.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
		assertEquals("Tone 1", h.audio.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Playing", ((TextView) row(list, 0).findViewById(R.id.current_mark)).getText().toString());
	}

	@Test
	public void audio114299ListsAndPlays() {
		listsAndPlays(h.show(Audio114299.class, 7).get(), 3);
	}

	@Test
	public void audio114319ListsAndPlays() {
		listsAndPlays(h.show(Audio114319.class, 8).get(), 3);
	}

	@Test
	public void audio114331ListsAndPlays() {
		// This screen lists two tracks, the other two list three.
		listsAndPlays(h.show(Audio114331.class, 9).get(), 2);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void repeatAndShuffleCycleAndAreKeptAcrossRestarts() {
		Audio114299 screen = h.show(Audio114299.class, 7).get();
		View repeat = screen.findViewById(R.id.indicator_repeat);
		// Each tap advances the repeat mode one step, from current episode to all episodes to off,
		// and the toast names the new mode.
		repeat.performClick();
		assertEquals("Repeating the current episode", toast());
		repeat.performClick();
		assertEquals("Repeating all episodes", toast());
		repeat.performClick();
		assertEquals("Repeat is off", toast());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", toast());
		// The menu item sets repeat-all directly, without cycling.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		// a new screen reads the modes back and hands them to the service with its playlist
		Audio114319 other = h.show(Audio114319.class, 8).get();
		// A row click hands the service the stored modes, so the service's modes show what the new
		// screen read back.
		row((RecyclerView) other.findViewById(R.id.recycler), 0).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
		// Turning shuffle off here updates both the toast and the service.
		other.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", toast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());
	}

	@Test
	public void contextMenuOffersTheTrackActions() {
		Audio114331 screen = h.show(Audio114331.class, 9).get();
		final List<Integer> groups = new ArrayList<>();
		// A proxy ContextMenu records the group id of each four-argument add, so the offered
		// actions can be seen without a real menu.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) groups.add((Integer) args[0]);
					return null;
				});
		screen.onCreateItemContextMenu(menu, 1);
		// Five adds, with groups 6, 2, 3 and 4 among them.
		assertEquals(5, groups.size());
		assertTrue(groups.containsAll(java.util.Arrays.asList(6, 2, 3, 4)));
		groups.clear();
		// Position 5 is past this screen's two tracks, so no actions are added.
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
		ActivityController<Audio114299> controller = h.show(Audio114299.class, 7);
		Audio114299 screen = controller.get();
		// Group 6 at position 1 starts a background track info lookup. The loop below polls up to
		// 50 times at 100 ms, idling the looper so the result can arrive.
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
		// After recreate rebuilds the activity, showingTrackInfo and trackTitle must still hold
		// the shown track.
		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone 2", screen.trackTitle);
		// an asset that cannot be opened
		screen.pendingItem = new AudioItem("missing.ogg", "Gone", "", AudioItem.TrackType.parse("asset"));
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Could not get the selected item", toast());
	}
}
