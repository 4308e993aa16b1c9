/*
 * Runnable for a failed track-info lookup on Podcast36541. It removes dialog id 3 and shows a long
 * error toast.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast36541TrackInfoErrorTask implements Runnable {
    final Podcast36541 podcast;

    Podcast36541TrackInfoErrorTask(final Podcast36541 activity){
        this.podcast = activity;
    }

    @Override
    public final void run()
    {
    	podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
