/*
 * A Runnable that closes dialog 3 on the owning activity, then shows a long toast saying the track
 * info could not be got.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast37684TrackInfoErrorTask
    implements Runnable
{

    Podcast37684TrackInfoErrorTask(Podcast37684 podcast37684)
    {
        owner = podcast37684;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast37684 owner;
}
