/*
 * Shows one podcast playlist in a RecyclerView and drives playback, downloads and track info for
 * it. The playlist comes from Podcast36544_PlaylistManager: it is loaded from a saved JSON file or
 * rebuilt from resource arrays, and the results arrive as local broadcasts. Between onStart and
 * onStop the activity binds to AudioService for playback and to AudioCacheService for downloads,
 * and registers four broadcast receivers. The playlist field is shared by the adapter, both
 * services and the context menu handlers. CacheSyncTask keeps each row's cache state in step with
 * files on disk and with the player. Ringtone requests pass through a write-settings check, then a
 * storage-permission check, before SetRingtoneService is started.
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

/**
 * Playlist screen that implements the adapter callbacks itself, so PlaylistAdapter2 is built with
 * this activity as its listener, theme listener and class provider. Item positions from the
 * adapter are also playlist indexes, and they are used as context menu item ids.
 */
public class Podcast36544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter2.ThemeChangeListener,
		PlaylistAdapter2.ActivityClassProvider {
	/**
	 * Request codes for requestPermissions. onRequestPermissionsResult switches on the same
	 * values, and checkStoragePermission maps them to ringtone types 1, 2 and 4 for setRingtone.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It differs
	 * from the storage codes 1 to 3, so both kinds of result can share one handler.
	 */
	private static final int WRITE_PERMISSION_REQUEST = 50;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group, and the item id carries
	 * the playlist position of the row whose menu was opened.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Receives AudioService broadcasts while the activity is started, since onStart registers it
	 * and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service holds a different playlist, so another
			// list's playback does not change these rows or the seek bar.
			if (!isPlayingThisPlaylist()) return;
			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
				intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				// A state change can move the play, pause or stop marker between rows, so every
				// row is rebound.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while no seek bar is attached; onStop sets the
				// field to null.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text is not shown in this list.
			} else if (!"com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action) && "com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				if (error != null) {
					// setTrackTitleText also stores the message in statusText, so the error text
					// is saved and shown again after the activity is recreated.
					setTrackTitleText(error);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player.
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {}

		/**
		 * Runs off the main thread. With the audio service bound it reconciles both the download
		 * markers and the playback states; without it only the download markers are checked.
		 * Returns true when any cache entry was changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// A local copy, so the loop keeps one reference even if onStop sets the field to null
			// during the run.
			final AudioCacheService audioCacheService = Podcast36544.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// When external storage is unavailable, every flagged entry loses its flag and
				// every DOWNLOADED entry is reset to NONE, even if the file is still listed.
				boolean cacheAllowed = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, currentItem is the empty item rather
					// than null, so isSameAs can be called on every row without a null check.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// isCancelled is checked on each pass, so a sync cancelled by startCacheSync
					// or onStop stops after at most one more item.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (audioCacheService.isSaved(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// A flagged entry keeps its flag only while storage is allowed and its
							// file is on disk. Otherwise the flag is cleared and the change is
							// reported.
							if (cacheItem.flagged) {
								if (!(cacheAllowed && cachedFileExists(audioCacheService, cacheItem.fileName))) {
									audioCacheService.setFlagged(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && cachedFileExists(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setFlagged(uri, true);
								}
								else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// When auto download is on, queued remote items start downloading
							// here. Live streams are skipped because they have no file to fetch.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.downloadFile(item.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
								audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item takes its state from the live player: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped player leaves the
						// entry unchanged.
						if (samePlaylist && isCurrent) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused()) {
								audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, playback states are left as they are and only
					// the flagged and DOWNLOADED markers are checked, using the same rules as
					// above.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (!audioCacheService.isSaved(uri)) {
							continue;
						}

						CacheItem cacheItem = audioCacheService.getItem(uri);
						if (cacheItem.flagged) {
							if (cacheAllowed && cachedFileExists(audioCacheService, cacheItem.fileName)) {
								continue;
							}
							audioCacheService.setFlagged(uri, false);
						}
						else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheAllowed && cachedFileExists(audioCacheService, cacheItem.fileName)) {
								audioCacheService.setFlagged(uri, true);
							}
							else {
								audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
						}
						// Reached only when a flag was cleared, a flag was set or a state was
						// reset, because every no-change case continues earlier.
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The adapter is notified only when the sync finished without being cancelled and
			// changed something, which avoids rebinding every row on each start.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results: loaded, not loaded, expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();
			if ("com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, since isSameAs must
				// compare against the old list. The service only gets the new list if it has none
				// or already holds this one, so a different playlist that is playing is not
				// displaced.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Repeat is reset to OFF and shuffle is taken from getPlaybackOrder on every load,
				// replacing whatever modes the saved file held.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast36544_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Run before setupAdapter, so the index and playback state copied from the
					// service are in place when the rows bind and when setupAdapter decides
					// whether to auto play.
					syncWithServicePlaylist(playlist);
					setupAdapter();
					// Writes the loaded list back through the manager, with the modes just set.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so onPrepareOptionsMenu recomputes whether the
					// go-to-current-track item is visible.
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from the resource
				// arrays; expandPlaylist also shows the refresh spinner.
				expandPlaylist();
				return;
			}
			if ("com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, except that nothing is saved here: expandPlaylist
				// asks the manager to save after expanding.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaybackOrder();
				Playlist expandedPlaylist = Podcast36544_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Runs even when no playlist was produced, so the spinner never stays up after an
				// expand.
				hideRefreshProgress();
				return;
			}
			if (!"com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status text that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						// Only an expand error stops the spinner; other error statuses leave the
						// screen as it is.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Shared by every instance of this activity; when false, onCreateItemContextMenu adds neither
	 * download entry.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Used by shouldShowAds with the key "none".
	 */
	private static AndromoActivity.AdGate adConfig = new AndromoActivity.AdGate();

	/**
	 * Last non-negative position passed to applyColors.
	 */
	private int lastSelectedIndex;
	/**
	 * When true, track 0 starts once both the playlist and the audio service are ready. onCreate
	 * sets it to false, and setupAdapter or the service connection clears it after use.
	 */
	private boolean autoPlayPending;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity.
	 * showTrackInfo and the dialog code use it to run dialog work there.
	 */
	private final Handler handler;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Toggles the visibility of the current-time text on each tick.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Refreshes the seek bar and time text, then posts itself again each second while the service
	 * is playing.
	 */
	private Runnable progressUpdater;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (dialog 2), kept in fields so onSaveInstanceState can
	 * store them and onPrepareDialog can redraw them after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (dialog 3) is fetching. It is saved under
	 * GettingTrackInfo so a recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Background task fetching track info. It is cancelled when dialog 3 is cancelled or the
	 * activity is destroyed, and cleared when showTrackInfo runs.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri compared by differsFromLastHtml. A live stream whose uri equals it gets an empty info
	 * dialog without a fetch. Restored from and saved to the bundle key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays can be expanded by the playlist manager. This decides
	 * whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, or null while the menu has not been built or the refresh item was
	 * removed. When it is null, showRefreshProgress defers the spinner through progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. It is set only when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is visible. It is cleared by the dialog's OK button and by cancelling
	 * the dialog.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Passed to AppUtils.getActivityName when share text has to fall back to the app title.
	 */
	int currentIndex = -1;

	/**
	 * Permission request code and track index held across the rationale dialog, the system prompt
	 * and the settings screen. -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private TrackInfoLoader pendingSource;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Last text passed to setTrackTitleText, saved under StatusText and shown again in onCreate.
	 */
	private String statusText;
	private PlayerMode playerMode;
	/**
	 * A single Toast reused by setRepeatMode, so repeated taps replace the message instead of
	 * queueing new ones.
	 */
	private Toast toast;
	private int unsetPositionA;
	private int unsetPositionB;
	private boolean audioCacheStarted;
	/**
	 * serviceBound follows the connection callbacks and serviceBindRequested marks a bind in
	 * flight. Together they keep onStart and playTrack from binding twice, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareIconEnabled;
	private boolean titleVisible;
	private int displayRotation;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It takes priority over
	 * autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack;

	/**
	 * Builds the two service connections and the two runnables. All of them are inner objects that
	 * read and write this activity's fields.
	 */
	public Podcast36544() {
		super();
		playerMode = PlayerMode.STREAM;
		toast = null;
		unsetPositionA = -536870913;
		unsetPositionB = -536870913;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareIconEnabled = true;
		titleVisible = false;
		this.handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder wraps the service behind serviceRef. A null result leaves
				// audioService null, and the test below then skips the playlist work.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one takes this activity's list.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds the same list, this activity adopts the
						// service's instance, so both share one current index and state. A
						// different non-empty list in the service is left alone.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}

					// Cache states can now be compared with the player, so a sync is started.
					startCacheSync();

					// An explicit track from the launch intent wins over the generic request to
					// play track 0.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}

				supportInvalidateOptionsMenu();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last value until onDestroy sets
				// it to null.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				audioCacheBound = true;
				// Selects the shared cache file, then merges this screen's own cache file into it.
				// onStart repeats both calls when the service is already bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast36544_cache.dat");
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					audioService.setActive(true);
				}

				// The adapter is null until the first playlist has been set up, so the cache
				// source is attached later by setupAdapter in that case.
				PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheSource(audioCacheService);
				}

				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				audioCacheBound = false;
				// The adapter loses its cache source and pendingSource is cleared, so neither
				// keeps the disconnected service.
				pendingSource = null;
				PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheSource((TrackInfoLoader) null);
				}
			}
		};

		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					// The view takes the current flag and the flag is flipped afterwards, so
					// successive ticks alternate between visible and invisible.
					currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		});

		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 still goes to the seek bar, which clamps it to 0, while the
					// time text is set to 0:00 directly.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// The runnable reschedules itself only while playing, so the loop ends on its
					// own once playback pauses or stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * The intent carries only the file name; the playlist itself reaches the manager through its
	 * static current-playlist slot, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36544.PlaylistManager.action.SAVE", null, this, Podcast36544_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36544_playlist.json");
		Podcast36544_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * PendingIntents are matched on request code and intent, not on extras, so callers pass a
	 * fresh code from RequestCodes.next() to keep a different track index from reusing an older
	 * intent.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Besides the track and playlist id, the intent carries a PendingIntent that loads the saved
	 * playlist file, so the service can obtain the list on its own.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", Podcast36544_PlaylistManager.getActionPrefix());
		// The title extra is added only when non-empty.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.meltania.juz30quran.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast36544_PlaylistManager.createLoadIntent(context, "Podcast36544_playlist.json");
		intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text wrapped in listening_to. The title is followed by artist, album and
	 * date in parentheses when any of them is present, then the uri. For example, title T, artist
	 * A, album B, uri u gives "T (A, B) u", and title T, date only, uri u gives "T (formatted
	 * date) u".
	 */
	private String getNowPlayingText(AudioItem item) {
		String txt = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String date = item.date;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasDate = false;
				if (itemArtist != null && itemArtist.length() > 0) {
					hasArtist = true;
				}

				if (itemAlbum != null && itemAlbum.length() > 0) {
					hasAlbum = true;
				}

				if (date != null && date.length() > 0) {
					hasDate = true;
				}

				// The branches handle artist first, then album, and use comma separators only
				// after the first detail, so no leading comma appears.
				if (hasArtist || hasAlbum || hasDate) {
					String details = itemTitle + " (";
					if (hasArtist) {
						details += itemArtist;
						if (hasAlbum) {
							details += ", " + itemAlbum;
						}

						if (hasDate) {
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (!hasAlbum) {
						if (hasDate) {
							details += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else {
						details += itemAlbum;
						if (hasDate) {
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}

					itemTitle = details + ")";
				}

				txt = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
			}
			else {
				// Without a title, the text is the uri alone.
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					txt = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, new Object[] { txt });
	}

	/**
	 * The manager applies maxAgeMillis to the saved file. onCreate and onRestart pass 86400000,
	 * which is 24 hours in milliseconds, and onCreate passes 0 when track info state is being
	 * restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36544.PlaylistManager.action.LOAD", null, this, Podcast36544_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36544_playlist.json");
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields and swaps the progress dialog for the info dialog. The work is
	 * posted to the handler, and the pending task and item are cleared first, so a late cancel of
	 * dialog 3 does nothing.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, so they
					// never stack.
					removeDialog(3);
					// StreamInfo.empty() is compared by identity and marks info without stream
					// metadata. In that case only the item's title and description are shown.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (streamInfo.getStreamTitle().length() > 0) {
							// The stream title goes below the item title after a blank line.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						String status;
						// Any non-zero online value counts as online.
						if (streamInfo.online != 0) {
							status = getString(R.string.metadata_status_online);
						}
						else {
							status = getString(R.string.metadata_status_offline);
						}

						String currentListeners = getString(R.string.metadata_current_listeners, new Object[]{
								streamInfo.currentListeners, streamInfo.uniqueListeners});
						String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{
								streamInfo.peakListeners});
						String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{
								streamInfo.maxListeners});
						String bitrate = getString(R.string.metadata_bitrate, new Object[]{
								streamInfo.bitrate});
						// Five lines: status, current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top; saved state restores other offsets.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service, then the playlist, then stores its enum name under
	 * REPEAT_MODE in a shared preferences file. commit writes synchronously. A null or empty
	 * message shows no toast, which the options menu relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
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
	 * Both buttons use the same listener, which tells them apart by which: -1 is BUTTON_POSITIVE
	 * and -2 is BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False when no service is given or the name is null or empty. Otherwise the answer
	 * depends on the file being on disk.
	 */
	private boolean cachedFileExists(AudioCacheService service, String fileName) {
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
	 * null and uri u the result is true; with a null uri it is false.
	 */
	private boolean differsFromLastHtml(String uri) {
		boolean differs;
		if (uri != null && !uri.equals(lastBadHtml)) {
			differs = true;
		}
		else {
			differs = false;
		}

		return differs;
	}

	/**
	 * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, with or without a
	 * rationale dialog first, or acts at once when the permission is already held. After a prompt,
	 * onRequestPermissionsResult finishes the job.
	 */
	private void checkStoragePermission(int code, final int track) {
		pendingPermissionRequest = code;
		pendingPermissionTrack = track;
		// 0 is PERMISSION_GRANTED, so this branch runs only while the permission is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
							case -1: {
								// The positive button uses the stored request code, so the result
								// comes back under the same ringtone kind.
								ActivityCompat.requestPermissions(Podcast36544.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
			}
			return;
		}

		// Codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values getRingtoneTypeName
		// accepts.
		switch(code) {
			case 1: {
				setRingtone(track, 1);
				break;
			}
			case 2: {
				setRingtone(track, 2);
				break;
			}
			case 3: {
				setRingtone(track, 4);
				break;
			}
		}

		// Cleared only on the granted path; the prompt paths keep the pending values until the
		// result or a dialog clears them.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Hands a new playlist to the service. When the service holds the same list under another
	 * instance, the new list first takes over the service's current track and playback state. When
	 * the service plays a different list, nothing is changed.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list equals the current field, the index step is skipped and
				// only the playback state is copied.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// A different list in the service is left playing: the method returns before
					// setPlaylist.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept only while it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by uri. For example, if index 3 no longer matches because the
					// item moved to 5 after a refresh, indexOf yields 5.
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePlaylistIndex = newPlaylist.indexOf(currentItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							servicePlaylistIndex = -1;
						}
					}

					// An index of -1 or one outside the new list leaves the new list's own index
					// unchanged.
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				newPlaylist.state = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for saved state and looks the view up lazily; playTrack and onStop null the
	 * cached view so the next call finds it again.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * AsyncTask instances run only once, so every call cancels the previous task and creates a new
	 * one. syncTask holds the newest one for onStop to cancel.
	 */
	private void startCacheSync() {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		if (syncTask != null) {
			syncTask.execute(new Void[0]);
		}
	}

	/**
	 * Records the request and, on OK, opens the system screen that grants WRITE_SETTINGS to this
	 * package. onActivityResult continues with the storage check under WRITE_PERMISSION_REQUEST.
	 */
	private void requestWriteSettings(int code, final int track) {
		pendingPermissionRequest = code;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
					case -1: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.meltania.juz30quran"));
						startActivityForResult(intent, WRITE_PERMISSION_REQUEST);
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Sets the index on the playlist, then starts the service's play action for that track.
	 * Playback starts at the cached progress when one is stored. Nothing starts while the adapter,
	 * the item or the service is missing, though the playlist index has already moved.
	 */
	private void playTrack(int index) {
		PlaylistAdapter2 adapter;
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
			// A non-negative stored progress is passed as SEEK_TO, so a partly played episode
			// resumes where it stopped.
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", progress);
				}
			}

			startService(intent);
			trackTitleView = null;
			// Binds with the play intent when no connection exists yet; onServiceConnected then
			// takes the playlist and handles any pending auto play.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in this order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for type 1 a voice-capable device. Each failure shows its own toast before
	 * SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		AudioItem item = null;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
						return;
					}

					// Type 1 is a ringtone, which is refused on a device without telephony.
					if (!isVoiceCapable() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = this.getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts 1, 2 and 4, the values of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM, and throws IllegalArgumentException for anything else.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			case 1: {
				return this.getString(R.string.ringtone);
			}
			case 2: {
				return this.getString(R.string.notification_sound);
			}
			case 4: {
				return this.getString(R.string.alarm_sound);
			}
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's static slot with an empty playlist carrying the id, modes and episode
	 * activity name. The intent passes the four parallel resource arrays the manager fills it
	 * from. The manager saves afterwards and reports PLAYLIST_EXPANDED, which the playlist
	 * receiver handles.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36544_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Podcast36544/podcast_playlist_34";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.meltania.juz30quran.Podcast36544_Episode";
		Podcast36544_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36544_track_files);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36544_track_titles);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36544_track_descriptions);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36544_track_types);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36544_playlist.json");
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays up until hideRefreshProgress runs on EXPANDED, on an expand error or
		// in onStop.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist and cache source. It then
	 * restores the scroll position and runs any pending auto play.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36544));
		}
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		restoreScrollState();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on another list. For example, paused on this same list gives no auto play, and
				// the request is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending request the method returns here and autoPlayPending stays as
				// it is.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns SEQUENTIAL on every call, because mode is set just before the null test. The
	 * branches below would choose the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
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
	 * Scrolls to the row index stored by saveScrollState in this activity's private preferences,
	 * or to row 0 when none is stored.
	 */
	private void restoreScrollState() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's state name and current index.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * True only when the service is bound and its list is the same as this one. The receiver and
	 * the prev and next buttons rely on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS needs a runtime grant only from API 23; earlier versions report true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isVoiceCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A phone type of 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as voice
		// capable.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is Environment.MEDIA_MOUNTED; any other state blocks setting a ringtone.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the spinner in the refresh item when it exists. Otherwise it records the request so
	 * onCreateOptionsMenu can show it once the item is built.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}
		progressWhenReady = false;
	}

	@Override
	protected final void applyColors(int position, int offset) {
		// -1 leaves the last selection unchanged.
		if (position != -1) {
			lastSelectedIndex = position;
		}
	}

	/**
	 * Builds the row menu. A remote item that is not cached and not a local file gets download,
	 * cancel, stream and transport entries based on its cache state. Any other item gets play,
	 * transport and delete entries based on the playlist's state. Share is added last when
	 * enabled.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			boolean isCurrentTrack = true;
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
				if (downloadMenuEnabled) {
					CacheItem.CacheState downloadState;
					// Download is offered only when the item is not QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING; download-and-play is further held back while it is
					// STREAMING.
					boolean canDownload = audioCacheService != null
							&& (downloadState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
							&& downloadState != CacheItem.CacheState.DOWNLOADING
							&& downloadState != CacheItem.CacheState.DOWNLOADED
							&& downloadState != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}

				if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CONTEXT_MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState streamState;
				// Stream is offered unless the item is already STREAMING, DOWNLOADING, DOWNLOADED
				// or PLAYING.
				boolean canStream = audioCacheService != null
						&& (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING;
				if (canStream) {
					menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// The row is the current track only when the service holds this list and the row
				// is its current index. With no service, isCurrentTrack becomes false, so the
				// later audioService calls are short-circuited.
				if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
					isCurrentTrack = false;
				}

				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					// Rewind appears only once playback has moved past 0; for other rows the
					// cached progress decides it.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
					isCurrentTrack = false;
				}

				// Cached and local items use the playlist's recorded state, which
				// syncWithServicePlaylist copies from the service.
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this row is the current track and is already playing.
				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					// Stop is offered for the current track in any state but Stopped.
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}

				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share does not depend on the cache service, so it appears even before that service
		// connects.
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected final boolean isHomeEnabled() {
		return false;
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// CLEAR_TOP reuses an episode screen already in the back stack. The playlist reaches it
		// through the manager's static slot, and the intent is started by DeferredIntentStarter
		// after AdManager shows an interstitial.
		Intent intent = new Intent(this, Podcast36544_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast36544_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Podcast36544_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Uses the key "none" with the shared AdGate.
		return adConfig.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					this.checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play, pause and stop need a bound service. Prev and next
	 * drive the service when it plays this list, and otherwise only move the local index and
	 * redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, play starts from index 0.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getAnalyticsEvent();
					getString(R.string.Podcast36544_activity_title);
					Analytics.trackEvent("Podcast", "Play", "Podcast36544");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each new mode. A missing playlist counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Item ids are playlist positions and group ids select the action. An id of -1, or an unknown
	 * group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId) {
			default: {
				return super.onContextItemSelected(item);
			}

			case CONTEXT_MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(itemId);
					if (infoItem != null) {
						pendingAudioItem = infoItem;
						showDialog(3);
					}
				}
				return true;
			}

			// Each ringtone kind goes to the write-settings screen first when the grant is
			// missing, then to the storage-permission check. Nothing happens while the kind is
			// disabled.
			case CONTEXT_MENU_GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, itemId);
					} else {
						requestWriteSettings(STORAGE_PERMISSION_REQUEST_RINGTONE, itemId);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, itemId);
					}
					else {
						requestWriteSettings(STORAGE_PERMISSION_REQUEST_NOTIFICATION, itemId);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, itemId);
					}
					else {
						requestWriteSettings(STORAGE_PERMISSION_REQUEST_ALARM, itemId);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null) {
							// Shares the row's formatted text as plain text through the system
							// chooser flow of ACTION_SEND.
							String shareText = getNowPlayingText(shareItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, new Object[] {
										AppUtils.getActivityName(this, currentIndex)
								});
							}

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							intent = shareIntent;
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						// The PendingIntent plays the track once the download completes. A bound
						// cache service receives it directly; otherwise the same request is sent
						// as a DOWNLOAD intent that starts the service.
						PendingIntent autoPlayIntent = Podcast36544.createPlayPendingIntent(this, playlist, itemId, downloadItem.title, requestCode);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(downloadItem.uri, false, true, autoPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}

							getAnalyticsEvent();
							getString(R.string.Podcast36544_activity_title);
							Analytics.trackEvent("Podcast", "Play", "Podcast36544");
							return true;
						}

						// Reached only when no PendingIntent was created.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
						// Without a bound cache service, the download is requested through a start
						// intent instead of a direct call.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.downloadFile(downloadItem.uri, false);
						}
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_CANCEL: {
				if (playlist != null && audioCacheService != null) {
					AudioItem cancelItem = playlist.getItem(itemId);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				return true;
			}

			// Play and stream both go through playTrack; the service decides whether to stream or
			// use the cached file.
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_STREAM: {
				playTrack(itemId);
				getAnalyticsEvent();
				getString(R.string.Podcast36544_activity_title);
				Analytics.trackEvent("Podcast", "Play", "Podcast36544");
				return true;
			}

			case CONTEXT_MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the track the service is playing from this list;
					// any other row is ignored.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_STOP: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_REWIND: {
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					// For the current track the player seeks to 0 and the stored progress is
					// reset. For any other row only the stored progress is reset, so its next
					// playTrack starts from the beginning.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = true;
					}

					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deleting goes to the cache service directly or through a DELETE intent. Its DELETED
			// broadcast later shows a toast for items in this list.
			case CONTEXT_MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(itemId);
					if (deleteItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFile(deleteItem.uri);
						}
					}
				}
				return true;
			}
		}
	}

	/**
	 * Restores the track info and refresh state, reads AutoPlayTrack from the launch intent, then
	 * either starts a playlist load or builds the list at once. When the manager is already busy,
	 * the result arrives later through the playlist receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingTrackInfo;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Podcast36544_activity_title);
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			// A pending item means a track info fetch was running, so the list is loaded with max
			// age 0 below.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// When the manager is not already loading, an expandable list is loaded from its saved
		// file with the refresh item enabled. A non-expandable one is built straight from the
		// resource arrays and shown at once.
		if (!Podcast36544_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36544_track_types, R.array.Podcast36544_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Podcast36544/podcast_playlist_34";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast36544_track_files, R.array.Podcast36544_track_titles, R.array.Podcast36544_track_descriptions, R.array.Podcast36544_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				resourceBuilder.shuffleMode = this.getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.meltania.juz30quran.Podcast36544_Episode";
				this.playlist = resourceBuilder.build();
				this.setupAdapter();
			}
		}
		else {
			// On a fresh start during a load the flags are computed again; after recreation they
			// come from the bundle.
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36544_track_types, R.array.Podcast36544_track_files);
			}

			// An expand already running keeps its spinner visible across recreation.
			if (Podcast36544_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// Records the rotation at creation time.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info through an inflated view kept in trackInfoView for
	 * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel also cancels the
	 * fetch task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling does nothing once showTrackInfo has cleared pendingTask,
						// because that dialog is already being replaced.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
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
	 * Puts share in the action bar or removes it, and keeps the refresh item only when
	 * refreshNeeded is true. A spinner requested before the menu existed is shown here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareIconEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshProgress();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback does not reach a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Repeat items change the mode without a toast and report unhandled
	 * when no playlist is loaded. Shuffle items leave handled false and go to the superclass.
	 * Items that open a screen start it once, after the branches.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		int id = item.getItemId();
		if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		}
		else if (id != R.id.shuffle_mode_off) {

			if (id == R.id.repeat_mode_off) {
				if (playlist != null) {
					Playlist.RepeatMode mode2 = Playlist.RepeatMode.OFF;
					setRepeatMode(mode2, null);
					handled = true;
				}
				else {
					handled = false;
				}
			}
			else if (id == R.id.repeat_mode_all) {
				if (playlist != null) {
					Playlist.RepeatMode mode2 = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode2, null);
					handled = true;
				}
				else {
					handled = false;
				}
			}
			else if (id == R.id.repeat_mode_single) {
				if (playlist != null) {
					Playlist.RepeatMode mode2 = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode2, null);
					handled = true;
				}
				else {
					handled = false;
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			}
			else if (id == R.id.preferences) {
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;
			}
			else if (id == R.id.goto_current_track) {
				// A local copy of the field, so the checks and the static hand-off use the same
				// instance.
				Playlist playlist = this.playlist;
				int currentTrack = -1;
				boolean gotoCurrent = false;
				if (playlist != null && audioService != null) {
					gotoCurrent = playlist.isSameAs(audioService.getPlaylist());
					currentTrack = playlist.getCurrentIndex();
				}

				// Goes to the current track only when the service plays this list and has a
				// current index; otherwise it shows a toast.
				if (!gotoCurrent || currentTrack == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					intent = new Intent(this, Podcast36544_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast36544_PlaylistManager.setCurrentPlaylist(playlist);
				}
				handled = true;
			}
			else if (id == R.id.share) {
				String shareText = "";
				// With a prepared player, the share text is the service's now-playing text plus
				// the current uri. The no_track placeholder is skipped. Without a prepared player,
				// the playlist's current item is formatted instead.
				if (audioService != null && audioService.isPrepared()) {
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, new Object[] {
								currentTrack
						});
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem2 = playlist.getCurrentItem();
					shareText = getNowPlayingText(currentItem2);
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, new Object[] {
							AppUtils.getActivityName(this, currentIndex)
					});
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
			}
			else if (id == R.id.refresh) {
				// The scroll position is saved before expanding, so setupAdapter returns to the
				// same row when the expanded list arrives.
				saveScrollState();
				expandPlaylist();
				getAnalyticsEvent();
				getString(R.string.Podcast36544_activity_title);
				Analytics.trackEvent("Podcast", "Refresh", "Podcast36544");
				handled = true;
			}
		}

		if (intent != null) {
			startActivity(intent);
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on each pause, so restoreScrollState can return to this row after a reload.
		saveScrollState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each section and hides its heading, rule and text when the value is null
	 * or empty. For dialog 3, starts the fetch that matches the item type, or reports an error
	 * when no item is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				boolean artistPresent = false;
				if (trackInfoArtist != null) {
					if (trackInfoArtist.length() > 0) {
						artistPresent = true;
					}
				}

				if (artistPresent) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				boolean albumPresent = false;

				if (trackInfoAlbum != null) {
					if (trackInfoAlbum.length() > 0) {
						albumPresent = true;
					}

				}
				if (albumPresent) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				boolean yearPresent = false;
				if (trackInfoYear != null) {
					if(trackInfoYear.length() > 0) {
						yearPresent = true;
					}
				}

				if(yearPresent) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				boolean shoutcastPresent = false;

				if (trackInfoShoutcast != null) {
					if (trackInfoShoutcast.length() > 0) {
						shoutcastPresent = true;
					}
				}

				if (shoutcastPresent) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				boolean descriptionPresent = false;
				if (trackInfoDescription != null) {
					if (trackInfoDescription.length() > 0)  {
						descriptionPresent = true;
					}
				}

				if (descriptionPresent) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text is laid out; scrolling
							// earlier would clamp to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingAudioItem;
			if (item != null) {
				// Live streams are fetched only when differsFromLastHtml is true; otherwise the
				// dialog shows empty stream info at once.
				if (item.type.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						pendingAudioItem = item;
						LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Podcast36544ItemInfoCallback(this, item));
						pendingTask = liveTask;
						liveTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				this.pendingAudioItem = item;
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Podcast36544TrackInfoCallback(this, item));
					pendingTask = assetTask;
					try {
						String uriString = item.uri;
						String folder = playlist.folder;
						// Asset paths are relative to the playlist folder: folder audio and uri
						// t.mp3 give audio/t.mp3, and a null or empty folder leaves the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
						assetTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						this.pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
					}
					return;
				}

				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Podcast36544TrackInfoCallback(this, item));
				this.pendingTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// Without a pending item, the progress dialog is removed and an error toast is shown,
			// so it cannot stay open with nothing to wait for.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Podcast36544.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null) {
			boolean visible = false;
			// Visible only when the service plays this list and it has a current index, which are
			// the same conditions the go-to item checks when tapped.
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (sameList && currentTrack != -1) {
					visible = true;
				}
			}
			gotoMenuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

			case 1: {
				boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? true : false;
				if (granted) {
					this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? true : false;
				if (granted) {
					this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? true : false;
				if (granted) {
					this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react to a restart. An EXPANDED status expands again, and a SAVED
		// status reloads the file with a 24-hour max age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Podcast36544_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores everything onCreate reads back, using the same keys.
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the bundle key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the default play mode, binds the audio service with a START intent, and starts and
	 * binds the cache service. Each of the four receivers is registered only if onStop has cleared
	 * it, so a second onStart never registers one twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast36544_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.meltania.juz30quran.Podcast36544.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Saves an expandable list unless a save is running, cancels the sync, unbinds both services,
	 * detaches the adapter's cache source and unregisters every receiver. The flags and fields are
	 * reset so onStart starts from scratch.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast36544_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((TrackInfoLoader) null);
		}

		// Asks for the cache to be saved while audioCacheService is still set, before it is set to
		// null below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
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

		// Views cached for text updates are dropped; setTrackTitleText looks the title view up
		// again when next needed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Receives AudioCacheService broadcasts while started. It redraws rows on status changes,
	 * resyncs when a cache file has loaded, and shows toasts for deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOf(uri);
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// The deletion toast appears only for uris that belong to this list, since the
				// cache service is shared.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
					Toast.makeText(Podcast36544.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				// Either the shared cache file or this screen's own file can finish loading, and
				// both need a resync and a redraw.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36544_cache.dat"))) {
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action) && "com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast36544.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
