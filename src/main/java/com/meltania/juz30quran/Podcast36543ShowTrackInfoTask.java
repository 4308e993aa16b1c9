/*
 * Runnable that opens the track-info dialog for one audio item using only the item's title and
 * description, and blanks artist, album, year and shoutcast.
 */
package com.meltania.juz30quran;

final class Podcast36543ShowTrackInfoTask implements Runnable {

    final /* synthetic */ Podcast36543 podcast;
    final /* synthetic */ AudioItem item;

    Podcast36543ShowTrackInfoTask(Podcast36543 podcast36543, AudioItem audioitem) {
        podcast = podcast36543;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Clearing trackInfoTask and pendingAudioItem before the fields are set drops the
        // references to the finished lookup.
        podcast.trackInfoTask = null;
        podcast.pendingAudioItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Resetting the scroll to 0 makes the dialog open at the start of this item's text.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
