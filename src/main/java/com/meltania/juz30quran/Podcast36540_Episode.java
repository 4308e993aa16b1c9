/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. In onStart it binds to an audio playback service
 * and an audio cache service and registers three local broadcast receivers; onStop undoes all of
 * this, so the service references are null whenever the activity is not connected. The receivers
 * turn broadcasts about playback state, position, downloads and cache state into updates of the
 * status text, seek bar, play/pause buttons, download progress bar and menu items. Most of them
 * act only when the broadcast names the URI of the shown track. showTrack selects trackIndex and
 * redraws every view, then syncWithService brings the controls in line with what the service is
 * doing.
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

import java.util.Date;

/**
 * Overrides the base activity's hooks for ads, title, layout and colours, and adds the episode
 * player on top of them.
 */
public class Podcast36540_Episode extends AndromoActivity {

    /**
     * Static switch for the download entries. Both the context menu and onPrepareOptionsMenu check
     * it before offering download actions.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance of this activity. shouldShowAds asks it, passing the key "none".
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

    // **********************************************************************
    // Private Member Variables
    // **********************************************************************
    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so registration
     * pairs one-to-one with start and stop.
     */
    private FileDownloaderReceiver fileDownloaderReceiver = null;
    private AudioCacheServiceReceiver audioCacheReceiver = null;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Index of this activity as returned by AppUtils.getActivityIndex. showTrack uses it to name
     * the analytics event. -1 means it has not been looked up yet.
     */
    int storedTrackIndex = -1;
    private Playlist playlist = null;
    /**
     * -1 means no track is shown. Only showTrack assigns it, and only after the playlist yields an
     * item for the index. onSaveInstanceState persists it under "Track".
     */
    private int trackIndex = -1;
    /**
     * serviceBound turns true only when onServiceConnected receives a live service.
     * serviceBindRequested is true from the bindService call until onStop. Together they stop
     * onStart binding twice and let onStop unbind even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService = null;
    /**
     * Same pairing as for the audio service, applied to the cache service connection.
     */
    private boolean cacheServiceBound = false;
    private boolean cacheBindRequested = false;
    private AudioCacheService audioCacheService = null;
    private boolean showShare = true;
    /**
     * Default mode for the play button and the context "Play" entry. onStart replaces it with the
     * user's preference.
     */
    private PlayerMode playMode = PlayerMode.STREAM;

    /**
     * Menu item references are captured in onCreateOptionsMenu. They stay null until the options
     * menu exists, and the update methods skip them while they are null.
     */
    private MenuItem gotoTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    private ProgressBar downloadProgressBar = null;

    /**
     * Created during field initialisation on the activity's thread. The DELETED broadcast handler
     * uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();


    /**
     * Kept so applyColors can reuse the last background colour. A value of -1 passed to
     * applyColors leaves it unchanged.
     */
    private int backgroundColor = 0;
    private int tintColor = 0xdfffffff; // Default is about 88% white


    /**
     * View references are looked up lazily on first use. onStop clears statusText and seekBar so
     * that they are looked up again after a restart.
     */
    private TextView statusText = null;
    private SeekBar seekBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View controlsView = null;

