package com.meltania.juz30quran;

/**
 * Fills the activity's tag fields from the tags read for one item and shows dialog 2.
 */
final class Podcast36541$16 implements TrackTagsListener {

    final Podcast36541 podcast;
    final AudioItem item;

    /*
     * =============================CONSTRUCTORS=============================
     */

    Podcast36541$16(final Podcast36541 activity, final AudioItem item) {
        this.podcast = activity;
        this.item = item;
    }

    /*
     * ==============================LISTENER METHODS===============================
     */

    @Override
    public final void onTagsRead(final TrackTags t) {
        podcast.removeDialog(3);
    	Podcast36541.access$4200(podcast);

        // The title always comes from the item, not from the tags.
        podcast.tagTitle = item.title;
        if (t != null) {
        	podcast.tagArtist = t.artist;
        	podcast.tagAlbum = t.album;
        	podcast.tagGenre = t.genre;
        } else {
        	podcast.tagArtist = "";
        	podcast.tagAlbum = "";
        	podcast.tagGenre = "";
        }
        podcast.tagComment = "";
        podcast.trackPath = item.path;

        Podcast36541.access$4000(podcast);

        // Set before showDialog so the dialog is built with tagsLoaded already true.
        podcast.tagsLoaded = true;
        Podcast36541.access$4400(podcast);
        podcast.showDialog(2);

    }

}
