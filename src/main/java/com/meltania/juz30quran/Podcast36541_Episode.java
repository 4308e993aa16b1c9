/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services: an audio service that plays playlist tracks, and a cache service that downloads files
 * and keeps a per-URI state and resume position. onStart takes the playlist shared by
 * Podcast36541_PlaylistManager and shows the track from saved state or the launching intent. It
 * then binds both services and registers three local broadcast receivers, which onStop saves,
 * unbinds and unregisters again. User actions from buttons and menus go to startPlayback, pause or
 * cache-service calls, and their outcome comes back as broadcasts that update the shared view
 * fields. Those view fields are the status text, seek bar, time labels, play/pause buttons and
 * menu items, and the broadcast handlers compare each one against the URI or index of the shown
 * track before changing the screen.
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
 * Episode screen for one track. currentTrack is the index shown here, and it can differ from the
 * track the audio service is playing. Many helpers therefore compare the service's playlist and
 * currentTrackIndex with this screen's playlist and currentTrack before touching playback
 * controls.
 */
public class Podcast36541_Episode extends AndromoActivity {
	/**
	 * Stays -1 until onCreate resolves this activity's index by its class name. showItem passes it
	 * to AppUtils.getActivityName to build the analytics category.
	 */
	int themeId = -1;
	/**
	 * -1 means no track shown yet. getCurrentUri then returns an empty string, which isCurrentUri
	 * never matches, so URI-filtered broadcasts are ignored until showItem accepts an index. The
	 * value is saved under the key "Track" in onSaveInstanceState.
	 */
	private int currentTrack = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with an icon. When
	 * false, the share item is removed from the menu.
	 */
	private boolean showShareOption = true;
    /**
     * STREAM until the first onStart, which replaces it with the user's default from
     * PodcastPreferences. startPlayback reads it only for remote items that are not yet cached:
     * STREAM plays them over the network, and any other mode queues a download instead.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Static, so it is shared by every instance. onCreateContextMenu checks it before offering the
     * two download entries, and when it is false onPrepareOptionsMenu hides the download, cancel
     * and delete items.
     */
    private static boolean DOWNLOADS_ENABLED = true;
    /**
     * One gate object shared by all instances of this activity. shouldShowAds asks it with this
     * activity and the key "none".
     */
    private static AdGate adGate = new AdGate();

	@Override
    protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

