/*
 * Shows one podcast's track list, drives playback through a bound AudioService, and tracks
 * download state through an AudioCacheService that is both started and bound, keeping both in step
 * with the list on screen. onCreate either builds the playlist directly from resource arrays or
 * asks Podcast36545_PlaylistManager to load or expand it, and the results come back as local
 * broadcasts. onStart binds both services and registers four receivers. The connection callbacks
 * hand the playlist to the audio service, attach the cache to the adapter and start a
 * CacheRefreshTask, and onStop saves, cancels, unbinds and unregisters in turn. The fields
 * playlist, audioService and cacheService are shared by the callbacks, the receivers, the context
 * menus and the background task, and user paths check them for null because either service may
 * still be unbound.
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
 * Acts as its own click listener and as the adapter's context-menu, item-click, theme and
 * activity-class provider, so refreshList can pass this one instance for every listener slot.
 * Context menu entries are identified by group id, and the track index travels as the item id.
 */
public class Podcast36545
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter2.ThemeChangeListener,
        PlaylistAdapter2.ActivityClassProvider
{
    /**
     * Set true when the framework asks to retain a non-configuration instance, and reset to false
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track list view. Its adapter is a PlaylistAdapter2 created in refreshList and cast back to
     * that type wherever rows are updated.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared with restoreScrollPosition and saveListState, which read and set the row position
     * through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True while the refresh spinner is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu shows the spinner once the item is found. It is saved under
     * StartProgressWhenActionReady, so a pending spinner request survives recreation.
     */
    private boolean progressShowing;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager service: it is loaded in onCreate, reloaded or re-expanded in
     * onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList call starts track 0, and both paths
     * clear it after use. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The menu's refresh item, or null before the menu exists or when refresh is removed.
     * showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track info layout, inflated once for dialog 2 in onCreateDialog and filled again on every
     * onPrepareDialog.
     */
    private View infoView;
    /**
     * True while the track info dialog is open. Its OK button or a cancel clears it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and applied again
     * after the description text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener statistics built in showTrackInfo for live streams. It is empty for
     * other tracks, which hides its row.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
     * choose the fetch task, and it is saved as a Parcelable under GettingTrackInfo and restored
     * in onCreate.
     */
    AudioItem gettingTrackItem;
    /**
     * Uri checked against each live stream before its metadata is fetched; when they match, the
     * fetch is skipped and empty stream info is shown. Saved under LastBad7Html. Because it is
     * volatile, a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * List shown in the recycler. When the service holds the same list, it may be replaced by the
     * service's own instance, so the current index and state are then shared with playback.
     */
    private Playlist playlist;
    /**
     * Bound audio service, or null before connection and after onDestroy. Callers check
     * playlist.isSameAs(audioService.getPlaylist()) before treating this list as the one playing.
     */
    private AudioService audioService;
    /**
     * Together with playerBound, this stops onStart and playTrack from binding twice. It also
     * tells onStop whether an unbind is owed, including for a bind that has not connected yet.
     */
    private boolean playerStartRequested = false;
    private boolean playerBound = false;
    /**
     * Receives the audio service binding. On connection it reconciles the activity's playlist with
     * the service's, starts a cache refresh and serves any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder iBinder) {
            // The binder carries a reference to the service. get() may yield null, which is why
            // the following block checks audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            playerBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks adopts this activity's list and is switched to
                // this player type.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    // When the service already plays the same list, the activity takes over the
                    // service's instance so the adapter shows its live index and state. A
                    // different list in the service is left alone, and this screen keeps its own
                    // copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter2)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh is started on each service connection because the task reads both
                // audioService and cacheService, and either may connect first. The previous task is
                // cancelled, and the new one is kept in cacheTask for onStop to cancel.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // An AutoPlayTrack index from the launching intent is played once and consumed,
                // and it also settles any pending refresh. Otherwise, a pending refresh starts at
                // track 0.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    refreshPending = false;
                }
                else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can decide on goto_current_track
            // now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; the audioService reference is kept until
            // onDestroy.
            playerBound = false;
        }
    };

    /**
     * Bound cache service, set on connection and cleared in onStop. The adapter uses it as its
     * cache source to show download and progress state.
     */
    private AudioCacheService cacheService;
    private boolean cacheStartRequested;
    private boolean cacheBound;
    /**
     * Receives the cache service binding and connects it to the adapter and to a fresh
     * CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder iBinder) {
            RecyclerView.Adapter adapter;

            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Sets the shared audio_cache.dat store first and then merges and deletes the
            // per-activity Podcast36545_cache.dat. onStart repeats the same pair when the service
            // is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast36545_cache.dat");
            // Reactivates the audio service when it is already playing this list.
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter2)adapter).setCacheSource(cacheService);
            }
            // Any running refresh is replaced. A task started on the audio connection before the
            // cache was bound returned without doing anything, so a new pass is needed now that
            // the cache exists.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            RecyclerView.Adapter adapter;

            // Marks the cache unbound, drops pendingAd and detaches the adapter's cache source, so
            // rows stop reading from the disconnected service.
            cacheBound = false;
            pendingAd = null;

            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter2)adapter).setCacheSource((TrackInfoLoader)null);
            }
        }
    };

    private TrackInfoLoader pendingAd;

    /**
     * Local broadcasts stay inside this process. Each receiver field is null while unregistered:
     * onStart creates and registers only null ones, and onStop unregisters and nulls them, so
     * repeated start and stop cycles never register a receiver twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Toggles the current time view on and off while blinking.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase and then flips it. With statusTextVisible false, the
        // first tick hides the time view and the next one shows it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusTextVisible = !statusTextVisible;
            }
        }
    });
    /**
     * time_current label, found lazily by setCurrentTimeText and also toggled by the blinker.
     */
    private TextView currentTimeView;
    /**
     * track_title label, found lazily by setStatusText. playTrack and onStop clear it so it is
     * looked up again.
     */
    private TextView trackTitleView;
    /**
     * Read by progressUpdater and by the position broadcast; both skip their work while it is
     * null.
     */
    private SeekBar seekBar;
    /**
     * Copies the playback position from the service into the seek bar and time label, and a
     * position of -1 shows 0:00. It reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends by itself when playback stops or when onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * At most one refresh task is kept. Each starter cancels the old one before replacing it, and
     * onStop cancels and clears it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Index passed to AppUtils.getActivityName to build the share text when no track description
     * is available.
     */
    int lastTrackIndex = -1;
    /**
     * Last selection reported through applyColors; reports of -1 are ignored.
     */
    private int lastSelectedIndex;
    /**
     * Ringtone request carried across the write-settings screen and the storage permission prompt.
     * A value of -1 in either field means nothing is pending, and every outcome path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Default play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * Gates the download and download-and-play context entries for remote tracks.
     */
    private static boolean downloadEnabled = true;

    /**
     * Single toast reused by setRepeatMode, so quick repeated taps replace the message instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private int seekPositionCache = -536870913;
    private int durationCache = -536870913;

    /**
     * These three gate context groups 1, 2 and 3, which set the ringtone, the notification sound
     * and the alarm sound.
     */
    private boolean showRingtoneOptions = false;
    private boolean showNotificationOptions = false;
    private boolean showAlarmOptions = false;
    /**
     * shareEnabled gates the context menu's share entry. showShareAction decides whether the share
     * item is pinned to the action bar or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Static, so every instance of this activity shares one gate.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Last status line shown in the track title view; it is saved and applied again in onCreate.
     */
    private String statusText;
    private boolean statusTextVisible = false;

    /**
     * Created along with the activity, so it posts to the main thread's looper; task callbacks use
     * it to work on dialogs from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index to start automatically, read from the AutoPlayTrack extra, or -1 when there is
     * none. The service connection or refreshList clears it once it is used.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Stays -1 until onCreate reads the display's rotation.
     */
    private int displayRotation;
    {
        displayRotation = -1;
    }

    /**
     * Publishes the playlist through the manager's static holder before starting the SAVE action,
     * so the service finds the list to write to Podcast36545_playlist.json.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.meltania.juz30quran.Podcast36545.PlaylistManager.action.SAVE", null,
            this, Podcast36545_PlaylistManager.class);

        i.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36545_playlist.json");
        Podcast36545_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(i);
    }

    /**
     * Wraps a play intent for this track so another component can start playback later;
     * onContextItemSelected gives it to the cache service to run after a download. The caller
     * supplies a distinct request code, because PendingIntents that differ only in extras are
     * otherwise matched and reused.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist,
            trackIndex, title), 0);
    }

    /**
     * Builds the PLAY command for AudioService. It carries the track index, player type 2, the
     * playlist id when there is one, the manager's action prefix and the title when it is not
     * empty. It also embeds a PendingIntent that starts the manager's load of
     * Podcast36545_playlist.json, made with a fresh request code each time.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
            int trackIndex, String title) {
        Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, context,
            AudioService.class);

        intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast36545_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
        }
        Intent loadIntent = Podcast36545_PlaylistManager.createLoadIntent(context, "Podcast36545_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context,
            RequestCodes.next(), loadIntent, 0);

        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share text. With a title, it gives the title, then the artist, album and
     * formatted date that are present in parentheses joined by commas, then a space and the uri.
     * For example, title T with no artist, album B and a date gives "T (B, <date>) <uri>". Without
     * a title only the uri is used, and a null item gives an empty part. The result goes through
     * the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            boolean haveAlbum;
            boolean haveArtist;
            boolean haveDate;

            if (item.title != null && item.title.length() > 0) {
                s = item.title;
                String artist = item.artist;
                haveArtist = (artist != null && artist.length() > 0);
                String album = item.album;
                haveAlbum = (album != null && album.length() > 0);
                String date = item.date;
                haveDate = (date != null && date.length() > 0);
                if (haveArtist || haveAlbum || haveDate) {
                    s += " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", " + album;
                        }
                        if (haveDate) {
                            // The date text is parsed and shown in abbreviated form, date only,
                            // following the device's locale.
                            Date date2 = DateParser.parse(date);
                            s += ", " + DateUtils.formatDateTime(this,
                                date2.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        s += album;
                        if (haveDate) {
                            Date date2 = DateParser.parse(date);
                            s += ", " + DateUtils.formatDateTime(this,
                                date2.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date date2 = DateParser.parse(date);
                        s += DateUtils.formatDateTime(this,
                            date2.getTime(), DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                    }
                    s += ")";
                }
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Asks the manager to load Podcast36545_playlist.json and passes maxAgeMS for the manager to
     * judge the saved file's age. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent i = new Intent("com.meltania.juz30quran.Podcast36545.PlaylistManager.action.LOAD", null,
            this, Podcast36545_PlaylistManager.class);

        i.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36545_playlist.json");
        i.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(i);
    }

    /**
     * Called with fetched stream info or with StreamInfo.empty(). It clears the fetch state at
     * once and posts the UI work to the handler. There, the progress dialog is removed and dialog
     * 2 is shown from the trackInfo fields that onPrepareDialog reads.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            final String trackTitle = item.title;
            final StreamInfo myInfo = info;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;

                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference. Only real stream info adds the
                    // stream title after a blank line and builds the statistics block with one
                    // value per line.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        shoutcast = "";
                        if (myInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackTitle + sep + sep + myInfo.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = trackTitle;
                        }
                        shoutcast = getString(
                            myInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            sep +
                            getString(R.string.metadata_current_listeners, myInfo.currentListeners, myInfo.uniqueListeners) +
                            sep +
                            getString(R.string.metadata_peak_listeners, myInfo.peakListeners) +
                            sep +
                            getString(R.string.metadata_max_listeners, myInfo.maxListeners) +
                            sep +
                            getString(R.string.metadata_bitrate, myInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = trackTitle;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so their rows are hidden; only the title,
                    // the statistics and the item's description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to this list, then stores its enum name under
     * REPEAT_MODE in the shared SoundBoardActivity preferences with a synchronous commit. It shows
     * a toast when the message is not empty. Menu selections pass null, so they change the mode
     * without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences settings = getSharedPreferences(
            "com.meltania.juz30quran.SoundBoardActivity", MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            if (s != null && s.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by button id. The cancel listener
     * handles back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel).create().show();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; null counts as not different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From API 23, writing system settings needs a runtime grant, checked with
     * Settings.System.canWrite. On older releases the grant comes at install, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings page for
     * this package with request code 50, which onActivityResult picks up to continue. Cancel, back
     * or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.meltania.juz30quran"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Returns true when the telephony manager is missing or reports a phone type other than
     * PHONE_TYPE_NONE. setRingtone forwards ringtone requests only when this is true.
     */
    private boolean hasNoTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that shared external storage is mounted for reading and writing; setRingtone stops
     * otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. It takes RingtoneManager constants, not
     * the 1 to 3 request codes, and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    /**
     * Puts the spinner layout into the refresh item. If the menu does not exist yet,
     * progressShowing is set so onCreateOptionsMenu shows the spinner later; once the spinner is
     * shown, the flag is cleared.
     */
    private void showRefreshAction() {
        boolean enable = refreshMenuItem != null;

        if (enable) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
        }
        progressShowing = !enable;
    }

    /**
     * Removes the spinner and any pending request for it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressShowing = false;
    }

    /**
     * Only records the selected row; -1 keeps the previous selection.
     */
    @Override
    protected final void applyColors(int index, int track) {
        if (index != -1) {
            lastSelectedIndex = index;
        }
    }

    /**
     * Builds a track's context menu. Each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected reads back. Without a bound cache service, only the
     * share entry can be added. Remote tracks not yet cached get download, cancel, stream and
     * transport entries chosen by cache state. All other tracks get play, pause, stop, rewind and
     * delete entries chosen by playlist state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            AudioService.PlaybackState playbackState;

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean selected;
                // Every entry uses order 0, so entries appear in the order they are added.
                final int ITEM_ORDER = 0;
                // atStart ends up true only when this list is the service's list and the index is
                // its current track. When it is true, audioService is also non-null for the calls
                // that follow.
                boolean atStart = true;

                if (item != null && item.isRemote() &&
                        !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        String url = item.uri;
                        CacheItem.CacheState state;

                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing. Download-and-play is also hidden while the track streams.
                        selected = cacheService != null &&
                            (state = cacheService.getState(url)) != CacheItem.CacheState.QUEUED &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING;

                        if (selected) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, ITEM_ORDER,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, ITEM_ORDER,
                                R.string.audio_context_menu_download);
                        }
                    }

                    String url = item.uri;
                    // Cancel appears only while a download is active.
                    selected = (cacheService != null &&
                        cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING);

                    if (selected) {
                        menu.add(13, index, ITEM_ORDER,
                            R.string.audio_context_menu_cancel_download);
                    }

                    url = item.uri;
                    CacheItem.CacheState streamState;

                    // Stream is hidden for streaming, downloading, downloaded and playing tracks,
                    // so unlike download it is still offered for a queued track.
                    selected = (cacheService != null &&
                        (streamState = cacheService.getState(url)) != CacheItem.CacheState.STREAMING &&
                        streamState != CacheItem.CacheState.DOWNLOADING &&
                        streamState != CacheItem.CacheState.DOWNLOADED &&
                        streamState != CacheItem.CacheState.PLAYING);

                    if (selected) {
                        menu.add(14, index, ITEM_ORDER,
                            R.string.audio_context_menu_stream);
                    }

                    if (audioService == null || !playlist.isSameAs(audioService.getPlaylist())) {
                        atStart = false;
                    }
                    if (atStart) {
                        atStart = playlist.isCurrentIndex(index);
                    }
                    if (atStart && audioService.isPlaying()) {
                        menu.add(16, index, ITEM_ORDER,
                            R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track to be playing or paused, and rewind then needs
                    // a positive service position. For any other track, rewind depends on the
                    // progress saved in the cache.
                    if (atStart && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, ITEM_ORDER,
                            R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, ITEM_ORDER,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, ITEM_ORDER,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    if (audioService == null || !playlist.isSameAs(audioService.getPlaylist())) {
                        atStart = false;
                    }
                    if (atStart) {
                        atStart = playlist.isCurrentIndex(index);
                    }
                    // This branch reads the playlist's own state instead of asking the service.
                    playbackState = playlist.state;
                    // Play is hidden only for the current track while it plays, so a paused
                    // current track can be played again.
                    selected = atStart && playbackState == AudioService.PlaybackState.Playing;

                    if (!selected) {
                        menu.add(15, index, ITEM_ORDER,
                            R.string.audio_context_menu_play);
                    }
                    // Pause is offered while the track is preparing as well as while it is
                    // playing.
                    if (atStart &&
                        (playbackState == AudioService.PlaybackState.Playing ||
                        playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, index, ITEM_ORDER,
                            R.string.audio_context_menu_pause);
                    }
                    if (atStart) {
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, ITEM_ORDER,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, ITEM_ORDER,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, ITEM_ORDER,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for tracks whose file is in the cache.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, ITEM_ORDER,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    /**
     * Opens the episode screen for the tapped row and publishes the playlist through the manager's
     * static holder, so the episode screen reads the same list by index. CLEAR_TOP brings an
     * existing episode activity forward instead of stacking another, and the start goes through
     * AdManager to run after any interstitial. Negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast36545_Episode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast36545_PlaylistManager.setCurrentPlaylist(playlist);

            AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
        }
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
        return getString(R.string.Podcast36545_activity_title);
    }

    /**
     * The ad preference is fixed to "none" and passed to the shared gate.
     */
    @Override
    protected final boolean shouldShowAds() {
        String adPreference = "none";

        return adHelper.isAllowed(this, adPreference);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Adds the banner into contentAdLayout after the base class has loaded its ads.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant now holds and a
     * ringtone request is pending, the flow moves on to the storage permission step; otherwise the
     * pending request is dropped. The base class receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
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
     * Handles the player buttons. Commands go to the service as startService intents built from
     * the service's own action strings, so each arrives as a command rather than a direct call.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                // Play first gives this list to the service, then starts the current index, or 0
                // when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getString(R.string.Podcast36545_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast36545");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list. Otherwise the
                // local cursor moves and rows are redrawn so the highlight follows; with no list,
                // a toast is shown.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
                // each mode. With no playlist it counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode check = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (check) {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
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
     * True when both exist and the service's list is the same as this one. It gates commands and
     * broadcasts that concern playback of this list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads back the entries built in onCreateItemContextMenu: the group id picks the action and
     * the item id is the track index. Entries with item id -1 or an unknown group go to the base
     * class; all others return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();

        Intent intent = null;
        AudioItem audioItem;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Group 6 records the track and opens progress dialog 3, and onPrepareDialog then
            // starts the fetch for it.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 15: {
                playTrack(index);
                getEventName();
                getString(R.string.Podcast36545_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast36545");
                break;
            }

            case 14: {
                playTrack(index);
                getEventName();
                getString(R.string.Podcast36545_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast36545");
                break;
            }

            // Pause and stop act only on the service's current track in this list, and they first
            // reactivate the service for this player type. On any other track the entry does
            // nothing.
            case 16: {
                boolean doIt = (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index));

                if (doIt) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                boolean doIt = (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index));

                if (doIt) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Rewind on the current track seeks the service to 0 and resets the cached progress.
            // On any other track only the cached progress is reset, which needs a bound cache.
            // Rows are redrawn whenever something was reset.
            case 18: {
                boolean doIt = false;
                boolean listRefresh = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        doIt = true;
                    }
                    if (doIt) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        listRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        listRefresh = true;
                    }
                    if (listRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Download-and-play builds a play intent for the track with a fresh request code, to
            // be fired when the download finishes. Live streams and non-remote tracks are skipped.
            // When the cache service is not bound yet, the request goes as a DOWNLOAD command
            // intent with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        PendingIntent onDownloadedIntent = createPlayPendingIntent(this, playlist,
                            index, audioItem.title, requestCode);

                        if (onDownloadedIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false,
                                    true, onDownloadedIntent);
                            }
                            else {
                                intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                                intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT",
                                    onDownloadedIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Podcast36545_activity_title);
                            Analytics.trackEvent("Podcast", "Play", "Podcast36545");
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download follows the same two paths, with autoplay off and no play intent.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false);
                        }
                        else {
                            intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound service; this group has no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Delete removes the cached file through the bound service or, when it is unbound,
            // through a DELETE command intent.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Share sends a plain-text ACTION_SEND built by describeItem. When the item or
            // playlist is missing, a toast explains, the intent stays null and nothing starts.
            case 4: {
                if (shareEnabled) {
                    String s;

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            s = describeItem(audioItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to,
                                    AppUtils.getActivityName(this, lastTrackIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Groups 1, 2 and 3 set the track as the ringtone, notification sound or alarm sound.
            // With write-settings permission the flow goes straight to the storage permission
            // step; without it, the user goes through the settings page first.
            case 1: {
                if (showRingtoneOptions) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (showNotificationOptions) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (showAlarmOptions) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the recycler, restores saved dialog and status state, and reads AutoPlayTrack from
     * the launching intent. If the manager is idle, an expandable playlist is loaded through the
     * manager and a fixed one is built here from resource arrays. If the manager is busy, the list
     * arrives later through playlistReceiver and only the refresh state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        // Local copy that shadows the field. It also becomes true when a track info fetch was in
        // progress, which makes the load below use a max age of 0.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast36545_activity_title);
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows have a fixed size, so changes to the adapter don't resize the recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status line is shown again at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // These restored values may be replaced below when the manager is idle and
            // expandability is computed again.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra, -1 when absent, asks for a track to start once the service
        // connects or the list is drawn.
        intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // The manager's busy state decides between starting a load here and waiting for the
        // broadcast from work already running, for example a refresh that was under way during a
        // rotation.
        if (!Podcast36545_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Podcast36545_track_types,
                    R.array.Podcast36545_track_files);

            if (playlistExpandable) {
                long maxAgeMS;

                // While track info is showing or being fetched, the load passes a max age of 0.
                // Otherwise it passes one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMS = 0;
                }
                else {
                    maxAgeMS = 24 * 60 * 60 * 1000;
                }
                needRefreshAction = true;
                // Set so the refresh item appears for expandable lists.
                loadPlaylist(maxAgeMS);
            }
            else {
                // A fixed list is built here from the resource arrays, with the same id and
                // settings that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = "Podcast36545/podcast_playlist_35";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Podcast36545_track_files,
                    R.array.Podcast36545_track_titles,
                    R.array.Podcast36545_track_descriptions,
                    R.array.Podcast36545_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.activityClassName = "com.meltania.juz30quran.Podcast36545_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is computed here because
            // no saved state supplies it; with saved state, the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast36545_track_types,
                        R.array.Podcast36545_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner now, and PLAYLIST_EXPANDED hides it.
            if (Podcast36545_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: 2 is the track info dialog built around infoView, and 3 is the
     * indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so the saved state and
                            // onPrepareDialog no longer treat the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the fetch state
                // and removes the dialog, so dialog 3 is created again for the next request.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    /**
     * Inflates the list menu. Share is pinned to the action bar with its icon, or removed. Refresh
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns what the base class's createOptionsMenu returns for the inflated menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info fetch and drops the fetch item and service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Starts from SEQUENTIAL and consults the playlist and service only when that value is null,
     * so as written the method returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Handles the options menu; items left with handled set to false go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        Intent intent = null;

        switch (id) {
            // Go to current track opens the episode screen only when the service plays this list
            // and has a current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                boolean okay = false;

                if (playlist != null && audioService != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        final int currentTrackIndex = playlist.getCurrentIndex();

                        if (currentTrackIndex != -1) {
                            okay = true;
                            intent = new Intent(this, Podcast36545_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentTrackIndex);
                            Podcast36545_PlaylistManager.setCurrentPlaylist(playlist);
                        }
                    }
                }
                if (!okay) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else {
                    startActivity(intent);
                }
                break;
            }
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // list arrives; then the manager is asked to expand again.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Podcast36545_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast36545");
                break;
            }

            // Repeat items need a playlist; without one, the selection goes to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            // Share prefers the service. When it is prepared, its now-playing text becomes the
            // message unless it is the no_track placeholder, and the current item's uri is added.
            // Otherwise the current playlist item is described, and an empty result falls back to
            // the activity name.
            case R.id.share: {
                String s = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = describeItem(playlist.getCurrentItem());
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                        AppUtils.getActivityName(this, lastTrackIndex));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                startActivity(intent);
                break;
            }

            // The shuffle items are returned unhandled, so the base class receives them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            }

            default: {
                handled = false;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Saves the first visible row, the player state and the current index to the activity's
     * preferences each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the rows from the trackInfo fields; for dialog 3 it starts the fetch
     * that suits gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each row has a heading, a divider and a text view, and rows with an empty value
                // are set GONE so no blank section remains. A missing title shows the
                // track_has_no_title text.
                if (showingTrackInfo && infoView != null) {
                    textView = (TextView)infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView)infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView)infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView)infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView;

                            scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out and the content is tall enough to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // A live stream whose uri matches lastBadHtml skips the network fetch and shows empty
            // stream info; other live streams use LiveStreamInfoTask. Assets are opened from the
            // app's assets, under the playlist folder when one is set: folder a with uri t.mp3
            // gives a/t.mp3. All other tracks use RemoteTrackInfoTask on the uri.
            case 3: {
                if (gettingTrackItem != null) {
                    final AudioItem trackItem = gettingTrackItem;

                    if (trackItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(trackItem.uri)) {
                            gettingTrackItem = trackItem;
                            LiveStreamInfoTask streamTask = new LiveStreamInfoTask(new PodcastDownloadCallback(this, trackItem));

                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = trackItem;

                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTrackTask =
                                new AssetTrackInfoTask(new TrackInfoCallback(this, trackItem));
                            trackInfoTask = assetTrackTask;

                            try {
                                String path = trackItem.uri;
                                String folder = playlist.folder;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                assetTrackTask.execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that can't be opened clears the fetch state and removes
                                // the progress dialog through the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackTask =
                                new RemoteTrackInfoTask(new TrackInfoCallback(this, trackItem));
                            trackInfoTask = remoteTrackTask;
                            remoteTrackTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // With nothing to fetch, removing the progress dialog is posted, so it runs
                    // after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * goto_current_track is visible only while the service plays this list and has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        hasCurrentTrack = true;
                    }
                }
            }
            item.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. When it is missing, the ringtone type becomes the request code
     * for requestPermissions, after a rationale dialog or directly, and onRequestPermissionsResult
     * finishes the request. When it is already granted, the sound is set at once and the pending
     * request is cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pendingRingtoneType serves as the request code, as on
                                // the direct path.
                                ActivityCompat.requestPermissions(Podcast36545.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else {
            // Request codes 1-3 select the ringtone, notification or alarm sound.
            switch (type) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 finish a ringtone, notification or alarm request for pendingTrackIndex
     * when the first result is a grant; an empty result array counts as a denial. Every code,
     * including those passed to the base class, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped screen with an expandable list comes back, ads resume and the list is brought
     * up to date through the manager. An EXPANDED status starts a fresh expansion, and SAVED
     * reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast36545_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being retained across a configuration change, then defers to the
     * base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and refresh state under the same keys onCreate reads. The scroll
     * offset is taken from the live dialog view only while the dialog is showing; otherwise the
     * key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            final View scrollView;

            scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent;
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, with BIND_AUTO_CREATE, so it is created for this
        // binding; the START action and player type travel in the bind intent.
        if (!playerBound && !playerStartRequested) {
            playerStartRequested = true;
            intent = new Intent("com.meltania.juz30quran.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is also started, so it keeps running after onStop unbinds, and
        // BIND_IMPORTANT raises its priority while bound. When it is already bound, the cache
        // files are pointed and merged the same way as on connection.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            intent = new Intent("com.meltania.juz30quran.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT);
        }
        else {
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast36545_cache.dat");
            }
        }
        // Each receiver listens only for its service's actions with the DEFAULT category, and it
        // stays registered until onStop removes it.
        if (cacheReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is busy, the refresh task is
     * cancelled, and each service is unbound when bound or still connecting. The cache is asked to
     * save, the receivers are removed and cached views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast36545_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Checking playerStartRequested as well means a bind that has not connected yet is still
        // released.
        if (playerBound || playerStartRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerStartRequested = false;
        }

        // The adapter's cache source is detached before the cache service reference is dropped.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter2)adapter).setCacheSource((TrackInfoLoader)null);
        }

        // The cache is asked to save through the static helper before this activity lets go of the
        // service.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the views makes the next start look them up again, and progressUpdater stops
        // reposting once the seek bar is null.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner so the menu doesn't show a refresh that continues across the stop.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On the first call it creates the adapter, passing this activity for all three listener
     * roles; on later calls it swaps in the current playlist and cache. It then restores the saved
     * scroll row and, when the list and the service both exist, serves a pending auto-play or
     * refresh.
     */
    void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        final RecyclerView.Adapter adapter;
        PlaylistAdapter2 playlistAdapter;

        if (this.recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter2(this, this,
                this, this.playlist, this.cacheService,
                R.layout.podcast_list_row_podcast36545);
            this.recyclerView.setAdapter(playlistAdapter);
        }
        else {
            adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                playlistAdapter = (PlaylistAdapter2)adapter;

                playlistAdapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    playlistAdapter.setCacheSource(this.cacheService);
                }
            }
        }

        // Runs after the adapter has its rows, so the saved position exists to scroll to.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different list.
                // Either way the pending index is consumed.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (refreshPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so the method leaves without touching refreshPending.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Sets the playlist's current index first, so the row highlight moves even when playback can't
     * start. Playback needs both the adapter's item at that index and the service. The service
     * then adopts this list and gets a PLAY command, with SEEK_TO taken from the cached progress
     * when that is 0 or more: a cached progress of 30000 is sent as SEEK_TO 30000.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        else {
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
            // The title view is looked up again on the next status update.
            trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind, and
            // playerConnection finishes the setup.
            if (!playerBound) {
                playerStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState under listIndex, or to the top when none was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int scrollIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0. When a list exists it also
     * stores the state name and current index, then commits synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Looks the view up lazily and keeps it; does nothing while the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Records the text even when no view is found, so it is saved and shown again on recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Background pass that brings the cache's records in line with the files on disk and with what
     * the audio service is playing. It returns true when any record changed, and onPostExecute
     * then redraws the list unless the task was cancelled.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheRefreshTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int n;
            boolean retVal = false;
            boolean anyChanged = false;
            boolean cacheEnabled;
            boolean wifiOnly;
            // The cache field is read once, so the whole pass uses one instance even if onStop
            // clears the field in the meantime.
            final AudioCacheService cacheService = Podcast36545.this.cacheService;

            // Without both a playlist and a cache there is nothing to check, and the task returns
            // false.
            if (playlist != null && cacheService != null) {
                cacheEnabled = StorageUtils.isExternalStorageAvailable();
                // wifiOnly holds the auto-download setting; when it is on, queued tracks are
                // started below.
                wifiOnly = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, no item counts as current, because
                    // items are compared against AudioItem.empty().
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();

                    n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation is checked on every item, so cancel(true) can stop a long
                        // pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cacheService.isSaved(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                boolean valid = cacheEnabled;
                                boolean flag;
                                File file;

                                // A flagged record whose file is gone, or whose storage is
                                // unavailable, is unflagged. An unflagged DOWNLOADED record is
                                // flagged when its file exists and reset to NONE otherwise; either
                                // way it counts as a change.
                                if (cacheItem.flagged) {
                                    if (valid && cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        flag = file.exists();
                                    }
                                    else {
                                        flag = false;
                                    }
                                    valid = flag;

                                    if (!valid) {
                                        cacheService.setFlagged(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (valid && cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            file = new File(cacheService.getFilePath(cacheItem.fileName));
                                            flag = file.exists();
                                        }
                                        else {
                                            flag = false;
                                        }
                                        valid = flag;

                                        if (valid) {
                                            cacheService.setFlagged(uri, true);
                                        }
                                        else {
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued remote tracks that are not live start downloading when
                                // auto-download is on. Otherwise, any playing or streaming record
                                // that is not the service's current track is set to STOPPED.
                                if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() &&
                                        !item.type.isLiveStream()) {
                                        cacheService.downloadFile(
                                            item.uri, false);
                                    }
                                }
                                else {
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!sameList || !isCurrent)) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // Only the service's current track in this list gets its live state
                            // copied below.
                            if (!sameList || !isCurrent) {
                                continue;
                            }

                            // The current track becomes STREAMING or PLAYING, as the service
                            // reports, or PAUSED when the service is paused; a paused current
                            // track, for example, records PAUSED and marks the pass as changed.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                anyChanged = true;
                            }
                            else {
                                if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run, and no playback state is
                    // touched.
                    n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isSaved(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                boolean valid = cacheEnabled;
                                boolean flag;
                                File file;

                                if (cacheItem.flagged) {
                                    if (valid && cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        flag = file.exists();
                                    }
                                    else {
                                        flag = false;
                                    }
                                    valid = flag;

                                    if (!valid) {
                                        cacheService.setFlagged(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (valid && cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            file = new File(cacheService.getFilePath(cacheItem.fileName));
                                            flag = file.exists();
                                        }
                                        else {
                                            flag = false;
                                        }
                                        valid = flag;

                                        if (valid) {
                                            cacheService.setFlagged(uri, true);
                                        }
                                        else {
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                retVal = anyChanged;
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean retVal) {
            // Cancelled passes and passes with no changes don't redraw.
            if (!isCancelled()) {
                if (retVal && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Reacts to the audio service's broadcasts, but only while the service plays this list;
     * broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            // A state change redraws every row, so the play markers follow the service.
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates drive the seek bar and the time label while a seek bar exists.
                if (seekBar != null) {
                    int position;

                    position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the status line.
                String course = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");

                if (course != null) {
                    setStatusText(course);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts by redrawing, running the cache refresh again or showing a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String trackUri;

            // Status changes redraw the rows to show the new download state.
            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                trackUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(trackUri);
                    }
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is announced only when the uri belongs to this list.
                trackUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                if (trackUri != null && trackUri.length() > 0) {
                    if ((playlist != null) && playlist.indexOf(trackUri) != -1) {
                        Toast.makeText(Podcast36545.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                // When either the shared cache file or this activity's own cache file finishes
                // loading, the refresh task is restarted and the rows are redrawn against the
                // loaded records.
                String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast36545_cache.dat")) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheRefreshTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                // The error message extra is shown as a toast when it is not empty.
                trackUri = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (trackUri != null && trackUri.length() > 0) {
                    Toast.makeText(Podcast36545.this, trackUri, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's result broadcasts; neither action changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list becomes the shown list, is synced
     * to the service and is drawn. A failed load starts an expansion, and an expanding error
     * clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // goForPlay is decided against the old list before it is replaced: the service
                // gets the new list only if it had none or was playing the same list.
                boolean goForPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // The new list gets repeat OFF and the shuffle mode from getShuffleMode.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast36545_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // A loaded list is saved back at once. The expanded path skips this step
                    // because expandPlaylist starts the expansion with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (goForPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is built again from the resources.
                expandPlaylist();
            }
            else if ("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean goForPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast36545_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (goForPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The expansion has ended, so the spinner is removed even when no new list was
                // published.
                hideRefreshAction();
            }
            else if ("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.meltania.juz30quran.Podcast36545.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING is acted on, by clearing the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has a list, the playback state is copied from the service. If that list
        // is not equal to the shown list but is the same list as the new one, the service's
        // current track is also located in the new list. A service list that is neither equal to
        // the shown list nor the same as the new one leaves the service unchanged. Without a
        // service list, the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own current index is kept only when its item matches the
                    // service's current item. Otherwise the new list is searched by item and then
                    // by uri, and -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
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
     * Publishes a skeleton playlist, with the same id and settings as onCreate's fixed list,
     * through the manager's holder. It then starts EXPAND with the resource array ids and the file
     * name and asks for a save afterwards. The spinner shows until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        final Intent serviceIntent;

        serviceIntent = new Intent(
            "com.meltania.juz30quran.Podcast36545.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(),
            Podcast36545_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Podcast36545/podcast_playlist_35";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.meltania.juz30quran.Podcast36545_Episode";
        Podcast36545_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast36545_track_files);
        serviceIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast36545_track_titles);
        serviceIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast36545_track_descriptions);
        serviceIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast36545_track_types);

        serviceIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
            "Podcast36545_playlist.json");
        serviceIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid index and a track that is not a
     * live stream. Notification and alarm requests then go to SetRingtoneService, and ringtone
     * requests go only when hasNoTelephony returns true. The service receives the item, the
     * playlist folder and the RingtoneManager type, and reports back with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        }
        else {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else {
                if (hasNoTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
