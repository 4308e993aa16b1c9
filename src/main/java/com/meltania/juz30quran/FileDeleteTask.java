package com.meltania.juz30quran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background: execute(absolutePath). A file that is not there counts as deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		return !file.exists() || file.delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onDeleteResult(success);
	}
}
