/*
 * Runnable bound to one Podcast36544 and one AudioItem whose run ends any pending lookup state and
 * reopens dialog 2 from the item alone.
 */
package com.meltania.juz30quran;

/**
 * Shows the dialog with only the item's title and description.
 */
final class Podcast36544ShowTrackInfoTask
        implements Runnable {
    final Podcast36544 podcast;
    final AudioItem item;

    Podcast36544ShowTrackInfoTask(Podcast36544 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Nulling both before showDialog leaves podcast with no pending task or item.
        this.podcast.pendingTask = null;
        this.podcast.pendingAudioItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        // The four fields are set to empty strings, not null, so tags from an earlier item are not
        // shown.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