    /**
     * Adds an item only when its id is not already in the menu, so rebuilding the context menu
     * never duplicates an entry. Each item uses group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int nameResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, nameResourceId);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its own label. If the
     * status_text view does not exist, nothing happens.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Writes arbitrary text into the same status line that showCacheStatus uses. The most recent
     * call wins.
     */
    private void showStatus(String statusMessage) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(statusMessage);
    }

    /**
     * Returns NONE while the cache service is unbound, so callers treat "not connected" the same
     * as "unknown to the cache".
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        return (audioCacheService != null) ? audioCacheService.getState(file) : CacheItem.CacheState.NONE;
    }

    /**
     * Falls back only on NONE. For example, if the cache reports DOWNLOADING the result is
     * DOWNLOADING; if it reports NONE and the default is PLAYING, the result is PLAYING.
     */
    private CacheItem.CacheState getCacheStatusOr(String file, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState cacheStatus = getCacheStatus(file);
        return (cacheStatus != CacheItem.CacheState.NONE) ? cacheStatus : defaultStatus;
    }

    /**
     * Returns at once without a playlist or with an invalid trackIndex. Otherwise it picks one of
     * four routes: a local or asset file plays directly; a remote, non-live item plays when
     * cached, streams in STREAM mode, or is queued for download when canDownload allows it.
     */
    private void play(PlayerMode playerMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The service must already hold this playlist, marked with player type 2, before the PLAY
        // intent arrives. The intent carries only a track index into that playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 2 matches the PLAYER_TYPE extra put on each intent below.
            // AudioServiceReceiver ignores state broadcasts that carry any other player type.
            audioService.playerType = 2;
            audioService.setActive(true);

        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            // Playback starts from the seek bar's current value. The same position is written to
            // the cache so that the saved progress matches where playback resumes.
            int position = getSeekPosition();
            intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", position);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, position);
            showCacheStatus(CacheItem.CacheState.PLAYING);

            // Starts the service and binds to it if not yet bound. If it is already bound, the
            // seek bar is refreshed straight away.
            startAudioService(intent);
        }
        else if (! item.isLiveStream() && item.isRemote()) {
            if (audioCacheService != null) {
                // A cached remote file plays from local storage. The status reads STREAMING only
                // when the service is already streaming this same track; otherwise it reads
                // PLAYING.
                if (audioCacheService.isCached(item.uri)) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", position);
                    audioCacheService.setProgress(item.uri, position);
                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        status = CacheItem.CacheState.STREAMING;
                    showCacheStatus(status);

                    startAudioService(intent);
                }
                else if (playerMode == PlayerMode.STREAM) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", position);
                    audioCacheService.setProgress(item.uri, position);
                    CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocal())
                        status = CacheItem.CacheState.PLAYING;
                    showCacheStatus(status);

                    startAudioService(intent);
                }
                else if (canDownload(item.uri)) {
                    String currentUri = item.uri;
                    if (currentUri != null && currentUri.length() > 0) {
                        // The download needs external storage. Without it a toast is shown and
                        // nothing is queued.
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            // Passes true here, whereas the download-only menu actions pass false.
                            // A false return from downloadFile shows the "unable to start
                            // download" toast.
                            if (! audioCacheService.downloadFile(currentUri, true))
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                // Reached for a remote, non-live item when the cache service is unbound, since its
                // cached state cannot be checked.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. The controls container's click listener is swapped to
     * the opposite action, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            controlsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * False while the cache is unbound. Otherwise true unless the state is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING, so NONE, STREAMING, PAUSED and the rest all allow a download.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getState(fileName);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Matches DOWNLOADING only, not QUEUED. updateMenuItems uses it for the cancel item, while
     * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getState(fileName);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * A tint of -1 asks for the text colour of the toolbar theme. If that theme attribute resolves
     * to 0, the previous tintColor field is kept.
     */
    private void applyColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarId);
                tintColor = ThemeUtils.getTextColor(themedContext);
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        // Icons
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN paints the tint through the icon's alpha, so the icons take the tint colour and
        // keep their shape.
        if (play != null)
            play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        // Text
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(this.tintColor);
        text = (TextView) findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(this.tintColor);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(this.tintColor);
        text = (TextView) findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(this.tintColor);
        text = (TextView) findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(this.tintColor);
    }

    /**
     * Compares each item's current visibility with the wanted one and flips only on a mismatch. A
     * single invalidate then follows if anything changed, which avoids rebuilding the menu on
     * every progress broadcast.
     */
    private void updateMenuItems() {
        boolean dirty = false;

        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are considered only for items that need the cache and are not
            // cached yet; delete applies to cached remote items.
            boolean visible = (item != null && item.isRemote() && ! audioCacheService.isCached(currentUri));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Example: the download item is visible and the file has started DOWNLOADING.
                // canDownload becomes false, the wanted value false differs from true, so the item
                // is hidden and dirty is set.
                if (isVisible != (visible && canDownload(currentUri))) {
                    downloadItem.setVisible(! isVisible);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                if (isVisible != (visible && isDownloading(currentUri))) {
                    cancelDownloadItem.setVisible(! isVisible);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete is wanted exactly when the item is remote and already cached, which is
                // the opposite of the "visible" condition used above.
                if (isVisible != (item != null && item.isRemote() && audioCacheService.isCached(currentUri))) {
                    deleteItem.setVisible(! isVisible);
                    dirty = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    dirty = true;
                }
            }
        }

        // Invalidating makes the platform call onPrepareOptionsMenu, which recomputes the same
        // items from scratch.
        if (dirty)
            supportInvalidateOptionsMenu();
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentTrack
     * and the receivers' length checks never match an empty string.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
                return currentItem.uri;
        }

        return "";
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Null or empty names never match, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentTrack(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()));
    }

    /**
     * Does nothing unless the file name, the cache service and the playlist are all present.
     */
    private void storeProgress(String fileName, CacheItem.CacheState status) {
        if (fileName != null && audioCacheService != null && playlist != null) {
            // -1 marks "service not on this track"; only the state is stored then and the saved
            // position is left as it was.
            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (position != -1)
                audioCacheService.setProgressAndState(fileName, position, status);
            else
                audioCacheService.setState(fileName, status);
        }
    }

    /**
     * A positive saved position moves the bar and time text to that point. Zero or less resets
     * them. While the cache is unbound nothing changes.
     */
    private void updateSavedProgress(String fileName) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fileName);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else
                resetProgress();
        }
    }

    /**
     * Sets the bar and time text to the start. The total time is left as it was.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * Re-reads the seek bar every call and returns without changes while the audio service is
     * unbound. The service's position is used only when it is prepared on this track; otherwise
     * the cache's saved progress is used.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isThisPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean isThisTrack = isThisPlaylist && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isThisTrack) {
                // The bar's maximum is the service's duration, so its progress is in the same
                // milliseconds as getPosition and seekTo.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
                // progressUpdater then keeps the bar moving once a second for as long as playback
                // continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Installed on every call, replacing the previous listener on the same bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags react here. Programmatic setProgress calls pass fromUser as
                    // false, so they never seek the service. When the service is on another track,
                    // only the saved progress changes, and play later starts from it.
                    if (fromUser && audioService != null) {
                        boolean isThisPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                        boolean isThisTrack = isThisPlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isThisTrack)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isThisTrack);
        }
    }

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the text and the next shows it. It does nothing
        // until currentTimeText has been looked up.
        private boolean visible = false;
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
                visible = ! visible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Forces the text visible again so that stopping mid-cycle never leaves the current time
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * startService keeps the service alive apart from the binding. The bind happens once; when
     * already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
     * instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (! serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its track or playback state.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track. It does not consult the
     * service.
     */
    private boolean isPlaylistAtTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist and its current index is the shown track. It does
     * not check whether audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Acts only when the service is on the shown track. PAUSED is stored in the cache before the
     * PAUSE intent is sent.
     */
    private void pause() {
        if (audioService != null && playlist != null) {
            boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean isThisTrack = isThisPlaylist && audioService.currentTrackIndex == trackIndex;
            if (isThisTrack) {
                if (audioCacheService != null)
                    audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                Intent intent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
        }
    }

    // ************************************************************************
    // BroadcastReceiver Implementation for Broadcasts from AudioService
    // ************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to playback broadcasts from the audio service. State changes are applied only
         * when they concern this player type and the shown track; any other state change resets
         * the controls to idle.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");
                // Resets the controls when the broadcast is for another player type, carries no
                // item, or when the playlist's current track is not the shown one or is a
                // different item.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || ! currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
                else {
                    // The STATE extra must name a PlaybackState constant. valueOf throws on null
                    // or unknown names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        String fileName = getCurrentUri();
                        // Example: if the cache still reports DOWNLOADING for the file while it
                        // plays, that label is shown; if the cache reports NONE, PLAYING is shown.
                        CacheItem.CacheState status = getCacheStatusOr(fileName, CacheItem.CacheState.PLAYING);
                        showCacheStatus(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // The buffering text is shown only for remote items with no cached
                            // copy.
                            if (item != null && item.isRemote() && (audioCacheService == null || ! audioCacheService.isCached(item.uri)))
                                showStatus(getString(R.string.buffering));
                        }
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        String fileName = getCurrentUri();
                        CacheItem.CacheState status = getCacheStatusOr(fileName, CacheItem.CacheState.STOPPED);
                        showCacheStatus(status);
                    }

                    // Playing may move the playlist's current track, so the "go to current track"
                    // item is re-evaluated.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
            }
            else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                // Positions for other files are ignored. A matching one moves the bar and is also
                // saved to the cache as progress.
                if (isCurrentTrack(fileName)) {
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, position);
                }
            }
            else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field; the comparison is against the outer activity's
                // trackIndex, so a track change only redraws when the index differs and the service
                // holds this playlist.
                int trackIndex = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
                // showTrack assigns the new index to the field and redraws every view.
                if (trackIndex != Podcast36540_Episode.this.trackIndex && isPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null)
                    showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    // *****************************************************************************
    // BroadcastReceiver Implementation for Broadcasts from AudioCacheService
    // *****************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache service broadcasts. Apart from LOADED, each branch acts only when the
         * broadcast's URI is the shown track's.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                // These are the two cache files that the connect code selects and merges. A load
                // of either can change cached states, so the menu is recomputed.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36540_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Hides the progress bar, recomputes the menu, shows DOWNLOADED, then stores
                    // that state, with the position if this track is playing.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    storeProgress(fileName, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    showStatus(context.getString(R.string.status_deleted));
                    // The "deleted" text stays for 4500 ms. The runnable then reads the service
                    // fields as they are at that moment to pick the status, and recomputes the
                    // menu.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        showCacheStatus(audioCacheService.getState(getCurrentUri()));
                                }
                                else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast36540_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a CacheState constant, or valueOf throws.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // ************************************************************************
    // BroadcastReceiver Implementation for Broadcasts from the file downloader
    // ************************************************************************
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Shows byte progress, cancellation and errors for downloads of the shown track.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
                    long maxProgress = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);
                    // When the total size is known, the status reads "x of y" and the bar appears.
                    // When it is 0 or missing, only the byte count so far is shown and the bar is
                    // left as it was.
                    if (maxProgress > 0) {
                        showStatus(TimeFormatter.formatProgress(context, progress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through TimeFormatter.toProgressUnits so they share one unit and fit
                        // the int range the ProgressBar takes.
                        showDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(maxProgress));
                    }
                    else {
                        showStatus(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize) ));
                    }
                    // Recomputed on each progress tick so that download and cancel switch once the
                    // state changes.
                    updateMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    // The bar is hidden before the menu is recomputed, so an errored download does
                    // not leave a frozen bar.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // ************************************************************************
    // Service Connection to AudioService
    // ************************************************************************
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef may already be
            // cleared; in that case this returns before serviceBound is set, and onStop still
            // unbinds because serviceBindRequested is true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
                return;
            serviceBound = true;

            // Refreshes the seek bar first, while the service is freshly bound, so the position
            // appears before the playlist is reconciled.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced with this one. A different playlist is
                // replaced only when it is not preparing, playing or paused. The same playlist is
                // adopted as the service's instance so that current index and state are shared.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (! playlist.isSameAs(servicePlaylist)) {
                    if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    playlist = servicePlaylist;
                }
                // The goto item depends on the service's playlist, so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track with the same item, the time text
                // starts blinking to show the paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
            else {
                // When the activity has no playlist of its own, it takes the service's playlist.
                // That happens only for player type 2 and when the playlist records this
                // activity's class, by exact name or by a hint contained in the name; the
                // playlist's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className2 = Podcast36540_Episode.this.getClass().getName();
                    if (className2.equals(servicePlaylist.activityClassName) || className2.contains(servicePlaylist.classNameHint)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    // ************************************************************************
    // Service Connection to AudioCacheService
    // ************************************************************************
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheServiceBound is set even when the reference came back null. onStop then still
            // unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Makes the shared cache file current, then merges the podcast-specific file into
                // it.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast36540_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // Saved progress is applied only when the service is not on this track, so
                        // the live position set by updateSeekBar is not overwritten.
                        boolean playing = (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
                        if (! playing)
                            updateSavedProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // ************************************************************************
    // Runnable to Update SeekBar
    // ************************************************************************
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's thread through postDelayed and reschedules itself every 1000 ms
        // while playing. It stops once playback pauses or stops, or when onStop clears seekBar or
        // the service reference.
        @Override public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isThisPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean isThisTrack = isThisPlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isThisTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // ************************************************************************
    // onClickListener For Single Play
    // ************************************************************************
    final class PlayClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            // Uses the preferred play mode read in onStart, then records a play event.
            play(playMode);

            getString(R.string.Podcast36540_activity_title);
            Analytics.trackEvent( "Podcast Episode", "Play", "Podcast36540" );

        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    // ************************************************************************
    // onClickListener For Single Pause
    // ************************************************************************
    final class PauseClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            pause();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // ************************************************************************
    // Protected Implementation - Base Class Overrides
    // ************************************************************************
    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared gate using the key "none".
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    final protected boolean isHomeEnabled() {
        return true;
    }

    @Override
    final public String[] getActivityClasses() {
        // Reads the class names from the resource array activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    final protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    final protected String getActivityTitle() {
        return getString(R.string.Podcast36540_activity_title);
    }

    @Override
    final protected void setContentLayout() {
        setContentView( R.layout.audio_episode_main );
    }

    @Override public final void loadAds() {
        // The base class loads its ads first; then a banner goes into the content ad layout when
        // it exists.
        super.loadAds();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);
    }

    @Override
    final protected void applyColors(int backgroundColor, int tintColor) {
        // -1 means "keep the current background". The tint colour is still applied afterwards.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.backgroundColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(this.backgroundColor);
        }

        applyColors(tintColor);
    }

    @Override public void onBackPressed() {
        this.finish();

        super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Wires the controls and context menus and looks up storedTrackIndex. Loading the playlist
        // and choosing the track are left to onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast36540_activity_title);

        // Inflate the playback controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated layout keep its own root id. If inflation returns null, the
            // stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the controls container all open the same context menu, built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);

        if (storedTrackIndex == -1)
            storedTrackIndex = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36540");

        if (savedInstanceState != null) {
            // The restored index stays in trackIndex. onStart later shows it once the playlist is
            // available, because it prefers a non -1 trackIndex over the intent's extra.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36540_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes the icons and text take the toolbar theme's text colour.
        applyColors(-1);
    }

    @Override public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the intent means later getIntent calls see this TRACK_INDEX. A missing
            // index (-1) leaves the shown track unchanged.
            setIntent(intent);

            Playlist playlist = Podcast36540_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    // ************************************************************************
    // Private Implementation
    // ************************************************************************

    private void showTrack(int trackIndex) {
        // Does nothing without a playlist, or when getItem yields null for the index, so
        // trackIndex changes only when a real item is shown.
        if (playlist != null) {

            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem == null)
                return;

            this.trackIndex = trackIndex;

            // Track Info
            String trackName = playlistItem.title;
            String description = playlistItem.description;
            String pubDate = "";
            if (playlistItem.date != null && playlistItem.date.length() > 0) {
                Date date = DateParser.parse( playlistItem.date );
                Date currentDate = new Date();

                if (date != null) {
                    // Shows the date relative to now at minute resolution, in abbreviated form. A
                    // date that DateParser cannot parse is shown as its raw string.
                    CharSequence elapsedText =
                            DateUtils.getRelativeTimeSpanString(
                                    date.getTime(),
                                    currentDate.getTime(),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH );
                    pubDate = elapsedText.toString();
                }
                else {
                    pubDate = playlistItem.date;
                }
            }

            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(trackName);

            TextView textView = (TextView) findViewById(R.id.track_text);
            if (this.trackIndex != -1 && playlist != null) {
                // The display is 1-based. For example, trackIndex 0 in a 12-item playlist passes 1
                // and 12 to the x_of_y format.
                String trackString = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
                if (textView != null) {
                    textView.setText(trackString);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            textView = (TextView) findViewById(R.id.date_text);
            if (pubDate != null && pubDate.length() > 0) {
                if (textView != null) {
                    textView.setText(pubDate);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null)
                textView.setText((description != null) ? description : getString(R.string.no_description));

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            String artistList = "";
            // artistList is set to an empty string just above, so this check fails and the artist
            // heading, divider and text are hidden.
            if (artistList.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(artistList);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            refreshCacheStatus(playlistItem.uri);

            // The progress bar is kept only while the shown file is downloading, so switching
            // tracks clears a bar that belonged to another file.
            CacheItem.CacheState status = getCacheStatus(playlistItem.uri);
            if (status != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            // Durations are in seconds and the bar works in milliseconds. For example, 90 gives a
            // maximum of 90000. A duration of 0 leaves the previous maximum and total time in
            // place.
            if (playlistItem.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(playlistItem.duration));
                SeekBar seekBar = getSeekBar();
                if (seekBar != null)
                    seekBar.setMax( playlistItem.duration * 1000 );
            }
            updateSavedProgress(playlistItem.uri);

            updateGotoTrackItem();
            updateMenuItems();
            // Runs last so that the buttons, blinking and status reflect the service's actual
            // state for the new track.
            syncWithService();

            getString(R.string.Podcast36540_activity_title);
            // The event category includes the activity name looked up with storedTrackIndex.
            Analytics.trackEvent( "Podcast (" + AppUtils.getActivityName( this, storedTrackIndex ) + ")", "Show Track", trackName );

        }
    }

    private void syncWithService() {
        // Does nothing while unbound. When the service is on another track, the controls go idle
        // and no status is written.
        if (audioService != null) {
            if (! isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                CacheItem.CacheState status = getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING);
                showCacheStatus(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                showCacheStatus(getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || ! audioCacheService.isCached(item.uri)))
                        showStatus(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * The bar stays visible only while progress is below the maximum. For example, 40 of 100 shows
     * it; 100 of 100 hides it.
     */
    private void showDownloadProgress(int progress, int maxProgress) {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(maxProgress);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the cache's state for the file. While the cache is unbound, the status is left
     * untouched.
     */
    private void refreshCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(fileName);
            showCacheStatus(status);
        }
    }

    private void updateGotoTrackItem() {
        // Toggles "Show Current Track" in Overflow Menu
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            // Visible when the service holds this playlist and its current track is a different
            // one, for example track 3 shown while the service is on track 5.
            boolean visible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && ! isPlaylistAtTrack());
            if (isVisible != visible) {
                gotoTrackItem.setVisible( visible );
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        return (seekBar != null) ? seekBar.getProgress() : 0;
    }

    private SeekBar getSeekBar() {
        if (this.seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    // ************************************************************************
    // ContextMenu Implementation
    // ************************************************************************
    @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries appear only when the cache is bound and a playlist exists. Remote uncached items
        // get download, cancel, stream, pause and stop; cached or local items get play, pause and
        // stop. Rewind and delete follow for both.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle( R.string.audio_context_menu_title );

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Missing and non-remote items count as cached, so they take the play branches rather
            // than the download ones.
            boolean isCached = (item == null || ! item.isRemote() || audioCacheService.isCached( getCurrentUri() ));
            if (! isCached) {
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
                    addMenuItem( menu, 12, R.string.audio_context_menu_download );
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
                }
                String currentUri = getCurrentUri();
                CacheItem.CacheState state;
                // state is assigned inside the condition. Streaming is offered only when the state
                // is none of STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED.
                boolean canStream = (audioCacheService != null
                        && (state = audioCacheService.getState(currentUri)) != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED);
                if (canStream) {
                    addMenuItem( menu, 14, R.string.audio_context_menu_stream );
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                }
            }
            else if (audioService == null) {
                // In this branch audioService is null, so isCurrentTrackPlaying is false and the
                // right-hand call is never evaluated; Play is added.
                if (! isCurrentTrackPlaying() || ! audioService.isPlaying()) {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play );
                }
            }
            else {
                if (! isCurrentTrackPlaying() || ! audioService.isPlaying()) {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play );
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                }
            }

            // Rewind is offered once the bar has moved past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
            }
            // Delete is offered whenever the current URI is cached, for any kind of item.
            if (audioCacheService.isCached( getCurrentUri() )) {
                addMenuItem( menu, 19, R.string.audio_context_menu_delete );
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // The ids 11 to 19 match those given to addMenuItem. Download-and-play, stream and play
        // break out to the analytics event; the others return early.
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist == null)
                    return true;
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem == null)
                    return true;
                // A fresh request code for the play PendingIntent, which is handed to the cache
                // service as the autoplay intent for this track.
                int requestCode = RequestCodes.next();
                PendingIntent autoPlay = Podcast36540.buildPlayPendingIntent( this, playlist, trackIndex, playlistItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false, true, autoPlay);
                }
                else {
                    // With the cache unbound, the same request goes to the service as a DOWNLOAD
                    // intent carrying the URI and autoplay extras.
                    intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoPlay);
                    startService(intent);
                }
                break;
            case 12: // Download only
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case 14: // Stream
                play(PlayerMode.STREAM);
                break;
            case 15: // Play
                play(playMode);
                break;
            case 16: // Pause
                if (isCurrentTrackPlaying()) {
                    pause();
                }
                return true;
            case 17: // Stop
                // Stop needs only that the service holds this playlist; the shown track does not
                // have to be the one playing.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                // Seeks the service to 0 and clears the saved progress of the playlist's current
                // item. The bar is reset only when that item is the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected( item );
        }

        getString(R.string.Podcast36540_activity_title);
        Analytics.trackEvent( "Podcast Episode", "Play", "Podcast36540" );
        return true;
    }

    @Override public boolean onCreateOptionsMenu(Menu paramMenu) {
        MenuInflater inflater = this.getMenuInflater();
        // Menu item references are captured after inflation so that updateMenuItems and
        // onPrepareOptionsMenu can toggle them later.
        inflater.inflate( R.menu.podcast_episode_options_menu, paramMenu );

        gotoTrackItem = paramMenu.findItem( R.id.goto_current_track );
        downloadItem = paramMenu.findItem( R.id.download );
        cancelDownloadItem = paramMenu.findItem( R.id.cancel_download );
        deleteItem = paramMenu.findItem( R.id.delete );

        if (! showShare) {
            paramMenu.removeItem( R.id.share );
        }
        else {
            MenuItem shareItem = paramMenu.findItem( R.id.share );
            if (shareItem != null) {
                // With showShare set, share is always in the action bar with the share icon;
                // otherwise it is removed from the menu.
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if (shareItem != null) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp);

                }
            }
        }

        // Delegates to the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu( inflater, paramMenu );
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes visibility from scratch each time the menu is prepared. Goto shows when the
        // service holds this playlist and the playlist's current index is set and differs from the
        // shown track.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isThisPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Unlike updateMenuItems, this path also requires downloadEnabled. Cancel shows for queued
        // as well as downloading files.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean visible = (item != null && item.isRemote() && ! audioCacheService.isCached(currentUri));
            if (downloadItem != null)
                downloadItem.setVisible(visible && canDownload(currentUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(currentUri));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(currentUri));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem paramMenuItem) {

        Intent executeIntent = null;

        switch (paramMenuItem.getItemId()) {
            case R.id.preferences:
                executeIntent = new Intent(this, PodcastPreferences.class);

                startActivity( executeIntent );
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track. With no current track, or no playlist, a
                // toast explains why.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        showTrack(currentIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // Same as the context rewind: the service seeks to 0, the saved progress is
                    // cleared, and the bar resets only when the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                // The bound service is called directly. Otherwise a DOWNLOAD intent with autoplay
                // false starts the service.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    executeIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    executeIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    executeIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(executeIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                }
                else {
                    executeIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    executeIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(executeIntent);
                }
                return true;
            case R.id.share: {
                // Builds "title (author, category, date) uri", leaving out empty parts. For
                // example, author "A", no category and a parseable date give "T (A, <date>)
                // <uri>"; no author, category "C" and no date give "T (C) <uri>".
                String body = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String uri = item.uri;
                        String title = item.title;
                        String author = item.artist;
                        String category = item.album;
                        String date = item.date;

                        boolean isParen = false;

                        // The parenthesis is opened only when at least one of author, category and
                        // date is non-empty.
                        if (author != null && author.length() > 0)
                            isParen = true;
                        else if (category != null && category.length() > 0)
                            isParen = true;
                        else if (date != null && date.length() > 0)
                            isParen = true;

                        if (isParen) {
                            String parenText = " (";
                            if (author != null && author.length() > 0) {
                                parenText += author;
                                if (category != null && category.length() > 0)
                                    parenText += ", " + category;
                                if (date != null && date.length() > 0) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null)
                                        parenText += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (category != null && category.length() > 0) {
                                parenText += category;
                                if (date != null && date.length() > 0) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null)
                                        parenText += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (date != null && date.length() > 0) {
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null)
                                    parenText += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                            }
                            title += parenText;
                            title += ")";
                        }
                        body = title + " " + uri;
                    }
                    // With a playlist, the subject is replaced by the built text, even when that
                    // text is empty. Otherwise the window title is shared.
                    subject = body;
                }

                // Plain-text send intent; the listening_to string wraps the subject.
                executeIntent = new Intent( Intent.ACTION_SEND );
                executeIntent.setType( "text/plain" );
                executeIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        getString(
                                R.string.listening_to,
                                subject
                        )
                );
                startActivity( executeIntent );

                return true;
            }
        }

        return super.onOptionsItemSelected( paramMenuItem );
    }

    @Override public void onStart() {
        // Loads the playlist, shows the stored or requested track, reads the play mode, binds both
        // services once, registers the receivers, then refreshes the seek bar.
        super.onStart();

        if (playlist == null)
            playlist = Podcast36540_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            // A restored or already chosen trackIndex wins over the launching intent's
            // TRACK_INDEX.
            if (this.trackIndex != -1) {
                showTrack( this.trackIndex );
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with a START intent for player type 2; play starts
        // it explicitly. The cache service is started and then bound with BIND_IMPORTANT.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheServiceBound && ! cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast36540_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter filterAudioServiceReceiverActions = new IntentFilter( "com.meltania.juz30quran.broadcast.STATE_CHANGED" );
            filterAudioServiceReceiverActions.addAction( "com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filterAudioServiceReceiverActions.addAction( "com.meltania.juz30quran.broadcast.POSITION_CHANGED" );
            filterAudioServiceReceiverActions.addAction( "com.meltania.juz30quran.broadcast.TRACK_CHANGED" );
            filterAudioServiceReceiverActions.addAction( "com.meltania.juz30quran.broadcast.ERROR" );
            // All three filters add CATEGORY_DEFAULT, so broadcasts sent through the local manager
            // must match that category as well as the action.
            filterAudioServiceReceiverActions.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filterAudioServiceReceiverActions);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filterFileDownloaderReceiverActions = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
            filterFileDownloaderReceiverActions.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
            filterFileDownloaderReceiverActions.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
            filterFileDownloaderReceiverActions.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
            filterFileDownloaderReceiverActions.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filterFileDownloaderReceiverActions);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filterAudioCacheReceiverActions = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            filterAudioCacheReceiverActions.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            filterAudioCacheReceiverActions.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            filterAudioCacheReceiverActions.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
            filterAudioCacheReceiverActions.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filterAudioCacheReceiverActions.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            filterAudioCacheReceiverActions.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            filterAudioCacheReceiverActions.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            filterAudioCacheReceiverActions.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filterAudioCacheReceiverActions);
        }

        // While the audio service is still unbound this returns without changes;
        // onServiceConnected calls it again once the bind completes.
        updateSeekBar();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate and shown by onStart once the playlist is loaded.
        outState.putInt( "Track", trackIndex );
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onStop() {
        super.onStop();

        // Runs before unbinding, while audioCacheService still holds the bound reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds whenever a bind was requested, even if it never connected, then clears the flags
        // so that the next onStart binds afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested =  false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so that the next start looks the views up again. The null seekBar also stops any
        // pending progressUpdater tick from continuing.
        statusText = null;
        seekBar = null;
    }

    @Override public void onDestroy() {
        // Stops the blink timer before teardown so that it does not keep toggling a destroyed
        // view.
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }



}
