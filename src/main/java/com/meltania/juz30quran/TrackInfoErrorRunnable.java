/*
 * When run, dismisses dialog 3 on the Podcast36545 activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Podcast36545 activity;
	
    TrackInfoErrorRunnable(Podcast36545 podcast) {
        activity = podcast;
    }

    @Override
	public final void run() {
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
	
} // TrackInfoErrorRunnable
