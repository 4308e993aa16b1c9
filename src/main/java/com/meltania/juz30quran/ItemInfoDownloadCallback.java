package com.meltania.juz30quran;

/**
 * Passes LiveStreamInfoTask results for one AudioItem to its owning Podcast36546.
 */
final class ItemInfoDownloadCallback implements LiveStreamInfoTask.DownloadListener2 {

    ItemInfoDownloadCallback(Podcast36546 podcast, AudioItem item) {
        // Declare and initialize final variables
        this.owner = podcast;
        this.item = item;
    }

    final Podcast36546 owner;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Hand the downloaded stream info to the activity for this item
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    /**
     * Other error codes are dropped without telling the owner.
     */
    @Override
    public final void onError(String html, int errorCode) {
        // Keep the page content for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