    // Broadcast listeners
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action string. onStart registers this receiver for STATE_CHANGED,
         * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR. Each branch
         * returns, so at most one branch runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                // Defaults to 0 when the extra is missing. Such a broadcast fails the type-2 test
                // below and takes the reset path at the end of this branch.
                int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null) {
                    // A state change is applied only when the service's current item matches the
                    // shown track in both index and identity. Example: the service plays track 3
                    // while this screen shows track 5. The index test 3 == 5 fails, so the code
                    // falls through to the reset below: play button shown, seek bar at 0, no
                    // blinking.
                    if (currentItem != null && playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem())) {
                        // valueOf needs the extra to be an exact PlaybackState constant name. A
                        // null or unknown string throws instead of falling into the final else.
                        PlaybackState state = PlaybackState.valueOf(stateString);
                        updatePlayPauseButtons(state == PlaybackState.Playing);
                        CacheState cs;
                        if (state == PlaybackState.Playing) {
                            refreshPlaybackUi();
                            stopBlink();
                            // A stored cache state such as DOWNLOADED is kept as the label.
                            // PLAYING is used only when the cache reports NONE.
                            cs = getStateOrDefault(getCurrentUri(), CacheState.PLAYING);
                        } else if (state == PlaybackState.Paused) {
                            // While paused, the current-time label blinks through blinkTimer until
                            // stopBlink runs on the next Playing, Stopped or Preparing state.
                            startBlink();
                            cs = CacheState.PAUSED;
                        } else if (state == PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlink();
                            cs = getStateOrDefault(getCurrentUri(), CacheState.STOPPED);
                        } else if (state == PlaybackState.Preparing) {
                            // Preparing shows the buffering message only for a remote item that
                            // has no cached copy, because a cached file plays locally. The early
                            // return skips updateStatusText so that message is not overwritten.
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(currentTrack);
                                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                            return;
                        } else {
                            return;
                        }
                        updateStatusText(cs);
                        // The goto-current-track menu item is re-evaluated only when playback
                        // starts, since that is when the service's current index settles on this
                        // track.
                        if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                            updateGotoItem();
                        }
                        return;
                    }
                }
                // Reached for broadcasts about another player type, another track, or when no
                // playlist is loaded. The shown track is treated as not playing.
                resetSeekBar();
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                // Position updates are matched by file URI, not by index. A broadcast for a track
                // this screen is not showing changes nothing.
                if (isCurrentUri(fileUri)) {
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view again if onStop cleared the field. The position is
                    // in milliseconds, matching the max that refreshPlaybackUi and showItem set.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        // Writing every position update to the cache service makes it the resume
                        // point. refreshProgress and startPlayback read it back later.
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
                return;
            }
            if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Registered in onStart but deliberately produces no change on this screen.
                return;
            }
            // Follows the service when it moves to another track of this playlist. A missing index
            // arrives as -1 and goes to showItem, which ignores indexes with no item.
            if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
                // Follows the service to another track only while it plays this screen's playlist.
                // An index equal to the shown one is ignored, so re-showing and its analytics
                // event are not repeated.
                if (trackIndex != currentTrack && isPlaylistActive()) {
                    showItem(trackIndex);
                    return;
                }
                return;
            }
            // The error state is shown whenever the audio service is bound, without checking which
            // track failed.
            if ("com.meltania.juz30quran.broadcast.ERROR".equals(action) && audioService != null) {
                updateStatusText(CacheState.ERROR);
            }
        }
    }
    /**
     * Set on the play button and, through updatePlayPauseButtons, on the controls container while
     * the shown track is not playing. It plays in the preferred playerMode and records one
     * analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Podcast36541_Episode.this.startPlayback(Podcast36541_Episode.this.playerMode);
            Podcast36541_Episode.this.getString(R.string.Podcast36541_activity_title);
			// Analytics: Trigger an event
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast36541");
        }
    }

    /**
     * Handles the cache service's broadcasts. Every action except LOADED is filtered to the shown
     * track by comparing FROM_URI, or FILE for STATUS_CHANGE, with getCurrentUri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                // Only the shared cache file and the per-podcast file that cacheConnection merges
                // into it refresh the menu. A LOADED broadcast for any other cache file is
                // ignored.
                if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast36541_cache.dat"))) {
                    updateCacheMenuItems();
                    return;
                }
                return;
            }
            if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING only changes which menu items apply. The byte counts arrive
                // separately through FileDownloaderReceiver's PROGRESS action.
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateCacheMenuItems();
                    return;
                }
                return;
            }
            if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                // The progress bar is hidden before the menu and status are updated, so a finished
                // download does not leave a full bar on screen.
                hideDownloadProgress();
                updateCacheMenuItems();
                updateStatusText(CacheState.DOWNLOADED);
                // fromUri is already known to be non-empty here. The playback position is written
                // together with the DOWNLOADED state so the resume point survives. When the service
                // is not on the shown track, position stays -1 and only the state is written.
                if (fromUri != null && audioCacheService != null && playlist != null) {
                    int position = -1;
                    if (audioService != null && isCurrentTrackPlaying()) {
                        position = audioService.getPosition();
                    }
                    if (position != -1) {
                        audioCacheService.setProgressAndState(fromUri, position, CacheState.DOWNLOADED);
                        return;
                    } else {
                        audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                        return;
                    }
                }
                return;
            }
            // DELETED shows a temporary message and a toast, then after 4500 ms restores the
            // normal status label.
            if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                setStatusMessage(context.getString(R.string.status_deleted));
                if (uiHandler != null) {
                    // The runnable reads audioService and audioCacheService when it runs, not when
                    // it is posted. If onStop has cleared both by then, no status is written and
                    // updateCacheMenuItems takes its branch that hides all three cache items.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    // The service's playing or paused state takes priority over
                                    // the cache state, since deleting the downloaded copy does not
                                    // stop current playback.
                                    updateStatusText(CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    updateStatusText(CacheState.PAUSED);
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getState(getCurrentUri()));
                                }
                            } else if (audioCacheService != null) {
                                updateStatusText(audioCacheService.getState(getCurrentUri()));
                            }
                            updateCacheMenuItems();
                        }
                    }, 4500);
                }
                Toast.makeText(Podcast36541_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                return;
            }
            if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateCacheMenuItems();
                    return;
                }
                return;
            }
            if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        updateStatusText(CacheState.ERROR);
                    } else {
                        // A non-empty message extra is formatted into the error_message string. A
                        // missing or empty one falls back to the generic ERROR label.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    updateCacheMenuItems();
                    return;
                }
                return;
            }
            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                // STATUS_CHANGE carries the URI under the FILE extra, not FROM_URI. Its STATUS
                // extra must be an exact CacheState name for valueOf to succeed.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String stateName = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
                    if (stateName != null) {
                        updateStatusText(CacheState.valueOf(stateName));
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Set on the pause button and on the controls container while the shown track plays. pause()
     * sends nothing unless the service holds this track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Podcast36541_Episode.this.pause();
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown URI. The filter also
     * includes FileDownloader's DOWNLOADED action, which matches no branch here and leaves the
     * screen unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long total;
            String action = intent.getAction();
            if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
                    // A total of 0 means the size is unknown. The message then shows only the
                    // bytes received, and the progress bar is left as it was.
                    total = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int max and progress values, so both long byte counts
                        // go through toProgressUnits before they are applied.
                        int progressKb = TimeFormatter.toProgressUnits(progress);
                        int totalKb = TimeFormatter.toProgressUnits(total);
                        if (Podcast36541_Episode.this.downloadProgress == null) {
                            Podcast36541_Episode.this.downloadProgress = (ProgressBar) Podcast36541_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast36541_Episode.this.downloadProgress != null) {
                            Podcast36541_Episode.this.downloadProgress.setMax(totalKb);
                            Podcast36541_Episode.this.downloadProgress.setProgress(progressKb);
                            // The bar hides once progress reaches the total. Example: progress
                            // 5000 of total 5000 units sets it to GONE, while 4000 of 5000 keeps
                            // it VISIBLE.
                            boolean finished = progressKb >= totalKb;
                            Podcast36541_Episode.this.downloadProgress.setVisibility(finished ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                    return;
                }
                return;
            }
            if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    Podcast36541_Episode.this.hideDownloadProgress();
                    updateCacheMenuItems();
                    return;
                }
                return;
            }
            if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        updateStatusText(CacheState.ERROR);
                    } else {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    Podcast36541_Episode.this.hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the label, and every other state shows its own text. The status view
     * is looked up on first use because onStop clears the cached reference.
     */
    private void updateStatusText(CacheState cacheState) {
        if (Podcast36541_Episode.this.statusText == null) {
            Podcast36541_Episode.this.statusText = (TextView) Podcast36541_Episode.this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            Podcast36541_Episode.this.statusText.setText(cacheState == CacheState.STOPPED || cacheState == CacheState.READY ? "" : cacheState.getLabel(Podcast36541_Episode.this));
        }
    }

    /**
     * Chooses how to start the shown track. A local file or asset plays directly. A remote item
     * that is not a live stream plays its cached copy if one exists, streams it in STREAM mode, or
     * otherwise queues a download. Each playing route sends a PLAY intent carrying the track
     * index, player type 2 and a seek position, through startAndBind.
     */
    private void startPlayback(PlayerMode playerMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(currentTrack)) {
                if (audioService != null) {
                    // The playlist is handed to a bound service before the PLAY intent is sent, so
                    // the TRACK_INDEX extra is resolved against this screen's playlist. When the
                    // service is not yet bound, only the intent carries the index.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                AudioItem item = playlist.getItem(currentTrack);
                if (item != null) {
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent startIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        startIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                        startIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                        // The seek bar holds the resume point that refreshProgress restored from
                        // the cache service, or a position the user dragged to. Sending it as
                        // SEEK_TO and storing it again keeps both sides in step.
                        int seekPosition = getSeekPosition();
                        startIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(item.uri, seekPosition);
                        }
                        updateStatusText(CacheState.PLAYING);
                        startAndBind(startIntent);
                    } else if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(item.uri)) {
                                Intent holderIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                holderIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                                holderIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                holderIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // The label shows STREAMING only when a bound service is already
                                // on this URI and still streaming it. Otherwise the cached copy is
                                // labelled PLAYING.
                                updateStatusText(audioService == null ? CacheState.PLAYING : isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                startAndBind(holderIntent);
                            } else if (playerMode == PlayerMode.STREAM) {
                                Intent streamIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                streamIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                                streamIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                streamIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                updateStatusText(audioService == null ? CacheState.STREAMING : isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAndBind(streamIntent);
                            } else if (canDownload(item.uri)) {
                                String source = item.uri;
                                if (source != null && source.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // A false return from downloadFile means the download did
                                        // not start, and the user is told with a toast. The seek
                                        // position was stored first so playback can resume there
                                        // later.
                                        if (!audioCacheService.downloadFile(source, true)) {
                                            Toast.makeText(Podcast36541_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast36541_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Without a bound cache service, no remote route can run, so the user
                            // gets a toast instead.
                            Toast.makeText(Podcast36541_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * true shows pause and hides play, false does the reverse, so one of the two is visible at a
     * time. The controls container gets the listener for the action that the visible button stands
     * for.
     */
    private void updatePlayPauseButtons(boolean playPause) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            this.controlsView.setOnClickListener(playPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            this.playButton.setVisibility(playPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            this.pauseButton.setVisibility(playPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Connection to the audio service. On connect it takes the service object from the binder's
     * reference, which may yield null. It then refreshes the controls and reconciles this screen's
     * playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Podcast36541_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService != null) {
                Podcast36541_Episode.this.isBound = true;
                refreshPlaybackUi();
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean setPlaylist = false;
                    // Reconciliation rules: an empty service gets this playlist. An equal playlist
                    // is replaced here by the service's own instance, so current index and state
                    // are shared. A different playlist is replaced only while the service is not
                    // preparing, playing or paused. Example: the service is paused on another
                    // podcast, so the service keeps that playlist.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        setPlaylist = true;
                    } else {
                        if (playlist.isSameAs(currentPlaylist)) {
                            Podcast36541_Episode.this.playlist = currentPlaylist;
                        } else if (currentPlaylist.state != PlaybackState.Preparing && currentPlaylist.state != PlaybackState.Playing && currentPlaylist.state != PlaybackState.Paused) {
                            setPlaylist = true;
                        }
                    }
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu now that audioService is set, so
                    // onPrepareOptionsMenu can decide whether goto-current-track applies.
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the shown track, startBlink runs before
                    // returning. Every path through this block returns.
                    if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.playbackState == PlaybackState.Paused) {
                        AudioItem currentPlaylistItem = playlist.getCurrentItem();
                        if (currentPlaylistItem != null && currentPlaylistItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Reached only when no playlist is loaded here. The screen adopts a non-empty
                // type-2 service playlist whose activityClassName equals this class name, or whose
                // classNameHint occurs in it, and shows that playlist's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast36541_Episode.this.getClass().getName();
                    if (activityClassName.equals(currentPlaylist.activityClassName) || activityClassName.contains(currentPlaylist.classNameHint)) {
                        Podcast36541_Episode.this.playlist = currentPlaylist;
                        Podcast36541_Episode.this.showItem(Podcast36541_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast36541_Episode.this.isBound = false;
            Podcast36541_Episode.this.audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file, merges this
     * podcast's own cache file into it, then shows the stored state and position of the shown
     * track and updates the menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Podcast36541_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast36541_Episode.this.cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast36541_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        refreshStatus(item.uri);
                        boolean playbackCached = false;
                        if (audioService != null) {
                            // When the audio service is on this exact track, the live position
                            // from refreshPlaybackUi is kept. Otherwise the stored position would
                            // overwrite it.
                            playbackCached = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
                        }
                        if (!playbackCached) {
                            refreshProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast36541_Episode.this.cacheBound = false;
            Podcast36541_Episode.this.audioCacheService = null;
        }
    };

    /**
     * Unbound service gives false. Example: state NONE gives true, while QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING give false, so one URI is never queued twice.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(uri);
        return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) ? false : true;
    }

    /**
     * NONE means the cache has no record, and so does an unbound service. Example: with a record
     * of DOWNLOADED and default PLAYING the result is DOWNLOADED; with no record it is PLAYING.
     */
    private CacheState getStateOrDefault(String uri, CacheState defaultState) {
        CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(uri);
        } else {
            state = CacheState.NONE;
        }
        return state != CacheState.NONE ? state : defaultState;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        // Unlike isQueuedOrDownloading, a URI that is only QUEUED gives false here.
        return audioCacheService.getState(uri) == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Colour for the play/pause icons and text labels until applyThemeColor replaces it.
     */
    private int toolbarColor = -536870913;
    private boolean isCurrentUri(String uri) {
        // An empty or null URI never matches. This also keeps a screen with no shown track, where
        // getCurrentUri returns "", from matching broadcasts whose URI is empty.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }
    /**
     * -1 means take the text colour of the theme named by the toolbar_theme attribute. If that
     * attribute resolves to 0, the previous toolbarColor is kept. The result tints the two buttons
     * with SRC_IN and colours five text labels.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.resolveAttribute(Podcast36541_Episode.this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Podcast36541_Episode.this, resId));
            }
        } else {
            toolbarColor = themeColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.status_text);
        if (textView2 != null) {
            textView2.setTextColor(toolbarColor);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(toolbarColor);
        }
        TextView textView4 = (TextView) findViewById(R.id.track_text);
        if (textView4 != null) {
            textView4.setTextColor(toolbarColor);
        }
        TextView textView5 = (TextView) findViewById(R.id.date_text);
        if (textView5 != null) {
            textView5.setTextColor(toolbarColor);
        }
    }

    /**
     * Shows the track at trackIndex. An index for which getItem returns null leaves every field
     * and view as it was. currentTrack is set before any helper runs, so getCurrentUri and the
     * service comparisons below already refer to the new track.
     */
    private void showItem(int trackIndex) {
        Playlist playlist = Podcast36541_Episode.this.playlist;
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String positionString = "";
                String dateString = "";
                currentTrack = trackIndex;
                String title = item.title;
                String description = item.description;
                if (item.date != null && item.date.length() > 0) {
                    Date itemDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (itemDate != null) {
                        // Parsed dates show as a relative span with minute resolution and
                        // abbreviated words and month. A date that DateParser cannot parse is
                        // shown as its raw text.
                        dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                TextView textView2 = (TextView) findViewById(R.id.track_text);
                if (currentTrack == -1 || Podcast36541_Episode.this.playlist == null) {
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    // The position text is 1-based. Example: index 0 of a 12-item playlist shows
                    // the x_of_y string with 1 and 12.
                    positionString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (textView2 != null) {
                        textView2.setText(positionString);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                TextView textView3 = (TextView) findViewById(R.id.date_text);
                if (dateString == null || dateString.length() <= 0) {
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                } else {
                    if (textView3 != null) {
                        textView3.setText(dateString);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                TextView textView4 = (TextView) findViewById(R.id.description_text);
                if (textView4 != null) {
                    // Only a null description gets the placeholder. An empty description is shown
                    // as an empty text.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView4.setText(description);
                }
                TextView artistLabelText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() <= 0) {
                    if (artistLabelText != null) {
                        artistLabelText.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistLabelText != null) {
                        artistLabelText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                // The order matters: the status comes first, and the download bar is hidden unless
                // a download is running. Duration then sets the seek bar range before
                // refreshProgress applies the stored position, so the position is not clamped by
                // an older, smaller max.
                refreshStatus(item.uri);
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // Item duration is in seconds and the seek bar works in milliseconds.
                        // Example: 300 s gives a max of 300000. When duration is not positive, the
                        // previous total label and max stay in place.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                refreshProgress(item.uri);
                updateGotoItem();
                updateCacheMenuItems();
                // Brings the controls in line with the bound service for the newly shown track.
                syncWithService();
                getString(R.string.Podcast36541_activity_title);
                // Analytics: Trigger an event
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the bound service holds this playlist and sits on the shown index, whether it is
     * playing, paused or stopped. Callers that need actual playback also check isPlaying or
     * isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService == null) {
            return false;
        }
        boolean samePlaylist=false;
        if (playlist != null) {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        if (!samePlaylist || audioService.currentTrackIndex != currentTrack) {
            return false;
        }
        return true;
    }

    /**
     * Marks the shown URI PAUSED in the cache before sending PAUSE, so the label is right before
     * the service's STATE_CHANGED broadcast arrives. Nothing is sent when the service is on
     * another track or playlist.
     */
    private void pause() {
        if (audioService != null) {
            boolean samePlaylist=false;
            if (playlist != null) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            }
            if (samePlaylist && audioService.currentTrackIndex == currentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
                }
                startService(new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * The label view is looked up on first use and then kept in timeTotal.
     */
    private void setTotalTime(String totalTime) {
        if (Podcast36541_Episode.this.timeTotal == null) {
            Podcast36541_Episode.this.timeTotal = (TextView) Podcast36541_Episode.this.findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            Podcast36541_Episode.this.timeTotal.setText(totalTime);
        }
    }

    /**
     * Shows goto-current-track only when a bound service plays this playlist, a track is shown,
     * and the playlist's current index differs from it. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoItem() {
        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean gotoNewState = audioService != null && currentTrack != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != gotoNewState) {
                goToCurrentItem.setVisible(gotoNewState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(currentTrack);
            // Streamable here means remote and not yet cached. Download needs canDownload as well,
            // cancel needs an active DOWNLOADING state, and delete applies only to a cached remote
            // item.
            boolean streamable = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = streamable && canDownload(uri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = streamable && isDownloading(uri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(uri);
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current playback state to the controls, like the STATE_CHANGED handler,
     * when the service holds the shown track; otherwise the shown track is treated as not playing.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            // Reached only when the service holds the shown track, so the buttons follow the
            // service's isPlaying value.
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            CacheState cs;
            if (state == PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlink();
                cs = getStateOrDefault(getCurrentUri(), CacheState.PLAYING);
            } else if (state == PlaybackState.Paused) {
                startBlink();
                cs = CacheState.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                cs = getStateOrDefault(getCurrentUri(), CacheState.STOPPED);
            } else {
                if (state == PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                // Preparing and unknown states return before updateStatusText, so a buffering
                // message set just above is kept.
                return;
            }
            updateStatusText(cs);
        }
    }

    /**
     * Compares only the playlists, not the track. Stop and rewind use it, so they act on the
     * service's current track even when another track is shown here.
     */
    private boolean isPlaylistActive() {
        boolean ePlaylistsMatched=false;
        if (audioService != null && playlist != null) {
            ePlaylistsMatched = playlist.isSameAs(audioService.getPlaylist());
        }
        return ePlaylistsMatched;
    }

    private boolean isCurrentTrack() {
        Playlist playlist = Podcast36541_Episode.this.playlist;
        // Uses the playlist's own current index. Once audioConnection adopts the service's
        // playlist instance, this follows the service's position.
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * Empty string when no playlist is loaded or currentTrack has no item. Callers must not treat
     * "" as a real URI, and isCurrentUri rejects it.
     */
    private String getCurrentUri() {
        Playlist playlist = Podcast36541_Episode.this.playlist;
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the view cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * NONE when the cache service is unbound, the same value getStateOrDefault treats as no
     * record.
     */
    private CacheState getCacheState(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(uri);
        }
        return CacheState.NONE;
    }

    /**
     * The bar is looked up on first use. FileDownloaderReceiver shows it again on the next
     * PROGRESS broadcast with a known total.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time label is reset even when the seek bar view is missing.
        setCurrentTime("0:00");
    }

    /**
     * Re-reads the seek bar every time because onStop clears the field. It takes the live duration
     * and position from a prepared service on the shown track, or else the stored cache position,
     * and attaches the user-drag listener. The buttons end up showing pause only when the service
     * plays this track.
     */
    private void refreshPlaybackUi() {
        int position;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist=false;
            if (playlist != null) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            }
            samePlaylist = samePlaylist && audioService.currentTrackIndex == currentTrack;
            if (audioService.isPrepared() && samePlaylist) {
                // The service's duration and position are in milliseconds, the same unit as
                // POSITION_CHANGED and the stored cache progress.
                seekBar.setMax(audioService.getDuration());
                int position2 = audioService.getPosition();
                if (position2 > 0) {
                    seekBar.setProgress(position2);
                    setCurrentTime(TimeFormatter.formatMillis(position2));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                position = audioService.getDuration();
                setTotalTime(position > 0 ? TimeFormatter.formatMillis(position) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop. progressUpdater reposts itself only
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentTrack);
                }
                // With no service on this track, the bar shows the cache's stored position. It
                // shows 0 when the cache is unbound or there is no item.
                if (audioCacheService == null || currentItem == null) {
                    seekBar.setProgress(0);
                } else {
                    position = audioCacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are acted on. Progress set by broadcasts or
                    // progressUpdater would otherwise be sent back to the service as seeks.
                    if (fromUser && audioService != null) {
                        boolean samePlaylist=false;
                        if (playlist != null) {
                            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        }
                        samePlaylist = samePlaylist && audioService.currentTrackIndex == currentTrack;
                        if (samePlaylist) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            // The dragged position is stored even when the service is on another
                            // track, so the next startPlayback for this track starts there.
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // samePlaylist here already includes the track-index check made above, because the
            // listener code declares its own local.
            boolean state = audioService.isPlaying() && samePlaylist;
            updatePlayPauseButtons(state);
        }
    }

    /**
     * Writes free text into the same view that updateStatusText uses, so the next state update
     * replaces it.
     */
    private void setStatusMessage(String messageText) {
        if (statusText == null) {
            Podcast36541_Episode.this.statusText = (TextView) Podcast36541_Episode.this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            Podcast36541_Episode.this.statusText.setText(messageText);
        }
    }

    /**
     * Does nothing when the cache service is unbound. cacheConnection calls it again once the
     * service connects.
     */
    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getState(uri));
        }
    }

    private void refreshProgress(String uri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(uri);
            // A stored position of 0 or less, or a missing seek bar view, resets the bar and time
            // label to zero.
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            } else {
                resetSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Returns the seek bar, or null when the layout has none. Callers check for null before using
     * the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            Podcast36541_Episode.this.seekBar = (SeekBar) Podcast36541_Episode.this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The *Requested flags are set as soon as bindService is called, and the *Bound flags only
     * once the connection callback runs. onStop unbinds when either is set, so a bind that has not
     * connected yet is still released.
     */
    private boolean isBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    /**
     * Null until the connection callbacks run, and again after onStop or a disconnect. Most
     * methods test these for null before use.
     */
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    /**
     * Each receiver is non-null only between onStart, which registers it, and onStop, which
     * unregisters it. The null checks in onStart prevent double registration.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver = null;
    private FileDownloaderReceiver fileDownloaderReceiver = null;
    /**
     * The playlist loaded by Podcast36541_PlaylistManager, or the service's own instance once
     * audioConnection adopts it.
     */
    private Playlist playlist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * View references that helpers look up lazily. onStop clears statusText and seekBar so they
     * are found again after a restart.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Toggled on each blinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private int accentColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * One listener of each kind, reused for both the buttons and the controls container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Menu items
    private MenuItem goToCurrentItem;
    /**
     * Set in onCreateOptionsMenu and null before the menu exists, so updateCacheMenuItems and
     * onPrepareOptionsMenu skip missing items.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Shown and sized by PROGRESS broadcasts with a known total, and hidden by
     * hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Skips an id the menu already holds, so no entry is added twice under the same id.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, textId);
        }
    }

    /**
     * startService keeps the audio service running independently of the binding. When not yet
     * bound, the connection callback refreshes the UI later. When bound, the UI is refreshed now.
     */
    private void startAndBind(Intent startIntent) {
        startService(startIntent);
        if (!isBound) {
            bindRequested = true;
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds. Every handled id returns true, even when
     * its action had nothing to act on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null) {
                        int requestCode = RequestCodes.next();
                        // A fresh request code from RequestCodes keeps each autoplay PendingIntent
                        // distinct from earlier ones. When the download finishes, it can reopen
                        // playback of this track.
                        PendingIntent intent = Podcast36541.createAutoPlayIntent(this, playlist, currentTrack, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, intent);
                        } else {
                            // Without a bound cache service, the same download request is sent as
                            // a started-service intent with the URI, autoplay flag and autoplay
                            // intent as extras.
                            Intent serviceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }
                        getString(R.string.Podcast36541_activity_title);
                        // Analytics: Trigger an event
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36541");
                        return true;
                    }
                }
                return true;
            // Download only, with autoplay false and no PendingIntent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Streams regardless of the saved play mode.
            case 14:
                startPlayback(PlayerMode.STREAM);
                getString(R.string.Podcast36541_activity_title);
				// Analytics: Trigger an event
			    Analytics.trackEvent("Podcast Episode", "Play", "Podcast36541");
                return true;
            // Plays using the preferred mode, which for an uncached remote item may queue a
            // download instead.
            case 15:
                startPlayback(playerMode);
                getString(R.string.Podcast36541_activity_title);
				// Analytics: Trigger an event
			    Analytics.trackEvent("Podcast Episode", "Play", "Podcast36541");
                return true;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pause();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // Rewinds whatever the service plays in this playlist. The stored progress
                    // cleared is the playlist's current item, and the seek bar resets only when
                    // that item is the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Keeps references to the four dynamic items so later state changes can toggle them without
     * rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the list of activity class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        // Same title string that onCreate sets and that the play handlers fetch.
        return getString(R.string.Podcast36541_activity_title);
    }

    @Override
    protected final boolean isHomeEnabled() {
        return true;
    }

    @Override
    protected final void setContentLayout() {
        // The episode layout holds the ViewStub that onCreate inflates into the playback controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then a banner is added to contentAdLayout.
        super.loadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the controls, wires the buttons and registers them for the long-press context menu.
     * It restores the saved track index and loads a banner. The services are not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast36541_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(playClickListener);
            // Registering the buttons and container means a long press opens the context menu
            // built in onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            registerForContextMenu(this.controlsView);
        }
		if (themeId == -1) {
			themeId = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36541");
        }
        if (savedInstanceState != null) {
            // Restores the shown index. If showItem is not called here, onStart shows the track
            // because currentTrack is no longer -1.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showItem(currentTrack);
            }
        }
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int TheTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36541_PlaylistManager.getLoadedPlaylist();
                showItem(TheTrack);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries depend on the cache state of the shown URI. A remote, uncached item offers
        // download, cancel, stream, pause and stop as they apply. Anything else offers play, pause
        // and stop. Rewind and delete are added last. Nothing is added while the cache service or
        // playlist is missing.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                if (DOWNLOADS_ENABLED && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canPlay = false;
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getState(getCurrentUri());
                    // Example: state NONE offers the stream entry, while STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED hide it.
                    canPlay = (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED) ? false : true;
                }
                if (canPlay) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With the audio service unbound, isCurrentTrackPlaying returns false, so the
                // first test already succeeds and only play is offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the seek bar sits past 0 ms.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached copy of the shown URI.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intentPref;
        String stringToShare;
        // The cancel, delete, download and rewind cases mirror the matching context-menu entries.
        // Cancel and rewind need the bound services; delete and download fall back to
        // started-service intents.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intentPref = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intentPref.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(intentPref);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intentPref = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intentPref.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    intentPref.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(intentPref);
                }
                return true;
            case R.id.goto_current_track:
                int resId;
                if (playlist != null) {
                    // This local shadows the field and holds the playlist's current index, which
                    // follows the service once its playlist instance is adopted. -1 means nothing
                    // is current, and a toast says so.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showItem(currentTrack);
                        return true;
                    }
                    resId = R.string.no_current_track;
                } else {
                    resId = R.string.error_no_playlist;
                }
                Toast.makeText(Podcast36541_Episode.this, resId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intentPref = new Intent(this, PodcastPreferences.class);
                startActivity(intentPref);
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                stringToShare = "";
                // The activity title is shared when no playlist is loaded.
                String albumName = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null) {
                        boolean hasAlbum;
                        String title = currentItem.title;
                        String author = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        if (album != null && album.length() > 0) {
                            hasAlbum = true;
                        } else {
                            hasAlbum = false;
                        }
                        boolean hasDate = date != null && date.length() > 0;
                        // Builds "title (author, album, date) uri", leaving out the parts that are
                        // empty. Example: title T, author A, album B, no date gives "T (A, B)
                        // uri". A date that cannot be parsed is left out.
                        stringToShare = title;
                        if (hasAuthor || hasAlbum || hasDate) {
                            stringToShare = stringToShare + " (";
                        }
                        if (hasAuthor) {
                            stringToShare = stringToShare + author;
                            if (hasAlbum) {
                                stringToShare = stringToShare + ", " + album;
                            }
                            if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    stringToShare = stringToShare + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            stringToShare = stringToShare + album;
                            if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    stringToShare = stringToShare + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date dt = DateParser.parse(date);
                            if (dt != null) {
                                stringToShare = stringToShare + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        if (hasAuthor || hasAlbum || hasDate) {
                            stringToShare = stringToShare + ")";
                        }
                        stringToShare = stringToShare + " ";
                        stringToShare = stringToShare + currentItem.uri;
                    }
                    albumName = stringToShare;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The built text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, albumName));
                startActivity(sendIntent);
                return true;
            // Stop is sent only while the service plays this playlist, so playback of another
            // podcast is left running.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground. It loads the playlist if none is held, shows the
        // track, reads the play mode, binds both services once and registers the three receivers.
        // It then refreshes the playback controls.
        int trackIndex;
        super.onStart();
        if (Podcast36541_Episode.this.playlist == null) {
            Playlist PlayList = Podcast36541_PlaylistManager.getLoadedPlaylist();
            Podcast36541_Episode.this.playlist = PlayList;
        }
        if (Podcast36541_Episode.this.playlist != null) {
            if (Podcast36541_Episode.this.currentTrack != -1) {
                // A saved or previously shown index takes priority over the TRACK_INDEX extra of
                // the launching intent.
                trackIndex = Podcast36541_Episode.this.currentTrack;
                showItem(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showItem(trackIndex);
                    }
                }
            }
        }
        // Re-read on each start so a change made in PodcastPreferences applies when the user
        // returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!isBound && !bindRequested) {
            bindRequested = true;
            // The audio service is only bound here, with the START action and player type 2.
            // startAndBind starts it once playback begins.
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running, and downloads
            // continue, after onStop unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast36541_cache.dat");
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        // Refreshes the seek bar and buttons when the audio service is already bound, or does
        // nothing until audioConnection calls it.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Asks the cache service to save before unbinding, while audioCacheService may still be
        // set. Unbinding releases a pending bind too, which is what the Requested flags are for.
        // The view references are cleared so the next start finds them again.
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (isBound || bindRequested) {
            unbindService(audioConnection);
            isBound = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the shown track index is saved. The playlist comes back from
        // Podcast36541_PlaylistManager in onStart.
        savedInstanceState.putInt("Track", currentTrack);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is visible only when the bound service plays this playlist and its
        // current index is set and differs from the shown track.
        if (this.goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                this.goToCurrentItem.setVisible(playlistsMatch && currentTrack != -1 && currentTrack != this.currentTrack);
            } else {
                this.goToCurrentItem.setVisible(false);
            }
        }
        if (!DOWNLOADS_ENABLED || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(currentTrack);
            boolean streamable= false;
            if (currentItem != null) {
                streamable = currentItem.isRemote() && !audioCacheService.isCached(uri);
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(streamable && canDownload(uri));
            }
            if (this.cancelDownloadItem != null) {
                // Unlike updateCacheMenuItems, the cancel item here is shown for QUEUED as well as
                // DOWNLOADING.
                this.cancelDownloadItem.setVisible(streamable && isQueuedOrDownloading(uri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(uri));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each tick sets the current-time label to the stored flag and then flips it, so the label
     * alternates between visible and invisible. startBlink and stopBlink control the ticks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {
        // A primary colour of -1 leaves the header and controls backgrounds unchanged. The
        // secondary colour goes to applyThemeColor, where -1 means look the colour up from the
        // theme.
        if (primaryColor != -1) {
            accentColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
            LinearLayout layout2 = (LinearLayout) findViewById(R.id.episode_header);
            if (layout2 != null) {
                layout2.setBackgroundColor(accentColor);
            }
        }
		applyThemeColor(secondaryColor);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The label is made visible again after stopping, so blinking never leaves it hidden. When
        // timeCurrent is still null, the timer is not stopped here.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and time label from the service once a second while it plays the shown
     * track. It reposts itself only while isPlaying holds, so a pause gives one last update and
     * then stops. A seekBar cleared by onStop also ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistsMatch=false;
                if (playlist != null) {
                    playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                }
                playlistsMatch = playlistsMatch && audioService.currentTrackIndex == currentTrack;
                if (playlistsMatch) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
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

    @Override
    public void onDestroy() {
        // Stops the blink ticks so the timer does not keep running after the activity is gone.
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);
            Playlist loadedPlaylist = Podcast36541_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                // A null result from the manager keeps the playlist this screen already holds.
                playlist = loadedPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showItem(track);
            }
        }
    }

    /**
     * Created when the activity object is built, so it runs its runnables on that thread's looper,
     * the main thread. The delayed status restore after DELETED uses it.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
