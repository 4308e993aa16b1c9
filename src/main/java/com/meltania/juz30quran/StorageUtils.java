package com.meltania.juz30quran;

import android.os.Environment;

/**
 * Storage checks of the download cache.
 */
final class StorageUtils {

	private StorageUtils() {
	}

	static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// queued downloads may be restarted now; the app has no setting that holds them back
	static boolean isAutoDownloadEnabled() {
		return true;
	}
}
