/*
 * Shows one podcast's track list in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setup for its tracks. It binds to AudioService and AudioCacheService in onStart and
 * unbinds in onStop; the two ServiceConnection callbacks fill the audioService and
 * audioCacheService fields that nearly every other method checks for null. Commands reach the
 * player as startService intents, and state comes back through local broadcasts handled by the
 * inner receivers. The playlist is loaded, expanded and saved by Podcast37684_PlaylistManager,
 * with the Playlist object passed through its static current-playlist slot. CacheSyncTask brings
 * each track's cache state in line with the files on disk and with what the player is doing.
 */
package com.meltania.juz30quran;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity for one podcast list; it also serves as the adapter's listener for row clicks and
 * context menus, and as its theme and activity-class provider, so the same instance is passed
 * three times when the adapter is built in refreshList.
 */
public class Podcast37684
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter2.ThemeChangeListener,
        PlaylistAdapter2.ActivityClassProvider {


    //
    // Inner Classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        // **************************************************
        // BroadcastReceiver
        // **************************************************

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the five player actions and unregistered in onStop, so it
            // only hears events while the activity is started.
            String action = intent.getAction();

            // Only pay attention to events if the service is playing this playlist.

            if (!isPlaylistPlaying()) {
                // Events from the player while it holds some other playlist are dropped, so this
                // list's rows and seek bar only ever reflect its own tracks.
                return;
            }

            // A play, pause or stop changes the per-row indicators the adapter draws, so the whole
            // list is redrawn instead of looking up one row.
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is set to null in onStop, so position updates that arrive afterwards are
                // ignored.
                if (seekBar != null) {
                    // The position is a playback offset in milliseconds; the same value drives the
                    // seek bar and, through TimeFormatter.formatMillis, the current-time label,
                    // and it falls back to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                // The player's error text replaces the track title; setTrackTitle also stores it
                // in statusText, which onSaveInstanceState keeps so the message survives a
                // rotation.
                String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // AudioServiceReceiver

    final class CacheSyncTask extends AsyncTask {

        /**
         * Background pass that brings the cache service's per-track records in line with files on
         * disk and with the player's state. startCacheSync starts it, and it returns whether any
         * record changed so onPostExecute can decide whether the list needs a redraw.
         */
        public CacheSyncTask() {
        }

        // Read once when the task is created on the main thread, so onStop clearing the activity
        // field does not reach a running pass.
        private final AudioCacheService audioCacheService = Podcast37684.this.audioCacheService;

        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false unless some record is rewritten; a pass that only queues downloads
            // leaves it false.
            boolean changed = false;

            // Without the playlist or the cache service captured at creation there is nothing to
            // reconcile, and the pass returns false.
            if ((playlist != null) && (audioCacheService != null)) {
                // When external storage is unavailable, checkFiles is false and every existence
                // test below counts as a miss, so flagged files get unflagged and unflagged
                // downloads drop back to NONE.
                boolean checkFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoCache = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    // States such as PLAYING and STREAMING only stay on the item the player is
                    // actually on, and only when the player holds this same playlist.
                    boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, the placeholder from AudioItem.empty()
                    // stands in for the current item, so isCurrentItem is tested against it and
                    // not against a track from the other list.
                    AudioItem currentItem = (currentPlaylistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();

                    // The loop checks isCancelled on each item so that startCacheSync or onStop
                    // can end a pass early; onPostExecute then ignores whatever was collected.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (audioCacheService.isSaved(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            // A flagged record whose file cannot be confirmed loses its flag; a
                            // flagged record whose file is present is left alone.
                            if (cacheItem.flagged) {
                                if (!(checkFiles && fileExists(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded file without the flagged state.
                                if (checkFiles && fileExists(audioCacheService, cacheItem.fileName)) {
                                    // For example, a DOWNLOADED record whose file exists gains the
                                    // flag; the same record with its file gone is reset to NONE so
                                    // the row stops showing it as downloaded.
                                    audioCacheService.setFlagged(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download enabled, a QUEUED remote track starts
                            // downloading, while local items and live streams stay queued; changed
                            // is not set for this case.
                            if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!currentPlaylistIsPlaying || !isCurrentItem)) {
                                // A record left in PLAYING or STREAMING for a track that is no
                                // longer current, or while another playlist is playing, is set to
                                // STOPPED.
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record mirrors the player: playing and streaming
                        // gives STREAMING, playing from a file gives PLAYING, paused gives PAUSED,
                        // and any other player state leaves the record unchanged.
                        if (currentPlaylistIsPlaying && isCurrentItem) {
                            CacheItem.CacheState state;

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            audioCacheService.setState(uri, state);
                            changed = true;
                        }
                    }
                } else {   // audioService == null?
                    // With no player bound, only file checks run: flagged records lose their flag
                    // if the file is gone, and DOWNLOADED records are flagged or reset exactly as
                    // in the branch above, without touching play states.
                    int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (audioCacheService.isSaved(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            if (cacheItem.flagged) {
                                if (checkFiles && fileExists(audioCacheService, cacheItem.fileName)) {
                                    continue;
                                }

                                audioCacheService.setFlagged(uri, false);
                            } else {
                                // Downloaded file without the flagged state.

                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (checkFiles && fileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlagged(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }   // audioService == null?
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Autoboxed to Boolean because the task is a raw AsyncTask; onPostExecute casts it
            // back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground, so touching the RecyclerView here is
            // allowed.
            Boolean changed = (Boolean) result;
            // A cancelled pass may have stopped half way, so its result does not trigger a redraw;
            // trackList is checked because the task can finish after the view is gone.
            if (!isCancelled() && changed && (trackList != null)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    // CacheSyncTask


    // **************************************************
    // Private Constants
    // **************************************************

    static private final String PLAYLIST_FILENAME = "Podcast37684_playlist.json";
    /**
     * The cache service is pointed at this shared file when the cache connection comes up and in
     * each later onStart.
     */
    static private final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * This activity's own cache file, merged into CACHE_FILENAME and deleted on each connect or
     * restart; a LOADED broadcast naming either file triggers a new sync pass.
     */
    static private final String CACHE_BACKUP_FILENAME = "Podcast37684_cache.dat";

    // Constants -- Preferences
    final static String PREFS_FILE_NAME = "com.meltania.juz30quran.SoundBoardActivity";
    /**
     * Holds Playlist.RepeatMode.name(), written with commit() by setRepeatMode.
     */
    final static String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate;
     * KEY_LIST_POSITION instead keys the activity's private preferences used for scroll position.
     */
    private final static String KEY_STATUS_TEXT = "StatusText";
    private final static String KEY_LIST_POSITION = "listIndex";
    private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


    // ********************************
    // Private Static Fields
    // ********************************

    private static boolean showCacheOptions = true;

    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are allowed.
     */
    private static AdGate adGate = new AdGate();


    // **************************************************
    // Private Fields
    // **************************************************

    private int savedTrackIndex;
    /**
     * Last text put in the track title view, kept so onCreate can restore it after a configuration
     * change.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; every use is preceded
     * by a null check or by isPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound becomes true in the connection callback, and cacheBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even if the
     * connection never completed.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one pass runs at a time; startCacheSync cancels the previous one and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog has been built.
     */
    private View trackInfoView;

    /**
     * Track info shown in dialog 2: filled by showTrackInfo, drawn by onPrepareDialog, and saved
     * and restored through the instance-state Bundle so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while progress dialog 3 is up; non-null means a fetch is
     * in progress, and it is saved in the Bundle so onCreate treats a restored value as a pending
     * track-info request.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch, kept so cancelling dialog 3 or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI by isNewError; volatile so a write made on one thread is visible
     * to the others.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding through the playlist manager; false means onCreate
     * builds the list directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set when track 0 should start once both the service and the playlist are ready; refreshList
     * and onServiceConnected reset it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;   // Was retainCustomNonConfigurationInstance called.


    // **************************************************
    // Protected Fields
    // **************************************************

    protected RecyclerView trackList;
    /**
     * Used to restore and save the first visible row across visits.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * Null whenever onCreateOptionsMenu removed the refresh item, in which case showRefreshAction
     * only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * applies it once the menu is built, and it is saved across rotation.
     */
    private boolean progressActive;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * True while dialog 2 is up; its buttons set it back to false, and onPrepareDialog only fills
     * the view when it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader audioSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Passed to AppUtils.getActivityName to build the share fallback text when no track text is
     * available.
     */
    int focusedIndex = -1;

    /**
     * -1 means no ringtone request is in progress. Otherwise the type is 1 (ringtone), 2
     * (notification) or 3 (alarm) and is also used as the permission request code, while the index
     * is the playlist position waiting for permission to come through.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    private Toast toast = null;
    private int seekOffset = -536870913;
    private int seekTarget = -536870913;
    /**
     * serviceBindRequested is set before bindService returns, so onStart does not bind twice; both
     * flags are cleared when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneOptionsEnabled = false;
    private boolean notificationOptionsEnabled = false;
    private boolean alarmOptionsEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from other threads
     * still run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshList or onServiceConnected finds both the service and the playlist ready starts it
     * and clears it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the player. On connect it settles which Playlist object the activity and the
     * service share, starts a cache pass and carries out any auto-play request that was waiting
     * for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through serviceRef, and the result may be null,
            // which the check below covers.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty list keeps it; the activity only adopts
                // that list if it is the same playlist. A service with no list or an empty list is
                // given this activity's list instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy of this playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this, the field and the service point at the same object, so index
                        // and state changes made by either side are seen by the other and by the
                        // adapter.
                        playlist = servicePlaylist;
                        // 2 is the player type this activity uses everywhere, both in this field
                        // and in the PLAYER_TYPE intent extras.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A sync pass now can mirror the live player state onto the current track's cache
                // record.
                startCacheSync();

                // An explicit track from the intent wins over pendingAutoPlay; for example
                // AutoPlayTrack 3 plays index 3, then both requests are cleared so a later
                // reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Makes onPrepareOptionsMenu run again, so the go-to-current-track item reflects the
            // service now being available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it selects the cache file, hands the service to the
     * adapter and starts a sync pass; on disconnect it takes the service away from the adapter
     * again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared file must be selected before merging, so the backup file's records go
            // into CACHE_FILENAME and the backup file is then deleted.
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndDeleteFile(CACHE_BACKUP_FILENAME);

            if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // trackList is set in onCreate, which runs before onStart binds, so it is not null
            // here; the adapter needs the service to draw download states.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioSource = null;

            PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // Toggles the current time view on each tick.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips blinkVisible after applying it. Since it starts false, the first tick
        // hides the time label, the second shows it, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player for its position and reposts itself every 1000 ms while the player reports
     * playing. It stops by not reposting once playback ends or when the service or seekBar is
     * null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();

                // A position of -1 still reaches the seek bar, but the label shows 0:00 instead of
                // a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast37684.this.progressUpdater, 1000L);
                }
            }
        }
    };


    // **************************************************
    // Private Methods
    // **************************************************

    private void savePlaylist() {
        // Asks the playlist manager service to write the current list to PLAYLIST_FILENAME. The
        // list travels through the manager's static setter, not in the intent, which carries only
        // the file name.
        Intent intent = new Intent(
                "com.meltania.juz30quran.Podcast37684.PlaylistManager.action.SAVE", null, this,
                Podcast37684_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast37684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent from buildPlayIntent in a service PendingIntent with no flags; the
     * caller supplies a distinct request code so separate PendingIntents are not merged by the
     * platform.
     */
    static PendingIntent playPendingIntent(
            Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        PendingIntent result = PendingIntent.getService(context, requestCode, intent, 0);
        return result;
    }

    /**
     * Builds the PLAY command for AudioService with the track index, player type 2, the playlist
     * id when there is a playlist, and the manager's action prefix. The title is added only when
     * it is non-empty.
     */
    private static Intent buildPlayIntent(
            Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent(
                "com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra(
                "com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37684_PlaylistManager.getActionPrefix());

        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
        }

        // A nested PendingIntent that loads PLAYLIST_FILENAME through the manager goes along with
        // the play command; RequestCodes.next() gives it a fresh request code so it does not
        // collide with other pending intents.
        Intent loadIntent =
                Podcast37684_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // Pending Intent for loading playlist.
        intent.putExtra(
                "com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share text for a track and wraps it in R.string.listening_to. With no title the
     * text is just the URI, or empty if the URI is empty too. With a title, artist, album and date
     * are added in parentheses and the URI follows. For example, title "Ep 1", album "B" and no
     * artist or date give "Ep 1 (B) " plus the URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean songHasArtist;
            boolean songHasAlbum;
            boolean songHasDate;

            // A null or empty title falls back to the URI alone; artist, album and date are then
            // skipped entirely.
            if ((title == null) || (title.length() <= 0)) {
                String entry = item.uri;
                if ((entry != null) && (entry.length() > 0)) {
                    description = item.uri;
                }
            } else {
                songHasArtist = ((artist != null) && (artist.length() > 0));
                songHasAlbum = ((album != null) && (album.length() > 0));
                songHasDate = ((date != null) && (date.length() > 0));

                description = title;

                // The parenthesised part appears only when at least one of artist, album or date
                // is non-empty; commas go only between the parts that are present.
                if (songHasArtist || songHasAlbum || songHasDate) {
                    description += " (";

                    if (songHasArtist) {
                        description += artist;

                        if (songHasAlbum) {
                            description += ", " + album;
                        }

                        if (songHasDate) {
                            // The date string is parsed with DateParser and then formatted as an
                            // abbreviated date for the current locale.
                            Date songDate = DateParser.parse(date);
                            description += ", " +
                                    DateUtils.formatDateTime(
                                            this, songDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (songHasAlbum) {
                        description += album;

                        if (songHasDate) {
                            Date songDate = DateParser.parse(date);
                            description += ", " +
                                    DateUtils.formatDateTime(
                                            this, songDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (songHasDate) {
                        Date songDate = DateParser.parse(date);
                        description +=
                                DateUtils.formatDateTime(
                                        this, songDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    description += ")";
                }

                // Since description starts with the non-empty title, this space always goes in
                // before the URI is appended.
                if (description.length() > 0) {
                    description += " ";
                }

                description += item.uri;
            }
        }

        // Even an empty description goes through the format string, so the caller gets the
        // resource text with an empty argument.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Asks the manager to load the saved playlist, passing maxAge in milliseconds along with the
     * file. onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000.
     */
    private void requestSavedPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.meltania.juz30quran.Podcast37684.PlaylistManager.action.LOAD", null, this,
                Podcast37684_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when an info fetch finishes, or directly with StreamInfo.empty() when no fetch is
     * made. The pending fields are cleared right away, and the dialog work is posted to the
     * main-thread handler so callers on other threads can use it.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
                    removeDialog(3);

                    String status;

                    // StreamInfo.empty() is compared by reference. A null or empty result shows only
                    // the title and an empty status, and onPrepareDialog then hides the status
                    // section.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        status = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() <= 0) {
                            trackInfoTitle = item.title;
                        } else {
                            // For example, title "Show" and stream title "Live now" produce
                            // "Show", two line breaks, then "Live now"; an empty stream title
                            // leaves only the item title.
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        }

                        // Five lines, each from a string resource: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate. A non-zero online value counts as online.
                        status =
                                getString((info.online != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                        getString(
                                                R.string.metadata_current_listeners, info.currentListeners,
                                                info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this info; the scroll position resets to the top.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is filled from these fields by onPrepareDialog, which only does so
                    // because showingTrackInfo was set just above.
                    showDialog(2);
                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist when they exist, then stores it in
     * shared preferences with a synchronous commit. The toast shows only for a non-empty message,
     * so the options-menu calls that pass null change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }

        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, value.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // A single Toast is reused, so quick repeated taps replace its text instead of
                // queuing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same listener is given to both buttons; it tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener callback,
            DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * False when no service is given or for a null or empty path. The path is resolved
     * through the cache service before the existence check. This also runs from CacheSyncTask on
     * its worker thread.
     */
    private boolean fileExists(AudioCacheService service, String path) {
        return (service != null) && (path != null) && (path.length() > 0) &&
                new File(service.getFilePath(path)).exists();
    }

    /**
     * True when html is non-null and differs from lastBadHtml; a null argument gives false.
     * onPrepareDialog uses it to decide whether to fetch live-stream info at all.
     */
    private boolean isNewError(String html) {
        boolean firstTime = ((html != null) && !html.equals(lastBadHtml));
        return firstTime;
    }

    /**
     * Records the pending ringtone request, then either sets the ringtone at once when
     * storage-write permission is already granted, or asks for permission using the ringtone type
     * (1, 2 or 3) as the request code, which onRequestPermissionsResult maps back to a
     * RingtoneManager type.
     */
    private void requestStoragePermissionFor(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = trackIndex;

        int permission =
                ContextCompat.checkSelfPermission(
                        this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees a
            // confirmation dialog; OK goes on to the system prompt, while Cancel or dismissing
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast37684.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }   // onClick
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            }   // onCancel
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // For example, type 2 with permission already granted calls setRingtone with
            // TYPE_NOTIFICATION; any other type does nothing, and the pending fields are cleared
            // in both cases.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }   // Permission is already granted?
    }

    /**
     * Hands a freshly loaded playlist to the service, carrying over the service's current track
     * and playback state. Both callers first assign the new list to the playlist field, so the
     * equality check compares the service's list with newPlaylist itself.
     */
    private void syncWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons that follow.
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // When the lists are not equal and the service holds a different playlist, the
                    // method returns without changing what the service plays.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // When the service's index is -1 or points at an item other than its current
                    // item, the track is found again in the new list, first by item and then by
                    // URI. For example, a current item at index 4 of the new list gives trackIndex
                    // 4; an item not found there keeps -1.
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Looks up the title view on first use and caches it; playTrack and onStop drop the cache so
     * the next call looks it up again.
     */
    private void setTrackTitle(String uri) {
        statusText = uri;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(uri);
        }
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. That screen returns through onActivityResult with request code 50, which
     * continues with the storage-permission step.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.meltania.juz30quran"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Moves the playlist to the position, then, if the adapter has an item there and the service
     * is bound, sends the play command. Without the service, only the playlist index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", position);

            // Resumes where the track was left: a saved progress such as 120000 becomes the
            // SEEK_TO extra, while a negative value means no saved position and the track plays
            // from its start.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);

                if (seekTo >= 0) {
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            // Cleared so the next setTrackTitle looks up the view again.
            trackTitleView = null;

            // startService above already delivered the command; the binding is only made if one
            // does not exist yet, so the activity still receives the connection callback.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and, for the ringtone type only, that the
     * device has a phone radio. The first failing check shows a long toast; if all pass, the item,
     * folder and type go to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem item = null;
        boolean externalStorageMounted = isExternalStorageMounted();

        if (!externalStorageMounted) {
            String type = ringtoneTypeName(ringtoneType);
            Toast msg =
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_no_external_storage, type),
                            Toast.LENGTH_LONG);
            msg.show();
        } else if (playlist == null) {
            Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            msg.show();
        } else {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item == null) {
                Toast msg =
                        Toast.makeText(
                                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                msg.show();
            } else if (item.type.isLiveStream()) {
                String type = ringtoneTypeName(ringtoneType);
                Toast msg =
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG);
                msg.show();
            } else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast msg =
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                msg.show();
            } else {
                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
                service.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(service);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
     * anything else; every call in this class passes one of the three handled types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String type = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * Looks up and caches the time label on first use; does nothing if the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Cancels any running pass with interruption before starting a new one, so only the newest
     * pass can redraw the list.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Returns "podcast_event", built from a fixed class name.
     */
    private static String getEventName() {
        String className = "Podcast";
        String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it
     * afterwards. The playlist settings are passed through the static setter, and the refresh
     * spinner runs until a PLAYLIST_EXPANDED or expansion-error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.meltania.juz30quran.Podcast37684.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast37684_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        String folderPath = "Podcast37684/podcast_playlist_25";
        builder.playlistId = folderPath;
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.meltania.juz30quran.Podcast37684_Episode";

        Playlist theList = builder.build();

        Podcast37684_PlaylistManager.setCurrentPlaylist(theList);

        intent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37684_track_files);
        intent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37684_track_titles);
        intent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37684_track_descriptions);
        intent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37684_track_types);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first call or gives the existing one the current list and cache
     * service, restores the scroll row, and then handles any auto-play request that was waiting
     * for a playlist.
     */
    void refreshList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter2(
                            this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37684));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Restoring after the adapter has its data means the saved row index points into the
        // populated list.
        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play only starts when the player is stopped, or paused on another playlist;
                // for example AutoPlayTrack 2 with a stopped player plays index 2. A player paused
                // on this list is left alone, but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an explicit track or pendingAutoPlay there is nothing to start, and the
                // method returns before pendingAutoPlay is touched.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Yields Playlist.ShuffleMode.SEQUENTIAL, the value result starts with; the expander and the
     * playlist receivers use this as the play order.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads the row saved by saveListScroll from the activity's private preferences; with nothing
     * saved it scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int rowIndex = prefs.getInt(KEY_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(rowIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (for example an empty list),
     * together with the playlist's playback state name and current index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_POSITION, index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist as this activity, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean playing =
                ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a non-phone
     * device, where setRingtone refuses the ringtone type.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present, the spinner is shown at once and nothing is left pending;
     * without it, progressActive records the request so onCreateOptionsMenu can show the spinner
     * later.
     */
    private void showRefreshAction() {
        boolean playAnimation = true;
        if (refreshMenuItem != null) {
            playAnimation = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
        }
        progressActive = playAnimation;
    }

    /**
     * Removes the spinner and clears any pending request so a later menu rebuild does not bring it
     * back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }


    //
    // Overrides (AndromoActivity)
    //

    @Override
    protected void applyColors(int color, int lastHighlight) {
        // -1 means no highlight; any other value is stored in savedTrackIndex.
        boolean highlighting = (color != -1);

        if (highlighting) {
            savedTrackIndex = color;
        }
    }

    @Override
    protected boolean isHomeEnabled() {
        return false;
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast37684_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // The gate is asked with the fixed key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    //
    // Interface Implementations
    //

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Fills a row's context menu. Each entry uses the action code as its group id and the row
        // position as its item id, and onContextItemSelected reads both back. Remote tracks that
        // are not cached get download and stream options; local or cached tracks get play, pause,
        // stop, rewind and delete based on the playlist's state.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isTrackPlaying;

                // The cache branch applies only to remote, non-local tracks the cache service does
                // not report as cached.
                if ((item != null) && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isCached(item.uri)) {
                    // Audio cache options.

                    if (showCacheOptions) {
                        CacheItem.CacheState state;
                        // state is assigned inside the condition and reused by the following
                        // comparisons; download is offered unless the track is queued,
                        // downloading, downloaded or playing.
                        boolean canDownload =
                                (audioCacheService != null) &&
                                        ((state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED) &&
                                        (state != CacheItem.CacheState.DOWNLOADING) &&
                                        (state != CacheItem.CacheState.DOWNLOADED) &&
                                        (state != CacheItem.CacheState.PLAYING);

                        if (canDownload) {
                            // Download-and-play is hidden while the track streams, but a plain
                            // download is still offered.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(
                                        11, position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(
                                    12, position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }   // showCacheOptions?

                    boolean downloading =
                            (audioCacheService != null) &&
                                    (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    if (downloading) {
                        menu.add(
                                13, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream =
                            (audioCacheService != null) &&
                                    ((streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING) &&
                                    (streamState != CacheItem.CacheState.DOWNLOADING) &&
                                    (streamState != CacheItem.CacheState.DOWNLOADED) &&
                                    (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // Audio playback.

                    isTrackPlaying =
                            (((audioService != null) && playlist.isSameAs(audioService.getPlaylist())) &&
                                    playlist.isCurrentIndex(position));

                    if (isTrackPlaying && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current track while it plays or is paused, with rewind
                    // added once its position is past 0; any other track gets rewind only when it
                    // has saved progress above 0.
                    if (isTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isTrackPlaying =
                            (((audioService != null) && playlist.isSameAs(audioService.getPlaylist())) &&
                                    playlist.isCurrentIndex(position));
                    // This branch reads the playlist's own state, which syncWithService copies
                    // from the service, instead of asking the service.
                    AudioService.PlaybackState playbackState = playlist.state;

                    // For example, the current row of a Playing list gets no Play entry, while
                    // every other row does.
                    if (!isTrackPlaying || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (isTrackPlaying) {
                        if ((playbackState == AudioService.PlaybackState.Playing) ||
                                (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    if ((item != null) && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }   // audioCacheService != null?

            // Share goes on every valid row, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }   // position is valid?
    }

    @Override
    public void onItemClick(int position) {
        // Opens the episode screen for the tapped row, passing the list through the manager's
        // static setter; the launch waits behind an interstitial and is performed by
        // DeferredIntentStarter.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast37684_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast37684_PlaylistManager.setCurrentPlaylist(playlist);

            AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
        }
    }


    //
    // Activity Life Cycle
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettingsPermission. If the permission is now
        // granted and a request is pending, it moves on to the storage-permission step; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingRingtoneIndex != -1)) {
                    requestStoragePermissionFor(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop need the bound service; previous
     * and next go through the service when it holds this list, and otherwise move the local list
     * index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();

            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, play starts at index 0.
                    int currentTrack = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getString(R.string.Podcast37684_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast37684");
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent =
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the local index moves here; nothing plays until the user starts a
                    // track.
                    playlist.previous();

                    RecyclerView.Adapter listAdapter = trackList.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    msg.show();
                }
            } else if (viewID == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter listAdapter = trackList.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    msg.show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playOrder = getPlayOrder();

                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    playOrder = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewID == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each step; a missing playlist is treated as OFF, so the first tap
                // chooses ONE_TRACK.
                Playlist.RepeatMode repeatMode =
                        ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(
                                repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(
                                repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }   // Other cases.
        }   // Can handle click event?
    }   // onClick

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id carries the row position set in onCreateItemContextMenu, and -1 marks
        // entries this class did not add. The group id selects the action, and unknown groups fall
        // through to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            handled = true;

            switch (item.getGroupId()) {
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // The track is stored first because showDialog(3) leads to
                            // onPrepareDialog, which starts the fetch for pendingTrack.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneOptionsEnabled) {
                        // Each ringtone kind first needs write-settings permission and then
                        // storage permission; the type number 1, 2 or 3 follows the request
                        // through both steps.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationOptionsEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmOptionsEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist == null) {
                            Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            msg.show();
                        } else {
                            AudioItem track = playlist.getItem(position);
                            if (track == null) {
                                Toast msg =
                                        Toast.makeText(
                                                this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG);
                                msg.show();
                            } else {
                                // buildNowPlayingText wraps even an empty description in the
                                // resource text, so the activity-name fallback below applies only
                                // when that result is empty.
                                String nowPlaying = buildNowPlayingText(track);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                            R.string.listening_to, AppUtils.getActivityName(this, focusedIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }   // shareEnabled?
                    break;

                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            // The PendingIntent will play this track once the download finishes. A
                            // null PendingIntent is reported as a failure to reach the audio
                            // service.
                            int nextRequest = RequestCodes.next();
                            PendingIntent autoplay =
                                    playPendingIntent(this, playlist, position, track.title, nextRequest);

                            if (autoplay == null) {
                                Toast msg =
                                        Toast.makeText(
                                                this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG);
                                msg.show();
                            } else {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent carrying the autoplay flag and
                                // the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, autoplay);
                                } else {
                                    Intent download = new Intent(
                                            "com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.meltania.juz30quran.extra.FROM_URI", track.uri);
                                    download.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                                    download.putExtra(
                                            "com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoplay);
                                    startService(download);
                                }

                                getEventName();
                                getString(R.string.Podcast37684_activity_title);
                                Analytics.trackEvent("Podcast", "Play", "Podcast37684");
                            }
                        }   // can download and play?
                    }
                    break;

                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            // Without a bound cache service, the download is requested by intent
                            // with autoplay off.
                            if (audioCacheService == null) {
                                Intent service = new Intent(
                                        "com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.meltania.juz30quran.extra.FROM_URI", track.uri);
                                service.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                                startService(service);
                            } else {
                                audioCacheService.downloadFile(track.uri, false);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Cancelling needs the bound service; without it the menu choice does
                            // nothing.
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Stream or play.
                    playTrack(position);

                    getEventName();
                    getString(R.string.Podcast37684_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast37684");
                    break;

                case 16:
                    // Pause.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent toggle =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(toggle);
                    }
                    break;

                case 17:
                    // Stop.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent toggle =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(toggle);
                    }
                    break;

                case 18:
                    // Rewind.
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete downloaded file.
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(position);
                        if (song != null) {
                            // Without the bound service, the delete request goes to the cache
                            // service by intent.
                            if (audioCacheService == null) {
                                Intent service = new Intent(
                                        "com.meltania.juz30quran.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.meltania.juz30quran.extra.FROM_URI", song.uri);
                                startService(service);
                            } else {
                                audioCacheService.deleteFile(song.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }   // All other cases.

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list and layout manager before anything else, because refreshList and the
        // service callbacks depend on them. It then restores dialog and spinner state, reads the
        // auto-play extra, and either asks the manager for the playlist or builds it straight from
        // resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast37684_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                // A restored pendingTrack counts as track info in progress even if the dialog flag
                // was false, which later changes the playlist load age to 0.
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner request and the refresh-item flag so the next options-menu
            // build shows the same state.
            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable list is loaded from its saved file, with a
        // 24-hour maximum age or 0 while track info is up or pending. A fixed list is built at
        // once from the four resource arrays.
        if (!Podcast37684_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast37684_track_types, R.array.Podcast37684_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                requestSavedPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                String folderPath = "Podcast37684/podcast_playlist_25";
                builder.playlistId = folderPath;
                Playlist.PlaylistExpander expander = builder.addTracks(
                        this, R.array.Podcast37684_track_files, R.array.Podcast37684_track_titles,
                        R.array.Podcast37684_track_descriptions, R.array.Podcast37684_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.meltania.juz30quran.Podcast37684_Episode";

                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its result comes back by broadcast; the expandable flag
            // is computed here only on a fresh start, since a restored Bundle already carries it.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Podcast37684_track_types, R.array.Podcast37684_track_files);
            }

            // The spinner is shown only while an expansion, not a plain load, is in progress.
            if (Podcast37684_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }   // onCreate

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 3 is the indeterminate progress shown while fetching track info; cancelling
            // it stops the running fetch and removes the dialog so it is built fresh next time.
            case 3:
                // Progress while getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            // Dialog 2 shows the track info. Its view is kept in trackInfoView so onPrepareDialog
            // can fill it, and OK or cancel clears showingTrackInfo so a later rotation does not
            // reopen it.
            case 2:
                // Track info.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }   // onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the action bar with its icon.
        if (!shareOptionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is removed unless a refresh is needed; if it stays and a spinner was
        // requested earlier, the spinner is applied now.
        if (!refreshActionNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        }

        return super.createOptionsMenu(menuInflater, menu);
    }   // onCreateOptionsMenu

    @Override
    public void onDestroy() {
        // Stops any info fetch and drops the references the activity holds.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Goes to the episode screen for the track the service is playing from this list;
                // if the service holds another list or no index is set, a toast says there is no
                // current track.
                boolean isCurrentList = false;
                int currentTrack = -1;

                if ((playlist != null) && (audioService != null)) {
                    isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }

                if (!isCurrentList || (currentTrack == -1)) {
                    Toast warning = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    warning.show();
                } else {
                    Intent intent = new Intent(this, Podcast37684_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast37684_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                handled = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so restoreListScroll can return to it
                // when the rebuilt list arrives.
                saveListScroll();
                expandPlaylist();

                getEventName();
                getString(R.string.Podcast37684_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast37684");
                handled = true;
                break;

            // Menu repeat choices pass a null message, so they apply without a toast, and only
            // when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                AudioService player = audioService;

                // A prepared player supplies its now-playing text, skipped when it equals
                // R.string.no_track, followed by its current item's URI. Otherwise the list's
                // current item is used, and an empty result falls back to the activity name.
                if ((player != null) && player.isPrepared()) {
                    String title = player.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem track = player.getCurrentItem();
                    if (track != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getActivityName(this, focusedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }   // onOptionsItemSelected

    @Override
    public void onPause() {
        super.onPause();

        // Saving in onPause means the scroll row is stored even if the activity is later destroyed
        // without onStop.
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills dialog 2 from the trackInfo fields. Each of the five sections, artist, album,
            // year, stream status and description, shows its heading, divider and text only when
            // its value is non-empty, and hides all three otherwise. A missing title shows
            // R.string.track_has_no_title.
            case 2:
                // Track info.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() <= 0)) {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description's new text is
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }   // Can show track info?
                break;

            // Starts the fetch behind progress dialog 3. A live stream is fetched only when
            // isNewError passes, and otherwise shows empty info at once. An asset is read through
            // a file descriptor, and any other track goes to the remote info task.
            case 3:
                // Progress while getting track info.
                final AudioItem item = pendingTrack;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewError(item.uri)) {
                            pendingTrack = item;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(new Podcast37684ItemInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoListener listener = new Podcast37684TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // The asset path joins the playlist folder and the URI when the
                                // folder is non-empty; for example folder "f" and URI "a.mp3" give
                                // "f/a.mp3", and an empty folder leaves the URI alone.
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending track, the progress dialog is removed in a posted call that
                    // runs after this prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }   // id (dialog)
    }   // onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this playlist and
        // its current index is not -1.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        boolean isCurrentTrack = false;

        if ((playlist != null) && (audioService != null)) {
            isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();

            if (isCurrentTrack && (currentTrack != -1)) {
                isCurrentTrack = true;
            } else {
                isCurrentTrack = false;
            }
        }

        if (currentTrackItem != null) {
            currentTrackItem.setVisible(isCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types sent by requestStoragePermissionFor. A
        // grant applies the matching RingtoneManager type to the pending index, a denial does
        // nothing, and the pending request is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }   // onRequestPermissionsResult

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, an EXPANDED status triggers a fresh expansion and a
        // SAVED status a load with a 24-hour maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Podcast37684_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestSavedPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrack is saved only when set, and onCreate treats its presence as a fetch still
        // in progress.
        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The live scroll offset is read only while dialog 2 is showing; otherwise the last known
        // trackInfoScrollY stays as it is.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both bindings and all receivers are set up here and undone in onStop, so services and
        // broadcasts are live only while the activity is started.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player is bound with a START intent; the bind request flag keeps a second onStart
        // before the connection completes from binding again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is still bound from before, the cache file is selected and merged again without
        // rebinding.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent(
                    "com.meltania.juz30quran.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile(CACHE_FILENAME);
                audioCacheService.mergeAndDeleteFile(CACHE_BACKUP_FILENAME);
            }
        }

        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onStop nulls the fields after unregistering, so repeated starts do not
        // register twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }   // onStart

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast37684_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running pass is cancelled first; it already captured its own cache service
        // reference, so clearing the field below does not affect it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();

        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // The cache is asked to save with the service reference before the unbind below clears
        // that field.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding depends on the flags, not on audioCacheService, so a bind that was requested
        // but never connected is still released.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so callbacks after stop do not update them; seekBar being
        // null also stops position updates.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    //
    // Inner Classes
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // ********************************
        // BroadcastReceiver Members
        // ********************************

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to cache-service broadcasts while the activity is started: redraws the list
            // on status changes, reports deletions and errors with toasts, and starts a sync pass
            // when one of this activity's cache files has been loaded.
            String action = intent.getAction();

            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter listAdapter = trackList.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri =
                        intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOf(uri);
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast shows only when the URI belongs to this playlist.
                String uri =
                        intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    int index = playlist.indexOf(uri);
                    if (index != -1) {
                        Toast msg =
                                Toast.makeText(
                                        Podcast37684.this, R.string.downloaded_file_deleted,
                                        Toast.LENGTH_LONG);
                        msg.show();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename =
                        intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                if (cacheFilename != null) {
                    // Only loads of the shared file or this activity's backup file start a sync
                    // pass and a redraw.
                    if (cacheFilename.equals(CACHE_FILENAME) ||
                            cacheFilename.equals(CACHE_BACKUP_FILENAME)) {
                        startCacheSync();

                        RecyclerView.Adapter listAdapter = trackList.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");

                // A null or empty error message shows no toast.
                if ((message != null) && (message.length() > 0)) {
                    Toast msg = Toast.makeText(Podcast37684.this, message, Toast.LENGTH_LONG);
                    msg.show();
                }
            }   // Handle runtime errors.
        }

    }   // AudioCacheServiceReceiver


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // ********************************
        // BroadcastReceiver Members
        // ********************************

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results. LOADED and EXPANDED both take the manager's
            // list as the new playlist, hand it to the service and redraw. NOT_LOADED starts an
            // expansion, and an expansion error hides the spinner.
            String action = intent.getAction();

            if ("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service holds no list or
                // holds the one being replaced, so the new list may be pushed into it below.
                boolean samePlaylistPlaying =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlayOrder();

                Playlist thePlaylist = Podcast37684_PlaylistManager.getCurrentPlaylist();

                if (thePlaylist != null) {
                    // The loaded list gets repeat mode OFF and the play order from getPlayOrder,
                    // whatever it was saved with.
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);

                    refreshList();
                    // After a load, the list is saved again right away.
                    savePlaylist();

                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }   // thePlaylist == null?
            } else if ("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylistPlaying =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlayOrder();

                Playlist thePlaylist = Podcast37684_PlaylistManager.getCurrentPlaylist();

                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);

                    // No save call here; expandPlaylist's intent already asks the manager to save
                    // after expanding.
                    refreshList();

                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }   // thePlaylist == null?

                hideRefreshAction();
            } else if ("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.meltania.juz30quran.Podcast37684.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra(
                                "com.meltania.juz30quran.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the status string
                    // does not match an enum constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }   // onReceive

    }   // PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }   // SetRingtoneReceiver

    @Override
    public String[] getActivityClasses() {
        // Supplies the activity class names from R.array.activity_000_classes to the adapter
        // through the ActivityClassProvider interface.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}   // Podcast37684
