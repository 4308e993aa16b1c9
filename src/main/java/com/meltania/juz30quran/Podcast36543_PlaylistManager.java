/*
 * Runs playlist work on a background IntentService queue: LOAD reads a playlist file and checks
 * its age, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static query methods can report progress to other
 * components without a reference to the service. Results go out as local broadcasts carrying the
 * file name, the playlist id or the status name. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later EXPAND and SAVE requests work from. A CANCEL intent is caught in
 * onStartCommand, so it can flag the running loader or expander while the worker thread is busy.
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

public class Podcast36543_PlaylistManager
        extends IntentService {
    /**
     * Shared by every instance of the service and by the static accessors. LOAD and EXPAND replace
     * it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Reassigned for each load and each save, so onDestroy and onStartCommand only reach the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing in this class clears it, so once it is set, every later LOAD or
     * EXPAND on the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast36543_PlaylistManager() {
        super("Podcast36543_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns the age check in loadPlaylist off. An
     * intent without that extra instead gets one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast36543.PlaylistManager.action.LOAD", null, context, Podcast36543_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the loader finished without cancel or failure and the
     * age test passes; otherwise it returns null and leaves the reason in status. A loader that
     * reports cancelled or failed without throwing leaves status as the caller set it, LOADING.
     * Now is read before the load, so the time spent loading does not count toward the age.
     * Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before now, age is
     * 90000000, which is above the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = this.loader;
        Playlist playlist = null;
        if (newLoader != null) {
            PlaylistStatus failureStatus;
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation or sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus and falls back to UNKNOWN when the key is absent. A
     * stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.meltania.juz30quran.Podcast36543.PlaylistManager", 0);
        return (sharedPreferences != null) && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    /**
     * Common start of the action and broadcast strings used in this class.
     */
    public static String getActionPrefix() {
        return "com.meltania.juz30quran.Podcast36543.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast before touching the loader. A successful save ends in SAVED and a PLAYLIST_SAVED
     * broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save goes through a loader that wraps the playlist and replaces this.loader. A
        // CANCEL arriving now marks this save loader, while onDestroy leaves it alone because
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the preference in step. Every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus called right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.meltania.juz30quran.Podcast36543.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus last stored, so callers set the error status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not a live service, so they work from any context. A
     * status written before the service stopped stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so they need onCreate to have run first.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress, because savePlaylist uses the
        // loader to write the file.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.meltania.juz30quran.Podcast36543.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the file name check, so an empty name still passes
            // through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation outranks the load result: even a playlist that loaded reports
            // CANCELLED_LOADING and is not made current.
            if ((this.cancelled) || ((this.loader != null) &&
                    (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // The status extra tells receivers why it failed: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader stopped without an exception.
            if (playlist == null) {
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory("android.intent.category.DEFAULT");
                notLoaded.putExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS", this.status.name());
                notLoaded.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(notLoaded);
                return;
            }
            if (playlist != null) {
                Intent loaded = new Intent();
                loaded.setAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before the broadcast goes out, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                loaded.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", fileName);
                loaded.putExtra("com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(loaded);
            }
            return;
        } else if ("com.meltania.juz30quran.Podcast36543.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist read here. A later change to the static field does not
            // affect this run.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Missing resource ids default to 0, which is never a valid resource id, so
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFileName = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME");
            // An empty file name disables the save, but a missing one does not: the null name
            // reaches savePlaylist, which ends in ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist expanded = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Image, author, description and link come from the source
                        // playlist. Only the track data comes from the resource arrays.
                        this.expander.imageUrl = sourcePlaylist.imageUrl;
                        this.expander.author = sourcePlaylist.author;
                        this.expander.description = sourcePlaylist.description;
                        this.expander.link = sourcePlaylist.link;
                        // build produces the new playlist that replaces the source once the cancel
                        // check below passes.
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expand discards the result even if expand returned a
            // playlist.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // This receives the expanded playlist, and is called before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcaster.sendBroadcast(expandedIntent);
                }
                // Saving happens after the expanded broadcast, so receivers learn of the new
                // playlist before the file is written. The save then reports on its own through
                // PLAYLIST_SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, saveFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if ("com.meltania.juz30quran.Podcast36543.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE uses whatever playlist is current when the intent is handled, not when it was
            // sent.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand
        "com.meltania.juz30quran.Podcast36543.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or expand
     * that the worker thread is running now. The intent is still passed to super, and if
     * onHandleIntent receives it, that method does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.meltania.juz30quran.Podcast36543.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
