/*
 * A Runnable that closes dialog 3 on the owning activity and drops its info task and pending item.
 * It then opens dialog 2 filled only from the item's title and description.
 */
package com.meltania.juz30quran;

final class Podcast38523ShowTrackInfoTask implements Runnable {
    
    final AudioItem item;
    final Podcast38523 owner;

    Podcast38523ShowTrackInfoTask(Podcast38523 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows track info for the item without artist, album and year.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";

        // The shoutcast text is blanked too, so no value from an earlier track remains in the
        // fields the dialog shows.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
