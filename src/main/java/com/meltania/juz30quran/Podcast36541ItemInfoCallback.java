/*
 * Connects a stream-info lookup for a single audio item back to the Podcast36541 activity. On
 * success, the item and its StreamInfo go to showTrackInfo.
 */
package com.meltania.juz30quran;

final class Podcast36541ItemInfoCallback implements LiveStreamInfoTask.DownloadListener2 {
    final Podcast36541 podcast;
    final AudioItem item;

    /*
     * =============================CONSTRUCTORS=============================
     */

    Podcast36541ItemInfoCallback(final Podcast36541 activity, final AudioItem item) {
        this.podcast = activity;
        this.item = item;
    }

    /*
     * =============================LISTENER HANDLERS================================
     */

    @Override
    public final void onStreamInfo(final StreamInfo mi) {
        podcast.showTrackInfo(item, mi);
    }

    @Override
    public final void onError(final String errorMessage, final int mediaStatus) {
        // Only statuses -3 and -1 keep errorMessage in lastBadHtml. Any other status leaves the
        // stored text as it was.
        if (mediaStatus == -3 || mediaStatus == -1) {
            podcast.lastBadHtml = errorMessage;
        }
    }

}
