/*
 * Shows a podcast episode list and drives playback and downloads for it through a bound audio
 * service, a bound download-cache service and a playlist manager service. The playlist is either
 * built from resource arrays in onCreate or delivered by the manager, whose load and expand
 * results arrive as local broadcasts that PlaylistManagerReceiver turns into a new playlist, a
 * resync with the audio service and an adapter refresh. When the cache service binds or reports a
 * loaded cache file, CacheSyncTask reconciles stored cache entries with files on disk and with
 * what the audio service is playing, then redraws the list. onStart binds both services and
 * registers four receivers, and onStop saves, cancels the sync pass, unbinds and unregisters, so
 * service and receiver fields only hold live objects between those two calls.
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

import com.meltania.juz30quran.CacheItem.CacheState;
import com.meltania.juz30quran.Playlist.ShuffleMode;
import com.meltania.juz30quran.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click, context menu, theme and activity-class callback for the adapter, so every
 * row action is routed back into this activity's service and dialog logic rather than handled by
 * the adapter.
 */
public class Podcast35852 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter2.ThemeChangeListener,
            PlaylistAdapter2.ActivityClassProvider
{
    /**
     * Static switch shared by every instance; when false, onCreateItemContextMenu leaves out the
     * download and download-and-play items for remote, uncached tracks, but cancel, stream and
     * rewind items are still offered.
     */
    private static boolean sShowCacheActions = true;

    /**
     * Shared by all instances; shouldShowAds asks it whether ads apply to this activity, passing
     * the literal "none" as its second argument.
     */
    private static AndromoActivity.AdGate sActivityHelper = new AndromoActivity.AdGate();

    /**
     * Registered with the local broadcast manager in onStart and removed in onStop, so it only
     * reacts while the activity is started; local broadcasts are delivered on the main thread,
     * which is why it can touch recyclerView and show toasts directly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change can alter any row's download or playback badge, so the whole adapter
            // is redrawn instead of one row.
            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // indexOf returns -1 for a uri outside this playlist, so deletions of tracks
                    // that belong to other lists pass without a toast; only a track shown here
                    // produces the message.
                    int index = playlist.indexOf(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast35852.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                // Reacts only to the two cache file names this activity selects and merges in
                // cacheServiceConnection and onStart; a freshly loaded cache can change flags and
                // states, so the sync pass is rerun before the rows are redrawn.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast35852_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message is ignored, so a bare ERROR broadcast shows nothing.
                String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast35852.this, message, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Background reconciliation of cache entries against the file system and live playback;
     * doInBackground runs on a worker thread and may call into the cache service, while
     * onPostExecute runs on the main thread and only redraws the list when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set to true whenever any cache entry is rewritten, so onPostExecute can skip the
            // redraw on a pass that changed nothing.
            boolean result = false;
            // Read once, so the whole pass works with one cache service instance.
            final AudioCacheService cacheService = Podcast35852.this.cacheService;

            // With no playlist or no bound cache service there is nothing to reconcile and the
            // pass returns false.
            if (playlist != null && cacheService != null) {
                // Both checks are read once, before the loops, so every track in one pass is
                // judged against the same storage and auto-download answers.
                boolean downloadStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();
                // Two loops follow: with the audio service bound, playback states are also
                // corrected; without it, only downloaded-file validity is checked, since nothing
                // is known about what is playing.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared against an
                    // empty item rather than that playlist's current track, so no row here is
                    // taken for the playing one.
                    AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops at the next item once the task is cancelled, which
                    // startCacheSync and onStop both do, so a superseded pass ends early instead
                    // of finishing its writes.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (cacheService.isSaved(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                // A flagged entry is kept only while its file exists; unavailable
                                // storage or a missing file name count the same as a deleted file,
                                // so unmounting storage clears every flag in the pass.
                                if (item.flagged) {
                                    boolean isDownloadedTrackValid = false;
                                    if (downloadStorageAvailable && cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(item.fileName);
                                        File file = new File(filePath);
                                        isDownloadedTrackValid = file.exists();
                                    }
                                    if (!isDownloadedTrackValid) {
                                        cacheService.setFlagged(uri, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    boolean isDownloadedTrackValid = false;
                                    if (downloadStorageAvailable && cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(item.fileName);
                                        File file = new File(filePath);
                                        isDownloadedTrackValid = file.exists();
                                    }
                                    if (isDownloadedTrackValid) {
                                        cacheService.setFlagged(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheState state = item.state;
                                // Queued downloads are resumed only while auto download is
                                // enabled, and only for remote items that are not live streams,
                                // since a stream has no finite file to save.
                                if (downloadAllowed && state == CacheState.QUEUED) {
                                    // If downloads are allowed and the item is queued, start the download.
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // Sanity check, nothing is playing but there was once a
                                    // PLAYING or STREAMING state saved.
                                    cacheService.setState(uri, CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's state is taken from the service rather than the
                            // cache: playing tracks become STREAMING or PLAYING depending on the
                            // player, paused ones PAUSED; a stopped service leaves the stored
                            // state as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only file validity is reconciled; each continue
                    // skips the result flag for entries that needed no change, so result becomes
                    // true only after a flag was cleared or a DOWNLOADED entry was confirmed or
                    // reset.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isSaved(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.flagged) {
                                    boolean isDownloadedTrackValid = false;
                                    if (downloadStorageAvailable && cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(item.fileName);
                                        File file = new File(filePath);
                                        isDownloadedTrackValid = file.exists();
                                    }
                                    if (!isDownloadedTrackValid) {
                                        cacheService.setFlagged(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    boolean isDownloadedTrackValid = false;
                                    if (downloadStorageAvailable && cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(item.fileName);
                                        File file = new File(filePath);
                                        isDownloadedTrackValid = file.exists();
                                    }
                                    if (isDownloadedTrackValid) {
                                        cacheService.setFlagged(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheState.NONE);
                                    }

                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null && cacheService == null) {
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass never redraws, so only the latest pass started by startCacheSync
            // can update the list.
            if (!isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart and removed in onStop; every action is dropped unless the service is
     * playing this activity's playlist, so broadcasts from another list never move this seek bar
     * or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Another playlist is active so ignore.
                return;
            }

            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);

                // Row icons reflect the service state, so any state change redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra carries the position in milliseconds and defaults to 0, which
                    // resets the bar and shows the start time when it is missing.
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.formatMillis(position);
                    if (currentTimeView == null) {
                        // The view is looked up lazily and cached; onStop does not clear this
                        // cache, unlike trackTitleView.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(formatted);
                    }
                }
            } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error text replaces the track title and is kept in statusText, so it
                    // survives a rotation through onSaveInstanceState.
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * failed load falls back to expanding from resources, and an expand error just stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restartPlayer = false;
                RepeatMode originalRepeatMode = RepeatMode.OFF;
                ShuffleMode originalPlayOrder = getPlaybackMode();
                // Decided before the playlist field is replaced: the service is handed the new
                // instance only when it has no playlist or is holding the previous instance of
                // this one, so a service busy with another list is left alone.
                restartPlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist updatedPlaylist = Podcast35852_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // Repeat is reset to OFF and shuffle taken from getPlaybackMode, overriding
                    // whatever modes the stored playlist carried.
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalPlayOrder;
                    // Syncing first lets the service's current track and playback state carry over
                    // into the new instance before the adapter draws it.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A freshly loaded playlist is written back through the manager; the expanded
                    // branch below does not save, because expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item follows the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayer = false;
                RepeatMode originalRepeatMode = RepeatMode.OFF;
                ShuffleMode originalPlayOrder = getPlaybackMode();
                restartPlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist updatedPlaylist = Podcast35852_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalPlayOrder;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Reached whether or not an updated playlist was available, so the refresh spinner
                // always stops once expansion reports back.
                hideRefreshAction();
            } else if ("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered and removed with the other receivers in onStart and onStop; neither ringtone
     * action it listens for changes any state of this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Both are created in onCreate and used without null checks by most methods, so they must
     * exist before any receiver or service callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while refreshNeeded keeps the refresh item in the menu; showRefreshAction and
     * hideRefreshAction swap its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; saved across rotation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it enables
     * load on create, save on stop and reload on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the spinner is requested before the menu exists, so onCreateOptionsMenu can start
     * it later; saved across rotation.
     */
    private boolean progressWhenReady;
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; restoring it with a 0 load age
     * forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader cacheAdapterSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last scroll position reported to applyColors; -1 reports are ignored.
     */
    private int scrollPosition;

    /**
     * The track info fields hold the content of dialog 2 so onPrepareDialog can refill it after a
     * rotation; onSaveInstanceState and onCreate round-trip each of them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching; saved as a parcelable so a rotation in mid-lookup
     * restarts the lookup instead of losing it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup for dialog 3; cancelling the dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup failed with code -3 or -1, so the same stream
     * is not queried again; volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Only passed to AppUtils.getActivityName as the fallback for share text; it keeps its initial
     * -1 in the code shown.
     */
    int pendingTrackIndex = -1;

    /**
     * The ringtone type (1, 2 or 3) and row of a ringtone request waiting for a permission; -1 in
     * either means no request is pending, and every deny, cancel or result resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private Playlist playlist;
    /**
     * Reloaded from the podcast preferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected or refreshList first sees both a playlist and the service consumes it and
     * resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the cache service is started and bound in onStart, before the connection callback
     * arrives, so a second onStart in between does not bind twice.
     */
    private boolean cacheServiceStarted;

    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;

    /**
     * True only between the cache connection callbacks; onStop unbinds when either this or
     * cacheServiceStarted is set.
     */
    private boolean cacheServiceBound;

    /**
     * serviceConnected tracks the live audio binding and serviceBindRequested a bind still in
     * flight; onStop unbinds when either is set, and both gates stop onStart and playTrack from
     * binding twice.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;

    /**
     * Text last shown in the track title view, saved and restored so the title survives a
     * rotation.
     */
    private String statusText;
    /**
     * Reused for each repeat-mode message, so rapid taps replace the text of one toast instead of
     * queueing several.
     */
    private Toast statusToast = null;
    private int defaultFlags = -536870913;
    private int defaultFlagsMask = -536870913;
    /**
     * While a flag is false, onContextItemSelected ignores its ringtone, notification or alarm
     * group and shows nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share context item and its handler; showShareAction decides whether
     * the share options item is pinned to the action bar or removed.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private boolean infoTextVisible = false;
    /**
     * Created with no looper argument during construction on the main thread, so runnables posted
     * through it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current time view between visible and invisible, and does nothing until
     * that view has been looked up.
     */
    private BlinkTimer timeDisplayToggle = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(infoTextVisible ? View.VISIBLE : View.INVISIBLE);
                infoTextVisible = !infoTextVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, which still moves the bar
                    // but shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself only while playing, so pausing or stopping
                        // ends the one-second loop.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * Receives the audio service binding and decides whether the service takes over this
     * activity's playlist, then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceConnected = true;
            if (playlist != null && audioService != null) {
                Playlist updatedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is idle, so it is given this
                // playlist and activated.
                if (updatedPlaylist == null || updatedPlaylist.size() == 0) {
                    // re-initialize the player
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (!playlist.isSameAs(updatedPlaylist)) {
                } else {
                    // keep track of the updated instance of the playlist
                    playlist = updatedPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // The adapter must draw the service's instance, since that one carries the
                    // live current index and playback state.
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(updatedPlaylist);
                    }
                }
                // A sync is started now because the playback states of the rows can only be
                // corrected once the audio service is known.
                startCacheSync();
                // A specific autoplay track wins over the plain pending flag, which plays from
                // index 0; both are cleared after one use so a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so the go-to-current-track item reflects the newly connected
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    /**
     * Receives the cache service binding, points it at the shared cache file, hands it to the
     * adapter and starts a sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Selects the shared cache file and folds this activity's own cache file into it;
            // onStart repeats the same pair when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast35852_cache.dat");

            // Activates the audio service only when it holds this playlist, so another list's
            // player is not touched.
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads cache state for its rows, so it needs the service before the next
            // redraw.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }

            // When the service is connected, it's time to sync the file system storage with
            // the persisted cache info.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the adapter's source so rows stop reading from the lost service; cacheService
            // itself is only cleared in onStop.
            cacheServiceBound = false;
            cacheAdapterSource = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((TrackInfoLoader) null);
            }
        }
    };

    /**
     * Wraps createPlayIntent for deferred use; the caller supplies a distinct request code so
     * pending intents for different tracks stay separate instead of matching one another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for the audio service that names the track index, player type 2,
     * playlist id, manager prefix and an optional title, and also carries a pending intent that
     * asks the playlist manager to load the stored playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", Podcast35852_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
        }
        String filename = "Podcast35852_playlist.json";
        Intent loadPlaylistIntent = Podcast35852_PlaylistManager.createLoadIntent(context, filename);
        // A fresh request code from RequestCodes.next keeps this pending load intent from matching
        // one created for an earlier play intent.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Builds share text as the title, an optional bracket of artist, album and formatted date,
     * then the uri, wrapped by the listening_to string; for example title "Ep 1", artist "A",
     * album "B" and no date gives "Ep 1 (A, B) " followed by the uri. With no title only the uri
     * is used, and a null item yields an empty argument.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";

                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if (hasYear) {
                            // The date is parsed from the item's text and shown as an abbreviated
                            // date without a time.
                            Date date = DateParser.parse(year);
                            trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        trackTitle = trackTitle + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackTitle = trackTitle + ")";
                }

                // A non-empty title is separated from the uri by one space.
                if (trackTitle.length() > 0) {
                    trackTitle = trackTitle + " ";
                }
                trackTitle = trackTitle + item.uri;
            } else {
                trackTitle = "";
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }

    /**
     * Lowercases "Podcast_event", so it always returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Podcast" + "_" + "event";
        return eventName.toLowerCase();
    }

    /**
     * Ringtone work writes to external storage, so setAsRingtone refuses to start unless the state
     * reads exactly as mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M writing system settings needed no runtime grant, so the answer is true
     * there; from M on the system setting grant decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A device whose phone type is NONE has no telephony, which setAsRingtone treats as unable to
     * take a ringtone; a null telephony manager also counts as false.
     */
    private boolean isWifiOnly() {
        boolean wifiOnly = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            wifiOnly = phoneType == TelephonyManager.PHONE_TYPE_NONE;
        }
        return wifiOnly;
    }

    /**
     * False when either the service or the playlist is missing, so callers can use it as a
     * combined null check before sending service intents.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(otherPlaylist);
        }
        return result;
    }

    private ShuffleMode getPlaybackMode() {
        ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Asks the playlist manager to load the stored json playlist, accepting a stored copy no older
     * than the given age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast35852.PlaylistManager.action.LOAD", null, this, Podcast35852_PlaylistManager.class);
        String filename = "Podcast35852_playlist.json";
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the service
     * starts, so the save request writes this exact instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast35852.PlaylistManager.action.SAVE", null, this, Podcast35852_PlaylistManager.class);
        String filename = "Podcast35852_playlist.json";
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", filename);
        Podcast35852_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with id "Podcast35852/podcast_playlist_28", publishes it as
     * the manager's current playlist and sends the four resource arrays so the manager can fill
     * it, save it and reply with PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {
        Context appContext = getApplicationContext();
        Intent intent = new Intent("com.meltania.juz30quran.Podcast35852.PlaylistManager.action.EXPAND", null, appContext, Podcast35852_PlaylistManager.class);
        String shortFolderPath = "Podcast35852";
        String shortFilePrefix = shortFolderPath + "/";
        String longPlaylistName = "podcast_playlist_28";
        String resourceKey;
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        resourceKey = shortFilePrefix + longPlaylistName;
        builder.playlistId = resourceKey;
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = "com.meltania.juz30quran.Podcast35852_Episode";
        Playlist playlist = builder.build();
        Podcast35852_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35852_track_files);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35852_track_titles);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35852_track_descriptions);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35852_track_types);

        String filename = "Podcast35852_playlist.json";
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner, or defers it until the menu exists, and PLAYLIST_EXPANDED or
        // an expand error stops it.
        showRefreshAction();
    }

    /**
     * Hands a replacement playlist to the audio service while keeping its place: if the service
     * plays a different playlist it returns untouched; if it plays an earlier instance of this
     * one, the service's current track is located in the new instance and the playback state
     * copied over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so the field and the argument are
                // the same object here and equality means no index carry-over is needed.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist instance.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched by identity and then by uri, so
                    // a reordered list still lands on the right track, for example index 3
                    // relocated to 5.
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
                    // A -1 or out-of-range index leaves the new playlist's own current index
                    // unchanged.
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
     * Called from lookup callbacks, so the work is posted to the main thread handler; it closes
     * the progress dialog 3, fills the track info fields and opens dialog 2, clearing the task and
     * pending item first so a rotation does not restart the lookup.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    String shoutcast = "";
                    // With stream metadata the stream title is appended after two line separators,
                    // and a block of online status, listener counts and bitrate fills the extra
                    // section; the empty metadata shows only the item title.
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        String shoutcastName = metadata.getStreamTitle();
                        trackInfoTitle = (shoutcastName.length() > 0
                                ? item.title + separator + separator + shoutcastName
                                : item.title);
                        shoutcast = getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // rather than showing values from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and playlist, stores its enum name under REPEAT_MODE
     * in a named preferences file with a synchronous commit, and shows the optional message in the
     * reused toast; a null or empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The same listener is attached to both buttons, so it must switch on the button id it
     * receives; the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Hands the track to SetRingtoneService after checks in order: storage mounted, playlist
     * present, valid index, not a live stream, and not a plain ringtone on a device without
     * telephony. Each failed check shows its own toast instead.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only TYPE_RINGTONE is refused on devices without telephony; notification
                        // and alarm sounds still go through there.
                        if (!isWifiOnly() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value, so
     * callers must pass only those types.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * True for a non-null uri that differs from the last failed live stream uri, so a stream that
     * failed before is not queried again.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and, when confirmed, opens the system write-settings screen for
     * this package with request code 50; onActivityResult then resumes the ringtone flow if the
     * grant was given, and a decline or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.meltania.juz30quran");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, handler, cancelHandler);
    }

    /**
     * Loads the banner into the content ad layout after the base class has done its own ad
     * loading.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the pending pair, then either sets the sound at once when storage writing is already
     * granted, or asks for it; the ringtone type doubles as the permission request code so
     * onRequestPermissionsResult can map codes 1, 2 and 3 back to ringtone, notification and
     * alarm.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast35852.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, handler, cancelHandler);
            } else {
                // No need to explain, just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        this.pendingPermissionType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
            // onRequestPermissionsResult uses.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Opens the episode screen for a row after an interstitial; only the index travels in the
     * intent, so the playlist is published through the manager's static current playlist for the
     * episode screen to find.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast35852_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast35852_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
    }

    /**
     * Looks the title view up lazily and caches it, and records the text so a rotation can restore
     * it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends a PLAY intent
     * for that index, resuming from the cache's saved progress when it is 0 or more. Nothing is
     * sent without an adapter row or a service, and if the binding is gone a bind is requested
     * too.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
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
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each call cancels the previous pass and starts a new one, held in cacheSyncTask, which
     * onStop cancels.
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

    /**
     * Creates the adapter once and later only swaps in the playlist and cache source, restores the
     * saved scroll position, then runs a pending autoplay when the service is stopped or paused on
     * another playlist; either way the pending autoplay is consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast35852);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean isPreparing = audioService.isStopped();
                boolean isPaused = audioService.isPaused();
                if (isPreparing || (isPaused && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean isPreparing = audioService.isStopped();
                boolean isPaused = audioService.isPaused();
                if (isPreparing || (isPaused && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the first visible row that saveListPosition stored in this activity's private
     * preferences, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences values = getPreferences(0);
        if (values != null) {
            int firstVisible = values.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen; the ringtone request resumes
     * only when the grant is now present and a request is still pending, otherwise the pending
     * pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            // Returning from the write settings screen.
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the row menu; each item's group id is the action onContextItemSelected handles and
     * its item id is the row position. For a remote, uncached track in state NONE that is not
     * current, the menu holds download and play (11), download (12) and stream (14), plus rewind
     * (18) when saved progress is above 0, then share (4).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        String title = "";

        if (item != null) {
            title = item.title;
            menu.setHeaderTitle(title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            // Remote tracks that are neither local files nor cached get download, cancel and
            // stream choices; everything else, including cached downloads, gets play, pause, stop,
            // rewind and delete choices.
            if (item != null && item.isRemote() &&
                    !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                if (sShowCacheActions) {
                    boolean isDownloadable = (cacheService == null ||
                            !((cacheService.getState(item.uri) == CacheState.DOWNLOADING) ||
                                    (cacheService.getState(item.uri) == CacheState.QUEUED) ||
                                    (cacheService.getState(item.uri) == CacheState.PLAYING) ||
                                    (cacheService.getState(item.uri) == CacheState.DOWNLOADED)));
                    if (isDownloadable) {
                        if (cacheService == null || cacheService.getState(item.uri) != CacheState.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel download is offered only while the download is actually running.
                boolean isUndownloadable = (cacheService == null ||
                        (cacheService.getState(item.uri) == CacheState.DOWNLOADING));
                if (isUndownloadable) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                boolean isStreamable = (cacheService == null ||
                        !((cacheService.getState(item.uri) == CacheState.STREAMING) ||
                                (cacheService.getState(item.uri) == CacheState.DOWNLOADING) ||
                                (cacheService.getState(item.uri) == CacheState.DOWNLOADED) ||
                                (cacheService.getState(item.uri) == CacheState.PLAYING)));
                if (isStreamable) {
                    menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                }
                boolean isCurrentPlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                // Pause and stop apply only to the row that is the current index of the playlist
                // the service is playing.
                boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentPlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                // This branch relies on the playlist's state, which syncPlaylistWithService copies
                // from the service, rather than asking the service directly.
                AudioService.PlaybackState playbackState = playlist.state;
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for tracks whose file the cache holds.
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }


        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons; play and pause send intents to the service, while previous
     * and next go through the service only when it plays this playlist and otherwise just move the
     * playlist's current index and redraw.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getString(R.string.Podcast35852_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast35852");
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
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message = null;
                ShuffleMode playOrder = getPlaybackMode();
                if (playOrder == ShuffleMode.SEQUENTIAL) {
                    playOrder = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    playOrder = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing
                // playlist or mode counted as OFF, and each step is applied and announced through
                // setRepeatMode.
                RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                String message = null;
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:

                }
            }
        }
    }

    /**
     * Dispatches a row menu choice by group id, with the row index as item id; handled groups
     * return true, unknown groups go to the superclass, and play-type actions log one analytics
     * event after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            Intent intent = null;
            int index = item.getItemId();
            PendingIntent startPlayIntent = null;
            boolean logPlayEvent = false;

            switch (item.getGroupId()) {
                case 1:
                    // Ringtone groups first need the write-settings grant and then the storage
                    // permission, so each starts at the step that is still missing.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        // Share text comes from buildTrackTitle, falling back to the activity name
                        // when it is empty, and is sent as a plain text ACTION_SEND.
                        String trackTitle = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                trackTitle = buildTrackTitle(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            AppUtils.getActivityName(this, pendingTrackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                // A fresh request code per pending play intent keeps two
                                // download-and-play requests for different tracks from matching
                                // one another.
                                int requestCode = RequestCodes.next();
                                startPlayIntent = createPlayPendingIntent(this,
                                        playlist,
                                        index,
                                        audioItem.title,
                                        requestCode);
                                if (startPlayIntent != null) {
                                    // The bound service gets the download directly with its
                                    // autoplay pending intent; when unbound the same request is
                                    // sent as a DOWNLOAD intent to the cache service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri,
                                                false,
                                                true,
                                                startPlayIntent);
                                    } else {
                                        intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                                        intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", startPlayIntent);
                                        startService(intent);
                                    }
                                    logPlayEvent = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; with it unbound the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Stream and play both go through playTrack, which decides between the cached
                    // file and streaming through the service.
                    playTrack(index);
                    logPlayEvent = true;
                    break;
                case 16:
                    // Pause and stop are sent only when the row is the current track of the
                    // playlist the service is playing, so a stale menu cannot stop another list.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        // Rewinding the playing track seeks the service to 0 and clears stored
                        // progress; any other track only has its stored progress cleared, and the
                        // list is redrawn only if something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (logPlayEvent) {
                String eventName = getAnalyticsEventName();
                String activityTitle = getString(R.string.Podcast35852_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast35852");
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state after a rotation, reads the autoplay
     * request, then either asks the manager for the stored playlist, builds the playlist from
     * resources, or, if the manager is busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast35852_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isReloading = false;
        if (savedInstanceState != null) {
            isReloading = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isReloading;
            // The key spelling "LastBad7Html" must match onSaveInstanceState exactly, or the
            // failed stream uri is lost on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running before the rotation counts as reloading, so the playlist
            // load below uses a zero age.
            if (pendingTrackItem != null) {
                isReloading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only when the manager is idle does this activity start a load or build its own playlist;
        // a running load or expand will deliver its result through PlaylistManagerReceiver
        // instead.
        if (!Podcast35852_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast35852_track_types,
                    R.array.Podcast35852_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A restore loads with a 0 age, forcing a fresh read; otherwise stored playlists
                // up to 24 * 60 * 60 * 1000 = 86,400,000 ms old are accepted, a value that fits in
                // an int before widening to long.
                long maxAgeMilliSecs = showingTrackInfo || isReloading ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                String shortFolderPath = "Podcast35852";
                String shortFilePrefix = shortFolderPath + "/";
                String longPlaylistName = "podcast_playlist_28";
                String resourceKey;
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                resourceKey = shortFilePrefix + longPlaylistName;
                builder.playlistId = resourceKey;
                // Non-expandable playlists are built directly from the four resource arrays, so no
                // manager round trip or saving is needed.
                builder = builder.addTracks(this,
                        R.array.Podcast35852_track_files,
                        R.array.Podcast35852_track_titles,
                        R.array.Podcast35852_track_descriptions,
                        R.array.Podcast35852_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.activityClassName = "com.meltania.juz30quran.Podcast35852_Episode";
                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable check still runs so
                // the refresh item appears; after a rotation the saved values are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35852_track_types, R.array.Podcast35852_track_files);
            }

            boolean isManuallyExpanding = Podcast35852_PlaylistManager.isExpanding(this);
            if (isManuallyExpanding) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed; dialog 3 is an
     * indeterminate progress dialog whose cancel also cancels the running lookup and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(resId, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;

    }

    /**
     * Pins or removes the share item, keeps or removes the refresh item, and starts the spinner
     * now if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = (MenuItem) menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running lookup so its callback cannot open dialogs on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        int itemId = item.getItemId();

        // Handled items set result to true; any item left false is passed to the superclass.
        switch (itemId) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // Only when the service plays this playlist and a current index exists is the
                    // episode opened; otherwise a no-current-track toast is shown and the item
                    // still counts as handled.
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Class<?> cls = Podcast35852_Episode.class;
                        intent = new Intent(this, cls);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast35852_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it after the
                // expanded playlist replaces the adapter contents.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getString(R.string.Podcast35852_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast35852");
                result = true;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                mode = ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                String trackTitle = "";
                String title = "";
                // Share text prefers the service's now playing text, skipping the no-track
                // placeholder, plus the current item's uri; without a prepared service it uses the
                // playlist's current item, and an empty result falls back to the activity name.
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = buildTrackTitle(audioItem);
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            AppUtils.getActivityName(this, pendingTrackIndex));
                }
                title = trackTitle;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so refreshList and restoreListPosition can return
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences values = getPreferences(0);
            if (values != null) {
                SharedPreferences.Editor editor = values.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // save the player state
                        editor.putString("playerState",playlist.state.name());
                        editor.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Dialog 2 is refilled from the saved track info fields, hiding each heading, divider and text
     * whose value is empty; dialog 3 starts the lookup for pendingTrackItem, or closes itself when
     * nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has laid out the
                            // text, restoring the position saved before a rotation.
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
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
            {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams are looked up with LiveStreamInfoTask unless the same uri
                    // failed before, in which case the dialog opens with empty metadata at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            LiveStreamInfoTask.DownloadListener2 responseHandler = new LiveStreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 mark the uri as failed; other
                                    // errors leave it eligible for another try.
                                    if (code == -3 || code == -1)
                                        lastBadHtml = url;
                                }
                            };
                            LiveStreamInfoTask task = new LiveStreamInfoTask(responseHandler);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoListener responseHandler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        };
                        // Assets are opened from the playlist folder prefix plus the uri, and
                        // remote items are looked up by uri; either result opens the info dialog
                        // with empty stream metadata.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(responseHandler);
                            trackInfoTask = task;
                            String path = audioItem.uri;
                            String shortFilePrefix = playlist.folder;
                            if (shortFilePrefix != null && !"".equals(shortFilePrefix)) {
                                path = shortFilePrefix + "/" + path;
                            }
                            try {
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                task.execute(fileDescriptor);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String message = getString(R.string.unable_to_get_metadata_io_exception);
                                            Toast.makeText(Podcast35852.this, message, Toast.LENGTH_LONG).show();
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(responseHandler);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With nothing pending, for example after a restore that carried no track, the
                    // progress dialog is removed on the next main thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Shows the go-to-current-track item only when the service plays this playlist and a current
     * index exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrack != null) {
            boolean isCurrentPlaylist = false;
            int currentIndex = -1;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }
            goToCurrentTrack.setVisible(isCurrentPlaylist && currentIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed by requestRingtonePermission; an
     * empty result array means the request was cancelled, and the pending pair is cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Returning to an expandable list re-runs whatever the manager last finished: an expanded
     * status expands again, a saved status loads with a 24-hour age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast35852_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliSecs);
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

    /**
     * The flag is reset in onPause and read nowhere else in this class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves the dialog state, refresh flags and title so onCreate can rebuild them; the scroll
     * offset is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = (View) trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers; each step is guarded, so a repeated onStart without onStop does nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceConnected && !serviceBindRequested) {
            Intent intent;
            serviceBindRequested = true;
            // The START action binds with player type 2, matching the type every other intent in
            // this class sends.
            intent = new Intent("com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            // The cache service is started before it is bound, so it keeps running as a started
            // service after onStop unbinds.
            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Already bound: re-select the shared cache file and merge this activity's file again,
            // as the connection callback does.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast35852_cache.dat");
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            // Local broadcasts must also carry the default category to match these filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meltania.juz30quran.Podcast35852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down in an order that matters: saves the playlist unless the manager is already saving
     * or expanding, cancels the sync pass, unbinds the audio service, detaches the adapter, asks
     * for the cache to be saved while cacheService still holds the instance, then unbinds it and
     * unregisters all four receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast35852_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        // recyclerView is used without a null check, so it must have been set in onCreate.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((TrackInfoLoader) null);
        }

        // Must run before cacheService is set to null below, since it receives the service
        // instance.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }


        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next lookups find the views again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Keeps the latest scroll position, ignoring -1, which is treated as no value.
     */
    @Override
    protected final void applyColors(int scrollPosition, int headerHeight) {
        if (scrollPosition != -1) {
            this.scrollPosition = scrollPosition;
        }
    }

    /**
     * Shows the spinner in the refresh item when the menu exists; otherwise remembers the request
     * so onCreateOptionsMenu can start it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            progressWhenReady = false;
        } else {
            // Remember to start the progress once the menu item exists.
            progressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a later menu rebuild does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    /**
     * Ads are shown only when the shared gate allows them for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        boolean isFreeVersion = sActivityHelper.isAllowed(this, "none");
        return isFreeVersion;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast35852_activity_title);
    }

    /**
     * Supplies the adapter with the activity class names listed in the activity_000_classes array
     * resource.
     */
    @Override
    public final String[] getActivityClasses() {
        String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
        return activityClasses;
    }

}
