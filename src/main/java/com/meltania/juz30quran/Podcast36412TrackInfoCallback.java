/*
 * Copies looked-up tag data for one audio item into the activity's shared track-info fields and
 * then opens dialog id 2. The task and item references are cleared first, so none remain on the
 * activity once the result is handled.
 */
package com.meltania.juz30quran;

final class Podcast36412TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.infoLoadTask = null;
        podcast.infoLoadItemTemp = null;
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog. Title and description come from the item, and the
        // three tag fields are blanked.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            String s = "";
            podcast.trackInfoArtist = s;
            podcast.trackInfoAlbum = s;
            podcast.trackInfoYear = s;
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll position resets so this item's text opens at its start.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast36412 podcast;
    final AudioItem item;

    Podcast36412TrackInfoCallback(Podcast36412 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
