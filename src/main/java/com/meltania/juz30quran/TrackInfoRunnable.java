/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, clears the pending lookup and shows dialog 2, the same steps
 * TrackInfoLoadedCallback takes for a null result.
 */
package com.meltania.juz30quran;

final class TrackInfoRunnable implements Runnable {

    TrackInfoRunnable(Podcast36546 podcast, AudioItem item) {
        // Declare and initialize final variables
        this.owner = podcast;
        this.item = item;
    }

    final Podcast36546 owner;
    final AudioItem item;

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingAudioItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position resets to the top so the dialog does not keep an earlier item's
        // offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
