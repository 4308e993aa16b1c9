/*
 * Delivers a tag lookup's result for one item to its Podcast37684 screen, the same way as
 * Podcast37684ShowTrackInfoTask but with artist, album and year taken from the tags when they were
 * read.
 */
package com.meltania.juz30quran;

final class Podcast37684TrackInfoCallback
    implements TrackInfoListener
{

    Podcast37684TrackInfoCallback(Podcast37684 podcast37684, AudioItem audioitem)
    {
        owner = podcast37684;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        // Null means the tags could not be read, so the three fields are blanked instead.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The list is refreshed only after pendingTrack has been cleared.
        owner.refreshList();
        owner.showDialog(2);
    }

    final Podcast37684 owner;
    final AudioItem item;
}
