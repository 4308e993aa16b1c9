/*
 * Receives track info for one AudioItem, clears the owner's pending lookup, copies the item's
 * title and description plus the artist, album and year into the owner's track-info fields, then
 * shows dialog 2.
 */
package com.meltania.juz30quran;

final class TrackInfoLoadedCallback implements TrackInfoListener {

    TrackInfoLoadedCallback(Podcast36546 podcast, AudioItem item) {
        // Declare and initialize final variables
        this.owner = podcast;
        this.item = item;
    }

    final Podcast36546 owner;
    final AudioItem item;

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingAudioItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so that values
        // from an earlier item do not remain.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
