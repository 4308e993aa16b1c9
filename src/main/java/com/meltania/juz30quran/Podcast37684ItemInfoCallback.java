/*
 * Passes a stream status lookup's result for one item to its Podcast37684 screen's showTrackInfo,
 * and keeps the text of some failures.
 */
package com.meltania.juz30quran;

final class Podcast37684ItemInfoCallback
    implements LiveStreamInfoTask.DownloadListener2
{

    Podcast37684ItemInfoCallback(Podcast37684 podcast37684, AudioItem audioitem)
    {
        owner = podcast37684;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 store the returned text as lastBadHtml; any other code changes nothing.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    final Podcast37684 owner;
    final AudioItem item;
}
