/*
 * Writes an in-memory audio cache to its record file on the service's worker thread.
 * onHandleIntent looks up the map that AudioCacheService holds under FILENAME, writes it through
 * save, and broadcasts SAVED or ERROR with FILENAME. AudioCacheUpdater shares the static save and
 * startForeground helpers.
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService holds under FILENAME to that record file in the
 * app's files folder, and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The service enters the foreground in onCreate, before any intent is handled, so it stays
		// in the foreground for the whole write.
		startForeground(this, R.id.audio_cache_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// If no cache is registered under the name, this counts as a failure: ERROR is sent and no
		// file is touched.
		boolean saved = cache != null && save(getFileStreamPath(filename), cache);
		Intent done = new Intent("com.meltania.juz30quran.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.meltania.juz30quran.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/**
	 * AtomicFile writes to a separate file and replaces the old one only in finishWrite. On an
	 * IOException, failWrite discards the partial write, so the previous record file stays
	 * readable.
	 */
	static boolean save(File file, AudioCacheMap cache) {
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = null;
		try {
			out = atomicFile.startWrite();
			cache.writeTo(out);
			atomicFile.finishWrite(out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			if (out != null) atomicFile.failWrite(out);
			return false;
		}
	}

	// the foreground notification of the saver and the updater, on the "audio_cache" channel
	static void startForeground(Service service, int id) {
		String title = service.getString(R.string.audio_manager_notification_channel);
		// Notification channels exist only from Android O; on earlier versions the builder's
		// channel id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));
		}
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache").setContentTitle(title)
				.setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build());
	}
}
