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
}
