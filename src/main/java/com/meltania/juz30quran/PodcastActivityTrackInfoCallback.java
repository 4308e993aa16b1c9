/*
 * Puts a tag lookup's result for one item into its Podcast38523 screen's track fields, after
 * removing dialog 3 and clearing infoTask and pendingItem, then opens dialog 2 with
 * trackInfoScrollY at 0.
 */
package com.meltania.juz30quran;

final class PodcastActivityTrackInfoCallback implements TrackInfoListener
{
  final Podcast38523 podcast;
  final AudioItem currentItem;

  PodcastActivityTrackInfoCallback(Podcast38523 activity, AudioItem audioitem)
  {
    this.podcast = activity; this.currentItem = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.infoTask = null;
    this.podcast.pendingItem = null;
    this.podcast.trackTitle = this.currentItem.title;
    // If the tags could not be read the result is null; artist, album and year are then blanked
    // while title and description still come from the item.
    if (trackinfo != null) {
      this.podcast.trackArtist = trackinfo.artist;
      this.podcast.trackAlbum = trackinfo.album;
      this.podcast.trackYear = trackinfo.year;
    } else {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
    }
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.currentItem.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.trackInfoShowing = true;
    this.podcast.showDialog(2);
  }
}
