/*
 * Runnable bound to one Podcast36539 and one AudioItem; run closes dialog 3, nulls the pending
 * task and item, and fills the shared trackInfo fields before showDialog(2).
 */
package com.meltania.juz30quran;

/**
 * Opens the same dialog as Podcast36539TrackInfoCallback with no track tags.
 */
final class Podcast36539ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.gettingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        // Empty strings, not null, replace any tags left from an earlier item.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 each time the dialog opens.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast36539 podcast;
    final AudioItem item ;

    Podcast36539ShowTrackInfoTask(Podcast36539 podcast36539, AudioItem audioitem)
    {
        podcast = podcast36539;
        item = audioitem;
    }
}
