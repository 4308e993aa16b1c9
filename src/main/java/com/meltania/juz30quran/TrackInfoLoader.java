package com.meltania.juz30quran;

/**
 * The audio cache as a source of each track's state and saved position (AudioCacheService).
 */
public interface TrackInfoLoader {

	CacheItem.CacheState getState(String key);

	int getProgress(String key);

	/**
	 * Told of every change of an item of an AudioCacheMap.
	 */
	interface AudioCacheListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
