/*
 * Runnable that, when run, removes the owner activity's dialog 3 and shows a long toast on it
 * saying the track info could not be obtained.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast36546TrackInfoErrorTask implements Runnable {

    Podcast36546TrackInfoErrorTask(Podcast36546 podcast) {
        // Declare and initialize final variables
        this.owner = podcast;
    }

    final Podcast36546 owner;

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
