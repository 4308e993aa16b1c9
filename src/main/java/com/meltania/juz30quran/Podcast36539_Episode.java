/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching from a
 * single screen. The activity binds to AudioService for playback and to AudioCacheService for
 * download state and saved positions. It listens to their local broadcasts, plus a file
 * downloader's, and mirrors what it hears into the status text, seek bar, play/pause buttons,
 * options menu and context menu. currentTrack is the index being displayed, and most checks
 * compare it and this playlist with the service's own playlist and currentTrackIndex before
 * applying any service state. Binding and receiver registration happen in onStart and are undone
 * in onStop, so the service fields are null while the screen is stopped.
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

import com.meltania.juz30quran.CacheItem.CacheState;

import java.util.Date;

/**
 * Every request to AudioService from here carries player type 2, and service broadcasts are
 * matched against that type before they change this screen.
 */
public class Podcast36539_Episode extends AndromoActivity {
  // Set this to false to disable downloads:
  private static boolean downloadsEnabled = true;

  /**
   * Shared by every instance of this screen; shouldShowAds asks it with the key "none".
   */
  private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

  /**
   * Cache file that the cache service is pointed at on every connect and every restart; the file
   * "Podcast36539_cache.dat" is merged into it and deleted at the same points.
   */
  private static final String CACHE_NAME = "audio_cache.dat";

  /**
   * Intent extra holding the index of the episode to show; a missing extra reads as -1, and a -1
   * index is not shown by onNewIntent or onStart.
   */
  private static final String TRACK_INDEX_EXTRA = "TRACK_INDEX";

  /**
   * -1 until onCreate resolves it from the podcast class name; showTrack uses it to build the
   * analytics bucket name.
   */
  int themeIndex = -1;

  /**
   * Playlist index of the displayed episode, -1 before any is shown. It is saved under "Track"
   * across recreation and compared with audioService.currentTrackIndex to decide whether live
   * playback belongs to this screen.
   */
  private int currentTrack = -1;
  /**
   * Next visibility the blink runnable applies to the current time view; it flips after each tick.
   */
  private boolean blinkVisible;

  /**
   * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when false
   * the item is removed.
   */
  private boolean showShare = true;

  /**
   * View references are looked up lazily and reused; seekBar and statusTextView are cleared in
   * onStop and found again on next use.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private ProgressBar downloadProgress;

  /**
   * Captured in onCreateOptionsMenu and null before the menu exists, so every method that touches
   * them checks for null first.
   */
  private MenuItem goToCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Progress and max are in milliseconds, matching the positions that AudioService and the cache
   * service exchange.
   */
  private SeekBar seekBar;
  /**
   * Cached status line shared by setStatus and setStatusText.
   */
  private TextView statusTextView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Reloaded from PodcastPreferences in each onStart. STREAM plays an uncached remote episode
   * directly; any other mode downloads it first.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;

  /**
   * Resolved in audioServiceConnection and set back to null on disconnect or in onStop.
   */
  private AudioService audioService;
  /**
   * True only between a non-null service connection and the next disconnect or onStop.
   */
  private boolean serviceBound;

  /**
   * Source of cache state, download control and stored playback positions per URI.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * Set when bindService is called for the cache service, so onStart does not bind a second time
   * while that connection is still pending.
   */
  private boolean cacheServiceBinding;

  /**
   * All three receivers go through this local manager, so they hear only broadcasts sent inside
   * this app process.
   */
  private LocalBroadcastManager localBroadcastManager;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheServiceReceiver;

  /**
   * Marks that bindService was issued for AudioService, even before the connection arrives.
   * onStart uses it to avoid a second bind, and onStop uses it to unbind.
   */
  private boolean serviceBindRequested;

  /**
   * Runs the delayed status restore after a cached file is deleted.
   */
  private final Handler handler = new Handler();

  /**
   * Filled from Podcast36539_PlaylistManager or adopted from AudioService; it may be replaced by
   * the service's instance when both describe the same list.
   */
  private Playlist playlist;

  /**
   * ARGB tint for icons and text (alpha 0xdf on white) until applyColors finds a theme color or
   * receives one.
   */
  private int textColor = 0xdfffffff;
  /**
   * Background color last passed to applyColors, used for the controls bar and the episode header.
   */
  private int headerColor;

  /**
   * Single instances, so showPlayingControls can swap the container's click target between them
   * without allocating.
   */
  private PlayClickListener playClickListener = new PlayClickListener();

  private PauseClickListener pauseClickListener = new PauseClickListener();

