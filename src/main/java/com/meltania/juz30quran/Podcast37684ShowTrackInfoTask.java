/*
 * Shows the track info dialog for one item without tags: after removing dialog 3 and dropping the
 * screen's task and pending track, it fills title and description from the item and blanks the
 * rest.
 */
package com.meltania.juz30quran;

final class Podcast37684ShowTrackInfoTask
    implements Runnable
{

    Podcast37684ShowTrackInfoTask(Podcast37684 podcast37684, AudioItem audioitem)
    {
        owner = podcast37684;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        // The list is refreshed once pendingTrack is null, before the fields are set and dialog 2
        // opens.
        owner.refreshList();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast37684 owner;
    final AudioItem item;
}
