/*
 * Opens dialog 2 for a captured AudioItem without tags: it removes dialog 3, clears podcast's
 * pending task and item, copies the title and description, blanks the other fields and then shows
 * the dialog.
 */
package com.meltania.juz30quran;

final class Podcast36412ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path shows the item's own title and description, with every other info field blank.
        podcast.removeDialog(3);
        // Drops the finished task and its item from podcast.
        podcast.infoLoadTask = null;
        podcast.infoLoadItemTemp = null;
        podcast.trackInfoTitle = item.title;
        String s = "";
        podcast.trackInfoArtist = s;
        podcast.trackInfoAlbum = s;
        podcast.trackInfoYear = s;
        podcast.trackInfoShoutcast = s;
        podcast.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for each new item.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast36412 podcast;
    final AudioItem item;

    Podcast36412ShowTrackInfoTask(Podcast36412 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
