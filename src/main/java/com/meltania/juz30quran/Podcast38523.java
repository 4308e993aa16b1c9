/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * ringtone setting and track-info dialogs for it. The playlist is either built at once from
 * resource arrays or loaded and expanded by Podcast38523_PlaylistManager, which hands it over
 * through a static slot and reports back with local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers four receivers; onStop saves the playlist, unbinds them and
 * unregisters the receivers. Whenever a service connects or the cache reports a loaded file,
 * CacheSyncTask reconciles each track's cache record with the files on storage and the player
 * state, and the list is redrawn when anything changed.
 */
package com.meltania.juz30quran;

import android.Manifest;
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
 * The activity serves as its own click listener for the transport buttons and as the context-menu,
 * item-click, theme and activity-class callback for the playlist adapters, so refreshAdapter
 * passes this in three argument slots when it builds PlaylistAdapter2.
 */
public class Podcast38523 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter2.ThemeChangeListener, PlaylistAdapter2.ActivityClassProvider {
    /**
     * Name of the shared-preferences file that setRepeatMode writes the chosen repeat mode into
     * under "REPEAT_MODE". The list scroll position and player state go to getPreferences instead,
     * which is a different per-activity file.
     */
    private static final String ACTIVITY_PREFS = "com.meltania.juz30quran.SoundBoardActivity";
    /**
     * This key and the string keys below name entries in the instance-state bundle:
     * onSaveInstanceState writes them and onCreate reads them back after a rotation or process
     * restart. Changing a key's value means state saved under the old value is no longer found.
     */
    private static final String SHOW_INFO_DIALOG = "ShowingTrackInfo";
    private static final String LAST_HTML = "LastBad7Html";
    /**
     * Bundle key for the parcelable pendingItem; when onCreate finds an item under it, a
     * track-info fetch was under way, and the playlist load is then asked for a max age of zero
     * instead of one day.
     */
    private static final String KEY_TORRENT_FILE = "GettingTrackInfo";
    private static final String TORRENT_TITLE = "TrackInfoTitle";
    private static final String TORRENT_ALBUM = "TrackInfoAlbum";
    private static final String TORRENT_ARTIST = "TrackInfoArtist";
    private static final String TORRENT_YEAR = "TrackInfoYear";
    private static final String TORRENT_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TORRENT_DESCRIPTION = "TrackInfoDescription";
    /**
     * Only written while the track-info dialog is showing and its view exists, so onCreate reads
     * it with a default of 0.
     */
    private static final String TORRENT_SCROLL_POS = "TrackInfoScrollY";
    private static final String SHOW_PROGRESS_ON_REFRESH = "StartProgressWhenActionReady";
    private static final String REFRESH_AFTER_RESUME = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, onPrepareDialog fills it
     * on every showDialog, and removeDialog discards the instance so the next showDialog builds it
     * anew.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Per-playlist cache record file; each time the cache service connects or onStart finds it
     * already bound, this file is merged into "audio_cache.dat" and deleted, and a LOADED
     * broadcast naming either file triggers a cache sync.
     */
    private static final String PLAYLIST_CACHE_FILE = "Podcast38523_cache.dat";

    /**
     * Static, so the setting is shared by every instance; it gates the download and
     * download-and-play entries of the track context menu.
     */
    private static boolean showCacheOptions = true;
    /**
     * Consulted by shouldShowAds with the key "none" to decide whether ads may be shown.
     */
    private static AndromoActivity.AdGate appSettings = new AndromoActivity.AdGate();

    /**
     * Holds the primary theme colour handed to applyColors; a value of -1 is ignored so the
     * previous colour stays.
     */
    private int primaryColor;

    /**
     * Last text put into the title view, for example an error message from the audio service; it
     * is saved in the bundle so onCreate can show it again.
     */
    private String statusText;

    // track info fields
    volatile String lastBadHtml;
    /**
     * Filled by fillTrackInfo and rendered by onPrepareDialog, where each section whose value is
     * null or empty is hidden. fillTrackInfo sets artist, album and year to empty strings, so
     * those sections only appear with values restored from the bundle.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Vertical scroll offset of the track-info dialog; reset to 0 for each new track, captured in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays need the playlist manager to expand them; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it
     * survives rotation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are available, either in
     * onServiceConnected or in refreshAdapter, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * The running track-info fetch; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The track whose details are being fetched. Context group 6 sets it before showDialog,
     * onPrepareDialog starts the fetch from it, and it is saved so a rotation mid-fetch restarts
     * the fetch.
     */
    AudioItem pendingItem;

