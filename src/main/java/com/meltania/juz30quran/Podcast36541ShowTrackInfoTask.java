package com.meltania.juz30quran;

/**
* Fallback used without any tags: only the title and description come from the item, and all other fields
 * are blanked.
 */
final class Podcast36541ShowTrackInfoTask implements Runnable {
    final Podcast36541 podcast;
    final AudioItem item;

    Podcast36541ShowTrackInfoTask(final Podcast36541 activity, final AudioItem item){
        this.podcast = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	// Removes dialog 3 before the fields are filled and dialog 2 is shown.
    	podcast.removeDialog(3);
    	podcast.trackInfoTask = null;
    	podcast.pendingItem = null;

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.trackInfoScrollY = 0;

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
