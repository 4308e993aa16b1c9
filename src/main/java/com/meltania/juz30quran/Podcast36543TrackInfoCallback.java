/*
 * Takes a track info lookup's result for one episode to its Podcast36543 screen: it removes dialog
 * 3, drops the screen's task and pending item, fills the screen's track info fields, then opens
 * dialog 2 with the scroll reset to 0.
 */
package com.meltania.juz30quran;

final class Podcast36543TrackInfoCallback implements TrackInfoListener {

    final /* synthetic */ Podcast36543 podcast;
    final /* synthetic */ AudioItem item;

    Podcast36543TrackInfoCallback(Podcast36543 podcast36543, AudioItem audioitem) {
        podcast = podcast36543;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingAudioItem = null;
        podcast.trackInfoTitle = item.title;

        // A null result means the tags could not be read; blanking the three fields keeps an
        // earlier track's values out of dialog 2.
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
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);

	}
}
