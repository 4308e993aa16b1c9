package com.meltania.juz30quran;

final class Podcast36412$17
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path shows the item's own title and description, with every other info field blank.
        podcast.removeDialog(3);
        Podcast36412.access$4200(podcast);
        Podcast36412.access$4400(podcast);
        // Unlike the callback path, access$4400 runs here before the fields are set.
        podcast.trackInfoTitle = item.title;
        String s = "";
        podcast.trackInfoArtist = s;
        podcast.trackInfoAlbum = s;
        podcast.trackInfoYear = s;
        podcast.trackInfoShoutcast = s;
        podcast.trackInfoDescription = item.description;
        Podcast36412.access$4000(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast36412 podcast;
    final AudioItem item;

    Podcast36412$17(Podcast36412 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
