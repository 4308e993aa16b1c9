/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and download, cancel and delete actions. In onStart it loads the playlist from
 * Podcast36545_PlaylistManager, shows the track, binds AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop undoes all of that. The receivers and service
 * callbacks all feed the same small set of UI helpers. Most decisions compare the activity's
 * playlist and trackIndex with the service's playlist and currentTrackIndex, so every path checks
 * audioService and cacheService for null first.
 */
package com.meltania.juz30quran;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltania.juz30quran.AudioService.PlaybackState;
import com.meltania.juz30quran.CacheItem.CacheState;

import java.util.Date;

/**
 * Audio Episode activity.
 */
public class Podcast36545_Episode extends AndromoActivity {
    /**
     * Shared by every instance of the activity; shouldShowAds asks it whether the banner may be
     * shown.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

    /**
     * serviceBound becomes true only once the connection delivers a service. serviceBindRequested
     * is set before bindService, so a second onStart during the wait does not bind again. onStop
     * clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Same pair of flags as above, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Local broadcasts only reach receivers in this process; all three receivers below go through
     * this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so each is registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Null until the matching connection delivers a service, and null again after a disconnect or
     * onStop; every use must check it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * After the audio service connects, this can be replaced by the service's own playlist
     * instance when isSameAs matches, so both then share one current index and state.
     */
    private Playlist playlist;

    /**
     * Stays -1 until onCreate resolves it; showTrack passes it to AppUtils.getActivityName for the
     * analytics label.
     */
    int activityId = -1;
    private int backgroundColor;
    /**
     * Used for the control icons and texts until applyThemeColor finds a color from the theme or
     * the caller.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * -1 means no track is shown. Only showTrack assigns it, and only for an index the playlist
     * can resolve; onSaveInstanceState saves it under "Track".
     */
    private int trackIndex = -1;

    /**
     * These stay null until onCreateOptionsMenu runs; until then the update methods skip them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily with findViewById. statusText and seekBar are reset to null in onStop so
     * the next use looks them up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Refreshed from the preferences in every onStart. With STREAM, an uncached remote item plays
     * straight from its URI; any other mode starts a download instead.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Flipped on every blinker tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that builds the activity; used to restore the status line some time
     * after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Falls back to NONE while the cache service is not bound, so callers treat "unbound" like
     * "nothing cached".
     */
    private CacheState getCacheStatus(String fileName) {
        CacheState status = CacheState.NONE;

        if (cacheService != null) {
            status = cacheService.getState(fileName);
        }

        return status;
    }

