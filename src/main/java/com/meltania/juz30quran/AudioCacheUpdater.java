package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records "KEY is downloaded at PATH" in the cache of another cache file
 * (AUDIO_CACHE_FILENAME), held in memory or read from its record file, saves that file and
 * broadcasts SAVED (with the request's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR with
 * KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.meltania.juz30quran.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.meltania.juz30quran.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.meltania.juz30quran.extra.KEY");
		File file = getFileStreamPath(filename);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		boolean saved = true;
		if (cache == null) {
			cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			if (file.exists()) {
				try {
					InputStream in = new AtomicFile(file).openRead();
					try {
						cache.readFrom(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		if (saved) {
			cache.setPath(key, intent.getStringExtra("com.meltania.juz30quran.extra.PATH"));
			cache.setCached(key, true);
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			saved = AudioCacheSaver.save(file, cache);
		}
		Intent done = new Intent("com.meltania.juz30quran.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
