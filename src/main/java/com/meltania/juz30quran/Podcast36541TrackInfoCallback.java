/*
 * Completes a tag lookup for one audio item on the Podcast36541 activity. It removes dialog id 3
 * and drops the task and pending-item references. It then writes the item's title and description
 * and any looked-up tags into the shared trackInfo fields. Dialog id 2 is shown only after all of
 * those fields are set.
 */
package com.meltania.juz30quran;

final class Podcast36541TrackInfoCallback implements TrackInfoListener {

    final Podcast36541 podcast;
    final AudioItem item;

    /*
     * =============================CONSTRUCTORS=============================
     */

    Podcast36541TrackInfoCallback(final Podcast36541 activity, final AudioItem item) {
        this.podcast = activity;
        this.item = item;
    }

    /*
     * ==============================LISTENER METHODS===============================
     */

    @Override
    public final void onTrackInfo(final TrackInfo t) {
        podcast.removeDialog(3);
    	podcast.trackInfoTask = null;
        podcast.pendingItem = null;

        podcast.trackInfoTitle = item.title;
        // A null t means no tags, so artist, album and year are blanked and values from an earlier
        // item cannot show.
        if (t != null) {
        	podcast.trackInfoArtist = t.artist;
        	podcast.trackInfoAlbum = t.album;
        	podcast.trackInfoYear = t.year;
        } else {
        	podcast.trackInfoArtist = "";
        	podcast.trackInfoAlbum = "";
        	podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // Resets the scroll so this item's description view starts at the top.
        podcast.trackInfoScrollY = 0;

        // Set before showDialog so the dialog is built with showingTrackInfo already true.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);

    }

}
