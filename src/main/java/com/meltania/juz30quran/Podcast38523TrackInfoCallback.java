/*
 * Hands a tag lookup's result for one item to its Podcast38523 screen: it removes dialog 3, clears
 * infoTask and pendingItem, sets the screen's track fields from the item and tags, and opens
 * dialog 2 last.
 */
package com.meltania.juz30quran;

final class Podcast38523TrackInfoCallback implements TrackInfoListener {
    
    final AudioItem item;
    final Podcast38523 owner;

    Podcast38523TrackInfoCallback(Podcast38523 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows track info for the item.
     * @param trackInfo The info.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            // Clear empty artist, album, year properties
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        // Both of these are set before showDialog(2), so they already hold this item's state when
        // the dialog opens.
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;

        owner.showDialog(2);
    }
}
