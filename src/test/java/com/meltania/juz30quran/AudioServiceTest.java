/*
 * Drives AudioService under Robolectric the way a list screen would. setUp replaces the
 * process-wide LocalBroadcastManager and gives the three URLs two-second fake media. It records
 * the audio and ringtone broadcasts in broadcasts, then binds with START and hands the service a
 * three-track playlist. Each test sends actions through send, which calls onStartCommand directly
 * and then drains the main looper, so posted work and broadcasts have run before the assertions
 * read them. last and lastState pick the newest recorded intent of an action, and finishTrack
 * moves the fake clock past one track.
 */
package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Each URL gets MediaInfo in setUp, so any index from 0 to 2 prepares with a 2000 ms duration;
	 * being http URLs, they make isStreaming report true.
	 */
	private static final String[] URLS = { "http://localhost/one.mp3", "http://localhost/two.mp3", "http://localhost/three.mp3" };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver from setUp in arrival order and never cleared within a test, so
	 * readers must take the newest match rather than the first.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Taken from the binder's serviceRef rather than from the built service, so the tests drive
	 * whichever instance the bind hands back.
	 */
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		// the host's part: a fresh LocalBroadcastManager, so no screen left by an earlier test class listens
		java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		// the host's part: each track lasts two seconds
		for (String url : URLS) {
			// Robolectric's MediaInfo(duration, preparationDelay): 2000 ms long and prepared with
			// no delay, which finishTrack relies on.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// The ringtone actions share this filter so setRingtone can read its result from the same
		// broadcasts list.
		filter.addAction(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		playlist = playlist("Audio114299/audio_playlist");
		// as a list screen does: bind with START, hand over its playlist, then send PLAY
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		Intent start = new Intent("com.meltania.juz30quran.audio.action.START", null, app, AudioService.class);
		service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
		service.setPlaylist(playlist);
		service.playerType = 0;
		service.setActive(false);
	}

	private Playlist playlist(String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Audio");
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Three tracks titled One, Two and Three, a third array of three nulls, and the type "url"
		// for each; the AUTOMATIC expand mode set above goes into the built playlist.
		return expander.expand(URLS, new String[] { "One", "Two", "Three" }, new String[3],
				new String[] { "url", "url", "url" }).build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves EXTRA_TRACK_INDEX off the intent; pause, stop, next and previous
		// are sent with -1 so the service falls back to its own current track.
		if (trackIndex >= 0) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		service.onStartCommand(intent, 0, 1);
		// LocalBroadcastManager delivers through a main-thread handler, so without this idle the
		// broadcasts list would still be empty when the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String action) {
		Intent found = null;
		// Each match overwrites found, so the result is the latest one; null when none matched,
		// and lastState would then throw NullPointerException.
		for (Intent intent : broadcasts) if (action.equals(intent.getAction())) found = intent;
		return found;
	}

	private String lastState() {
		return last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
	}

	// plays to the end of the current track
	private void finishTrack() {
		// 2100 ms is 100 ms past the 2000 ms track length, enough for the shadow player to reach
		// completion once and for the service's completion handling to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	@Test
	public void playBroadcastsPlayingAndTheItem() {
		send(AudioService.ACTION_PLAY, 1);
		assertEquals("Playing", lastState());
		AudioItem item = last(AudioService.BROADCAST_STATE_CHANGED).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
		assertEquals(URLS[1], item.uri);
		assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(2000, service.getDuration());
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isStreaming());
		// Playing must put the service in the foreground with a notification titled by the track,
		// whose content intent carries fromNotification set to true.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Two", shadowOf(notification).getContentTitle());
		assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
	}

	@Test
	public void completionAdvancesByTheRepeatMode() {
		send(AudioService.ACTION_PLAY, 1);
		// Trace with the default repeat mode: track 1 ends and advances to 2; track 2 is the last,
		// so its end stops playback but leaves the index at 2.
		finishTrack();
		assertEquals(2, service.currentTrackIndex);
		finishTrack();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(2, service.currentTrackIndex);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(AudioService.ACTION_PLAY, 2);
		finishTrack();
		assertEquals(2, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// From index 2, ALL_TRACKS wraps the automatic advance around to index 0 instead of
		// stopping.
		finishTrack();
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());
	}

	@Test
	public void pauseResumesAtTheSamePlaceAndStopKeepsTheTrack() {
		send(AudioService.ACTION_PLAY, 0);
		// The seek happens before the pause so the paused position broadcast and the later resume
		// can both be checked against 500.
		service.seekTo(500);
		send(AudioService.ACTION_PAUSE, -1);
		assertEquals("Paused", lastState());
		assertEquals(500, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
		send(AudioService.ACTION_PLAY, 0);
		assertEquals("Playing", lastState());
		assertEquals(500, service.getPosition());
		send(AudioService.ACTION_STOP, -1);
		assertEquals("Stopped", lastState());
		// Stop reports position -1 yet keeps the track index, so a following PLAY without an index
		// would start track 0 again.
		assertEquals(-1, service.getPosition());
		assertEquals(0, service.currentTrackIndex);
		assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		send(AudioService.ACTION_PLAY, 0);
		send(service.getNextAction(), -1);
		assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals("Playing", lastState());
		// Two previous steps from track 1 land on 0 with playback still running, so stepping back
		// at the first track neither goes below 0 nor stops.
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aRefreshedPlaylistKeepsThePlayingTracksPlace() {
		send(AudioService.ACTION_PLAY, 0);
		// the feed gained a newer episode, which comes first; the screen's sync keeps the old index
		Playlist refreshed = new Playlist.PlaylistExpander(playlist.id, "Audio").expand(
				new String[] { "http://localhost/new.mp3", URLS[0], URLS[1], URLS[2] }, new String[] { "New", "One", "Two", "Three" },
				new String[4], new String[] { "url", "url", "url", "url" }).build();
		refreshed.setCurrentIndex(0);
		service.setPlaylist(refreshed);
		// Trace: the service was on index 0 (URLS[0]); in the refreshed list that URL sits at
		// index 1, and setPlaylist moves both the service and the refreshed playlist to 1,
		// overriding the 0 set just before.
		assertEquals(1, service.currentTrackIndex);
		assertEquals(1, refreshed.getCurrentIndex());
		send(service.getNextAction(), -1);
		// Next from index 1 goes to index 2, which in the refreshed list holds URLS[1].
		assertEquals(URLS[1], service.getCurrentItem().uri);
		// another playlist that holds the same track leaves the places as they are
		Playlist other = playlist("Podcast36412/podcast_playlist");
		service.setPlaylist(other);
		// The index stays at 2 from before, and other, which holds the original three URLs, keeps
		// -1.
		assertEquals(2, service.currentTrackIndex);
		assertEquals(-1, other.getCurrentIndex());
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst() {
		Intent load = new Intent("com.meltania.juz30quran.Podcast36412.PlaylistManager.action.LOAD")
				.setClassName(app, "com.meltania.juz30quran.Podcast36412_PlaylistManager");
		Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
		play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Podcast36412/podcast_playlist");
		play.putExtra(AudioService.EXTRA_TITLE, "Three");
		// The PendingIntent names the manager service that can load Podcast36412/podcast_playlist,
		// which this service does not hold yet.
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, RequestCodes.next(), load, 0));
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals("Three", service.getNowPlayingText());
		// The load request is fired at once, the title from EXTRA_TITLE is shown, and playback
		// waits in the stopped state until the playlist arrives.
		assertTrue(service.isStopped());

		// the manager's worker thread reports the loaded playlist
		Playlist loaded = playlist("Podcast36412/podcast_playlist");
		AudioService.onPlaylistLoaded(loaded);
		// The loaded playlist is handed over on the main looper, so the pending play with index 2
		// and player type 2 runs only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(loaded, service.getPlaylist());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(2, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		assertEquals("Playing", lastState());
	}

	private Intent setRingtone(AudioItem item) throws Exception {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// onHandleIntent is called directly on the test thread, then the main looper is idled so
		// the toast and the result broadcast are delivered.
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the newest broadcast of any action; each call here ends with either
		// ACTION_RINGTONE_SET or ACTION_ERROR.
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void setRingtoneServiceMakesTheTrackTheRingtoneAndRefusesALiveStream() throws Exception {
		Intent refused = setRingtone(new AudioItem("http://localhost/live", "Live", "", AudioItem.TrackType.LIVE_STREAM));
		assertEquals(SetRingtoneService.ACTION_ERROR, refused.getAction());
		// A refused live stream must leave the default ringtone unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		File file = new File(app.getFilesDir(), "tone.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Three bytes are enough for a real file at the item's path; the content is never
			// played.
			out.write(new byte[] { 1, 2, 3 });
		}
		Intent set = setRingtone(new AudioItem(file.getPath(), "Tone", "", AudioItem.TrackType.FILE));
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set.getAction());
		Uri uri = Uri.parse(set.getStringExtra(SetRingtoneService.EXTRA_URI));
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Tone is now the ringtone", ShadowToast.getTextOfLatestToast());
	}
}
