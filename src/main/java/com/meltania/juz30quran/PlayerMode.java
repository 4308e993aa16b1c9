package com.meltania.juz30quran;

/**
 * How an episode screen plays a remote track that is not in the cache: STREAM plays it from its
 * URL, DOWNLOAD queues a download first. Stored by name in the "DEFAULT_PLAY_MODE" preference.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
