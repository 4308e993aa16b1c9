/*
 * Fills the activity's shared track-info fields from a tag lookup for one audio item, then shows
 * dialog id 2 once every field shown here is set.
 */
package com.meltania.juz30quran;

final class Podcast36539TrackInfoCallback implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        // Nulling trackInfoTask and gettingTrackItem drops the references to the finished lookup
        // and its item.
        podcast.trackInfoTask = null;
        podcast.gettingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Resets the scroll so each newly shown item starts at the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast36539 podcast;
    final AudioItem item ;

    Podcast36539TrackInfoCallback(Podcast36539 podcast36539, AudioItem audioitem)
    {
        podcast = podcast36539;
        item = audioitem;
    }
}
