package com.meltania.juz30quran;

/**
 * Passes media info for one item back to the activity.
 */
final class Podcast36541$15 implements MediaInfoLoader.Listener {
    final Podcast36541 podcast;
    final AudioItem item;

    /*
     * =============================CONSTRUCTORS=============================
     */

    Podcast36541$15(final Podcast36541 activity, final AudioItem item) {
        this.podcast = activity;
        this.item = item;
    }

    /*
     * =============================LISTENER HANDLERS================================
     */

    @Override
    public final void onMediaInfoLoaded(final MediaInfo mi) {
        // Hands both the item and the loaded info back to the activity.
        Podcast36541.access$2500(podcast, item, mi);
    }

    @Override
    public final void onError(final String errorMessage, final int mediaStatus) {
        // Only these two status codes record the message; any other error is ignored here.
        if (mediaStatus == -3 || mediaStatus == -1) {
            podcast.lastErrorMessage = errorMessage;
        }
    }

}