    /**
     * Kept only while refreshNeeded is true; showRefreshProgress replaces its action view with a
     * spinner and hideRefreshProgress restores the normal icon.
     */
    private MenuItem refreshItem;
    /**
     * progressActive means a spinner was asked for while no refresh menu item existed yet, so
     * onCreateOptionsMenu shows it once the item is inflated; refreshNeeded decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean progressActive, refreshNeeded;
    /**
     * Set when the track-info dialog is shown and cleared by its OK button or cancel;
     * onSaveInstanceState uses it to decide whether the scroll offset is worth saving.
     */
    boolean trackInfoShowing;
    /**
     * Inflated in onCreateDialog and looked into by onPrepareDialog and onSaveInstanceState; it is
     * null until the track-info dialog has been created once.
     */
    private View trackInfoView;

    /**
     * The activity's copy of the playlist; onServiceConnected replaces it with the service's own
     * instance when both describe the same playlist, so index and state changes are shared.
     */
    private Playlist playlist;
    private TrackInfoLoader dataSource;

    /**
     * Views looked up lazily and null-checked before each use. onStop drops titleView and
     * progressBar, and playTrack drops titleView, so the next use looks the view up again.
     */
    private SeekBar progressBar;
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * Passed to AppUtils.getActivityName to build the fallback share text when no track text is
     * available.
     */
    int currentIndex = -1;
    /**
     * The context-menu choice carried through the permission dialogs, the system settings screen
     * and the permission callback; -1 means nothing is pending, and every outcome of the chain
     * resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * A single toast is reused so repeated repeat-mode taps replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Local broadcast manager and the receivers registered through it; each receiver is created
     * and registered in onStart only when its field is null, and unregistered and nulled in
     * onStop, so a start without a stop does not register twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Current reconciliation task; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private int savedPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * With ringtone, notification and alarm disabled, context-menu groups 1 to 3 are accepted but
     * do nothing; shareEnabled adds the share entry to each track's context menu and enables its
     * handler.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu shows the share item as an always-visible action with an
     * icon or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Blink state of the current-time label, flipped on each tick of blinkTask.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * priority over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBindRequested stops onStart or playTrack from binding a second time while a bind is
     * still connecting; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Adopts or hands over the playlist when AudioService connects and then runs any pending
     * auto-play, because playTrack needs the service reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service's binder exposes a reference to the service object, read through
            // serviceRef.get().
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            logProgressChanges();
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: the activity adopts the
                // service's instance only when both are the same playlist, and otherwise leaves
                // the other playlist playing untouched. An empty or absent service playlist is
                // replaced by this one.
                if (p != null && p.size() != 0) {
                    // the service already holds this playlist; use its instance
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // playerType 2 is the same player type this activity puts in every play
                        // intent it builds.
                        audioService.playerType = 2;
                        audioService.setActive(keepPlaylistActive());
                        keepPlaylistActive();
                        // The adapter is pointed at the adopted instance so the rows reflect the
                        // service's current index and state.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(keepPlaylistActive());
                }
                keepPlaylistActive();
                // Reconciles cache records now that the player state is known.
                startCacheSync();

                // An explicit track from the launching intent wins; autoPlayPending only plays the
                // first track. Both are cleared so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheStartRequested;
    /**
     * Connects the cache service, merges the per-playlist cache file into the shared one and gives
     * the adapter its cache source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first so the merge that follows folds the per-playlist
            // records into it before that file is deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(PLAYLIST_CACHE_FILE);
            keepPlaylistActive();

            // If the service is already playing this playlist, it is marked active so the cache
            // and player views agree.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // With the cache service as source the rows can show each track's download and
            // progress state.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            // sync playlist and cache data
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Without the cache service the rows lose their download information, so the adapter's
            // cache source is cleared.
            cacheBound = false;
            dataSource = null;
            keepPlaylistActive();
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((TrackInfoLoader) null);
            }
        }
    };

    // toggles the visibility of the current time text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick with no current-time view does nothing and leaves the blink state unchanged.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position and reposts itself every
     * second while the service is playing; once playback stops it stops rescheduling and must be
     * posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the label shows 0:00
                    // instead of formatting it.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                logProgressChanges();
            }
        }
    };

    /**
     * Hands the playlist to the manager through its static slot and then starts the SAVE action;
     * the slot must be set before startService because the manager reads it, not the intent, and
     * the file name selects where it is written.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.meltania.juz30quran.Podcast38523.PlaylistManager.action.SAVE", null,
                this, Podcast38523_PlaylistManager.class);
        saveIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast38523_playlist.json");
        Podcast38523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Wraps a play intent for a later start of AudioService, used so the cache service can begin
     * playback when a download finishes. The caller passes a fresh request code, because
     * PendingIntents that differ only in extras compare equal and with flags 0 an existing one
     * would be returned with its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the play intent with the track index, player type 2, the playlist id when there is a
     * playlist, the manager prefix and a non-empty title. It also embeds a PendingIntent for the
     * manager's load action on "Podcast38523_playlist.json", so the service can have the saved
     * playlist loaded itself.
     */
    private static Intent createPlayIntent(Context c, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, c, AudioService.class);
        playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38523_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
        }
        Intent loadIntent = Podcast38523_PlaylistManager.createLoadIntent(c, "Podcast38523_playlist.json");
        PendingIntent loadPending = PendingIntent.getService(c, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", loadPending);

        return playIntent;
    }

    /**
     * Builds share text for one track: a non-empty title gets the non-empty artist, album and date
     * in parentheses, followed by the uri, and the whole is wrapped in the listening_to string.
     * Example: title "Ep 1", artist "A", no album and a date gives "Ep 1 (A, <short date>) <uri>";
     * with no title only the uri is used.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String pubDate = currentItem.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                if (hasArtist || hasAlbum || hasPubDate) {
                    title += " (";
                    // Parts are joined with ", " only after an earlier part, so with no artist the
                    // album starts the parentheses, and with neither the date alone does.
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasPubDate) {
                            // The date string is parsed by DateParser and formatted with
                            // abbreviated month names and no time of day.
                            Date parsedDate = DateParser.parse(pubDate);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasPubDate) {
                                Date parsedDate = DateParser.parse(pubDate);
                                title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasPubDate) {
                                Date parsedDate = DateParser.parse(pubDate);
                                title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    title += ")";
                }
                nowPlaying = (title.length() > 0 ? title + " " : title) + currentItem.uri;
            } else {
                String sub = currentItem.uri;
                if (sub != null && sub.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }
        // Even when nothing was found, the empty string is still passed through the listening_to
        // format.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds that the caller accepts; onCreate and onRestart use 86400000, which is 24 × 60
     * × 60 × 1000, one day. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.meltania.juz30quran.Podcast38523.PlaylistManager.action.LOAD", null,
                this, Podcast38523_PlaylistManager.class);
        loadIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast38523_playlist.json");
        loadIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Delivers a finished track-info fetch: the task and pending item are cleared at once so a
     * rotation does not restart the fetch, and the dialog swap is posted to the main handler
     * because it touches managed dialogs.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded before the info dialog is shown; the scroll
                    // offset is reset so new details start at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the activity preferences in that
     * order; commit writes synchronously. The toast appears only for a non-empty message, so the
     * menu entries, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save mode in activity prefs for next run
        SharedPreferences activityPrefs = getSharedPreferences(ACTIVITY_PREFS, 0);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            setToastMessage(toastMessage);
        }
    }

    private void setToastMessage(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused through setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the track-info fields from a stream's metadata, or from the item alone when info is
     * null or the shared empty instance. Example: item title "Live" with stream title "Song" gives
     * "Live", a blank line, then "Song"; an empty stream title leaves just "Live".
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String trackInfoText;
        // The empty check compares by identity with StreamInfo.empty(), so only that exact
        // instance counts as having no metadata.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = info.getStreamTitle().length() > 0
                    ? item.title + newline + newline + info.getStreamTitle() : item.title;
            // The status section lists online or offline, current and unique listeners, peak,
            // maximum and bitrate, one per line; it is stored in trackShoutcast and is empty when
            // there is no metadata.
            trackInfoText = getString(info.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackTitle = item.title;
            trackInfoText = "";
        }
        trackShoutcast = trackInfoText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows an OK and Cancel prompt; one listener serves both buttons and tells them apart by its
     * which argument, while the cancel listener covers back presses and touches outside the
     * dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False when no service is given or the name is null or empty. The path is resolved
     * by the cache service.
     */
    private boolean fileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * A uri counts as new when it is non-null and differs from lastBadHtml; onPrepareDialog
     * fetches live-stream metadata only for new ones and shows plain info otherwise.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the requested ringtone job and makes sure storage-write permission is held before
     * setting it. The job type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can tell which job to finish.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user is asked first, and only
            // OK re-issues the request; any other button or a cancel drops the pending job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first; re-request the permission if the user agrees
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast38523.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else {
            // write external storage permission is already available
            switch (type) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place.
     * If the service's playlist equals the activity's current one, only its playback state is
     * copied. If it differs but is the same playlist by identity, the current track is carried
     * over first. A playlist unrelated to the new one is left playing, and the method returns
     * without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shows text in the title view and remembers it for onSaveInstanceState; the view is looked up
     * again if it was dropped.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Formats a position in milliseconds as time text through TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Asks the user to allow modifying system settings, which ringtone changes need. OK opens the
     * system write-settings screen for this package with request code 50; on return
     * onActivityResult continues with the storage permission if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.meltania.juz30quran"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Starts playback of one track: the index is set on the playlist first so the service receives
     * it with the right current track. Nothing is sent unless the adapter returns an item at that
     * position and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);

            // resume from the position saved in the cache, if any
            if (audioCacheService != null) {
                int from = audioCacheService.getProgress(item.uri);
                if (from >= 0) {
                    playIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", from);
                }
            }

            startService(playIntent);

            // Dropped so the title view is looked up again on next use.
            titleView = null;

            // If the service was not bound, the play intent itself is used to bind, and
            // serviceBindRequested keeps onStart from binding again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SetRingtoneService for one track after checking, in order, that external storage is
     * mounted, a playlist exists, the index is valid and the item is not a live stream; each
     * failed check shows its own long toast. Type is 1 for ringtone, 2 for notification sound and
     * 4 for alarm sound.
     */
    private void setRingtone(int trackIndex, int type) {
        String ringtoneLabel;
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone kind (type 1) requires isNotInCall to be true, which
                        // holds when there is no telephony manager or the device reports a phone
                        // type other than none; notification and alarm sounds skip this check.
                        boolean callActive = isNotInCall();
                        if (callActive || type != 1) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        ringtoneLabel = getRingtoneLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            ringtoneLabel = getRingtoneLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a ringtone kind to its display label: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value, including the permission type 3, throws IllegalArgumentException, so
     * callers must convert permission types first.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Sets the current-time label, looking the view up once if it was not yet found.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean logProgressChanges() {
        return false;
    }

    private static boolean logNowPlayingChanges() {
        return false;
    }

    /**
     * Always true, so setActive(keepPlaylistActive()) activates the playlist.
     */
    private static boolean keepPlaylistActive() {
        return true;
    }

    /**
     * Loaded and expanded playlists are given this repeat mode when they arrive from the playlist
     * manager.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Each call cancels the previous task and stores a new one for onStop to cancel. execute()
     * uses AsyncTask's default serial executor, so overlapping syncs run one after another.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    private static boolean logPlaylistChanges() {
        return false;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A
     * track-less playlist carrying the id, modes and episode activity class is placed in the
     * static slot first, then the EXPAND intent names the file, title, description and type arrays
     * and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an expanding
     * error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.meltania.juz30quran.Podcast38523.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38523_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast38523/podcast_playlist_26";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.meltania.juz30quran.Podcast38523_Episode";
        Podcast38523_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38523_track_files);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38523_track_titles);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38523_track_descriptions);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38523_track_types);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
                "Podcast38523_playlist.json");
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist: the adapter is created on first use and updated afterwards, the
     * saved scroll position is restored, and any pending auto-play is then tried.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // On first use the activity passes itself as three of the adapter's listeners along
            // with the playlist, the cache service, which may still be null, and the row layout.
            int layout = R.layout.podcast_list_row_podcast38523;
            recyclerView.setAdapter(new PlaylistAdapter2(
                    this, this, this, playlist, audioCacheService, layout));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts a track when the service is stopped, or paused on a
                // different playlist, so a paused track of this playlist is not restarted.
                // autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode given to built, expanded and loaded playlists and checked by the
     * shuffle indicator; the mode is set to SEQUENTIAL before the null check.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode s = Playlist.ShuffleMode.SEQUENTIAL;
        if (s == null) {
            if (playlist != null) {
                s = playlist.shuffleMode;
            } else if (audioService != null) {
                s = audioService.getShuffleMode();
            } else {
                s = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return s;
    }

    /**
     * Scrolls to the list index saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, along with the playlist's player state and current track,
     * to the activity preferences. findFirstCompletelyVisibleItemPosition gives -1 when no row is
     * fully visible, for example an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // save first visible list position
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the bound service holds this same playlist; transport buttons and the audio
     * receiver use it to decide whether service commands apply.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the app must be granted write-settings access by the user; older versions allow
     * it without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true without a telephony manager, or when the phone type is anything but none.
     */
    private boolean isNotInCall() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports the mounted state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts the spinner on the refresh item when it exists; otherwise progressActive is set so
     * onCreateOptionsMenu shows the spinner once the item is inflated.
     */
    private void showRefreshProgress() {
        boolean updateProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
            updateProgress = false;
        } else {
            updateProgress = true;
        }
        progressActive = updateProgress;
    }

    /**
     * Restores the refresh item's icon and clears any spinner still owed.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressActive = false;
    }

    @Override
    protected final void applyColors(int primaryColor, int highlightColor) {
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
        // Builds a track's context menu; each entry uses its action as group id and the track
        // position as item id, and onContextItemSelected decodes both. Invalid positions get no
        // menu.
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem item = playlist.getItem(trackPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Download, stream, play, pause, stop, rewind and delete entries need the cache
            // service; without it only share can be added.
            if (audioCacheService != null) {
                // offer download and streaming menu options
                boolean canDownload = item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isCached(item.uri);
                if (canDownload) {
                    if (showCacheOptions) {
                        String itemKey = item.uri;
                        CacheItem.CacheState state = audioCacheService != null ?
                                audioCacheService.getState(itemKey) : null;
                        // Download entries are offered only when the track is not queued,
                        // downloading, downloaded or playing; download-and-play is also left out
                        // while it is streaming.
                        boolean noStreamOrDownload = audioCacheService != null &&
                                state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                        if (noStreamOrDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackPosition, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // item may already be downloading. then allow cancel
                    String downloadKey = item.uri;
                    // A running download can be cancelled.
                    boolean isDownloading = audioCacheService != null &&
                            audioCacheService.getState(downloadKey) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, trackPosition, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamKey = item.uri;
                    CacheItem.CacheState streamState = audioCacheService != null ?
                            audioCacheService.getState(streamKey) : null;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null &&
                            streamState != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, trackPosition, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service holds this same playlist and
                    // the row is its current index.
                    boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, trackPosition, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current track while playing or paused, and rewind when
                    // the service position is past zero; for other tracks rewind appears when the
                    // cache holds saved progress above zero.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackPosition, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For cached or local tracks the playlist's own playback state decides the
                    // entries: play unless this row is current and playing, pause while playing or
                    // preparing, stop unless stopped.
                    boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition);
                    AudioService.PlaybackState state = playlist.state;

                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackPosition, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackPosition, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackPosition, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackPosition, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for tracks whose file is in the cache.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, trackPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        // The episode screen gets the track index in its intent and the playlist through the
        // manager's static slot; it is started via DeferredIntentStarter after
        // AdManager.showInterstitial.
        Intent episodeIntent = new Intent(this, Podcast38523_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast38523_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new DeferredIntentStarter(this, episodeIntent));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast38523_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return appSettings.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a job is pending, the chain continues with the storage permission;
     * otherwise the pending job is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons by view id; play, pause and stop send commands
     * only when the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its current track, or track 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    String appName = getEventName();
                    String activityName = getString(R.string.Podcast38523_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast38523");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they only move the playlist's own cursor and redraw the list.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step;
                // with no playlist the mode reads as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position set in onCreateItemContextMenu and the group
        // id selects the action; items with id -1 go straight to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The ringtone kinds first need write-settings access and then storage permission;
                // each case hands its type 1, 2 or 3 into that chain.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                // Share text is built from the chosen track, with the activity
                                // name as fallback for empty text, and sent with an ACTION_SEND
                                // chooser of type text/plain.
                                String text = buildNowPlayingText(currentItem);

                                // fall back to the activity title
                                if (text.length() == 0) {
                                    String activityTitle = AppUtils.getActivityName(this, this.currentIndex);
                                    text = getString(R.string.listening_to, activityTitle);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track details only store the item and show the progress dialog; onPrepareDialog
                // then starts the fetch for pendingItem.
                case 6: // track details
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-and-play applies only to remote tracks that are not live streams. The
                // play PendingIntent lets the cache service start playback when the file arrives;
                // with the cache service bound it is called directly, otherwise the service is
                // started with a DOWNLOAD intent carrying the uri, AUTOPLAY and that
                // PendingIntent.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent =
                                    createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                String appName = getEventName();
                                String activityName = getString(R.string.Podcast38523_activity_title);
                                Analytics.trackEvent("Podcast", "Play", "Podcast38523");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: same path as download-and-play but without autoplay, either
                // through the bound cache service or a DOWNLOAD intent with AUTOPLAY false.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and play take the same path: playTrack sends the track to the audio
                // service, which may then stream or use the cached file.
                case 14: // stream
                case 15: // play
                    playTrack(trackIndex);
                    String appName = getEventName();
                    String activityName = getString(R.string.Podcast38523_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast38523");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; for other rows the selection does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (trackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (trackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewind on the current track seeks the player to 0 and clears the saved progress;
                // on other tracks it only clears the saved progress, which needs the cache
                // service. The list is redrawn only if something was rewound.
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (trackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service directly, or to a started DELETE intent
                // carrying the uri when it is not bound.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups are passed to the superclass; every handled group returns true
                // even when its preconditions failed and nothing happened.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play extra and then picks where the
     * playlist comes from; the playlist itself may arrive later through a manager broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast38523_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo;
        // After a rotation the dialog, fetch and refresh state are restored so the UI resumes
        // where it was.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(SHOW_INFO_DIALOG);
            gettingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(LAST_HTML);

            // A saved pending item means a track-info fetch was interrupted, which counts the same
            // as a showing dialog for the load age below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_TORRENT_FILE);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(TORRENT_TITLE);
            trackAlbum = savedInstanceState.getString(TORRENT_ALBUM);
            trackArtist = savedInstanceState.getString(TORRENT_ARTIST);
            trackYear = savedInstanceState.getString(TORRENT_YEAR);
            trackShoutcast = savedInstanceState.getString(TORRENT_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TORRENT_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TORRENT_SCROLL_POS, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored status text is shown again at once, for example an error from the audio
            // service.
            if (statusText != null) {
                showStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean(SHOW_PROGRESS_ON_REFRESH);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_AFTER_RESUME);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only when the manager is idle is a new load or build started. An expandable playlist is
        // loaded from the saved file; a non-expandable one is built here from the resource arrays
        // and shown at once.
        if (!Podcast38523_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38523_track_types, R.array.Podcast38523_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist up to one day old (86400000 ms) is accepted, but while a
                // track-info dialog is showing or being fetched the max age passed is 0.
                loadPlaylist(!trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast38523/podcast_playlist_26";
                expander = expander.addTracks(this, R.array.Podcast38523_track_files,
                        R.array.Podcast38523_track_titles,
                        R.array.Podcast38523_track_descriptions,
                        R.array.Podcast38523_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.meltania.juz30quran.Podcast38523_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // With the manager already busy, for example after a rotation mid-load, no second
            // request is made; a fresh start only recomputes the expandable flags, and a running
            // expansion gets its spinner back.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38523_track_types, R.array.Podcast38523_track_files);
            }
            if (Podcast38523_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears trackInfoShowing, so
                                // its scroll offset is no longer saved.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait stops the fetch, forgets the item and discards the
                        // dialog; a cancel with no task running leaves everything as it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the item and service references before the
        // superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track only when the service plays this
            // playlist and it has a current index; in any other case a toast says there is no
            // current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast38523_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast38523_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Refresh saves the list position so it can be restored after the rebuilt list
            // arrives, then asks the manager to expand the playlist again.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                String appName = getEventName();
                String activityName = getString(R.string.Podcast38523_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast38523");
                break;
            // These three set the repeat mode silently by passing no toast message; with no
            // playlist they are left unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now-playing text when a track is prepared, ignoring
            // the no_track placeholder, and appends the uri. Without a prepared track the
            // playlist's current item is used, and with neither the activity name fills in.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // fall back to the activity title
                String sharedText = nowPlayingText;
                if (sharedText.length() == 0) {
                    String activityTitle = AppUtils.getActivityName(this, this.currentIndex);
                    sharedText = getString(R.string.listening_to, activityTitle);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; ScrollView limits scrolling to the content's current height, so an
                        // earlier call could fall short of the saved offset.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch metadata only for a uri that differs from lastBadHtml and
            // otherwise show the basic info straight away; other tracks read their tags from an
            // asset descriptor or from the remote uri.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // The fetch runs on its own task, and its callback is given the activity
                        // and the item to report back through.
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new Podcast38523ItemInfoCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // no metadata to fetch; show the basic info
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener listener = new Podcast38523TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask trackTask = new AssetTrackInfoTask(listener);
                    infoTask = trackTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist.folder;
                        // An asset path is the playlist folder plus the uri when a folder is set;
                        // for example folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                        String file = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask trackTask = new RemoteTrackInfoTask(listener);
                infoTask = trackTask;
                trackTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, such as a restored dialog after the fetch finished, the
            // progress dialog is removed on the next loop pass.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlayingPlaylist && trackIndex != -1) {
                    hasCurrentTrack = true;
                }
            }
            currentTrackItem.setVisible(hasCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // if the request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Podcast38523_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_TORRENT_FILE, pendingItem);
        }
        outState.putString(LAST_HTML, lastBadHtml);

        outState.putBoolean(SHOW_INFO_DIALOG, trackInfoShowing);
        // The dialog's scroll offset is read from its view and saved only while the dialog is
        // showing.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TORRENT_SCROLL_POS, trackInfoScrollY);
            }
        }
        outState.putString(TORRENT_TITLE, trackTitle);
        outState.putString(TORRENT_ALBUM, trackAlbum);
        outState.putString(TORRENT_ARTIST, trackArtist);
        outState.putString(TORRENT_YEAR, trackYear);
        outState.putString(TORRENT_SHOUTCAST, trackShoutcast);
        outState.putString(TORRENT_DESCRIPTION, trackDescription);

        outState.putBoolean(SHOW_PROGRESS_ON_REFRESH, progressActive);
        outState.putBoolean(REFRESH_AFTER_RESUME, refreshNeeded);
        outState.putBoolean(EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.meltania.juz30quran.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // make sure we have a list of cached items
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(PLAYLIST_CACHE_FILE);
        }

        // The receivers go through the local broadcast manager, so they receive only broadcasts
        // sent inside this app; each filter lists the actions its receiver switches on.
        if (cacheReceiver == null) {
            String action1 = "com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED";
            IntentFilter cacheFilter = new IntentFilter(action1);
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            String playlistAction = "com.meltania.juz30quran.broadcast.STATE_CHANGED";
            IntentFilter playlistFilter = new IntentFilter(playlistAction);
            playlistFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playlistFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            playlistFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            playlistFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playlistFilter);
            }
        }

        if (ringtoneReceiver == null) {
            String ringtoneAction = "com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET";
            IntentFilter ringtoneFilter = new IntentFilter(ringtoneAction);
            ringtoneFilter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            String podcastPlaylistAction =
                    "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter episodePlaylistFilter = new IntentFilter(podcastPlaylistAction);
            episodePlaylistFilter.addAction(
                    "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            episodePlaylistFilter.addAction(
                    "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            episodePlaylistFilter.addAction(
                    "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            episodePlaylistFilter.addAction(
                    "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.ERROR");
            episodePlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, episodePlaylistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast38523_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter's cache source is cleared before the cache service is unbound so rows do not
        // keep a service that is about to go away.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((TrackInfoLoader) null);
        }

        // Runs before the unbind below, which nulls audioCacheService, so the cache is asked to
        // save while the service reference is still available.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing one triggers an expansion, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Whether the service gets the new playlist is decided before the field is
                // replaced: only when the service exists and holds no playlist or the same
                // playlist as the current one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The manager hands the result over through its static slot; a null means nothing
                // to apply, and the broadcast is then ignored.
                Playlist loaded = Podcast38523_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried over before the adapter shows the new
                    // list, then the loaded playlist is written back to the file.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    logPlaylistChanges();
                    logProgressChanges();
                    keepPlaylistActive();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist expanded = Podcast38523_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same hand-over as a load, except nothing is saved here, since the expand
                    // request itself asked for a save, and the spinner is stopped even when no
                    // playlist came back.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    keepPlaylistActive();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusCode = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra is an enum constant name; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and loaded cache files redraw
     * the rows, deletions of this playlist's tracks and cache errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            keepPlaylistActive();
            String intentAction = intent.getAction();
            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String canonicalUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (canonicalUri != null && canonicalUri.length() > 0 && playlist != null) {
                    playlist.indexOf(canonicalUri);
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String from = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                // Only deletions of tracks in this playlist are reported; other uris are ignored.
                if (from != null && from.length() > 0 && playlist != null &&
                        playlist.indexOf(from) != -1) {
                    Toast.makeText(Podcast38523.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                // Only the shared cache file and this playlist's cache file trigger a sync and a
                // redraw.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals(PLAYLIST_CACHE_FILE))) {
                    // sync playlist and cache data
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast38523.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist: state changes
     * redraw the list, position updates move the seek bar, and errors go to the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);

                // the adapter highlights the playing item, so refresh on every state change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (progressBar != null) {
                    // A missing position extra reads as 0 and moves the bar to the start.
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                logProgressChanges();
            } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                logNowPlayingChanges();
            } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(intentAction)) {
                // A null message leaves the status text unchanged.
                String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist track with the storage and the player on a
     * background thread. The activity's fields are copied into locals once, so the loop works on
     * the objects present at its start. It returns whether any record was changed so the result
     * step can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            final Playlist playlist = Podcast38523.this.playlist;
            final AudioCacheService audioCacheService = Podcast38523.this.audioCacheService;
            final AudioService audioService = Podcast38523.this.audioService;

            if (playlist != null && audioCacheService != null) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean hasDownloadFolder = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // Tracks are compared with the service's current item only when it plays this
                    // playlist; otherwise an empty placeholder item is used.
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // The loop checks for cancellation before each track, so a cancel from
                        // startCacheSync or onStop stops the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isPlayingTrack = item.isSameAs(currentItem);

                            if (audioCacheService.isSaved(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                // A flagged record whose file is missing, or whose storage is
                                // unavailable, loses the flag; an unflagged DOWNLOADED record
                                // gains the flag if its file exists and is reset to NONE
                                // otherwise.
                                if (cacheItem.flagged) {
                                    if (!(hasDownloadFolder && fileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlagged(filename, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasDownloadFolder && fileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlagged(filename, true);
                                    } else {
                                        audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued remote track that is not a live
                                // stream has its download started here.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // start a queued download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isPlayingTrack)) {
                                    audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // mirror the player state on the current track
                            if (isPlaylistPlaying && isPlayingTrack) {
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
                                audioCacheService.setState(filename, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; there is no player state
                    // to mirror or clear.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (audioCacheService.isSaved(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                if (cacheItem.flagged) {
                                    if (hasDownloadFolder && fileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setFlagged(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasDownloadFolder && fileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlagged(filename, true);
                                    } else {
                                        audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // True when any record was written during the pass.
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isModified = (Boolean) result;
            if (!isCancelled() && isModified.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
