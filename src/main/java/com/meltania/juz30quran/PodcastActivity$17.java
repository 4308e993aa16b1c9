package com.meltania.juz30quran;

final class PodcastActivity$17 implements Runnable
{
  final Podcast38523 this$0;
  final AudioItem val$currentItem;

  PodcastActivity$17(Podcast38523 activity, AudioItem audioitem)
  {
    this.this$0 = activity; this.val$currentItem = audioitem;
  }

  /**
   * Shows the item's own title and description with artist, album and year blank.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;

    this.this$0.trackTitle = this.val$currentItem.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$currentItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
