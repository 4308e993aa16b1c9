/*
 * Loads one saved audio cache record file into memory and announces the outcome. The FILENAME
 * extra names a file in the app's files folder. Its records go into a fresh AudioCacheMap, which
 * is registered with AudioCacheService under the same name. The broadcast echoes FILENAME and
 * MERGE_AND_DELETE so the receiver can match it to its request.
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache record file (FILENAME, in the app's files folder) into a new AudioCacheMap, puts it
 * into AudioCacheService's caches and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
		// ERROR remains the result for a missing or empty FILENAME and for any IOException while
		// reading.
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			File file = getFileStreamPath(filename);
			if (!file.exists()) {
				result = "FILE_NOT_FOUND";
			} else {
				AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try {
					InputStream in = new AtomicFile(file).openRead();
					try {
						cache.readFrom(in);
					} finally {
						in.close();
					}
					// The map is registered only after the whole file has read cleanly, so a wrong
					// version number or a truncated record leaves the service's caches unchanged.
					AudioCacheService.putCache(filename, cache);
					result = "LOADED";
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Intent done = new Intent("com.meltania.juz30quran.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.meltania.juz30quran.extra.FILENAME", filename);
		done.putExtra("com.meltania.juz30quran.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.meltania.juz30quran.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
