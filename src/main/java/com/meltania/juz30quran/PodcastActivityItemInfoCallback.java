/*
 * Routes a stream status lookup's result for one item to its Podcast38523 screen, and keeps the
 * response text of some failures in lastBadHtml.
 */
package com.meltania.juz30quran;

final class PodcastActivityItemInfoCallback implements LiveStreamInfoTask.DownloadListener2
{
  final Podcast38523 podcast;
  final AudioItem currentItem;

  PodcastActivityItemInfoCallback(Podcast38523 activity, AudioItem audioitem)
  {
    this.podcast = activity; this.currentItem = audioitem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo)
  {
    // The item passed is the one this callback was built with, not whatever the screen shows at
    // the time the result arrives.
    this.podcast.showTrackInfo(this.currentItem, streaminfo);
  }

  @Override
  public final void onError(String s,  int i) {
    // Keep the response text for error codes -3 and -1
    if (i == -3 || i == -1)
      this.podcast.lastBadHtml = s;
  }
}
