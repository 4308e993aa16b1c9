/*
 * Drives AudioCacheService end to end under Robolectric against StubFeedServer. Each test binds
 * the service as a screen would and issues downloads, cancels or deletes. It then pumps the main
 * looper and starts any other services the app asks for, until an expected broadcast arrives. A
 * local receiver records every cache, progress and save event as "ACTION key" strings in events
 * and keeps the raw intents in received, so tests can check both order and extras. setUp resets
 * static state so each test begins like a fresh process.
 */
package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The download cache through AudioCacheService, as the screens start and bind it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String P = "com.meltania.juz30quran.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>(); // "ACTION FROM_URI or FILENAME"
	private final List<Intent> received = new ArrayList<>();
	/**
	 * One controller per service class is reused, so repeated start intents reach the same
	 * instance.
	 */
	private final Map<Class<?>, ServiceController<?>> running = new HashMap<>(); // one instance per service
	/**
	 * Incremented for every start, so each startCommand gets a distinct id.
	 */
	private int startId;
	private String track;

	@Before
	public void setUp() throws Exception {
		// a new process: no cache in memory, no receivers of earlier tests
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// StorageUtils.isExternalStorageAvailable reads this state, so it reports true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubFeedServer.start();
		// Each test uses this URL as the cache key of its download.
		track = StubFeedServer.BASE_URL + "audio/episode1.ogg";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
				String about = intent.hasExtra(P + "extra.FROM_URI") ? "FROM_URI" : "FILENAME";
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
						+ intent.getStringExtra(P + "extra." + about));
			}
		}, filter);
	}

	// startService(START), bind, select the shared cache file and merge a screen's old one, as each screen does
	private AudioCacheService bind() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
				new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
		// onBind returns a ServiceBinder whose weak reference yields the service itself.
		AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
		service.setCurrentFile("audio_cache.dat");
		// Merging produces a LOADED broadcast for the old file and then deletes that file, which
		// aScreensOldCacheFileIsMergedAndDeleted waits for.
		service.mergeAndDeleteFile("Podcast36412_cache.dat");
		return service;
	}

	// the host's part: runs the services the app starts, until done
	private void runUntil(Callable<Boolean> done) throws Exception {
		// Up to 1000 rounds with a 5 ms sleep give background downloads time to progress. If the
		// condition never holds, the final assert prints the events seen.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			startServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(events.toString(), done.call());
	}

	@SuppressWarnings("unchecked")
	private void startServices() throws Exception {
		// Drains every start request the shadow application has recorded.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (type == AudioCacheService.class) continue; // the tests hand it its commands
			if (!running.containsKey(type)) running.put(type, Robolectric.buildService(type).create());
			running.get(type).withIntent(intent).startCommand(0, ++startId);
		}
	}

	@Test
	public void downloadAndPlayShowsProgressAndSurvivesARestart() throws Exception {
		AudioCacheService service = bind();
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", track).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 2);
		runUntil(() -> events.contains("DOWNLOADED " + track));
		// The last event before DOWNLOADED must be a PROGRESS for the same track.
		assertEquals("PROGRESS " + track, events.get(events.indexOf("DOWNLOADED " + track) - 1));
		File file = new File(service.getFilePath(track));
		assertTrue(file.length() > 0);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(track));
		// With AUTOPLAY set, the AUTOPLAY_INTENT PendingIntent is sent after the download. It is
		// the first non-local broadcast recorded.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The first save follows the download.
		runUntil(() -> events.contains("SAVED audio_cache.dat"));
		service.setProgress(track, 1500); // the screens save the playback position
		service.onDestroy(); // saves the changes
		// The second save follows onDestroy after the progress change, hence the count of two.
		runUntil(() -> Collections.frequency(events, "SAVED audio_cache.dat") == 2);

		// Removing the cache from memory makes the next bind read audio_cache.dat from disk, as
		// after a process restart.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService restarted = bind();
		runUntil(() -> events.contains("LOADED audio_cache.dat"));
		assertTrue(restarted.isCached(track));
		assertEquals(events.toString(), 1500, restarted.getProgress(track));
		assertEquals(file.getPath(), restarted.getFilePath(track));
		assertTrue(restarted.downloadFile(track, false)); // already there: no new download
		runUntil(() -> events.contains("ALREADY_IN_CACHE " + track));
		// With no download started, no foreground notification is shown.
		assertNull(shadowOf(restarted).getLastForegroundNotification());
	}

	@Test
	public void aScreensOldCacheFileIsMergedAndDeleted() throws Exception {
		// A map written to a screen's old file must reach the shared cache, and the old file must
		// be deleted.
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setProgress(track, 700);
		File file = app.getFileStreamPath("Podcast36412_cache.dat");
		AudioCacheSaver.save(file, old);
		AudioCacheService service = bind();
		// Waits for both the load of the old file and its removal.
		runUntil(() -> events.contains("LOADED Podcast36412_cache.dat") && !file.exists());
		assertEquals(700, service.getProgress(track));
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		AudioCacheService service = bind();
		service.downloadFile(track, false);
		runUntil(() -> events.contains("DOWNLOADED " + track));
		File file = new File(service.getFilePath(track));
		assertTrue(service.deleteFile(track));
		runUntil(() -> events.contains("DELETED " + track));
		assertFalse(file.exists());
		assertFalse(service.isCached(track));
	}

	@Test
	public void cancelStopsAQueuedDownload() throws Exception {
		AudioCacheService service = bind();
		ServerSocket hold = new ServerSocket(0); // takes the connection and never answers
		String held = "http://127.0.0.1:" + hold.getLocalPort() + "/held.mp3";
		// The first download keeps the downloader busy, so the track's download is still queued
		// when cancelDownload runs.
		service.downloadFile(held, false);
		service.downloadFile(track, false);
		service.cancelDownload(track);
		startServices();
		hold.close(); // the running download fails; the next one is the cancelled one
		// CANCELLED, with no DOWNLOADED event and no file, shows that the queued job was skipped.
		runUntil(() -> service.getState(track) == CacheItem.CacheState.CANCELLED);
		assertFalse(events.contains("DOWNLOADED " + track));
		assertFalse(new File(service.getFilePath(track)).exists());
	}

	@Test
	public void unreachableUrlEndsInError() throws Exception {
		// Binding and then closing a socket leaves a port nothing listens on, so the connection is
		// refused.
		ServerSocket socket = new ServerSocket(0);
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/gone.mp3";
		socket.close();
		AudioCacheService service = bind();
		service.downloadFile(url, false);
		runUntil(() -> events.contains("ERROR " + url));
		assertEquals(CacheItem.CacheState.ERROR, service.getState(url));
		// received and events grow together, so the same index finds the ERROR intent, whose
		// message must not be empty.
		assertTrue(received.get(events.indexOf("ERROR " + url)).getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
		// After the error the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
