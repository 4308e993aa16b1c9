/*
 * Plays the tracks of a shared Playlist in a MediaPlayer and keeps playing after the screens
 * close. Commands arrive as start intents or as direct calls from bound screens. A PLAY for a
 * playlist that is not held sends that playlist's load intent, then waits until a playlist manager
 * returns the playlist through onPlaylistLoaded or onPlaylistExpanded. Each state change passes
 * through setState, which copies the state into the playlist, broadcasts it and updates the
 * notification.
 */
package com.meltania.juz30quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that it shares with the screens, and goes on playing when they
 * are closed. It writes the current index and the playback state into that playlist, and tells
 * the screens what happens through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from the player's creation until onPrepared starts it. A PAUSE during
     * Preparing moves straight to Paused, and onPrepared then leaves the player unstarted.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PLAY = "com.meltania.juz30quran.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.meltania.juz30quran.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.meltania.juz30quran.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.meltania.juz30quran.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.meltania.juz30quran.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.meltania.juz30quran.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.meltania.juz30quran.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.meltania.juz30quran.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.meltania.juz30quran.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.meltania.juz30quran.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.meltania.juz30quran.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "com.meltania.juz30quran.extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.meltania.juz30quran.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.meltania.juz30quran.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.meltania.juz30quran.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.meltania.juz30quran.extra.SEEK_POSITION";
    public static final String EXTRA_FILE = "com.meltania.juz30quran.extra.FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.meltania.juz30quran.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.meltania.juz30quran.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The playing and the paused notification use one id, so each update replaces the previous
     * one.
     */
    private static final int NOTIFICATION_ID = 5;
    // the cache file that all screens select in AudioCacheService
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    // the running instance, for the playlist managers' calls; null when none runs
    private static volatile AudioService instance;

    // 0 for the audio screens, 2 for the podcast screens; sent with STATE_CHANGED
    public int playerType;
    // index in the playlist of the track loaded in the player, -1 for none
    public int currentTrackIndex = -1;
    /**
     * Within this class, the state changes only through setState.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * This is true from onPrepared until the next releasePlayer. Position, duration and seeking
     * are only valid on a prepared player.
     */
    private boolean prepared;
    /**
     * This is true when a remote track has no downloaded copy and plays from its URL.
     */
    private boolean streaming;
    /**
     * Chooses whether broadcastPosition also stores the position in the audio cache; setActive
     * sets it.
     */
    private boolean active;
    /**
     * Milliseconds to seek to in onPrepared. Both -1 and 0 mean the track starts from the
     * beginning.
     */
    private int pendingSeek = -1;
    private String nowPlayingText;

    // a PLAY for a playlist that is being loaded for it
    private String pendingPlaylistId;
    /**
     * pendingIndex and pendingSeekTo only mean something while pendingPlaylistId is non-null.
     */
    private int pendingIndex;
    private int pendingSeekTo;

    private AudioManager audioManager;
    /**
     * Set by a transient focus loss that interrupted playing or preparing, so that AUDIOFOCUS_GAIN
     * can resume.
     */
    private boolean resumeOnFocusGain;
    /**
     * unregisterReceiver throws for a receiver that is not registered, so registration is tracked
     * here.
     */
    private boolean noisyReceiverRegistered;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    // the headphones were pulled
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pause() does nothing unless the player is playing or preparing.
            pause();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The instance is published last, after the managers are set, so a runnable queued by
        // post() cannot reach a half-built service.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) play(intent);
        else if (ACTION_PAUSE.equals(action)) pause();
        else if (ACTION_STOP.equals(action)) stop();
        else if (ACTION_PREVIOUS.equals(action)) previous();
        else if (ACTION_NEXT.equals(action)) next();
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    // The bind intent may be START or the PLAY just sent with startService: it is not acted on.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a screen binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so that a runnable already queued by post() finds no service and does
        // nothing.
        instance = null;
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        unregisterNoisyReceiver();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist file is loaded.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        post(loaded, false);
    }

    /**
     * Called by the playlist managers with the expanded playlist, the list the screens index.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        post(expanded, true);
    }

    private static void post(final Playlist playlist, final boolean expanded) {
        // Managers call from worker threads. Posting to the main looper runs adoptPendingPlaylist
        // on the same thread as onStartCommand.
        if (instance == null || playlist == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read again here because the service may have been destroyed between
                // posting and running.
                AudioService service = instance;
                if (service != null) service.adoptPendingPlaylist(playlist, expanded);
            }
        });
    }

    // plays the pending track once the playlist it waits for has come
    private void adoptPendingPlaylist(Playlist loaded, boolean expanded) {
        // A playlist that no PLAY waits for, or a different playlist, is ignored and the pending
        // request stays.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) return;
        // An expanded list that lacks the index leaves the request pending. For example, index 7
        // of a five-item list waits for a later call. A loaded, unexpanded list is adopted without
        // this check, so play() reports an error if the index is invalid.
        if (expanded && !loaded.isValidIndex(pendingIndex)) return;
        // The request is cleared before play, so a failing play leaves no stale request for a
        // later playlist to replay.
        pendingPlaylistId = null;
        setPlaylist(loaded);
        play(pendingIndex, pendingSeekTo);
    }

    private void play(Intent intent) {
        // playerType changes only when the PLAYER_TYPE extra is present; otherwise the earlier
        // value stays.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without PLAYLIST_ID, or one for the held playlist, skips loading and plays at
        // once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist is not held yet: have its manager load it, then play (adoptPendingPlaylist).
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) setNowPlayingText(title);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeekTo = seekTo;
                try {
                    // On success the method returns, and playback waits for adoptPendingPlaylist.
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A canceled load intent clears the request and falls through to the error, as
                    // does a missing load intent.
                    pendingPlaylistId = null;
                }
            }
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        play(index, seekTo);
    }

    private void play(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The same index holding the same uri means the track is already loaded: it is only sought
        // and resumed, not rebuilt. The uri check catches a refreshed playlist whose index now
        // holds another track.
        if (index == currentTrackIndex && player != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // the loaded track: Play resumes it when paused
            if (seekTo >= 0) seekTo(seekTo);
            if (playbackState == PlaybackState.Paused) {
                // A Paused track that is not yet prepared returns to Preparing, so that onPrepared
                // starts it.
                if (prepared) start();
                else setState(PlaybackState.Preparing);
            }
            return;
        }
        playTrack(index, seekTo);
    }

    private void playTrack(int index, int seekTo) {
        // The old player is released first, so two players never play at once, and prepared and
        // streaming are reset.
        releasePlayer();
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        // An item with no title shows its uri instead.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running with the screen off while the player plays.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing is set before prepareAsync, so a PAUSE that arrives during preparation is
        // recorded and honored by onPrepared.
        setState(PlaybackState.Preparing);
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad asset, path or URL stops playback and reports the failure with the now-playing
            // text.
            fail(getString(R.string.unable_to_play, getNowPlayingText()));
        }
    }

    // assets under the playlist's folder, local files, downloaded copies from the cache, or the URL
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Assets open from the playlist's folder; a null or empty folder means the asset root.
            // For example, folder "juz" and uri "a.mp3" open "juz/a.mp3".
            AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0
                    ? item.uri : folder + "/" + item.uri);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The player no longer needs the descriptor once setDataSource has returned, so it is
            // closed here.
            afd.close();
        } else if (item.isLocalFile()) {
            player.setDataSource(item.uri);
        } else {
            // A remote track plays its downloaded copy when the audio cache has one; otherwise it
            // streams from the URL.
            String path = getCachedFile(item.uri);
            streaming = path == null;
            player.setDataSource(streaming ? item.uri : path);
        }
    }

    // the downloaded copy of a URL in the audio cache, or null
    static String getCachedFile(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE);
        // Returns a path only if the cache is loaded, flags the URL as cached and names a file
        // that still exists; any miss gives null.
        if (cache == null || !cache.isCached(url)) return null;
        String path = cache.getFilePath(url);
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive positions are sought, and live streams never seek.
        if (pendingSeek > 0 && !currentItem.isLiveStream()) mp.seekTo(pendingSeek);
        pendingSeek = -1;
        // A PAUSE that came while preparing keeps it paused.
        if (playbackState == PlaybackState.Preparing) start();
    }

    private void start() {
        // Without audio focus, the track stays Paused instead of playing over another app.
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            setState(PlaybackState.Paused);
            return;
        }
        player.start();
        // Registered once and kept across pauses, until stop or fail unregisters it.
        if (!noisyReceiverRegistered) {
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReceiverRegistered = true;
        }
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Broadcasting on pause lets the screens, and the audio cache when active, record
            // where playback stopped.
            broadcastPosition();
        } else if (playbackState == PlaybackState.Preparing) {
            // There is nothing to pause yet; the Paused state alone makes onPrepared skip start.
            setState(PlaybackState.Paused);
        }
    }

    // The playlist and currentTrackIndex stay, for the screens' menus.
    private void stop() {
        // Dropping the pending request stops a playlist that arrives later from starting playback
        // after Stop.
        pendingPlaylistId = null;
        // The position is read before releasePlayer; after it, getPosition would return -1.
        if (player != null) broadcastPosition();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        unregisterNoisyReceiver();
        setState(PlaybackState.Stopped);
        // A service that screens are still bound to keeps running after stopSelf until they
        // unbind.
        stopSelf();
    }

    private void previous() {
        if (playlist != null && playlist.size() > 0) playTrack(playlist.previous(), -1);
    }

    private void next() {
        if (playlist != null && playlist.size() > 0) playTrack(playlist.advance(Playlist.AdvanceReason.MANUAL), -1);
    }

    // The next track follows by the playlist's repeat and shuffle modes; none stops playback.
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = currentTrackIndex;
        if (playlist != null && playlist.isValidIndex(index)) {
            // Advancing starts from the finished track, whatever the playlist's current index was
            // set to meanwhile.
            playlist.setCurrentIndex(index);
            int next = playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
            if (playlist.isValidIndex(next)) {
                playTrack(next, -1);
                return;
            }
            // With no next track, the playlist's index is set back to the finished track, since
            // advance may have moved it.
            playlist.setCurrentIndex(index);
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play, getNowPlayingText()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores full volume after ducking.
                if (player != null) player.setVolume(1f, 1f);
                // play() finds the loaded track at currentTrackIndex and resumes it rather than
                // restarting.
                if (resumeOnFocusGain && playbackState == PlaybackState.Paused) play(currentTrackIndex, -1);
                resumeOnFocusGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lowers the volume to 20% while another app briefly holds focus.
                if (player != null) player.setVolume(0.2f, 0.2f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Read before pause() changes the state.
                resumeOnFocusGain = playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // After a permanent loss, a later gain does not resume playback.
                resumeOnFocusGain = false;
                pause();
                break;
        }
    }

    // playback stopped on an error
    private void fail(String message) {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        unregisterNoisyReceiver();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
        prepared = false;
        streaming = false;
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiverRegistered) unregisterReceiver(noisyReceiver);
        noisyReceiverRegistered = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        // Copying the state into the playlist lets screens that read the shared playlist see it.
        if (playlist != null) playlist.state = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem is never null, so before any track this extra carries the shared empty
        // item.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    // Sent on pause, stop and seeks. With the podcast screens the position is also kept in the
    // audio cache, so a track played with no screen open resumes where it was left.
    private void broadcastPosition() {
        int position = getPosition();
        String uri = getCurrentItem().uri;
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE);
        // The position is stored only when the service is active and the cache is loaded, the
        // player is prepared (position >= 0) and the uri is known.
        if (active && cache != null && position >= 0 && uri != null) cache.setProgress(uri, position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, uri);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    // In the foreground while preparing or playing; a paused track keeps its notification.
    private void updateNotification() {
        // Stopped removes both the foreground state and the notification.
        if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(playbackState == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentIntent(createOwnerIntent())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        if (playbackState == PlaybackState.Paused) {
            // Paused leaves the foreground but keeps the notification shown, and notify updates it
            // with the pause icon.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    // opens the screen that owns the playlist, or the dashboard
    private PendingIntent createOwnerIntent() {
        // Dashboard is the target when the playlist names no owning screen or its class cannot be
        // loaded.
        Intent intent = new Intent(this, Dashboard.class);
        if (playlist != null && playlist.activityClassName != null) {
            try {
                intent = new Intent(this, Class.forName(playlist.activityClassName));
            } catch (ClassNotFoundException e) {
                // the dashboard then
            }
        }
        intent.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from Android M, and Android 12 and later require each
        // PendingIntent to declare its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, and each update
        // replaces its extras.
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Stores the playlist: playback goes on. A new copy of the held playlist (a refresh) gets the
    // loaded track's place in it, found by item and else by URL, as the service's and its own index.
    public void setPlaylist(Playlist playlist) {
        // A refresh keeps the current track. For example, a track loaded at index 3 that sits at 5
        // in the new copy sets both currentTrackIndex and the playlist's index to 5. If the track
        // is gone, the old index stays.
        if (playlist != null && playlist.isSameAs(this.playlist) && currentItem != null) {
            int index = playlist.indexOf(currentItem);
            // The uri is the fallback when indexOf finds no match for the item itself.
            if (index == -1) index = playlist.indexOf(currentItem.uri);
            if (index != -1) playlist.setCurrentIndex(currentTrackIndex = index);
        }
        this.playlist = playlist;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    // a track is loaded and prepared, so its position and duration are known
    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingLocal() {
        // An asset, a local file or a downloaded copy that is prepared.
        return isPrepared() && !streaming;
    }

    // milliseconds, -1 when nothing is prepared
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    // milliseconds, -1 when unknown
    public int getDuration() {
        if (!isPrepared() || currentItem.isLiveStream()) return -1;
        int duration = player.getDuration();
        // A length of 0 or less counts as unknown and becomes -1.
        return duration > 0 ? duration : -1;
    }

    // applied once prepared when the track is still being prepared; live streams do not seek
    public void seekTo(int millis) {
        if (currentItem != null && currentItem.isLiveStream()) return;
        if (isPrepared()) player.seekTo(millis);
        else pendingSeek = millis;
    }

    // never null
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the mode is not stored.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    // true from the podcast screens (positions are kept in the audio cache), false from the audio screens
    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