  // Toggles the current time view on each tick while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      // Each tick applies the stored visibility and then flips it, so successive ticks alternate
      // between visible and invisible; stopBlink forces the view visible afterwards.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Reconciles this screen's playlist with the one the service already holds, then brings the
   * controls up to date.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceRef; if that reference yields null the
      // connection is ignored and serviceBound stays false.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      if (audioService == null) {
        return;
      }
      serviceBound = true;
      // Reads the live position now, because the service may already be playing this track.
      updateSeekBar();

      // With a local playlist there are three cases. If the service holds nothing, it takes this
      // playlist. If it holds the same list, this screen adopts the service's instance so the
      // current index and state are shared. If it holds another list, that list is replaced only
      // when it is not preparing, playing or paused, which leaves another podcast's active
      // playback undisturbed.
      if (playlist != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          // Type 2 tags the service's playlist as this episode player's; AudioServiceReceiver
          // ignores state broadcasts carrying another type.
          audioService.playerType = 2;
        } else if (playlist.isSameAs(audioServicePlaylist)) {
          // Keeping the service's object means later getCurrentIndex calls see the index the
          // service moves.
          playlist = audioServicePlaylist;
        } else if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing
            && audioServicePlaylist.state != AudioService.PlaybackState.Playing
            && audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        // Goto, download and delete visibility depend on the service that just connected.
        supportInvalidateOptionsMenu();

        // Resume to paused state
        if (audioService != null && playlist.getCurrentIndex() == currentTrack
            && audioService.playbackState == AudioService.PlaybackState.Paused) {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
            startBlink();
          }
        }
      } else {
        // Without a local playlist, the service's list is adopted only when it was set by a type 2
        // player and its activityClassName equals this class or the class name contains its
        // classNameHint; the service's current track is then shown.
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
          if (audioService.getPlayerType() == 2) {
            String activityName = Podcast36539_Episode.this.getClass().getName();
            if (activityName.equals(audioServicePlaylist.activityClassName)
                || activityName.contains(audioServicePlaylist.classNameHint)) {
              playlist = audioServicePlaylist;
              // noinspection ConstantConditions
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Runs when the service process goes away unexpectedly; later calls see a null service and
      // skip service work.
      serviceBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // serviceRef may yield null, yet cacheServiceBound is still set; the null check below keeps
      // the rest of the setup from running.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      if (cacheService != null) {
        // Points the service at this screen's cache file before merging the older file into it, so
        // merged entries land in CACHE_NAME.
        cacheService.setCurrentFile(CACHE_NAME);

        cacheService.mergeAndDeleteFile("Podcast36539_cache.dat");

        if (playlist != null) {
          // Status and the saved position can only be shown once cache state is readable, which is
          // why they wait for this connection.
          AudioItem currentItem = playlist.getItem(currentTrack);
          if (currentItem != null) {
            refreshCacheStatus(currentItem.uri);

            // Restore the saved position unless this track is loaded in the audio service
            boolean isLoadingCurrentTrackForPlayback = audioService != null
                && (playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrack);
            // When the service already has this track loaded, updateSeekBar and POSITION_CHANGED
            // drive the bar with the live position, so the stored value is not applied over it.
            if (!isLoadingCurrentTrackForPlayback) {
              updateSavedProgress(currentItem.uri);
            }
          }

          // Download, cancel and delete entries depend on cache state that was unknown until now.
          refreshDownloadMenu();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Drops the reference; methods that read cache state fall back to NONE or false while it is
      // null.
      cacheServiceBound = false;
      cacheService = null;
    }
  };

  /**
   * Polls the service once a second while it plays and moves the seek bar and current time when
   * the service is on the shown track. For example, a position of 65000 ms is shown through
   * formatMillis(65000).
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      // Stops the loop when the bar is gone, the service is unbound, or nothing is playing or
      // paused.
      if (seekBar == null || audioService == null
          || !audioService.isPlaying() && !audioService.isPaused()) {
        return;
      }

      boolean isForCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
          && audioService.currentTrackIndex == currentTrack;
      if (isForCurrentTrack) {
        int position = audioService.getPosition();
        // A zero or negative position shows the start of the track.
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatMillis(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }

      // Reposts only while playing, so pausing ends the loop; updateSeekBar posts it again once
      // playback is under way.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Main play button: starts playback in the preferred mode and records a Play analytics event.
   */
  class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      startPlayback(playerMode);

      Podcast36539_Episode.this.getString(R.string.Podcast36539_activity_title);
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast36539");
    }
  }

  /**
   * Asks the service to pause; pausePlayback ignores the tap unless the service is on this track.
   */
  class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  /**
   * Reflects download progress, cancellation and errors for the shown episode; broadcasts for
   * other URIs are dropped by the URI check in each branch.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        // Progress is reported only for the URI of the shown episode.
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          long progressBytes = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);
          // With a known total, the text reads downloaded of total and the bar moves. With a total
          // of 0 (unknown), only the downloaded size is shown and the bar is left as it was.
          if (totalBytes > 0) {
            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                context.getString(R.string.downloading_x_of_y_bytesize)));
            // Both byte counts go through toProgressUnits before reaching the int-based
            // ProgressBar, keeping downloaded and total in the same units.
            setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
                TimeFormatter.toProgressUnits(totalBytes));
          } else {
            setStatusText(TimeFormatter.formatProgress(context, progressBytes,
                context.getString(R.string.downloading_x_bytesize)));
          }
          // The cancel item should be showing while bytes arrive.
          refreshDownloadMenu();
        }
      } else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          // After a cancel, the bar is hidden and the download item can return.
          setStatus(CacheState.CANCELLED);
          hideDownloadProgress();
          refreshDownloadMenu();
        }
      } else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
          // A message from the downloader is shown verbatim inside the error template; without
          // one, the generic ERROR label is used.
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatus(CacheState.ERROR);
          }
          hideDownloadProgress();
          refreshDownloadMenu();
        }
      }
    }
  }

  /**
   * Applies playback state, position and track changes from AudioService to this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
        int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");
        // State is applied only when the broadcast comes from a type 2 player, the playlist's
        // current index is the shown track, and the broadcast item matches that playlist's current
        // item. Otherwise the shown episode is not the one playing, so its controls are reset to
        // idle.
        if (playerType == 2 && playlist != null && item != null &&
            playlist.getCurrentIndex() == currentTrack &&
            // Verify broadcast is for current track
            item.isSameAs(playlist.getCurrentItem())) {
          // The STATE extra must name a PlaybackState constant, because valueOf throws for a
          // missing or unknown name.
          updatePlaybackState(AudioService.PlaybackState.valueOf(state));
          if (AudioService.PlaybackState.valueOf(state)
              == AudioService.PlaybackState.Playing) {
            // Once playing, the goto-current item may need hiding or showing.
            updateGotoItem();
          }
        } else {
          resetSeekBar();
          showPlayingControls(false);
          stopBlink();
        }
      } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
        // Moves the bar and stores the position in the cache service, so updateSavedProgress can
        // restore it the next time this episode is shown.
        if (isCurrentFile(songURI)) {
          int playbackPosition = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
          SeekBar seekBar = getSeekBar();
          if (seekBar != null) {
            seekBar.setProgress(playbackPosition);
            setCurrentTime(TimeFormatter.formatMillis(playbackPosition));
          }
          if (cacheService != null) cacheService.setProgress(songURI, playbackPosition);
        }
      } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update
      } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
        // A missing index reads as -1, which showTrack ignores because getItem finds no item for
        // it.
        int newTrackIndex =
            intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
        // Redraws only when the service moved to another track of this playlist.
        if (newTrackIndex != currentTrack && isPlaylistActive()) {
          showTrack(newTrackIndex);
        }
      } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
        // Errors are shown only while bound, so a broadcast that arrives after unbinding does not
        // overwrite the status.
        if (audioService != null) {
          setStatus(CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Mirrors cache service events for the shown episode into the status line and the menus.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
        // Refresh download menu when either cache file has loaded
        String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
        if (filename != null && (filename.equals(CACHE_NAME)
            || filename.equals("Podcast36539_cache.dat"))) {
          refreshDownloadMenu();
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        // A download just started for this episode, so the download and cancel entries change.
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          refreshDownloadMenu();
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // Downloaded and already-cached are handled alike: the bar is hidden and the status
        // becomes DOWNLOADED.
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          hideDownloadProgress();
          refreshDownloadMenu();

          // The stored state comes with the service's live position when the service is on this
          // track (see saveCacheProgress).
          setStatus(CacheState.DOWNLOADED);
          // If the service is on this track, its live position is stored together with the new
          // state; otherwise only the state is stored.
          saveCacheProgress(songURI, CacheState.DOWNLOADED);
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
        // Shows the deleted text at once with a toast, then after 4500 ms replaces it with a
        // status derived from playback or cache state.
        final String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          setStatusText(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                // Playback state wins over cache state, so a file deleted while playing goes back
                // to PLAYING or PAUSED rather than the cache's view.
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatus(CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatus(CacheState.PAUSED);
                  } else {
                    if (cacheService != null) {
                      setStatus(cacheService.getState(getCurrentFile()));
                    }
                  }
                } else {
                  if (cacheService != null) {
                    setStatus(cacheService.getState(getCurrentFile()));
                  }
                }

                refreshDownloadMenu();
              }
            }, 4500);
          }
          Toast.makeText(Podcast36539_Episode.this,
              context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
              .show();
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
        // The cancel came from the cache service rather than the downloader, but the screen
        // responds the same way.
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          setStatus(CacheState.CANCELLED);
          refreshDownloadMenu();
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
        // Same handling as downloader errors, except the progress bar is left alone.
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatus(CacheState.ERROR);
          }
          refreshDownloadMenu();
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Unlike the other cache broadcasts this one carries the URI in FILE; STATUS must name a
        // CacheState constant or valueOf throws.
        String songURI = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
        if (songURI != null && songURI.length() > 0 && songURI.equals(getCurrentFile())) {
          String stateText = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
          if (stateText != null) {
            CacheState state = CacheState.valueOf(stateText);
            setStatus(state);
            refreshDownloadMenu();
          }
        }
      }
    }
  }

  /**
   * Requires a non-empty URI equal to the shown episode's URI.
   */
  private boolean isCurrentFile(String songUri) {
    return songUri != null && songUri.length() > 0 && songUri.equals(getCurrentFile());
  }

  /**
   * Chooses how to play the shown episode. Assets and local files are played directly; live
   * streams do nothing; remote items play from cache if cached, stream in STREAM mode, and
   * otherwise start a download. Every play path sends PLAY with the track index, player type 2 and
   * the seek bar position, and stores that position in the cache service.
   */
  private void startPlayback(PlayerMode playerMode) {
    if (playlist != null) {
      // An out-of-range or -1 index does nothing.
      if (!playlist.isValidIndex(currentTrack)) {
        return;
      }

      // The service must hold this playlist before PLAY arrives, because the TRACK_INDEX extra
      // refers to a position in it.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;

        audioService.setActive(true);
      }

      AudioItem item = playlist.getItem(currentTrack);
      if (item != null) {
        if (item.isAsset() || item.isLocalFile()) {  // Played directly by the audio service
          Intent songIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          songIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
          songIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
          // Playback resumes where the bar stands; a bar at 90000 sends SEEK_TO 90000 and stores
          // 90000 for this URI.
          int seekTo = getSeekPosition();
          songIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
          if (cacheService != null) {
            cacheService.setProgress(item.uri, seekTo);
          }
          // Shown at once rather than waiting for the service's state broadcast.
          setStatus(CacheState.PLAYING);
          startServiceAndBind(songIntent);
        } else if (item.isLiveStream()) {  // Cache only. Do nothing.
        } else if (item.isRemote()) {  // Cache and stream
          if (cacheService != null) {
            if (cacheService.isCached(item.uri)) {
              Intent songIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              songIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
              songIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              songIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
              cacheService.setProgress(item.uri, seekTo);
              // A cached file that the service is already streaming is labelled STREAMING,
              // otherwise PLAYING.
              CacheState nextState;
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                  && audioService.isStreaming()) {
                nextState = CacheState.STREAMING;
              } else {
                nextState = CacheState.PLAYING;
              }
              setStatus(nextState);
              startServiceAndBind(songIntent);
            } else {
              if (playerMode == PlayerMode.STREAM) {
                Intent songIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                songIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                songIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                songIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
                cacheService.setProgress(item.uri, seekTo);
                CacheState nextState;
                // If the service is already playing a local copy of this file the label is
                // PLAYING; otherwise STREAMING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocal()) {
                  nextState = CacheState.PLAYING;
                } else {
                  nextState = CacheState.STREAMING;
                }
                setStatus(nextState);
                startServiceAndBind(songIntent);
              } else {
                // Download mode: nothing happens if the cache state blocks a new download (queued,
                // downloading, downloaded or playing).
                if (canDownload(item.uri)) {
                  String songURI = item.uri;
                  if (songURI != null && songURI.length() > 0) {
                    boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                    if (externalStorageAvailable) {
                      // Storing the bar position first lets playback after the download start from
                      // it.
                      cacheService.setProgress(item.uri, getSeekPosition());
                      // This path passes true, while the plain Download menu entries pass false;
                      // false from the call means nothing was queued.
                      boolean queued = cacheService.downloadFile(songURI, true);
                      if (!queued) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                            Toast.LENGTH_LONG).show();
                      }
                    } else {
                      Toast.makeText(this, R.string.error_external_storage_not_available,
                          Toast.LENGTH_LONG).show();
                    }
                  }
                }
              }
            }
          } else {
            // A remote item cannot be played or downloaded here without the cache service, because
            // cache state decides the path.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        } else {  // Do nothing
        }
      }
    }
  }

  /**
   * Allowed unless the cache state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; false while the
   * cache service is unbound.
   */
  private boolean canDownload(String songURI) {
    if (cacheService == null) {
      return false;
    }
    CacheState state = cacheService.getState(songURI);
    return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
        && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
  }

  /**
   * Used for the cancel entries, which also cover downloads still waiting in the queue.
   */
  private boolean isQueuedOrDownloading(String songURI) {
    if (cacheService == null) {
      return false;
    }
    CacheState state = cacheService.getState(songURI);
    return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
  }

  /**
   * Narrower than isQueuedOrDownloading: a queued download does not count.
   */
  private boolean isDownloading(String songURI) {
    if (cacheService == null) {
      return false;
    }
    return cacheService.getState(songURI) == CacheState.DOWNLOADING;
  }

  /**
   * Prefers the cache service's state and falls back to defaultState when that is NONE or the
   * service is unbound. For example, a Playing state shows STREAMING if the cache reports
   * STREAMING, and PLAYING if it reports NONE.
   */
  private CacheState resolveState(String songUri, CacheState defaultState) {
    CacheState streamState = cacheService != null ? cacheService.getState(songUri) : CacheState.NONE;
    return streamState != CacheState.NONE ? streamState : defaultState;
  }

  /**
   * NONE stands in for every state while the cache service is unbound.
   */
  private CacheState getCacheState(String songURI) {
    if (cacheService != null) {
      return cacheService.getState(songURI);
    }
    return CacheState.NONE;
  }

  /**
   * Stores newState, plus the service's live position when it is on this track. -1 marks no live position, and
   * then only the state is written.
   */
  private void saveCacheProgress(String songURI, CacheState newState) {
    // Nothing is stored without a URI, a cache service or a playlist.
    if (songURI == null || cacheService == null || playlist == null) {
      return;
    }
    // The isCurrentFile check keeps the live position from being written under another episode's
    // URI.
    int playPos = isPlayingCurrentTrack() && isCurrentFile(songURI) ? audioService.getPosition() : -1;
    if (playPos != -1) {
      cacheService.setProgressAndState(songURI, playPos, newState);
    } else {
      cacheService.setState(songURI, newState);
    }
  }

  /**
   * Makes track the displayed episode and refreshes the whole screen for it. An index with no item
   * leaves currentTrack and the views unchanged. The order is text fields, then cache status,
   * progress, seek range, saved position, menus and live playback state, so the service's state is
   * applied last.
   */
  private void showTrack(int track) {
    if (playlist == null) {
      return;
    }
    AudioItem item = playlist.getItem(track);
    if (item == null) {
      return;
    }
    currentTrack = track;

    String title = item.title;
    String description = item.description;
    String dateDisplay = null;
    // A parsable date becomes a relative span at minute granularity with abbreviated month; an
    // unparsable one is shown as given, and an empty one hides the date view.
    if (item.date != null && item.date.length() > 0) {
      Date itemDate = DateParser.parse(item.date);
      Date now = new Date();
      if (itemDate != null) {
        dateDisplay =
            DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      } else {
        dateDisplay = item.date;
      }
    }

    TextView titleView = (TextView) findViewById(R.id.title_text);
    if (titleView != null) {
      titleView.setText(title);
    }

    TextView trackTextView = (TextView) findViewById(R.id.track_text);
    if (currentTrack != -1 && playlist != null) {
      // The index is shown one-based: track 0 of a five-item playlist passes 1 and 5 to the x_of_y
      // string.
      String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
      if (trackTextView != null) {
        trackTextView.setText(trackText);
        trackTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (trackTextView != null) {
        trackTextView.setVisibility(View.GONE);
      }
    }

    TextView dateTextView = (TextView) findViewById(R.id.date_text);
    if (dateDisplay != null && dateDisplay.length() > 0) {
      if (dateTextView != null) {
        dateTextView.setText(dateDisplay);
        dateTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateTextView != null) {
        dateTextView.setVisibility(View.GONE);
      }
    }

    TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
    if (descriptionTextView != null) {
      // A null description falls back to the no_description string.
      descriptionTextView.setText(description != null ? description :
          getString(R.string.no_description));
    }

    // artist is a fixed empty string here, so the else branch runs and the artist heading, line
    // and text are hidden.
    String artist = "";
    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView) findViewById(R.id.artist_text);
    if (artist.length() > 0) {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null) {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (artistText != null) {
        artistText.setVisibility(View.GONE);
      }
    }

    // Status first comes from the cache; syncPlaybackState may replace it below if the service is
    // on this track.
    refreshCacheStatus(item.uri);
    CacheState cacheState = getCacheState(item.uri);

    // The progress bar stays only while this episode is downloading, so switching tracks does not
    // leave another episode's progress showing.
    if (cacheState != CacheState.DOWNLOADING) {
      hideDownloadProgress();
    }

    // Duration is in seconds while the bar is in milliseconds: 300 s gives a max of 300000. A zero
    // duration leaves the previous range and total text.
    if (item.duration > 0) {
      setTotalTime(TimeFormatter.formatSeconds(item.duration));
      SeekBar seekBar = getSeekBar();
      if (seekBar != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }
    // Shows the stored position; syncPlaybackState then uses updateSeekBar's live values if the
    // service is on this track.
    updateSavedProgress(item.uri);

    updateGotoItem();
    refreshDownloadMenu();
    syncPlaybackState();

    getString(R.string.Podcast36539_activity_title);
    // The analytics category embeds the activity name found for themeIndex, as in Podcast (name).
    String podcastBucket = "Podcast (" +
        AppUtils.getActivityName(this, themeIndex) + ")";
    Analytics.trackEvent(podcastBucket, "Show Track", title);
  }

  /**
   * Does nothing while the cache service is unbound, leaving the current status text in place.
   */
  private void refreshCacheStatus(String songURI) {
    if (cacheService == null) return;
    setStatus(cacheService.getState(songURI));
  }

  /**
   * A stored position above 0 is shown on the bar and clock; 0 resets both. Nothing changes while
   * the cache service is unbound.
   */
  private void updateSavedProgress(String songURI) {
    if (cacheService != null) {
      int playPos = cacheService.getProgress(songURI);
      if (playPos > 0) {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
          seekBar.setProgress(playPos);
          setCurrentTime(TimeFormatter.formatMillis(playPos));
        }
      } else {
        resetSeekBar();
      }
    }
  }

  /**
   * Pulls the service's current state, whereas updatePlaybackState takes the state a broadcast
   * delivered. If the service is not on the shown track, the screen shows idle controls.
   */
  private void syncPlaybackState() {
    if (audioService == null) {
      return;
    }
    if (!isPlayingCurrentTrack()) {
      showPlayingControls(false);
      stopBlink();
      return;
    }
    // The pause button shows only while the service is actually playing; paused and preparing show
    // play.
    showPlayingControls(audioService.isPlaying());
    AudioService.PlaybackState state = audioService.getPlaybackState();
    if (state == AudioService.PlaybackState.Playing) {
      updateSeekBar();
      stopBlink();
      setStatus(resolveState(getCurrentFile(), CacheState.PLAYING));
    } else if (state == AudioService.PlaybackState.Paused) {
      startBlink();
      setStatus(CacheState.PAUSED);
    } else if (state == AudioService.PlaybackState.Stopped) {
      resetSeekBar();
      stopBlink();
      setStatus(resolveState(getCurrentFile(), CacheState.STOPPED));
    } else if (state == AudioService.PlaybackState.Preparing) {
      stopBlink();
      if (playlist != null) {
        AudioItem playlistItem = playlist.getItem(currentTrack);
        if (playlistItem != null) {
          if (playlistItem.isRemote()) {
            // Buffering text is shown only for remote episodes with no cached copy; a cached file
            // loads without it.
            if (cacheService == null || !cacheService.isCached(playlistItem.uri)) {
              setStatusText(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * Maps a broadcast playback state onto the controls; the receiver has already checked that it
   * belongs to the shown track.
   */
  private void updatePlaybackState(AudioService.PlaybackState playbackState) {
    showPlayingControls(playbackState == AudioService.PlaybackState.Playing);

    if (playbackState == AudioService.PlaybackState.Playing) {
      updateSeekBar();
      stopBlink();
      setStatus(resolveState(getCurrentFile(), CacheState.PLAYING));
    } else if (playbackState == AudioService.PlaybackState.Paused) {
      startBlink();
      setStatus(CacheState.PAUSED);
    } else if (playbackState == AudioService.PlaybackState.Stopped) {
      resetSeekBar();
      stopBlink();
      setStatus(resolveState(getCurrentFile(), CacheState.STOPPED));
    } else if (playbackState == AudioService.PlaybackState.Preparing) {
      stopBlink();
      if (playlist != null) {
        AudioItem playlistItem = playlist.getItem(currentTrack);
        if (playlistItem != null) {
          if (playlistItem.isRemote()) {
            if (cacheService == null || !cacheService.isCached(playlistItem.uri)) {
              setStatusText(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * URI of the displayed episode, or an empty string when there is no playlist or no item at
   * currentTrack.
   */
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  /**
   * True when the bound service holds a playlist that isSameAs this one.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Compares the playlist's own current index, which the service moves, with the displayed index;
   * it does not look at the service's currentTrackIndex.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == currentTrack;
  }

  /**
   * Also requires the service's currentTrackIndex to equal the shown index; isPlaylistActive being
   * true guarantees audioService is non-null here.
   */
  private boolean isPlayingCurrentTrack() {
    boolean isForCurrentTrack = isPlaylistActive() && audioService.currentTrackIndex == currentTrack;
    return isForCurrentTrack;
  }

  /**
   * Marks the file PAUSED in the cache before the PAUSE intent goes out, so the stored state is
   * set even before the service replies.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null) {
      boolean isForCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
          && audioService.currentTrackIndex == currentTrack;
      if (isForCurrentTrack) {  // Playlist active and currently loaded
        if (cacheService != null) {
          // The PAUSED state is recorded for the shown file, which the check above ties to the
          // service's loaded track.
          cacheService.setState(getCurrentFile(), CacheState.PAUSED);
        }

        Intent pauseIntent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", null,
            getApplicationContext(), AudioService.class);
        startService(pauseIntent);
      }
    }
  }

  // UI Update Handlers

  private void startBlink() {
    // Starts the timer that drives the blink runnable.
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlink() {
    // Forcing the view visible after stopping keeps the time from being left hidden on an odd
    // tick.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * STOPPED and READY clear the line; every other state shows its label.
   */
  private void setStatus(CacheState state) {
    if (statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if (statusTextView != null) {
      if (state == CacheState.STOPPED || state == CacheState.READY) {
        statusTextView.setText("");
      } else {
        statusTextView.setText(state.getLabel(this));
      }
    }
  }

  /**
   * Free text such as errors, byte counts or buffering, bypassing the state labels.
   */
  private void setStatusText(String text) {
    if (statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if (statusTextView != null) {
      statusTextView.setText(text);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Sets range and value together and hides the bar once downloaded reaches total: 50 of 100 is
   * visible, 100 of 100 is hidden.
   */
  private void setDownloadProgress(int downloaded, int total) {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setMax(total);
      downloadProgress.setProgress(downloaded);
      downloadProgress.setVisibility(
          downloaded < total ? View.VISIBLE : View.GONE);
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
   * Looks the bar up again after onStop cleared it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Current bar position in milliseconds, or 0 without a bar; used as the start position for
   * playback.
   */
  private int getSeekPosition() {
    SeekBar seekBar = getSeekBar();
    if (seekBar != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * Returns bar and clock to the start without touching the stored cache progress.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Refreshes the bar on each call and installs a new change listener. When the service is
   * prepared on this track, it uses live duration and position and starts the once-a-second poll.
   * Otherwise it shows the position stored in the cache.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isForCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
          && audioService.currentTrackIndex == currentTrack;
      if (audioService.isPrepared() && isForCurrentTrack) {
        // The live duration in milliseconds replaces the range that showTrack set from
        // item.duration.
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
        setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
        if (audioService.isPlaying()) {
          // Starts the positionUpdater loop; it keeps rescheduling itself only while playing.
          seekBar.postDelayed(positionUpdater, 1000);
        }
      } else {
        // Check cache and show the current time on Audio Episode screen
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(currentTrack);
        }
        // Without a live track, the saved position is shown so the user sees where Play will
        // resume.
        if (cacheService != null && item != null) {
          int pos = cacheService.getProgress(item.uri);
          if (pos > 0) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatMillis(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }
      // A user drag seeks the service when it is on this track and always stores the new position
      // for the shown file, so dragging while idle sets where the next Play starts via
      // getSeekPosition.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            boolean isForCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrack;
            if (isForCurrentTrack) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatMillis(progress));
            if (cacheService != null) {
              cacheService.setProgress(getCurrentFile(), progress);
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
      // Pause is shown only when the service plays the shown track.
      showPlayingControls(audioService.isPlaying() &&
          isForCurrentTrack);
    }
  }

  /**
   * Swaps the visible button and the tap target of the surrounding container together, so tapping
   * anywhere on it matches the icon shown.
   */
  private void showPlayingControls(boolean playing) {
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
   * Offers jumping to the playing track when the service runs this playlist but the shown track is
   * not the playlist's current one.
   */
  private void updateGotoItem() {
    if (goToCurrentItem != null) {
      boolean canGoToCurrentTrack = audioService != null && currentTrack != -1 &&
          isPlaylistActive() && !isCurrentTrack();
      // Invalidates only when visibility changes, which avoids rebuilding the menu on every
      // broadcast.
      if (goToCurrentItem.isVisible() != canGoToCurrentTrack) {
        goToCurrentItem.setVisible(canGoToCurrentTrack);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Recomputes download, cancel and delete visibility and invalidates the menu only if something
   * changed; onPrepareOptionsMenu then applies its own rules on the rebuild. Without a cache
   * service or playlist, all three entries are hidden.
   */
  private void refreshDownloadMenu() {
    boolean optionsMenuInvalid = false;
    boolean isDownloadableTrack = false;
    if (cacheService != null && playlist != null) {
      String currentFile = getCurrentFile();
      AudioItem playlistItem = playlist.getItem(currentTrack);
      isDownloadableTrack = playlistItem != null
          && playlistItem.isRemote() &&
          !cacheService.isCached(currentFile);
      if (downloadItem != null) {
        boolean canShowDownload = isDownloadableTrack
            && canDownload(currentFile);
        if (downloadItem.isVisible() != canShowDownload) {
          downloadItem.setVisible(canShowDownload);
          optionsMenuInvalid = true;
        }
      }
      if (cancelDownloadItem != null) {
        // Here cancel appears only while downloading; onPrepareOptionsMenu also shows it for
        // queued downloads.
        boolean canShowCancelDownload = isDownloadableTrack
            && isDownloading(currentFile);
        if (cancelDownloadItem.isVisible() != canShowCancelDownload) {
          cancelDownloadItem.setVisible(canShowCancelDownload);
          optionsMenuInvalid = true;
        }
      }
      if (deleteItem != null) {
        // Delete applies to remote episodes that have a cached copy.
        boolean canShowDelete = playlistItem != null && playlistItem.isRemote()
            && cacheService.isCached(getCurrentFile());
        if (deleteItem.isVisible() != canShowDelete) {
          deleteItem.setVisible(canShowDelete);
          optionsMenuInvalid = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        optionsMenuInvalid = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        optionsMenuInvalid = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        optionsMenuInvalid = true;
      }
    }
    if (optionsMenuInvalid) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Starts the service before binding so it keeps running after onStop unbinds. When already
   * bound, only the seek bar is refreshed, since the connection callback will not fire again.
   */
  private void startServiceAndBind(Intent intent) {
    startService(intent);
    if (!serviceBound) {
      serviceBindRequested = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Inflates the control bar, wires the buttons and their long-press menus, resolves the theme
   * index, restores the saved track index, and sets up ads, volume keys and colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Podcast36539_activity_title);

    // The stub is replaced by the episode controls layout; NO_ID keeps the inflated root from
    // taking a new id, so lookups by R.id.music_controls in applyColors still work.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View inflatedView = controlsStub.inflate();
      if (inflatedView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // A long press on play, pause or the button container opens the menu built in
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
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (themeIndex == -1) {
      themeIndex = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36539");
    }

    if (savedInstanceState != null) {
      // The saved index stays in currentTrack; onStart shows it once the playlist has been loaded.
      currentTrack = savedInstanceState.getInt("Track");
      if (playlist != null && currentTrack != -1) {
        showTrack(currentTrack);
      }
    }


    if (playlist != null && currentTrack == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
        playlist = Podcast36539_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }

    AdManager.loadBanner(Podcast36539_Episode.this,
        (LinearLayout) Podcast36539_Episode.this.findViewById(R.id.contentAdLayout));
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 asks applyColors to take the text color from the toolbar theme.
    applyColors(-1);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Ad display for this screen is decided by the shared gate under the key "none".
    return adGate.isAllowed(this, "none");
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    // Reloads the banner into the same container that onCreate used.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Keeps the new intent for later getIntent calls, switches to the manager's current playlist if
   * it has one, and shows the requested track when the extra is present.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist newPlaylist = Podcast36539_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      int trackIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }

  /**
   * Loads the playlist and shows the saved or requested track, refreshes the play mode, binds both
   * services, registers the three receivers, and finally refreshes the seek bar.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (playlist == null) {
      playlist = Podcast36539_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      //noinspection ConstantConditions
      if (currentTrack != -1) {
        // A track saved in instance state takes precedence over the launch intent's index.
        showTrack(currentTrack);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds without starting the service; BIND_AUTO_CREATE creates it if needed, and the START
    // action with player type 2 is what it receives.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started as well as bound, with BIND_IMPORTANT. If it is already bound,
    // it is pointed back at this screen's cache file and the merge is repeated.
    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;
      Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);

      bindService(intent, cacheServiceConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && cacheService != null) {
      cacheService.setCurrentFile(CACHE_NAME);
      cacheService.mergeAndDeleteFile("Podcast36539_cache.dat");
    }

    // Each receiver is created and registered once per start and removed in onStop, which sets the
    // field back to null.
    if (audioServiceReceiver == null) {
      IntentFilter audioIntentFilter =
          new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
      }
    }

    if (fileDownloaderReceiver == null) {
      IntentFilter fileDownloaderIntentFilter =
          new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
      fileDownloaderIntentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
      fileDownloaderIntentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
      fileDownloaderIntentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
      fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
      }
    }

    if (cacheServiceReceiver == null) {
      IntentFilter cacheIntentFilter =
          new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
      cacheIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
      cacheIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
      cacheIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
      cacheIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
      cacheIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
      cacheIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
      cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheIntentFilter);
      }
    }

    // Before the connections arrive this shows zero; the connection callbacks call it again with
    // service data.
    updateSeekBar();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Restored in onCreate as currentTrack and shown in onStart.
    outState.putInt("Track", currentTrack);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the cache service to persist its data, unbinds both services, unregisters the receivers,
   * and forgets the status and seek bar views so the next start looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    AudioCacheService.requestSaveCache(this, cacheService);

    // A pending bind is also undone, since bindService was already called even if no connection
    // arrived.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
      audioService = null;
    }
    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      cacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (cacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // Dropped so the next start finds fresh view instances.
    statusTextView = null;
    seekBar = null;
  }

  @Override
  public void onDestroy() {
    // Stops the blink timer so it no longer drives the time view once the activity is destroyed.
    if (blinkTimer != null) blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Captures the four dynamic items for later visibility updates and configures the share item.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    goToCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (showShare) {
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

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Goto is visible when the service runs this playlist and its current index is neither -1 nor
   * the shown track. Download entries require downloadsEnabled, a bound cache service and a
   * playlist; otherwise they are hidden.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (goToCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
        // This local shadows the field and holds the playlist's current index; this.currentTrack
        // is the displayed one.
        int currentTrack = playlist.getCurrentIndex();
        goToCurrentItem.setVisible(isPlaylistActive &&
            currentTrack != -1 &&
            currentTrack != this.currentTrack);
      } else {
        goToCurrentItem.setVisible(false);
      }
    }
    if (downloadsEnabled && cacheService != null && playlist != null) {
      String currentFile = getCurrentFile();
      AudioItem playlistItem = playlist.getItem(currentTrack);
      boolean isDownloadableTrack = playlistItem != null &&
          playlistItem.isRemote() &&
          !cacheService.isCached(currentFile);
      if (downloadItem != null) {
        downloadItem.setVisible(isDownloadableTrack && canDownload(currentFile));
      }
      if (cancelDownloadItem != null) {
        // Unlike refreshDownloadMenu, cancel is also offered for queued downloads.
        cancelDownloadItem.setVisible(isDownloadableTrack && isQueuedOrDownloading(currentFile));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(playlistItem != null && playlistItem.isRemote()
            && cacheService.isCached(getCurrentFile()));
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Jumps to the playlist's current index; -1 shows a toast instead.
      case R.id.goto_current_track:
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            showTrack(currentTrack);
            return true;
          }
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.download: {
        // Uses the bound service directly, or sends a DOWNLOAD intent with AUTOPLAY false when
        // unbound.
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentFile(), false);
        } else {
          Intent songIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          songIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
          songIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
          startService(songIntent);
        }
        return true;
      }
      case R.id.cancel_download: {
        if (cacheService != null) {
          // Cancelling needs the bound service; there is no intent fallback.
          cacheService.cancelDownload(getCurrentFile());
        }
        return true;
      }
      case R.id.delete: {
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentFile());
        } else {
          Intent songIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          songIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
          startService(songIntent);
        }
        return true;
      }
      // Seeks the service to 0 and stores 0 for the playlist's current item; the bar is reset only
      // when the service is on the shown track.
      case R.id.rewind: {
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem item1 = playlist.getCurrentItem();
            if (item1 != null) {
              cacheService.setProgress(item1.uri, 0);
            }
          }
          SeekBar seekBar = getSeekBar();
          if (seekBar != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case R.id.stop: {
        // STOP is sent only when the service runs this playlist.
        if (isPlaylistActive()) {
          Intent stopIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      }
      // Builds the share line as title, an optional parenthesised list of artist, album and date,
      // then the URI. For example, title Ep 1, artist A, no album and a parsable date give Ep 1
      // (A, date) followed by a space and the URI.
      case R.id.share: {
        String shareText = "";
        String episodeTitle = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrack);
          if (audioItem != null) {
            String title = audioItem.title;
            String artists = audioItem.artist;
            String author = audioItem.album;
            String pubDate = audioItem.date;
            boolean hasArtists = artists != null && artists.length() > 0;
            boolean hasAuthor = author != null && author.length() > 0;
            boolean hasPubDate = pubDate != null && pubDate.length() > 0;
            // The parentheses appear only when at least one of artist, album or date is non-empty;
            // an unparsable date adds nothing inside them.
            if (hasArtists || hasAuthor || hasPubDate) {
              title += " (";
              if (hasArtists) {
                title += artists;
                if (hasAuthor) {
                  title += ", " + author;
                }
                if (hasPubDate) {
                  Date date = DateParser.parse(pubDate);
                  if (date != null) {
                    String publicationDateString =
                        DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    title += ", " + publicationDateString;
                  }
                }
              } else if (hasAuthor) {
                title += author;
                if (hasPubDate) {
                  Date date = DateParser.parse(pubDate);
                  if (date != null) {
                    String publicationDateString =
                        DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    title += ", " + publicationDateString;
                  }
                }
              } else if (hasPubDate) {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  String publicationDateString =
                      DateUtils.formatDateTime(this, date.getTime(),
                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  title += publicationDateString;
                }
              }
              title += ")";
            }
            title += " ";
            title += audioItem.uri;
            shareText = title;
          }
          // With a playlist, the activity title is replaced by the built line, which stays empty
          // when no item is found.
          episodeTitle = shareText;
        }
        // Plain-text send intent; the text is the listening_to string filled with the episode
        // line.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT,
            getString(R.string.listening_to, episodeTitle));
        startActivity(i);
        return true;
      }
      case R.id.preferences: {
        Intent prefsIntent = new Intent(this, PodcastPreferences.class);
        startActivity(prefsIntent);
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Builds the long-press menu from the current cache and playback state using ids 11 to 19, which
   * onContextItemSelected handles. Nothing beyond the header title is added unless both the cache
   * service and a playlist are present.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (cacheService != null && playlist != null) {
      String currentFile = getCurrentFile();

      AudioItem playlistItem = playlist.getItem(currentTrack);
      boolean isDownloadableTrack = playlistItem != null &&
          playlistItem.isRemote() &&
          !cacheService.isCached(currentFile);
      // Remote episode without a cached copy: download, cancel, stream, pause and stop entries are
      // considered.
      if (isDownloadableTrack) {
        // Download-and-play and plain download are both governed by downloadsEnabled and
        // canDownload.
        if (downloadsEnabled && canDownload(currentFile)) {
          addMenuItem(menu, 11,
              R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12,
              R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(currentFile)) {
          addMenuItem(menu, 13,
              R.string.audio_context_menu_cancel_download);
        }
        String songURI = getCurrentFile();
        CacheState streamingState = cacheService != null
            ? cacheService.getState(songURI)
            : CacheState.NONE;
        // Stream is offered unless the cache state is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
        // or PAUSED.
        boolean canShowStream = streamingState != CacheState.STREAMING
            && streamingState != CacheState.DOWNLOADING
            && streamingState != CacheState.DOWNLOADED
            && streamingState != CacheState.PLAYING
            && streamingState != CacheState.PAUSED;
        if (canShowStream) {
          addMenuItem(menu, 14,
              R.string.audio_context_menu_stream);
        }
        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItem(menu, 16,
              R.string.audio_context_menu_pause);
        }
        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, 17,
              R.string.audio_context_menu_stop);
        }
      } else {
        // Cached, local or non-remote episode. With no service, isPlayingCurrentTrack is false, so
        // only Play is added.
        if (audioService == null) {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15,
                R.string.audio_context_menu_play);
          }
        } else {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15,
                R.string.audio_context_menu_play);
          }
          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, 16,
                R.string.audio_context_menu_pause);
          }
          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17,
                R.string.audio_context_menu_stop);
          }
        }
      }
      // Rewind is offered once the bar has moved past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, 18,
            R.string.audio_context_menu_rewind);
      }
      // Delete is offered whenever the shown file has a cached copy.
      if (cacheService.isCached(getCurrentFile())) {
        addMenuItem(menu, 19,
            R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Handles the ids from onCreateContextMenu; unknown ids go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    switch (aItem.getItemId()) {
      // Play uses the preferred mode, while 14 forces STREAM regardless of that preference.
      case 15:  // Play
        startPlayback(playerMode);

        Podcast36539_Episode.this.getString(R.string.Podcast36539_activity_title);
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36539");
        return true;

      case 14:  // Stream
        startPlayback(PlayerMode.STREAM);

        Podcast36539_Episode.this.getString(R.string.Podcast36539_activity_title);
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36539");
        return true;

      case 16:  // Pause
        // Checked again because the state may have changed since the menu was built.
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        return true;

      case 17:  // Stop
        if (isPlaylistActive()) {
          Intent stopIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;

      // Same steps as the Rewind options item.
      case 18: {  // Rewind
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem item1 = playlist.getCurrentItem();
            if (item1 != null) {
              cacheService.setProgress(item1.uri, 0);
            }
          }
          SeekBar seekBar = getSeekBar();
          if (seekBar != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }

      case 12:  // Download
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentFile(), false);
        } else {
          Intent songIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          songIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
          songIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
          startService(songIntent);
        }
        return true;

      // Builds a PendingIntent that reopens this playlist at the shown track, passing a fresh
      // RequestCodes.next() value as notificationId, and hands it to the download so playback can
      // start when it finishes.
      case 11: {  // Download and play
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(currentTrack);
          if (item1 != null) {
            int notificationId = RequestCodes.next();
            PendingIntent autoplayIntent =
                Podcast36539.buildPendingIntent(this, playlist, currentTrack,
                    item1.title, notificationId);
            if (cacheService != null) {
              // The bound service receives the intent directly; when unbound, it travels in the
              // DOWNLOAD intent with AUTOPLAY true.
              cacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
            } else {
              Intent songIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              songIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
              songIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
              songIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(songIntent);
            }

            getString(R.string.Podcast36539_activity_title);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast36539");
          }
        }
        return true;
      }

      case 13: {  // Cancel download
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }
        return true;
      }

      case 19: {  // Delete
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentFile());
        } else {
          Intent songIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          songIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
          startService(songIntent);
        }
        return true;
      }
    }

    return super.onContextItemSelected(aItem);
  }

  @Override
  protected final boolean isHomeEnabled() {
    return true;
  }

  @Override
  public final String[] getActivityClasses() {
    // Class list read from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "Podcast Episode";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Podcast36539_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    // Content layout; it holds the music_controls stub that onCreate inflates.
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onBackPressed() {
    // Finishes before the default back handling runs.
    finish();
    super.onBackPressed();
  }

  /**
   * Adds the item only if no item with that id exists yet, so an entry already in the menu is not
   * added twice.
   */
  private static void addMenuItem(ContextMenu contextMenu, int menuItemId, int title) {
    if (contextMenu.findItem(menuItemId) == null) {
      //noinspection unused
      MenuItem item = contextMenu.add(Menu.NONE, menuItemId, 0, title);
    }
  }

  /**
   * A background of -1 leaves the controls bar and header colors unchanged; any other value paints
   * both. The foreground color is then applied to icons and text.
   */
  @Override
  protected final void applyColors(int backgroundColor, int foregroundColor) {

    if (backgroundColor != -1) {
      headerColor = backgroundColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(headerColor);
      }
      LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeaderLayout != null) {
        episodeHeaderLayout.setBackgroundColor(headerColor);
      }
    }
    applyColors(foregroundColor);
  }

  private void applyColors(int color) {
    // With -1, the text color comes from the toolbar theme when that attribute resolves; if it
    // does not, the previous textColor is kept.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
        color = ThemeUtils.getTextColor(themedContext);
        textColor = color;
      }
    } else {
      textColor = color;
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      // SRC_IN replaces the icon's colors with textColor while keeping its shape, so both play and
      // pause take the text color.
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    // The time, status, total, track and date labels all share the same text color.
    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
  }
}
