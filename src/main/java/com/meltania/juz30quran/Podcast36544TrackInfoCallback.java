/*
 * Receives the TrackInfo for one AudioItem, copies it into Podcast36544's shared trackInfo fields
 * and then opens dialog 2.
 */
package com.meltania.juz30quran;

final class Podcast36544TrackInfoCallback
        implements TrackInfoListener {
    final Podcast36544 podcast;
    final AudioItem item;

    Podcast36544TrackInfoCallback(Podcast36544 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown last, after showingTrackInfo is set.
        this.podcast.removeDialog(3);
        // Clears the pending task and item once the result has arrived.
        this.podcast.pendingTask = null;
        this.podcast.pendingAudioItem = null;
        // Title and description always come from the item, whatever the lookup returned.
        this.podcast.trackInfoTitle = this.item.title;
        // When trackInfo is present, only artist, album and year come from it; a null result gives
        // empty strings rather than null fields.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0 for the new dialog.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
