/*
 * Runnable holding only its Podcast36540, which run uses to remove dialog 3 and as the Context for
 * the unable_to_get_track_info toast.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast36540TrackInfoErrorTask implements Runnable {

	final Podcast36540 podcast;

	Podcast36540TrackInfoErrorTask(final Podcast36540 podcast36540) {
		podcast = podcast36540;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
