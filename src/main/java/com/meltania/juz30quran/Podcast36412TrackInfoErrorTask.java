/*
 * Holds only the podcast activity, which run uses both to remove dialog 3 and as the Context for
 * the failure toast.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast36412TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dismisses dialog 3 first, then shows the unable_to_get_track_info message.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast36412 podcast;

    Podcast36412TrackInfoErrorTask(Podcast36412 podcast)
    {
        this.podcast = podcast;
    }
}