    /**
     * Reacts to player broadcasts, but only changes the screen when the broadcast is about the
     * track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Implements Broadcast receiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The state extra must be the exact name of a PlaybackState constant, because valueOf
            // throws for any other string, including null.
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");

                // The change applies only when the service is in player type 2, the playlist's
                // current index is the shown track, and the service's item matches that entry.
                // Anything else resets this screen to idle.
                if ((playerType == 2) &&
                    (playlist != null) && (currentItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    currentItem.isSameAs(playlist.getCurrentItem())) {
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String fileName = getCurrentItemUri();
                        // While playing, a cache state such as DOWNLOADED is shown in preference
                        // to the plain PLAYING label; PLAYING is used only when the cache reports
                        // NONE.
                        CacheState cacheState = resolveCacheStatus(fileName, CacheState.PLAYING);
                        showCacheStatus(cacheState);
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // On stop the bar and time go back to 0:00, but the cache label is kept,
                        // so a downloaded episode still shows DOWNLOADED.
                        resetProgress();
                        startBlinking();
                        String fileName = getCurrentItemUri();
                        CacheState cacheState = resolveCacheStatus(fileName, CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if ((item != null) && item.isRemote()) {
                                boolean cached = (cacheService != null) && cacheService.isCached(item.uri);

                                if (!cached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto menu item is refreshed only on Playing, after the label work above.
                    if (playbackState == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Another playlist, track or player type now owns playback, so this screen
                    // drops back to its idle look: progress cleared and the play button shown.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");

                // Position broadcasts for other items are ignored. isCurrentItem rejects null or
                // empty names, so a broadcast without a file never matches.
                if (isCurrentItem(fileName)) {
                    // The position is in milliseconds, the same unit as the seek bar max set from
                    // the service duration; for example, 65000 shows as 1:05.
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    // Every position update is also saved in the cache, so reopening the episode
                    // later can restore where it stopped.
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now-playing text
            } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra reads as -1, which differs from any real shown track, so it
                // still reaches the active-playlist check below.
                int track = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);

                // A change on another playlist or to the track already shown is ignored.
                if (track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                // The error label is shown only while bound to the audio service.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts; apart from LOADED, each branch acts only when the
     * broadcast's URI or file equals the shown item's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Implements AudioCacheService broadcast receiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");

                if (fileName != null) {
                    // Only a load of the shared cache file or this podcast's older cache file can
                    // change what the menu should offer.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36545_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                // Guards against a null or empty URI; getCurrentItemUri returns "" when nothing is
                // shown, so the length check also keeps that case from matching.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentItemUri())) {
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentItemUri())) {
                    // A finished or already present download hides the progress bar, refreshes the
                    // menu and shows DOWNLOADED before the state is recorded below.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);

                    // The DOWNLOADED state is recorded with the service's position when one is
                    // known; -1 means another track or none, so only the state is written.
                    if (cacheService != null) {
                        if (playlist != null) {
                            int position = -1;

                            // A position is taken from the service only when it is playing this
                            // very track; any other case keeps the -1 default.
                            if (isPlayingCurrentTrack()) {
                                position = audioService.getPosition();
                            }

                            if (position != -1) {
                                cacheService.setProgressAndState(fromUri, position, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentItemUri())) {
                    // The "deleted" text is a temporary message; the runnable below replaces it
                    // after 4500 ms, that is 4.5 seconds.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // By then playback may have changed, so the label is rebuilt from
                                // live state: playing, paused, or else whatever the cache now
                                // reports for the shown item.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            showCacheStatus(cacheService.getState(getCurrentItemUri()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentItemUri()));
                                    }
                                }

                                // The menu is refreshed after the delay as well, so the delete
                                // item goes away and download can come back.
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast36545_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentItemUri())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentItemUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");

                    // A non-empty error text from the service is shown as is; otherwise the
                    // generic ERROR label is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");

                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentItemUri())) {
                    String status = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");

                    if (status != null) {
                        // The status extra must name a CacheState constant, because valueOf throws
                        // on any other string.
                        CacheState cacheState = CacheState.valueOf(status);
                        showCacheStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles raw download progress, cancel and error broadcasts for the shown item's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Implements FileDownloader broadcast receiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentItemUri())) {
                    long bytesRead = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);

                    // bytesTotal is 0 when the size is unknown or the extra is missing. Then only
                    // the downloaded amount is shown and the progress bar is left alone.
                    if (bytesTotal > 0) {
                        String progressMessage = TimeFormatter.formatProgress(context, bytesRead, bytesTotal,
                                                                              context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressMessage);

                        // Both byte counts go through the same conversion, so the bar's ratio
                        // follows the byte ratio.
                        int progress = TimeFormatter.toProgressUnits(bytesRead);
                        int max = TimeFormatter.toProgressUnits(bytesTotal);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible while progress is below max and hides once
                            // they are equal, as on a final report where bytesRead equals
                            // bytesTotal.
                            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressMessage = TimeFormatter.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressMessage);
                    }

                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentItemUri())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentItemUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    // On error the bar is hidden after the message, so a failed download leaves no
                    // half-full bar.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * True only for a non-empty name equal to the shown item's URI; with no playlist or item the
     * URI is "", so nothing matches.
     */
    private boolean isCurrentItem(String fileName) {
        boolean result = false;

        if ((fileName != null) && (fileName.length() > 0)) {
            String currentFileName = getCurrentItemUri();

            if (fileName.equals(currentFileName)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only while bound and while the service holds a playlist that isSameAs this one; it says
     * nothing about which track is playing.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track and never consults the
     * service.
     */
    private boolean isCurrentTrack() {
        boolean result = false;

        if (playlist != null) {
            result = (playlist.getCurrentIndex() == trackIndex);
        }

        return result;
    }

    /**
     * Stronger than isPlaylistActive: the service must also be on the shown index. When this
     * returns true, audioService is not null, which callers rely on when they dereference it.
     */
    private boolean isPlayingCurrentTrack() {
        return isPlaylistActive() && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * False while the cache is unbound. A QUEUED item does not count here, unlike in
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String fromUri) {
        boolean result = false;

        if (cacheService != null) {
            CacheState state = cacheService.getState(fromUri);
            result = (state == CacheState.DOWNLOADING);
        }

        return result;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        boolean result = false;

        if (cacheService != null) {
            CacheState state = cacheService.getState(fromUri);
            result = (state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING);
        }

        return result;
    }

    /**
     * A download is allowed for any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
     * so NONE, CANCELLED or ERROR, for example, allow it. It is always false while the cache is
     * unbound.
     */
    private boolean canDownload(String fromUri) {
        boolean result = false;

        if (cacheService != null) {
            CacheState state = cacheService.getState(fromUri);
            result = (state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) &&
                     (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
        }

        return result;
    }

    /**
     * Checked by the context menu and onPrepareOptionsMenu before download entries are offered.
     */
    private static boolean downloadEnabled = true;

    /**
     * Computes the wanted visibility of the download, cancel and delete items and asks for a menu
     * rebuild only when one of them actually flips, which avoids a rebuild on every progress
     * broadcast.
     */
    private void updateMenuItems() {
        // Only refresh the options menu when a visibility actually changed
        boolean changed = false;

        if ((cacheService != null) && (playlist != null)) {
            String uri = getCurrentItemUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel make sense only for a remote item that is not cached yet. Delete
            // uses the opposite cache test, so delete can never be visible together with download
            // or cancel.
            boolean cacheable = (item != null) && item.isRemote() && !cacheService.isCached(uri);

            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean newVisibility = cacheable && canDownload(uri);

                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = cacheable && isDownloading(uri);

                if (oldVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean newVisibility = (item != null) && item.isRemote() && cacheService.isCached(uri);

                if (oldVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    changed = true;
                }
            }
        } else {
            // Without the cache service or a playlist, nothing about caching is known, so all
            // three items are hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the saved position only when it is positive; zero or no entry resets the bar to 0:00.
     * Nothing changes while the cache is unbound.
     */
    private void restoreSavedPosition(String fileName) {
        if (cacheService != null) {
            int position = cacheService.getProgress(fileName);

            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Looks the bar up once and then reuses it; the cached reference is cleared in onStop.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Returns "" instead of null when there is no playlist or the index has no item, so callers
     * can call equals on the result safely.
     */
    private String getCurrentItemUri() {
        String result = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                result = item.uri;
            }
        }

        return result;
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Uses the fallback only when the cache reports NONE or is unbound. For example, while playing
     * with NONE this gives PLAYING, but DOWNLOADED stays DOWNLOADED.
     */
    private CacheState resolveCacheStatus(String fileName, CacheState defaultIfNone) {
        CacheState result = CacheState.NONE;

        if (cacheService != null) {
            result = cacheService.getState(fileName);
        }

        if (result == CacheState.NONE) {
            result = defaultIfNone;
        }

        return result;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((state == CacheState.STOPPED) || (state == CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Clears the position display only; the max and the saved cache progress are left as they are.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Does nothing until the audio service is bound, so calls made before binding rely on the
     * connection callback calling it again.
     */
    private void updateSeekBar() {
        // Always looked up fresh, which replaces any stale cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && (audioService.currentTrackIndex == trackIndex);

            // Check just in case we're in the middle of something else
            if (audioService.isPrepared() && sameTrack) {
                // Max and progress use the same unit, milliseconds, as the service reports them;
                // the max is set before the progress so setProgress is not clamped to an old,
                // smaller max.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop; progressUpdater keeps rescheduling
                    // itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Not the playing track: show the saved position for this item, or 0:00 when none
                // is saved. With no item or no cache, only the bar is cleared.
                if ((cacheService != null) && (item != null)) {
                    int position = cacheService.getProgress(item.uri);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is installed again on every call, replacing the previous one on the
            // same bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; the progress updates done in code also fire this
                    // callback and must not seek the player.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                            boolean sameTrack = samePlaylist && (audioService.currentTrackIndex == trackIndex);

                            // Dragging seeks the player only when it is on this track. The new
                            // position is still shown and saved, so a later play of this track
                            // starts from it.
                            if (sameTrack) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatMillis(progress));

                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentItemUri(), progress);
                            }
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Reached only while bound, so the play and pause buttons always match the service
            // after any refresh.
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * Gives 0 when the bar is not in the layout; playTrack sends this value as the start position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Bound connection to the audio service; it stores the service and reconciles this screen's
     * playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // initContent handles a null service, so a binder whose reference gives null leaves
            // the activity unbound.
            initContent((AudioService) ((ServiceBinder) service).serviceRef.get());
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // The flags and reference are cleared here; the next onStart binds again because both
            // flags are then false.
            Podcast36545_Episode.this.serviceBound = false;
            Podcast36545_Episode.this.audioService = null;
        }

        protected void initContent(AudioService audioService) {
            Podcast36545_Episode.this.audioService = audioService;

            if (audioService != null) {
                Podcast36545_Episode.this.serviceBound = true;
                // The seek bar is refreshed before the playlist reconciliation below, so it
                // reflects the service as it was at connect time.
                updateSeekBar();

                // If we've got our playlist from the intent, then we may now have to update the service with our playlist
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Three cases: an empty service gets this playlist; a matching one replaces
                    // the local copy with the service's instance; a different one is replaced only
                    // when it is not preparing, playing or paused, so an active session elsewhere
                    // is never interrupted.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // 2 is the player type this activity uses in every play intent and in the
                        // check against broadcasts.
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.state != PlaybackState.Preparing) &&
                               (servicePlaylist.state != PlaybackState.Playing) &&
                               (servicePlaylist.state != PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Playlist ownership may have changed, which affects the goto and download
                    // items.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on this same item, the blinker is stopped,
                    // matching the Paused branch of the state receiver.
                    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.playbackState == PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();

                        if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // Without a playlist of its own, the activity adopts the service's playlist,
                    // but only if the service is in player type 2 and the playlist was made for
                    // this activity class.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                        if (Podcast36545_Episode.this.audioService.getPlayerType() == 2) {
                            String className = Podcast36545_Episode.this.getClass().getName();

                            if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameHint)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Bound connection to the cache service; on connect it selects the cache file and refreshes
     * status, position and menu for the shown item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            initContent((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }

        protected void initContent(AudioCacheService cacheService) {
            Podcast36545_Episode.this.cacheService = cacheService;
            cacheBound = true;

            if (cacheService != null) {
                // Use the shared cache file and fold in this podcast's old one
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast36545_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // If the service is already on this track, the live position shown by
                        // updateSeekBar takes precedence; only otherwise is the saved position
                        // restored.
                        boolean sameTrackPlayed = (audioService != null) &&
                                                  playlist.isSameAs(audioService.getPlaylist()) &&
                                                  (audioService.currentTrackIndex == trackIndex);

                        if (!sameTrackPlayed) {
                            restoreSavedPosition(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }
    };

    /**
     * toolbarColor -1 means "take the color from the toolbar theme". If the theme attribute does
     * not resolve, resolveAttribute gives 0 and the previous tintColor stays.
     */
    private void applyThemeColor(int toolbarColor) {
        // -1 means the color is taken from the toolbar theme
        if (toolbarColor != -1) {
            tintColor = toolbarColor;
        } else {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (theme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }

        ImageView image = null;
        image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            // SRC_IN keeps the icon's shape and alpha but paints it in the tint color.
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;
        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding buttons view gets the matching
     * listener, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * startService keeps the service running after this activity unbinds. Binding happens only if
     * not already bound; otherwise the existing connection only needs a seek bar refresh.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Handles local and asset items, and remote items that are not live streams. For the shown,
     * valid track it first makes the service use this playlist and marks it active.
     */
    private void playTrack(PlayerMode playerMode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Local files and assets always play directly, starting at the seek bar position,
                // which is also saved in the cache.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", position);

                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, position);
                    }

                    showCacheStatus(CacheState.PLAYING);

                    startAndBindService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        String fileName = item.uri;

                        // A cached remote file plays through the same PLAY intent. The label reads
                        // STREAMING only when the service is already streaming this very item;
                        // otherwise PLAYING.
                        if (cacheService.isCached(fileName)) {
                            Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", position);

                            cacheService.setProgress(item.uri, position);
                            CacheState cacheState = ((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) &&
                                                      audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
                            showCacheStatus(cacheState);

                            startAndBindService(intent);
                        } else if (playerMode == PlayerMode.STREAM) {
                            Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", position);

                            cacheService.setProgress(item.uri, position);
                            CacheState cacheState = ((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) &&
                                                      audioService.isPlayingLocal()) ? CacheState.PLAYING : CacheState.STREAMING;
                            showCacheStatus(cacheState);

                            startAndBindService(intent);
                        } else if (canDownload(fileName)) {
                            String fromUri = item.uri;

                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                // External storage must be available before a download starts; the
                                // seek position is saved first so playback after the download can
                                // resume there.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(item.uri, getSeekPosition());

                                    if (!cacheService.downloadFile(fromUri, true)) {
                                        Toast.makeText(Podcast36545_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast36545_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // A remote item cannot be handled without the cache service, because every
                        // branch above needs its cached state.
                        Toast.makeText(Podcast36545_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this track. The cache state is set to PAUSED before the
     * PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
            if (cacheService != null) {
                cacheService.setState(getCurrentItemUri(), CacheState.PAUSED);
            }

            Intent startIntent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            this.startService(startIntent);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Uses the play mode read from preferences in onStart.
            playTrack(playerMode);

            getString(R.string.Podcast36545_activity_title);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast36545");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Checks by id first, so the same entry is never added twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Polls the service once a second for this track's position. It re-posts itself only while
     * playing, so a pause, a stop, an unbound service or a dropped seekBar reference ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null) &&
                (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && (audioService.currentTrackIndex == trackIndex);

                // When the service plays another track, the bar is left alone, but the loop keeps
                // running while that track plays.
                if (sameTrack) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Does nothing until currentTimeText has been looked up; the time is made visible at the start
     * of each blink run.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Each tick toggles the current time's visibility: a shown time is hidden on one tick and
     * shown again on the next.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Goto is offered when this screen's playlist is the one playing but the shown track is not
     * its current one. For example, with current index 4 and shown track 2 it becomes visible.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = (audioService != null) &&
                                    (trackIndex != -1) &&
                                    isPlaylistActive() &&
                                    !isCurrentTrack();

            if (oldVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheStatus(String fileName) {
        if (cacheService != null) {
            CacheState cacheState = cacheService.getState(fileName);
            showCacheStatus(cacheState);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for an index the playlist cannot resolve; otherwise it sets trackIndex, fills
     * every text view, restores position and status, and then syncs with the service.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);

            if (item != null) {
                String trackText = "";
                String artistText = "";
                String dateText = "";

                trackIndex = track;

                String title = item.title;
                String description = item.description;

                // A parsable date is shown relative to now in abbreviated form, such as a few
                // minutes or days ago; an unparsable one is shown as the raw text.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date today = new Date();

                    if (date != null) {
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = relativeDate.toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(title);
                }

                // Set text for TrackText
                TextView trackTextView = (TextView) findViewById(R.id.track_text);

                // Shows a one-based position. For example, trackIndex 2 in a ten-item playlist
                // formats the x_of_y string with 3 and 10.
                if ((trackIndex != -1) && (playlist != null)) {
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }

                // Set text for dateText
                TextView dateTextView = (TextView) findViewById(R.id.date_text);

                if ((dateText != null) && (dateText.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);

                if (descriptionTextView != null) {
                    // A null description is replaced by the no_description text; an empty one is
                    // shown as empty.
                    descriptionTextView.setText((description == null) ? getString(R.string.no_description) : description);
                }

                // Set text for artistHeading
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                // artistText is never filled in this method, so these views take the GONE branch.
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                CacheState cacheState = getCacheStatus(item.uri);

                // Any state except DOWNLOADING hides the bar, so a progress bar from the previous
                // track does not linger.
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item duration is in seconds, while the bar works in milliseconds; 90 seconds
                // gives a max of 90000. A zero duration leaves the previous max.
                if (item.duration > 0) {
                    // Set text in TotalTime
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restored after setMax so the saved millisecond position is not clamped by an
                // older, smaller max.
                restoreSavedPosition(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                // Runs last so the live service state can override the saved position and labels
                // set above.
                syncPlaybackState();

                getString(R.string.Podcast36545_activity_title);
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Does the same per-state work as the STATE_CHANGED receiver, but reads the state from the
     * service directly; if another track or playlist is playing, the controls show idle.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState state = audioService.getPlaybackState();

            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                String fileName = getCurrentItemUri();
                CacheState cacheState = resolveCacheStatus(fileName, CacheState.PLAYING);
                showCacheStatus(cacheState);
            } else if (state == PlaybackState.Paused) {
                stopBlinking();
                showCacheStatus(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                String fileName = getCurrentItemUri();
                CacheState cacheState = resolveCacheStatus(fileName, CacheState.STOPPED);
                showCacheStatus(cacheState);
            } else if (state == PlaybackState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if ((item != null) && item.isRemote()) {
                        boolean cached = (cacheService != null) && cacheService.isCached(item.uri);

                        if (!cached) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * finish runs before the base handling, so the activity is closed even if the base class does
     * something else on back.
     */
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Ids of the context menu entries added with addMenuItem and handled in onContextItemSelected.
     */
    private static final int Download_and_Play_Podcast36545_Episode_Id  = 11;
    private static final int Download_Podcast36545_Episode_Id    = 12;
    private static final int Cancel_Download_Podcast36545_Episode_Id = 13;
    private static final int Stream_Podcast36545_Episode_Id      = 14;
    private static final int Play_Podcast36545_Episode_Id        = 15;
    private static final int Pause_Podcast36545_Episode_Id       = 16;
    private static final int Stop_Podcast36545_Episode_Id        = 17;
    private static final int Rewind_Podcast36545_Episode_Id      = 18;
    private static final int Delete_Podcast36545_Episode_Id      = 19;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast36545_activity_title);
        // The controls are inflated into the stub's place; if the stub is absent from the layout,
        // this step is skipped.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance; -1 marks "not yet looked up".
        if (activityId == -1) {
            activityId = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36545");
        }

        // On a fresh instance the playlist field is still null here, so the saved index is only
        // stored; onStart loads the playlist and shows it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();

            if (intent != null) {
                int track = -1;
                track = intent.getIntExtra("TRACK_INDEX", track);
                playlist = Podcast36545_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Volume keys then control music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state; without the cache
     * service or a playlist, only the header is shown.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        AudioCacheService service = null;
        AudioItem item = null;

        if (cacheService != null) {
            service = cacheService;
        }

        if ((service != null) && (playlist != null)) {
            item = playlist.getItem(trackIndex);

            // A remote item that is not cached offers download, cancel, stream, pause and stop as
            // its state allows; otherwise play, pause and stop are chosen from the service state.
            if ((item != null) && item.isRemote() && !service.isCached(getCurrentItemUri())) {

                if (downloadEnabled) {
                    if (canDownload(getCurrentItemUri())) {
                        addMenuItem(menu, Download_and_Play_Podcast36545_Episode_Id, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, Download_Podcast36545_Episode_Id, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentItemUri())) {
                    addMenuItem(menu, Cancel_Download_Podcast36545_Episode_Id, R.string.audio_context_menu_cancel_download);
                }

                String fileName = getCurrentItemUri();
                boolean showStream = false;

                if (service != null) {
                    CacheState state = service.getState(fileName);
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded, playing or paused.
                    showStream = (state != CacheState.STREAMING) &&
                                 (state != CacheState.DOWNLOADING) &&
                                 (state != CacheState.DOWNLOADED) &&
                                 (state != CacheState.PLAYING) &&
                                 (state != CacheState.PAUSED);
                }

                if (showStream) {
                    addMenuItem(menu, Stream_Podcast36545_Episode_Id, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, Pause_Podcast36545_Episode_Id, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Stop_Podcast36545_Episode_Id, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrentTrack is false, so the condition holds and Play
                // is always added without audioService being dereferenced.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, Play_Podcast36545_Episode_Id, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, Play_Podcast36545_Episode_Id, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, Pause_Podcast36545_Episode_Id, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, Stop_Podcast36545_Episode_Id, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs a position above zero on the bar; the cached bar reference is used as
            // is, so after onStop and before the next lookup it is skipped.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, Rewind_Podcast36545_Episode_Id, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached item, local branch or not.
            if (cacheService.isCached(getCurrentItemUri())) {
                addMenuItem(menu, Delete_Podcast36545_Episode_Id, R.string.audio_context_menu_delete);
            }
        }
    }

    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Play follows the preferred mode, while the Stream entry forces STREAM even when the
            // preference is to download.
            case Play_Podcast36545_Episode_Id: {
                playTrack(playerMode);

                getString(R.string.Podcast36545_activity_title);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast36545");
                break;
            }

            case Stream_Podcast36545_Episode_Id: {
                playTrack(PlayerMode.STREAM);

                getString(R.string.Podcast36545_activity_title);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast36545");
                break;
            }

            case Stop_Podcast36545_Episode_Id: {
                // Stop is sent only when the service holds this playlist, whatever track it is on.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }

            case Pause_Podcast36545_Episode_Id: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            }

            // Seeks the service to 0 and saves 0 for the playlist's current item, which is the one
            // the service plays. The bar is cleared only if that item is also the shown track.
            case Rewind_Podcast36545_Episode_Id: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getCurrentItem();

                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }

            case Download_and_Play_Podcast36545_Episode_Id: {
                if (playlist != null) {
                    AudioItem pair = playlist.getItem(trackIndex);

                    if (pair != null) {
                        // A fresh request code keeps this pending intent from matching one made
                        // earlier, so each download can carry its own play target.
                        int nextId = RequestCodes.next();
                        String title = pair.title;
                        PendingIntent intent = Podcast36545.createPlayPendingIntent(this, playlist, trackIndex, title, nextId);

                        // When bound, the cache service is called directly; otherwise the same
                        // request goes through a DOWNLOAD intent with autoplay set and the play
                        // intent attached.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentItemUri(), false, true, intent);
                        } else {
                            startService(new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                                 .putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri())
                                                 .putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true)
                                                 .putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", intent));
                        }

                        getString(R.string.Podcast36545_activity_title);
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36545");
                    }
                }
                break;
            }

            case Download_Podcast36545_Episode_Id: {
                if (cacheService != null) {
                    // Plain download without autoplay; when unbound it falls back to a DOWNLOAD
                    // intent with AUTOPLAY false.
                    cacheService.downloadFile(getCurrentItemUri(), false);
                } else {
                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case Cancel_Download_Podcast36545_Episode_Id: {
                // Cancel needs the bound service and has no intent fallback.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUri());
                }
                break;
            }

            case Delete_Podcast36545_Episode_Id: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentItemUri());
                } else {
                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
                    startService(intent);
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Keeps references to the cache-related items and goto so later updates can change their
     * visibility without rebuilding the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is on, the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same rewind rules as the context menu entry: service to 0, saved progress 0, and the
            // bar cleared only for the playing track.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getCurrentItem();

                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentItemUri(), false);
                } else {
                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUri());
                }
                return true;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentItemUri());
                } else {
                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
                    startService(intent);
                }
                return true;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent startIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    this.startService(startIntent);
                }
                return true;
            }

            // The shared text is the title with an optional parenthesised part and the item's URI.
            // For example, title "Ep", artist "A", album "B" and a parsable date give "Ep (A, B,
            // formatted date) " followed by the URI.
            case R.id.share: {
                String toShare = "";
                // Without a playlist the activity title is shared.
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem pair = playlist.getItem(trackIndex);

                    if (pair != null) {
                        title = pair.title;
                        String caption = pair.artist;
                        String collection = pair.album;
                        String date = pair.date;
                        boolean showCaption = (caption != null) && (caption.length() > 0);
                        boolean showCollection = (collection != null) && (collection.length() > 0);
                        boolean showDate = (date != null) && (date.length() > 0);

                        if (showCaption || showCollection || showDate) {
                            title += " (";
                            Date dateValue;

                            if (showCaption) {
                                title += caption;

                                if (showCollection) {
                                    title += ", " + collection;
                                }

                                if (showDate) {
                                    dateValue = DateParser.parse(date);

                                    if (dateValue != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showCollection) {
                                title += collection;

                                if (showDate) {
                                    dateValue = DateParser.parse(date);

                                    if (dateValue != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showDate) {
                                dateValue = DateParser.parse(date);

                                if (dateValue != null) {
                                    title += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += pair.uri;
                        toShare = title;
                    }

                    // With a playlist but no item at the shown index, toShare is still "", so an
                    // empty title goes into the message.
                    title = toShare;
                }


                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The listening_to string wraps whatever title text was built above.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                return true;
            }

            case R.id.goto_current_track: {
                int message = -1;

                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    // A playlist whose current index is -1 has no track to jump to, so the
                    // no_current_track message is shown instead.
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }

                    message = R.string.no_current_track;
                } else {
                    message = R.string.error_no_playlist;
                }

                Toast.makeText(Podcast36545_Episode.this, message, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 for the background keeps the layout's own colors; the toolbar color is always passed on,
     * with -1 meaning "use the theme".
     */
    @Override
    protected final void applyColors(int backgroundColor, int toolbarColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }

            LinearLayout details = (LinearLayout) findViewById(R.id.episode_header);

            if (details != null) {
                details.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColor(toolbarColor);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    public final String[] getActivityClasses() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * Sets every visibility from the current state before each menu display, unlike
     * updateMenuItems, which only flips changed items.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Goto is shown only when the service holds this playlist and its current track is
                // set and differs from the shown one.
                gotoTrackItem.setVisible(samePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The cancel item here covers queued as well as downloading items; all three are hidden
        // while downloads are disabled or the cache is unbound.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String uri = getCurrentItemUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = (item != null) && item.isRemote() && !cacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(cacheable && canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isCached(uri));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Read in onCreateOptionsMenu to keep or remove the share item.
     */
    private boolean shareEnabled = true;

    @Override
    protected final boolean isHomeEnabled() {
        return true;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt("Track", trackIndex);

        super.onSaveInstanceState(savedInstanceState);
    }

    public void onStart() {
        super.onStart();

        // The playlist manager is asked only when no playlist is held yet, so a playlist set by
        // onNewIntent or by the service connection is kept.
        if (playlist == null) {
            playlist = Podcast36545_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A saved or earlier index takes precedence over the intent's TRACK_INDEX, so after a
            // rotation the same track comes back.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int track = -1;
                    track = intent.getIntExtra("TRACK_INDEX", track);

                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; it is started when playback begins,
        // through startAndBindService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before binding, and BIND_IMPORTANT marks this binding as
        // important to the client.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            // Use the shared cache file and fold in this podcast's old one
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast36545_cache.dat");
        }

        // The null checks pair with onStop, which unregisters and nulls each receiver, so a
        // receiver is never registered twice.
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

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // No-op while the audio service is unbound; the connection callback calls updateSeekBar
        // again once it binds.
        updateSeekBar();
    }

    public void onDestroy() {
        // Stops further ticks so the blink runnable does not keep running once the activity is
        // destroyed.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    public void onStop() {
        super.onStop();

        // The cache is saved while the service reference is still set, before it is dropped below.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding is done when a bind was merely requested too, so a connection still waiting is
        // released as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so the next use looks these views up again through their lazy getters.
        statusText = null;
        seekBar = null;
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Ads are shown only when the shared gate allows this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    protected final String getActivityTitle() {
        String result = getString(R.string.Podcast36545_activity_title);
        return result;
    }

    /**
     * The new intent becomes the activity's intent, so a later onStart reading TRACK_INDEX sees
     * the new value.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Retrieve our playlist from the Manager
            Playlist playlist = Podcast36545_PlaylistManager.getCurrentPlaylist();

            // The held playlist is replaced only if the manager has one; otherwise the old one
            // stays.
            if (playlist != null) {
                this.playlist = playlist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);

            // A missing TRACK_INDEX leaves the current track on screen.
            if (track != -1) {
                showTrack(track);
            }
        }
    }
}
