package com.meltania.juz30quran;

final class PodcastActivity$15 implements LiveStreamInfoTask.DownloadListener2
{
  final Podcast38523 this$0;
  final AudioItem val$currentItem;

  PodcastActivity$15(Podcast38523 activity, AudioItem audioitem)
  {
    this.this$0 = activity; this.val$currentItem = audioitem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo)
  {
    this.this$0.showTrackInfo(this.val$currentItem, streaminfo);
  }

  /**
   * For other codes lastBadHtml keeps its previous value.
   */
  @Override
  public final void onError(String s,  int i) {
    // Keep the response text for error codes -3 and -1
    if (i == -3 || i == -1)
      this.this$0.lastBadHtml = s;
  }
}
