/*
 * A Runnable that closes dialog 3 of the given activity, then tells the user in a long toast that
 * track info could not be got.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast36544TrackInfoErrorTask
        implements Runnable {
    final Podcast36544 podcast;

    Podcast36544TrackInfoErrorTask(Podcast36544 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
