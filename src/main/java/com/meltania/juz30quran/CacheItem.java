package com.meltania.juz30quran;

import android.content.Context;

/**
 * The record the audio cache keeps for one track: its key (the track's URL), the downloaded file,
 * whether that file is in the cache, the track's state and its saved playback position.
 */
public final class CacheItem {

	/**
	 * The state of a track. The constant names travel in STATUS_CHANGE broadcasts.
	 */
	public enum CacheState {
		NONE(0), READY(R.string.status_ready), QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading), DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error), PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused), STOPPED(R.string.status_stopped), STREAMING(R.string.status_streaming);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * The status-line text of this state ("" for NONE)
		 */
		public String getLabel(Context context) {
			return labelId == 0 ? "" : context.getString(labelId);
		}
	}

	public String key = "";
	public String fileName = ""; // absolute path of the cached file, "" if none
	public boolean flagged; // the file is in the cache
	public CacheState state = CacheState.NONE;
	public int progress = -1; // saved playback position in ms, -1 = none

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.key = key;
		item.fileName = fileName;
		item.flagged = flagged;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
