/*
 * A Runnable that closes dialog 3 on a Podcast38523 activity and clears its info task and pending
 * item. It fills the track fields from the item alone, then opens dialog 2.
 */
package com.meltania.juz30quran;

final class PodcastActivityShowTrackInfoTask implements Runnable
{
  final Podcast38523 podcast;
  final AudioItem currentItem;

  PodcastActivityShowTrackInfoTask(Podcast38523 activity, AudioItem audioitem)
  {
    this.podcast = activity; this.currentItem = audioitem;
  }

  /**
   * Shows the item's own title and description with artist, album and year blank.
   */
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.infoTask = null;
    this.podcast.pendingItem = null;

    // Every track field is overwritten here, and the ones the item has no value for are set blank,
    // so nothing from an earlier track remains.
    this.podcast.trackTitle = this.currentItem.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackYear = "";
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.currentItem.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.trackInfoShowing = true;
    this.podcast.showDialog(2);
  }
}
