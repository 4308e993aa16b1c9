package com.meltania.juz30quran;

final class Podcast38523ItemInfoCallback implements LiveStreamInfoTask.DownloadListener2 {
    
    final AudioItem item;
    final Podcast38523 owner;

    Podcast38523ItemInfoCallback(Podcast38523 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Shows track info for the item.
     * @param result  The result.
     */
    @Override
    public final void onStreamInfo(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Keeps the error message for the reasons -3 and -1.
     * @param errorMessage The error message.
     * @param reason The reason for the error.
     */
    @Override
    public final void onError(String errorMessage, int reason) {
        if ( (reason == -3) || (reason == -1) ) {
            String html = errorMessage;
            owner.lastBadHtml = html;
        }
    }
}
