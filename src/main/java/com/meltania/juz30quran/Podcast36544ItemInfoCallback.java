/*
 * Forwards a live stream status lookup for one item to its Podcast36544 screen, which shows the
 * item with that status.
 */
package com.meltania.juz30quran;

final class Podcast36544ItemInfoCallback
        implements LiveStreamInfoTask.DownloadListener2 {
    final Podcast36544 podcast;
    final AudioItem item;

    Podcast36544ItemInfoCallback(Podcast36544 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the response text in lastBadHtml; any other code is ignored.
        if ((code == -3) || (code == -1)) {
            this.podcast.lastBadHtml = html;
        }
    }
}
