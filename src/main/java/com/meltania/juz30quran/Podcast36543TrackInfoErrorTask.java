/*
 * Runs when a track info lookup for a Podcast36543 screen fails: it removes dialog 3 and shows a
 * long toast saying the track info is unavailable.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast36543TrackInfoErrorTask implements Runnable {

    final /* synthetic */ Podcast36543 podcast;

    Podcast36543TrackInfoErrorTask(Podcast36543 podcast36543) {
        podcast = podcast36543;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
