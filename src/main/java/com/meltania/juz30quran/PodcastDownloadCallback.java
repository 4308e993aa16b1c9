/*
 * Passes the result of a LiveStreamInfoTask back to a Podcast36545 activity: stream info goes to
 * showTrackInfo for the item, and the HTML of some errors is kept on the activity.
 */
package com.meltania.juz30quran;

final class PodcastDownloadCallback implements LiveStreamInfoTask.DownloadListener2 {
	
	final Podcast36545 activity;
	final AudioItem audioItem;
	
    PodcastDownloadCallback(Podcast36545 podcast, AudioItem item) {
        activity = podcast;
        audioItem = item;
    }

    @Override
	public final void onStreamInfo(StreamInfo getResult) {
		activity.showTrackInfo(audioItem, getResult);
	}

	@Override
	public final void onError(String html, int code) {
        // Only codes -3 and -1 record the HTML; other error codes are dropped.
        if(code == -3 || code == -1)
            activity.lastBadHtml = html;
	}

} // PodcastDownloadCallback
