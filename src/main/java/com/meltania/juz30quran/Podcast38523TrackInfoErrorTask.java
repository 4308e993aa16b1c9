package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast38523TrackInfoErrorTask implements Runnable {
    
    final Podcast38523 owner;

    Podcast38523TrackInfoErrorTask(Podcast38523 owner) {
        this.owner = owner;
    }

    /**
     * Removes the dialog and shows a toast that the track info could not be
     * retrieved.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Send toast "Unable to get track info"
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
