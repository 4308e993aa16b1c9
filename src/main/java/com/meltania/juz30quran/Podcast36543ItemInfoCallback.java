/*
 * Relays a stream-info lookup for one audio item to its Podcast36543 activity. A StreamInfo goes
 * to showTrackInfo with the item, and an error with code -3 or -1 is stored in lastBadHtml.
 */
package com.meltania.juz30quran;

final class Podcast36543ItemInfoCallback implements LiveStreamInfoTask.DownloadListener2 {

    final /* synthetic */ Podcast36543 podcast;
    final /* synthetic */ AudioItem item;

    Podcast36543ItemInfoCallback(Podcast36543 podcast36543, AudioItem audioitem) {
        podcast = podcast36543;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
	    podcast.showTrackInfo(item, streaminfo);
	}

    @Override
    public final void onError(String s, int i)
    {
	    if(i == -3 || i == -1)
	        podcast.lastBadHtml = s;
	}
}
