/*
 * Failure path for a track info lookup in Podcast36539: it removes dialog 3, then shows
 * unable_to_get_track_info as a long toast with podcast as the Context.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast36539TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast36539 podcast;

    Podcast36539TrackInfoErrorTask(Podcast36539 podcast36539)
    {
        podcast = podcast36539;
    }
}
