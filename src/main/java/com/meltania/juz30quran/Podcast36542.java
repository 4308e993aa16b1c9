/*
 * Shows a podcast episode list and drives its playback through a bound audio service, while a
 * bound cache service downloads, streams and tracks the episodes' files. The playlist is either
 * built directly from resource arrays or, when those arrays call for expansion, loaded, expanded
 * and saved by a separate playlist manager service; the finished Playlist is handed over through
 * that manager's static loaded-playlist slot and announced by a local broadcast. onStart binds
 * both services and registers four local broadcast receivers, and onStop undoes each of those
 * steps, saves an expandable playlist and asks the cache to save. Each row's context menu stores
 * the chosen action as the menu group id and the playlist index as the item id, and
 * onContextItemSelected reads both back. A background CacheStatusTask, started when the services
 * connect and when the cache reports a load, reconciles each item's cache state with the files on
 * disk and with what the player is doing.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.meltania.juz30quran.CacheItem.CacheState;

/**
 * The activity implements the adapter's listener interfaces itself and passes itself to
 * PlaylistAdapter2 in setupAdapter, supplying onItemClick, onCreateItemContextMenu and
 * getActivityClasses through those interfaces.
 */
public class Podcast36542 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter2.ActivityClassProvider,
PlaylistAdapter2.ThemeChangeListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so shared by every instance; while true, remote items that are neither local nor
     * cached get the download entries in their context menu.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * One gate shared by all instances of this activity; shouldShowAds asks it with the key "none"
     * each time it is called.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Updated by applyColors with any track index other than -1, so a -1 never overwrites a known
     * value.
     */
    private int lastTrackIndex;
    /**
     * Last text put on the track title view; it survives recreation through the "StatusText"
     * bundle key and is shown again in onCreate.
     */
    private String statusText;
    /**
     * Null until audioConnection connects, and set back to null only in onDestroy, so code running
     * after a disconnect still sees the old reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceStarted becomes true when onStart starts and binds the cache service,
     * cacheServiceBound when the connection arrives; onStop unbinds when either is set and clears
     * both, so a bind still in flight is released too.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Set from the binder on connection and cleared in onStop; while it is null, the download and
     * delete menu actions send intents straight to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate; all four receivers register and unregister through it, so they
     * only hear broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache scan, if any; replaced by startCacheStatusTask and cancelled and cleared
     * in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and searched by onPrepareDialog to fill the sections
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields are filled by setTrackInfo and read by onPrepareDialog; all of them are written
     * to the saved-instance bundle and read back in onCreate, so a recreated activity shows the
     * same dialog contents.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog; non-null means a fetch is
     * pending. It is saved as a parcelable so onCreate treats track info as pending after
     * recreation, and it is cleared when the result is shown, the fetch fails or the dialog is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch task started in onPrepareDialog for dialog 3; cancelling that dialog or destroying
     * the activity cancels it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with a live stream URI by isNewHtml: a URI equal to it skips the network fetch and
     * shows empty stream info. Declared volatile so reads on any thread see the latest write; kept
     * across recreation under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * Whether the resource arrays describe a playlist that the manager service must expand; when
     * true the playlist is loaded from and saved to Podcast36542_playlist.json, onRestart may
     * reload or re-expand it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and the service connection and setupAdapter clear it after acting on it.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action's item, kept only while needRefreshAction is true; the refresh spinner is
     * attached to it as an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner has been asked for but the menu item did not exist yet;
     * onCreateOptionsMenu starts it then. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to load the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. After a service connection it may become the very object the audio
     * service holds, so changes to its current index or state are then shared with the service.
     */
    private Playlist playlist;
    private TrackInfoLoader listSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Passed to AppUtils.getActivityName for the fallback share text; nothing in this class
     * changes it from -1.
     */
    int selectedIndex = -1;
    /**
     * Remembers a ringtone request while permission dialogs, the settings screen or a permission
     * request are in progress; -1 in both fields means nothing is pending. The type here is the
     * menu code 1, 2 or 3, not the value later passed to setRingtoneFromTrack.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created on first use by showToastMessage and reused afterwards, so a new message replaces
     * the text of the same toast instead of creating another one.
     */
    private Toast toast = null;
    private int flagMask = -536870913;
    private int secondFlagMask = -536870913;
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound once the
     * connection arrives; onStart checks both and playTrack checks serviceBound so the activity
     * does not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * While these stay false, the ringtone, notification and alarm menu groups in
     * onContextItemSelected do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the share entry to each valid item's context menu and lets that entry act;
     * showShareAction keeps the share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility choice for the blinking time label; flipped on each blink run.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread,
     * where dialogs and toasts are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the audio service are ready, read from the
     * launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of the service connection
     * and setupAdapter handles it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; get() may yield null, which
            // the check below covers by skipping all playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service already holds a non-empty playlist that is the same as
                // this one, so the activity adopts the service's instance and keeps its current
                // index and state; it holds a different non-empty playlist, which is left alone;
                // or it holds none or an empty one, so it receives this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // The cache scan needs the service to tell which item is playing, so it is
                // restarted now that the service is known.
                startCacheStatusTask();
                // An explicit track from the launching intent wins over autoPlayOnLoad; both are
                // cleared so setupAdapter does not start playback a second time. Unlike
                // setupAdapter, this path plays without checking whether the service is already
                // busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at the shared audio_cache.dat and merges this activity's
            // own Podcast36542_cache.dat into it; onStart repeats the same pair when the service
            // is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast36542_cache.dat");
            // If the service already plays this playlist, setActive(true) is called on it again
            // now that the cache is available.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads download states from the cache service, so it receives the service
            // as its cache source, and the scan is restarted to reconcile states.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the list source and the adapter's cache source; cacheService itself is cleared
            // later, in onStop.
            cacheServiceBound = false;
            listSource = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };
    // Toggles the current time label on and off.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Alternates the label between two visibility values on each run; nothing happens
                // until the label has been looked up.
                currentTimeView.setVisibility(blinkState ? 0 : 4);
                blinkState = !blinkState;
            }
        }
    });
    // Moves the seek bar along while the track plays.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself with a one-second delay only while the service reports playing, so
            // pausing or stopping ends the updates until something posts it again. A position of
            // -1 still goes to the seek bar, and the label then shows 0:00.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast36542.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The playlist is put in the manager's static loaded-playlist slot before the SAVE intent is
     * sent; the intent itself carries only the file name. Called from onStop and after a loaded
     * playlist arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast36542.PlaylistManager.action.SAVE", null, this,
                Podcast36542_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36542_playlist.json");
        Podcast36542_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh code from
     * RequestCodes.next(), because the platform matches pending intents by request code and intent
     * without comparing extras, so two tracks sharing a code would share one pending intent.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a play intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager prefix and an optional title. It also embeds a
     * PendingIntent for the manager's load of Podcast36542_playlist.json, so whoever receives the
     * play intent can have the playlist loaded.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
        intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", Podcast36542_PlaylistManager.getPrefix());
        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
        }
        Intent loadIntent = Podcast36542_PlaylistManager.createLoadIntent(context, "Podcast36542_playlist.json");
        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share line "title (details) uri" and wraps it in the listening_to string. Details
     * are artist, album and formatted date joined by ", ", each only when non-empty. Example:
     * title "An-Naba", album "Juz 30", no artist and no date give "An-Naba (Juz 30) " followed by
     * the URI. Without a title only the URI is used, and a null item or one with neither title nor
     * URI passes an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // With no details at all the title is used bare, without parentheses.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so one space always separates it from the URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load Podcast36542_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS; callers pass 86400000, which is 24 hours, or 0 from onCreate when track
     * info is showing or pending. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts, the latter by expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast36542.PlaylistManager.action.LOAD", null, this,
                Podcast36542_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36542_playlist.json");
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a track info fetch: clears the loader and pending item at once, then on the
     * handler's thread closes the progress dialog, stores the details, resets the scroll offset
     * and opens the info dialog, whose contents onPrepareDialog fills in. Posting lets a fetch
     * callback call this from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service, the playlist and the "REPEAT_MODE" entry, stored as
     * the enum name, of the com.meltania.juz30quran.SoundBoardActivity preferences file, written
     * with a synchronous commit. A toast appears only for non-empty text; the options menu passes
     * null, the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToastMessage(text);
        }
    }

    private void showToastMessage(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * For live streams with non-empty info, the title gains two line separators and the stream
     * title, and the stream text lists online or offline status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Otherwise the stream text is empty. Artist, album
     * and year are always set to empty strings, so onPrepareDialog hides those three sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + separator + separator + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isCachedFileExisting(AudioCacheService service, String fileName) {
        // Returns false without touching disk when no service is given or the name is null
        // or empty.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null value that differs from lastHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Remembers the request, then either asks for the storage write permission or, when it is
     * already held, sets the sound straight away and clears the pending values. When a rationale
     * should be shown, a dialog asks first; its OK path requests the permission with the menu code
     * as request code, and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Only which == -1 requests the permission; any other button clears
                            // the pending request, as does cancelling the dialog.
                            case -1: {
                                ActivityCompat.requestPermissions(Podcast36542.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            return;
        }
        // Menu code 3 maps to ringtone type 4, while codes 1 and 2 pass through. Example: the
        // alarm group's code 3 for item 5 calls setRingtoneFromTrack(5, 4). Any other code sets
        // nothing.
        switch (ringtoneType) {
            case 1: {
                setRingtoneFromTrack(itemIndex, 1);
                break;
            }
            case 2: {
                setRingtoneFromTrack(itemIndex, 2);
                break;
            }
            case 3: {
                setRingtoneFromTrack(itemIndex, 4);
                break;
            }
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service while keeping its place. If
     * the service holds no playlist it simply receives the new one. If its playlist is not equal
     * to the activity's current one and not the same playlist as the new one, the method returns
     * with nothing changed. Otherwise the current index is carried over where needed, the
     * service's playback state is copied, and the service takes the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item matches what the
                    // service is playing; otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URI. Example: the service plays item
                    // X, which the new list holds at index 5, so index 5 becomes current. An index
                    // not valid in the new playlist leaves its current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when no index was carried over, so the list shows the service's
                // playback state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for the saved bundle and shows it in the track title view, looking the
     * view up once and keeping it until onStop or playTrack clears it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Used when the app may not write system settings: remembers the request and offers to open
     * the system MANAGE_WRITE_SETTINGS screen for this package with request code 50.
     * onActivityResult then retries through setRingtoneWithPermission if the permission was
     * granted, or drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.meltania.juz30quran"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Makes index current in the activity's playlist, hands that playlist to the service and sends
     * the service a play intent for the index. The item comes from the adapter, so nothing plays
     * before setupAdapter has installed one, or while the service is not known. A saved position
     * of 0 or more from the cache becomes the SEEK_TO extra, so playback resumes where it stopped.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropped so the next status update looks the title view up again.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the activity is not bound yet.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and holds an item, the item is not a live stream and, for type 1, that the device has
     * telephony; each failure shows its own toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the types 1, 2 and 4 to display names; any other value throws IllegalArgumentException,
     * so callers must already have mapped menu code 3 to 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Looks the time label up once and keeps it, and does nothing if the layout has no such view.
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
     * Called when either service connects and when the cache service reports a loaded cache file.
     */
    private void startCacheStatusTask() {
        // An AsyncTask instance runs only once, so each call makes a new one. The previous task is
        // cancelled first; onStop cancels the current one.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "podcast_event".
     */
    private static String getEventCategory() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion: a playlist built with no tracks added, carrying the id, manual
     * expand mode, play order, repeat OFF and the episode activity class, goes into the manager's
     * static slot, and the EXPAND intent names the four resource arrays and asks for a save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast36542.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36542_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Podcast36542/podcast_playlist_32";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "com.meltania.juz30quran.Podcast36542_Episode";
        Podcast36542_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36542_track_files);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36542_track_titles);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast36542_track_descriptions);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36542_track_types);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36542_playlist.json");
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the adapter on first use or gives the existing one the current playlist and cache
     * source, restores the saved scroll position, then handles any pending auto-play. Playback
     * starts only when the service is stopped, or paused on a different playlist. Example: the
     * service is paused on this same playlist and autoPlayTrack is 2, so nothing plays and
     * autoPlayTrack is reset to -1.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast36542));
        } else {
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track and no autoPlayOnLoad request there is nothing to start.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * As written, the result is SEQUENTIAL in every case; this is the play order that
     * expandPlaylist, onCreate and the playlist receiver store on each playlist.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Scrolls to the "listIndex" entry of the activity's own preferences, 0 when none was saved;
     * the layout manager must already exist for anything to happen.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index in the activity's preferences. Called from onPause
     * and before a manual refresh; restoreScrollPosition reads the row back.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds this same playlist; this decides whether prev and next go to the
     * service and whether audio service broadcasts are handled.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API level 23 there is no separate permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; otherwise any phone
     * type other than 0 counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner at once when the refresh item exists and clears refreshInProgress;
     * otherwise sets refreshInProgress so onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Removes the spinner and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    @Override
    protected final void applyColors(int trackIndex, int unused) {
        if (trackIndex != -1) {
            lastTrackIndex = trackIndex;
        }
    }

    /**
     * Builds an item's context menu, with the group id naming the action and the item id carrying
     * the playlist index. Remote items that are neither local nor cached get download, cancel,
     * stream, pause, stop and rewind entries as their cache state allows; other items get play,
     * pause, stop, rewind and delete. Entries other than share need the cache service; share
     * depends only on shareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheState state;
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while streaming. Example:
                        // state STREAMING gives only the plain download entry.
                        boolean canDownload = cacheService != null && (state = cacheService.getState(item.uri)) != CacheState.QUEUED
                                && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheState.STREAMING) {
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getState(item.uri) == CacheState.DOWNLOADING) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null && (streamState = cacheService.getState(item.uri)) != CacheState.STREAMING
                            && streamState != CacheState.DOWNLOADING && streamState != CacheState.DOWNLOADED
                            && streamState != CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // The item counts as current only if the service holds this playlist and index
                    // is its current index.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // Here the choices come from the playlist's state field rather than from calls
                    // on the service; play is offered unless this is the current track and it is
                    // playing.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache holds.
                    if (item != null && cacheService.isCached(item.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    /**
     * Opens the episode screen for the row: the playlist goes through the manager's static slot
     * and the index as TRACK_INDEX, and the intent is handed to AdManager.showInterstitial wrapped
     * in a DeferredIntentStarter. Negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast36542_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", index);
        Podcast36542_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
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
        return getString(R.string.Podcast36542_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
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
     * Request code 50 comes from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending it is
     * retried; if not held, the pending request is dropped. The superclass runs afterwards for
     * every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands the activity's playlist to the service and plays
     * its current index, or index 0 without a playlist. Pause and stop only act through the
     * service. Prev and next go to the service when it holds this playlist, otherwise move the
     * activity's own playlist and redraw the list, with a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventCategory();
                    getString(R.string.Podcast36542_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast36542");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads back what onCreateItemContextMenu stored: the item id is the playlist index and the
     * group id the action. Group 6 opens progress dialog 3, whose onPrepareDialog starts the fetch
     * for pendingTrackInfoItem. Unknown groups and an item id of -1 go to the superclass; handled
     * groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 set ringtone, notification or alarm sounds. When system settings
            // cannot be written, the write-settings screen is offered first; the storage
            // permission is checked after that.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares the item's listening text; if it came out empty, the activity name is used
            // instead. A missing playlist or item gives a toast and no share.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String s = getNowPlayingText(item);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppUtils.getActivityName(this, selectedIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download and play: the cache gets a pending play intent for the item so playback can
            // start after the download. Without a bound cache service the same request travels as
            // a DOWNLOAD intent with AUTOPLAY and the pending intent. Local items and live streams
            // are ignored.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingPlayIntent = buildPendingPlayIntent(this, playlist, itemId, item.title, requestCode);
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", item.uri);
                                intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                                intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            getEventCategory();
                            getString(R.string.Podcast36542_activity_title);
                            Analytics.trackEvent("Podcast", "Play", "Podcast36542");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: a bound cache service downloads directly, otherwise a DOWNLOAD intent
            // with AUTOPLAY false is sent.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", item.uri);
                            intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(item.uri, false);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Stream and play both go through playTrack, which resumes from any saved position.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventCategory();
                getString(R.string.Podcast36542_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast36542");
                break;
            }
            // Pause and stop act only on the item the service is currently on in this playlist;
            // for any other item the choice does nothing.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Rewinding the current track seeks the player to 0 and also clears the saved
            // position; any other track only has its saved position cleared, which needs the cache
            // service. The list is redrawn when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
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
            }
            // Deletes the cached file through the bound service or, when it is not bound, by a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, reads the auto-play
     * request, then chooses where the playlist comes from. Only the non-expandable playlist is
     * built here; an expandable one arrives later through PlaylistManagerReceiver, which calls
     * setupAdapter.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast36542_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (bundle != null) {
            // A parcelled pending item also counts as track info pending, so the reload below uses
            // a max age of 0.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // If the manager is already loading or expanding, no new request is sent: the flags are
        // computed only on a fresh start, and the spinner runs if an expansion is under way.
        if (!Podcast36542_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36542_track_types, R.array.Podcast36542_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved playlist, accepting one up to a day old unless track info is
                // showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Podcast36542/podcast_playlist_32";
                Playlist.PlaylistExpander withResources = playlistExpander.addTracks(this, R.array.Podcast36542_track_files,
                        R.array.Podcast36542_track_titles, R.array.Podcast36542_track_descriptions,
                        R.array.Podcast36542_track_types);
                withResources.expandMode = Playlist.ExpandMode.MANUAL;
                withResources.shuffleMode = getPlayOrder();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.activityClassName = "com.meltania.juz30quran.Podcast36542_Episode";
                playlist = withResources.build();
                setupAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36542_track_types,
                        R.array.Podcast36542_track_files);
            }
            if (Podcast36542_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info view, inflated here and kept in trackInfoView; OK and cancel both
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it while a
     * fetch runs stops the fetch, drops the pending item and removes the dialog so it is rebuilt
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is shown as an action with its own icon; when showShareAction is false it
        // is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh item, and a spinner requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Stops any track info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // b records whether an item was handled here; unhandled items, including both shuffle
        // entries, are passed to the superclass.
        boolean b = true;
        switch (menuItem.getItemId()) {
            // Opens the episode screen for the current track only when the service holds this
            // playlist and it has a current index; otherwise a toast says there is none.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (same && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast36542_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast36542_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, so setupAdapter returns the list to it when the
                // expanded playlist is installed.
                saveScrollPosition();
                expandPlaylist();
                getEventCategory();
                getString(R.string.Podcast36542_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast36542");
                break;
            }
            // The repeat entries set the mode without a toast and count as handled only when a
            // playlist exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    b = false;
                }
                break;
            }
            // Prefers what the service reports: its now-playing text, unless empty or the no_track
            // text, followed by the current item's URI. Without a prepared service it uses the
            // playlist's current item, and with nothing at all it falls back to the activity name.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = s.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getActivityName(this, selectedIndex)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                b = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity is paused.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the title, or a no-title text, and shows each of the artist, album, year,
     * stream and description sections only when its text is non-empty, switching heading, divider
     * line and text together. Dialog 3: starts the fetch for pendingTrackInfoItem, choosing the
     * task by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View viewById = trackInfoView.findViewById(R.id.artist_heading);
                View viewById2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // One visibility value (0) for all three views when there is text, another (8)
                // when there is not; the same pattern repeats for each section below.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                View viewById3 = trackInfoView.findViewById(R.id.album_heading);
                View viewById4 = trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                View viewById5 = trackInfoView.findViewById(R.id.year_heading);
                View viewById6 = trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(trackInfoYear);
                        textView4.setVisibility(0);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                View viewById7 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View viewById8 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                View viewById9 = trackInfoView.findViewById(R.id.description_heading);
                View viewById10 = trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(trackInfoDescription);
                        textView6.setVisibility(0);
                        // The scroll is posted to the scroll view instead of applied at once, and
                        // restores the offset kept in trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams: a URI differing from lastHtml starts a LiveStreamInfoTask, while an
            // equal one shows the dialog at once with empty stream info. Assets open a file
            // descriptor for an AssetTrackInfoTask, and other items get a RemoteTrackInfoTask on
            // the URI. Each task reports through a callback object built with this activity and
            // the item.
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        this.pendingTrackInfoItem = pendingItem;
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Podcast36542ItemInfoCallback(this, pendingItem));
                        trackInfoLoader = liveTask;
                        liveTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    showTrackInfo(pendingItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = pendingItem;
                TrackInfoListener trackInfoLoadListener = new Podcast36542TrackInfoCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoLoadListener);
                    trackInfoLoader = assetTask;
                    try {
                        String uri = pendingItem.uri;
                        String folder = playlist.folder;
                        // The asset path is folder/uri when the playlist has a folder; example:
                        // folder "audio" and uri "001.mp3" give "audio/001.mp3". A null or empty
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoLoader = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Podcast36542.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoLoadListener);
                trackInfoLoader = remoteTask;
                remoteTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // again and an error toast shown, both posted to the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Podcast36542.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index, the same test its handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (same && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu codes used by setRingtoneWithPermission, with code 3
     * mapped to type 4 as there. The sound is set only when the first result is 0, using
     * pendingItemIndex. The pending values are cleared after every result, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only for expandable playlists: checks what the manager last recorded. EXPANDED runs a new
     * expansion, SAVED loads the file again with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast36542_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View viewById = trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless already bound or binding, starts and
     * binds the cache service, and registers each of the four receivers that is not yet
     * registered. onStop reverses each step, so bindings and receivers stay balanced across start
     * and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started before binding, so it keeps running after onStop unbinds.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast36542_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so a receiver is never registered twice.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.meltania.juz30quran.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter2);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter3);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter(
                    "com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter4);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, releases both service bindings, detaches the cache from the adapter, unregisters
     * the receivers, forgets looked-up views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast36542_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSource(null);
        }
        // Asks for the cache to be saved while cacheService still points at the service; it is
        // nulled just below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with repeat OFF and the current play
     * order, sync it into the service, rebuild the adapter and refresh the menu; LOADED also saves
     * it again, EXPANDED also stops the spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is known and
                // holds either no playlist or the activity's previous one. Example: the service
                // plays another playlist, so this is false and the service keeps that playlist.
                boolean useService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast36542_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (useService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast36542_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (useService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            // Of the remaining actions only ERROR is handled, and only its ERROR_EXPANDING status
            // has an effect.
            if (!"com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.meltania.juz30quran.Podcast36542.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list; DELETED toasts when the URI belongs to this playlist; LOADED
     * for either cache file restarts the scan and redraws; ERROR toasts its message when it has
     * one. CANCELLED does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast36542.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast36542_cache.dat"))) {
                        startCacheStatusTask();
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast36542.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. A state change redraws
     * the list, a position change moves the seek bar and time label, and an error message becomes
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if (!"com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheStatusTask extends AsyncTask {
        // Taken on the main thread when the task is created, so the scan works on one playlist
        // and one cache service from start to end.
        private final Playlist playlist = Podcast36542.this.playlist;
        private final AudioCacheService cacheService = Podcast36542.this.cacheService;

        public CacheStatusTask() {
        }

        /**
         * Returns whether any cache state or flag changed. With the audio service known, each
         * saved item is reconciled: a flag whose file is gone is cleared, a DOWNLOADED item is
         * flagged if its file exists or reset to NONE, a QUEUED remote non-live item is downloaded
         * when auto-download is on, and a PLAYING or STREAMING item that is not the playing one
         * becomes STOPPED. The playing item then takes STREAMING, PLAYING or PAUSED from the
         * service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage state and the auto-download setting are read once for the whole scan.
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, isServicePlaylist is false, which
                    // alone sends any PLAYING or STREAMING item to STOPPED and skips the live
                    // state update, whatever the comparison item is.
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // isCancelled is checked for each item, so a cancel from onStop or from a
                    // restarted scan ends the loop early, and a cancelled task does not redraw.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (cacheService.isSaved(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(mounted && isCachedFileExisting(cacheService, cacheItem.fileName))) {
                                        cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (mounted && isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlagged(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!isServicePlaylist || !sameTrack)) {
                                    cacheService.setState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets its live state; if the service is
                            // neither playing nor paused, that item keeps its state.
                            if (isServicePlaylist && sameTrack) {
                                AudioCacheService service;
                                CacheState newState;
                                if (audioService.isPlaying()) {
                                    service = cacheService;
                                    newState = audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isSaved(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (mounted && isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlagged(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the scan changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
