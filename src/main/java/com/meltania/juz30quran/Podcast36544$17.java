package com.meltania.juz30quran;

/**
 * Shows the dialog with only the item's title and description. Unlike Podcast36544$16, access$4400
 * runs before the fields are set.
 */
final class Podcast36544$17
        implements Runnable {
    final Podcast36544 podcast;
    final AudioItem item;

    Podcast36544$17(Podcast36544 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast36544.access$4200(this.podcast);
        Podcast36544.access$4400(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast36544.access$4000(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
