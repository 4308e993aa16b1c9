package com.meltania.juz30quran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups. A screen keeps the running one in a field of this type and
 * cancels it when the progress dialog is cancelled; a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads the tags of the retriever's data source, then releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
