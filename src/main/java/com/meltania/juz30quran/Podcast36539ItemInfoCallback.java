/*
 * Forwards the outcome of a stream-info lookup for one item to its activity. A result opens the
 * track-info view for that item, and an error may store its text in lastBadHtml.
 */
package com.meltania.juz30quran;

final class Podcast36539ItemInfoCallback implements LiveStreamInfoTask.DownloadListener2
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        podcast.showTrackInfoDialog(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the received text.
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast36539 podcast;
    final AudioItem item ;

    Podcast36539ItemInfoCallback(Podcast36539 podcast36539, AudioItem audioitem)
    {
        podcast = podcast36539;
        item = audioitem;
    }
}
