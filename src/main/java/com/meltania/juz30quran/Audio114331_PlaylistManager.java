/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * reporting each outcome through local broadcasts and storing a status name in private
 * SharedPreferences so other components can poll progress through the static helpers. A load reads
 * a file through Playlist.PlaylistLoader, rejects it when it is too old, then stores it in the
 * static current-playlist slot and notifies AudioService. An expand rebuilds that current playlist
 * from four string-array resources through Playlist.PlaylistExpander and can then save it. A save
 * writes the current playlist to a file. A cancel is caught in onStartCommand on the main thread,
 * where it sets a flag, marks any loader or expander cancelled and stops the service.
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio114331_PlaylistManager extends IntentService {
    /**
     * Base prefix for action and broadcast names, and the value getActionPrefix returns.
     */
    private static String PREFIX = "com.meltania.juz30quran.Audio114331.PlaylistManager.";

    private static String ACTION_PREFIX = PREFIX + "action.";

    private static String BROADCAST_PREFIX = PREFIX + "broadcast.";

    private static String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras use a different prefix than actions and broadcasts
    private static String EXTRA_PREFIX = "com.meltania.juz30quran.PlaylistManager.extra.";

    private static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Used only when a load intent carries no max-age extra; the static block below raises it to
     * 86400000 ms, one day.
     */
    private static long DEFAULT_MAX_AGE_MILLISECS = 0;

    /**
     * Static, so a playlist loaded by one service instance is still there for later instances and
     * for the static getter; expand and save both read from this slot.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile, like expander, because onStartCommand and onDestroy cancel these objects on the
     * main thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared, so any later load handled by the same
     * instance ends in CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    static {
        DEFAULT_MAX_AGE_MILLISECS = 86400000;
    }

    public Audio114331_PlaylistManager() {
        super(Audio114331_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(Audio114331_PlaylistManager.ACTION_LOAD, null, context, Audio114331_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, missing or
     * unreadable. In the first case status stays LOADING because no branch here changes it. The
     * time is taken before loading, so age is measured from when the request started.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist output = null;

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, playlistFile);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // With maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age
                    // exceeds the limit and the load is STALE. A timestamp later than now gives a
                    // negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        output = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(output);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return output;
    }

    /**
     * Reads the value that setStatus persists and returns UNKNOWN when nothing has been stored
     * yet. Enum valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.meltania.juz30quran.Audio114331.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String pref = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                output = PlaylistStatus.valueOf(pref);
            }
        }

        return output;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * A null or empty file name fails at once with ERROR_SAVING. Otherwise the playlist is wrapped
     * in a fresh loader, which replaces the loader field. onDestroy skips cancelling a loader
     * while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, playlistFile);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFile, null);
                }
            }
        }
    }

    /**
     * The field serves this instance, and the preference serves the static queries. commit writes
     * synchronously, so the new value can be read as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The first parameter is the preference key; every call here passes "STATUS".
     */
    private void writeStatusPref(String result, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.meltania.juz30quran.Audio114331.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(result, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which failure, such as NOT_FOUND or
     * CANCELLED_EXPANDING, caused the error.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status. A value keeps being reported until
     * the next setStatus, even after the operation that wrote it has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        if (getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus savedStatus = getSavedStatus(contextWrapper);
        if (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus savedStatus = getSavedStatus(contextWrapper);
        if (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this, so broadcasts work only after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is pending or running unless a save is in progress, so a save
        // already under way is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            Playlist loadedPlaylist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the one-day default only when the extra is absent, and
                // createLoadIntent always sets it to 0.
                long expiration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    loadedPlaylist = loadPlaylist(playlistFile, expiration);

                    // Any of the three cancellation signals overrides the load result. The status
                    // is then forced to CANCELLED_LOADING, even if loadPlaylist had set FRESH or
                    // STALE.
                    if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared slot is replaced only on a successful, uncancelled load.
                            sCurrentPlaylist = loadedPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // The status here can be STALE, NOT_FOUND or ERROR_LOADING. It stays
                            // LOADING when the loader reported cancellation or failure without
                            // throwing.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();

                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Each id defaults to 0, and Resources.getStringArray throws for an id that
                    // does not exist, so all four extras must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String savePlaylistAs = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a file name that is not empty. A missing name
                    // still passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(savePlaylistAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Resources res = null;

                    // Checked before any work, so a cancel that arrives first stops the expand
                    // without building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null && (res = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if (expander != null) {
                            String[] fileStrings = res.getStringArray(filesResId);
                            String[] titleStrings = res.getStringArray(titlesResId);
                            String[] descriptionStrings = res.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                            // These metadata fields are not passed to the constructor, so they are
                            // copied one by one.
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;
                            expander.description = currentPlaylist.description;

                            loadedPlaylist = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                        }
                    }

                    // Catches a cancel made from the main thread while expand was running, and
                    // discards its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService learns of the expanded playlist before the broadcast is
                        // sent and before any save.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        sCurrentPlaylist = loadedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);

                        // The save runs after the expanded broadcast, so its SAVING, SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(loadedPlaylist, savePlaylistAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist is loaded or set, so the error carries neither a
                    // file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);

                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
