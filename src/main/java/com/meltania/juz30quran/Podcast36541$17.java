package com.meltania.juz30quran;

/**
 * Fallback used without any tags: only the title and path come from the item, and all other fields
 * are blanked.
 */
final class Podcast36541$17 implements Runnable {
    final Podcast36541 podcast;
    final AudioItem item;

    Podcast36541$17(final Podcast36541 activity, final AudioItem item){
        this.podcast = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	// Removes dialog 3 before the fields are filled and dialog 2 is shown.
    	podcast.removeDialog(3);
    	Podcast36541.access$4200(podcast);
    	Podcast36541.access$4400(podcast);

        podcast.tagTitle = item.title;
        podcast.tagArtist = "";
        podcast.tagAlbum = "";
        podcast.tagGenre = "";
        podcast.tagComment = "";
        podcast.trackPath = item.path;

        Podcast36541.access$4000(podcast);

        podcast.tagsLoaded = true;
        podcast.showDialog(2);
    }
}
