package com.meltania.juz30quran;

final class PodcastActivity$16 implements TrackInfoListener
{
  final Podcast38523 this$0;
  final AudioItem val$currentItem;

  PodcastActivity$16(Podcast38523 activity, AudioItem audioitem)
  {
    this.this$0 = activity; this.val$currentItem = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackTitle = this.val$currentItem.title;
    // Without track info, artist, album and year are blanked so the previous track's values don't
    // show.
    if (trackinfo != null) {
      this.this$0.trackArtist = trackinfo.artist;
      this.this$0.trackAlbum = trackinfo.album;
      this.this$0.trackYear = trackinfo.year;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    // The shoutcast field is always cleared for podcast items.
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$currentItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
