/*
 * Receives the outcome of a stream-info lookup for one audio item. A result goes to the activity's
 * track-info dialog along with the item, and an error may record its text.
 */
package com.meltania.juz30quran;

final class Podcast36412ItemInfoCallback
    implements LiveStreamInfoTask.DownloadListener2
{

    @Override
    public final void onStreamInfo(StreamInfo audioresult)
    {
        podcast.showTrackInfoDialog(item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Other codes are ignored, so lastFailedHtml keeps its earlier value.
        if(i == -3 || i == -1)
            podcast.lastFailedHtml = s;
    }

    final Podcast36412 podcast;
    final AudioItem item;

    Podcast36412ItemInfoCallback(Podcast36412 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
