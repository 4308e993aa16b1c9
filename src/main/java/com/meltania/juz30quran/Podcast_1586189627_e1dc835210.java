/*
 * Shows a podcast's episode list in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService handles per-episode downloads and saved positions.
 * The playlist is either built directly from the track resource arrays or loaded, expanded and
 * saved by the playlist manager service. The manager's static current-playlist holder is the
 * hand-off point in both directions, and its results arrive as local broadcasts. onStart binds
 * both services and registers four local receivers, and onStop saves, unbinds and unregisters, so
 * the service fields are usable only between those calls and after each ServiceConnection fires.
 * The playlist, audioService and cacheService fields are shared by UI callbacks, receivers and
 * CacheSyncTask, which reconciles each episode's cache state with files on disk and the player.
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

public class Podcast_1586189627_e1dc835210
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter2.ActivityClassProvider, PlaylistAdapter2.ThemeChangeListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Static, so every instance of this screen shares it; it only decides whether
	 * onCreateItemContextMenu offers the two download entries for a remote, uncached episode.
	 */
	private static boolean cacheEnabled = true;

	/**
	 * One static ad gate shared by all instances; shouldShowAds asks it with the key "none" each
	 * time.
	 */
	private static AndromoActivity.AdGate appHelper = new AndromoActivity.AdGate();

	/**
	 * Intent extra read in onCreate; when it is absent the index stays -1, which means no track is
	 * started automatically.
	 */
	public static final String AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";

	/**
	 * Extra key that carries the chosen position to the episode screen; only the index travels in
	 * the intent, the playlist itself goes through the manager's static holder.
	 */
	static final String EPISODE_TRACK_INDEX = "TRACK_INDEX";

	/**
	 * The same file name is given to the manager for LOAD, SAVE and EXPAND and to
	 * createLoadIntent, so all of them read and write one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast_1586189627_e1dc835210_playlist.json";

	private static final String PLAYBACK_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids for the managed dialogs: showDialog with one of these reaches onCreateDialog once and
	 * onPrepareDialog on every show.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, answered in onActivityResult. The three
	 * codes below are both runtime-permission request codes and the values kept in
	 * ringtoneRequestType, so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Sound-type values sent to SetRingtoneService; getRingtoneTypeName accepts only these three
	 * and throws for anything else.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Context-menu group ids. Every entry is added with its group set to one of these and its item
	 * id set to the track index, so onContextItemSelected switches on the group and reads the
	 * index from the id.
	 */
	public static final int MENU_TYPE_RINGTONE = 1;
	public static final int MENU_TYPE_NOTIFICATION = 2;
	public static final int MENU_TYPE_ALARM = 3;
	public static final int MENU_TYPE_SHARE = 4;

	private static final int MENU_TYPE_INFO = 6;
	private static final int MENU_TYPE_CACHE_AND_PLAY = 11;
	private static final int MENU_TYPE_CACHE = 12;
	private static final int MENU_TYPE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_TYPE_STREAM = 14;
	private static final int MENU_TYPE_PLAY = 15;
	private static final int MENU_TYPE_PAUSE = 16;
	private static final int MENU_TYPE_STOP = 17;
	private static final int MENU_TYPE_REWIND = 18;
	private static final int MENU_TYPE_DELETE = 19;

	private int pendingTrackIndex;
	/**
	 * Last status message shown in the track title view; kept here so onSaveInstanceState can
	 * store it and onCreate can put it back.
	 */
	private String statusText;

	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; every use checks it for
	 * null because it is null until the connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound turns true only once the connection fires, while cacheServiceServiceBound
	 * turns true as soon as onStart asks to bind. onStart checks both so it never binds twice, and
	 * onStop unbinds if either is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceServiceBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The single running reconcile task; startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset and text of the track-info dialog. They are filled by showTrackInfo or a
	 * track-info listener, saved and restored with the instance state, and rendered in
	 * onPrepareDialog, where a null or empty field hides its heading, rule and text.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Episode whose details are being fetched; non-null only while a fetch is pending. It is saved
	 * as a parcelable, so a recreated activity counts itself as loading and onPrepareDialog
	 * restarts the fetch.
	 */
	AudioItem gettingTrackItem;

	/**
	 * Task fetching track details; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when a result is shown.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URL of the last live stream whose info request failed with error code -3 or -1;
	 * isDifferentFromLast returns false for it, so the next request for that stream shows the
	 * dialog without fetching. Being volatile, a write from any thread is seen by later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Decided in onCreate from the track types and files; when true the playlist goes through the
	 * manager service, and onRestart and onStop reload and save it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Remembers that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu shows it then. Saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether; it is set only for
	 * playlists the manager can expand.
	 */
	private boolean refreshWhenReady;
	/**
	 * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist on screen. It is replaced by the service's own instance when both are the same
	 * playlist, and by the manager's copy after each load or expand broadcast.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Looked up lazily by setStatusText; playTrack and onStop reset it to null so the next call
	 * finds the view again.
	 */
	private TextView trackTitleView;

	/**
	 * Passed to AppUtils.getActivityName when no track label can be built for a share message.
	 */
	protected int fallbackIndex = -1;

	/**
	 * Pending ringtone request carried across the permission dialogs and the settings screen; -1
	 * in either means none. Every path that ends a request resets both.
	 */
	private int ringtoneRequestType = -1;
	private int ringtoneRequestIndex = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * One reused toast, so quick repeated repeat-mode taps replace its text instead of stacking
	 * toasts.
	 */
	private Toast statusToast = null;

	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * audioServiceRequested turns true when bindService is called, before the connection arrives,
	 * so onStart and playTrack don't bind again and onStop still unbinds a pending binding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceRequested = false;

	/**
	 * While these three are false, the ringtone, notification and alarm cases in
	 * onContextItemSelected do nothing; shareAllowed adds the share entry to each item menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * When true the share item is forced into the action bar with an icon; when false it is
	 * removed from the options menu.
	 */
	private boolean showShareIcon = true;

	private boolean timeVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so work posted to it from
	 * track-info callbacks runs on the main thread, where dialogs can be shown and removed.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * One-shot index from the starting intent. Whichever of audioConnection or
	 * updateRecyclerAdapter first sees both a playlist and a service consumes it and resets it to
	 * -1, so the track starts at most once.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object; its get() can return null,
			// which the check below handles by skipping all playlist work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that isSameAs ours is adopted here, so the screen
				// and the player share one current index and state. A different non-empty playlist
				// is left in the service untouched. Only an empty or missing one is replaced with
				// ours.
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
				// Cache states depend on what the player is doing, so they are reconciled again
				// once the service is known.
				startCacheSync();
				// An explicit track from the starting intent wins over a pending start of the
				// first track; both flags are cleared so a later reconnect does not start playback
				// again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can recompute whether "go to
			// current track" is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService field keeps its reference until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at the shared cache file and folds this screen's own cache
			// file into it; onStart repeats this when the service is already bound.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast_1586189627_e1dc835210_cache.dat");
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter reads per-row download state and progress from the cache service, so it
			// gets the service as soon as one is bound.
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}
			// Runs a fresh reconcile now that cache states are readable.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			trackInfoLoader = null;
			// Removes the cache source so rows stop reading from a disconnected service; onStop
			// does the same before unbinding.
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((TrackInfoLoader) null);
			}
		}
	};

	// Toggles the current time label on and off.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Visibility is taken from timeVisible before it flips: starting from false, the first
			// run hides the label, the second shows it, and so on.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and time label once per second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the player has none; the bar is still set to it and
					// the label shows "0:00".
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself a second later only while playing, so the loop ends by itself
					// on pause or stop; posting through the seek bar runs it on the UI thread.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final String[] getActivityClasses() {
		// Feeds PlaylistAdapter2 the class names it asks for through ActivityClassProvider.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast_1586189627_e1dc835210_activity_title);
	}

	@Override
	protected final boolean isHomeEnabled() {
		return false;
	}

	@Override
	protected final boolean shouldShowAds() {
		return appHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	private static String buildEventName() {
		// Always yields "podcast_event", because the type name is fixed.
		String eventName = "Podcast".toLowerCase()+"_event";

		return eventName;
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView's -1 for no position, opens nothing.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast_1586189627_e1dc835210_Episode.class);
		// With CLEAR_TOP, an episode screen already in the task is brought forward and the
		// activities above it are removed, rather than a second one being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EPISODE_TRACK_INDEX, position);
		// The intent carries only the index, so the playlist is published through the manager's
		// static holder before the intent is handed on.
		Podcast_1586189627_e1dc835210_PlaylistManager.setCurrentPlaylist(playlist);

		// The intent is not started here; it goes to DeferredIntentStarter together with the
		// interstitial request.
		AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected final void applyColors(int index, int newIndex) {
		// Only a real index is remembered; -1 leaves the earlier value in place.
		if (index != -1) {
			pendingTrackIndex = index;
		}
	}

	private void savePlaylist() {
		// The SAVE request names only the file; the playlist itself reaches the manager through
		// the static holder, which must be set before startService runs.
		Intent intent = new Intent("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.action.SAVE", null, this, Podcast_1586189627_e1dc835210_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Provide an in-memory copy of the playlist to the manager.
		Podcast_1586189627_e1dc835210_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * With flags 0, a PendingIntent whose request code and intent match an existing one is
	 * returned with the old extras. Callers therefore pass RequestCodes.next() so each
	 * track gets its own index and title.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		// Wraps the play intent in a service PendingIntent; with flags 0 the request code is what
		// keeps one track's intent from being merged with another's.
		Intent playIntent = createPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		// The PLAY intent carries the track index and player type 2, plus the playlist id when
		// there is a playlist, the manager prefix, and the title only when it is non-empty.
		Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
		}

		playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586189627_e1dc835210_PlaylistManager.getPrefix());

		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
		}

		// Lets the service reload the playlist if it is not in memory.
		Intent loadIntent = Podcast_1586189627_e1dc835210_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

		// The reload PendingIntent gets its own fresh request code, so it too is never merged with
		// an earlier one that has the same intent.
		playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return playIntent;
	}

	private boolean isDifferentFromLast(String data) {
		// False for null and for the URL already marked bad; for example, with lastBadHtml null,
		// any non-null URL gives true.
		return data != null && !data.equals(lastBadHtml);
	}

	/**
	 * No service given or an empty path counts as missing.
	 */
	private boolean isCachedFileAvailable(AudioCacheService service, String path) {
		// The checks short-circuit, so the file system is touched only when a service and a
		// non-empty path exist; the path is turned into a full file path by the service before
		// File.exists.
		return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
	}

	private String buildTrackLabel(AudioItem audioItem) {
		// For a null item the label stays empty, but it is still formatted through listening_to,
		// so the returned text is never just the bare title.
		String trackLabel = "";
		if (audioItem != null) {
			String TrackTitle = audioItem.title;
			// Without a title the label is just the URI, or empty when there is none either.
			if (TrackTitle == null || TrackTitle.length() <= 0) {
				String TrackUrl = audioItem.uri;
				if (TrackUrl != null && TrackUrl.length() > 0) {
					trackLabel = audioItem.uri;
				}
			} else {
				String TrackArtist = audioItem.artist;
				String TrackAlbum = audioItem.album;
				String TrackYear = audioItem.date;
				boolean hasArtist = TrackArtist != null && TrackArtist.length() > 0;
				boolean hasAlbum = TrackAlbum != null && TrackAlbum.length() > 0;
				boolean hasYear = TrackYear != null && TrackYear.length() > 0;
				// Artist, album and date go in parentheses after the title, comma-separated in
				// that order, with the date formatted as a short date with an abbreviated month.
				// For example, title "Ep 1", artist "Host", album "Show" and no date give "Ep 1
				// (Host, Show) " followed by the URI.
				if (hasArtist || hasAlbum || hasYear) {
					TrackTitle += " (";
					if (hasArtist) {
						TrackTitle += TrackArtist;
						if (hasAlbum) {
							TrackTitle += ", " + TrackAlbum;
						}
						if (hasYear) {
							Date date = DateParser.parse(TrackYear);
							TrackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
						}
					} else if (hasAlbum) {
						TrackTitle += TrackAlbum;
						if (hasYear) {
							Date date = DateParser.parse(TrackYear);
							TrackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
						}
					} else if (hasYear) {
						Date date = DateParser.parse(TrackYear);
						TrackTitle += DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
					}
					TrackTitle += ")";
				}
				if (TrackTitle.length() > 0) {
					TrackTitle += " ";
				}
				// The URI is always appended after the title part; the whole label is then passed
				// as the argument of the listening_to string.
				trackLabel = TrackTitle + audioItem.uri;
			}
		}
		trackLabel = getString(R.string.listening_to, trackLabel);

		return trackLabel;
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackOrder = audioService.getShuffleMode();
			} else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playbackOrder;
	}

	private void loadPlaylist(long maxAge) {
		// maxAge travels as MAX_AGE_MILLISECS; onCreate passes 86,400,000 ms (24 hours) normally
		// and 0 when a track-info dialog or fetch is being restored. The answer comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.action.LOAD", null, this, Podcast_1586189627_e1dc835210_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// The task and item are cleared at once, so a cancel of the progress dialog after this
		// point no longer cancels anything.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			// Dialog work is posted to the main-thread handler, so it runs there whichever thread
			// delivers the stream info.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String TrackTitle;
					String TrackShoutcast = "";
					// Only real stream info adds text. A non-empty stream title goes under the
					// episode title after a blank line, and the stats block lists the online
					// status, the current and unique listeners, peak, maximum and bitrate, one per
					// line.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String delim = System.getProperty("line.separator");
						if (streamInfo.getStreamTitle().length() > 0) {
							TrackTitle = item.title + delim + delim + streamInfo.getStreamTitle();
						} else {
							TrackTitle = item.title;
						}
						int messageId = (streamInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						TrackShoutcast += getString(messageId) + delim;
						TrackShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + delim;
						TrackShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + delim;
						TrackShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + delim;
						TrackShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						TrackTitle = item.title;
					}

					trackTitle = TrackTitle;
					trackShoutcast = TrackShoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for a stream.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
		if (audioService != null) {
			// The mode goes to the service, the playlist and a SharedPreferences file, so player,
			// screen and stored setting agree.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PLAYBACK_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously on the calling thread, so the stored mode is on disk
				// before the toast appears.
				editor.commit();
			}
		}

		// The menu paths pass null, so only the repeat button shows a toast.
		if (statusMessage != null && statusMessage.length() > 0) {
			if (statusMessage != null && statusMessage.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(statusMessage);
					statusToast.show();
				}
			}
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both buttons, and callers switch on which one was pressed; back
		// or an outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean isPlaylistActive() {
		// True only when the service currently holds a playlist isSameAs ours; buttons and
		// receivers use it to decide whether commands go to the service.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			// Looked up lazily because the view reference is dropped whenever a track starts and
			// when the screen stops.
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Each call cancels the previous CacheSyncTask and keeps the new one in cacheSyncTask, which is
	 * what onStop cancels. AsyncTask.execute runs tasks one after another on a single background
	 * thread, so overlapping calls queue up.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the running task; its loop also checks isCancelled before
			// each item, so a replaced task stops early and its result is not applied.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	// Hands the playlist to the audio service, carrying over the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// With no service playlist, the new one is handed over directly without carrying any
			// index or state.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The comparison is with the playlist field, which callers have already set to
				// newPlaylist. Only when the service holds a different instance of the same
				// playlist is the current index carried over.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when the item at that index is the service's
					// current item; otherwise that item is searched for in the new list, first as
					// an item and then by URI, and -1 means it was not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOf(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list is skipped, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so rows show the same playing or paused
				// state as the player.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void requestWriteSettingsPermission(int requestType, int index) {
		// The request is remembered before the dialog opens, because onActivityResult resumes it
		// after the settings screen closes.
		ringtoneRequestType = requestType;
		ringtoneRequestIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int result) {
				switch(result) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user can allow this package to modify
						// system settings; the result arrives with
						// REQUEST_WRITE_SETTINGS_PERMISSION.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.meltania.juz30quran"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						ringtoneRequestType = -1;
						ringtoneRequestIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ringtoneRequestType = -1;
				ringtoneRequestIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set even if the adapter has no item there, in which case
			// nothing is sent to the service.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter2 adapter = ((PlaylistAdapter2)recyclerView.getAdapter());
		// The item comes from the adapter, not the playlist, so the adapter must already show this
		// list.
		AudioItem playItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);

			if (cacheService != null) {
				// A saved position of 0 or more is passed as SEEK_TO so playback resumes where it
				// stopped; a negative value starts from the beginning.
				int progress = cacheService.getProgress(playItem.uri);
				if (progress >= 0) {
					playIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", progress);
				}
			}

			startService(playIntent);

			// Dropping the cached view makes the next status update look it up again.
			trackTitleView = null;

			// Starting a track before the service is bound also binds it with the same intent, so
			// the connection later adopts or hands over the playlist.
			if (!audioServiceBound) {
				audioServiceRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void requestRingtonePermission(int requestType, int index) {
		ringtoneRequestType = requestType;
		ringtoneRequestIndex = index;

		// Storage permission is checked after the settings permission. Without it, the system
		// prompt is shown directly, or this screen's own explanation first when a rationale is
		// due. In both cases the request type doubles as the permission request code.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean rationalRequired = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (!rationalRequired) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			} else {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int result) {
						switch(result) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast_1586189627_e1dc835210.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								ringtoneRequestType = -1;
								ringtoneRequestIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ringtoneRequestType = -1;
						ringtoneRequestIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			}
		} else {
			// Permission already held: the sound is set now and the pending request cleared; an
			// unknown type sets nothing but is still cleared.
			switch(requestType) {
				case REQUEST_RINGTONE_PERMISSION:
					setAsRingtone(index, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setAsRingtone(index, RINGTONE_TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setAsRingtone(index, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}

			ringtoneRequestType = -1;
			ringtoneRequestIndex = -1;
		}
	}

	private boolean hasWriteSettingsPermission() {
		// Before API 23 there is no separate write-settings grant, so it always counts as held.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void setAsRingtone(int index, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, then telephony for the ringtone type. Each failure shows its own long toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null) {
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RINGTONE_TYPE_RINGTONE) {

						// The item, the playlist folder and the sound type go to
						// SetRingtoneService, which does the work; its outcome arrives as a
						// RINGTONE_SET or ERROR broadcast.
						Intent clientIntent = new Intent(this, SetRingtoneService.class);
						clientIntent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);

						clientIntent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						clientIntent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(clientIntent);
					} else {
						int messageId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				} else {
					int messageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			} else {
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		// Without a TelephonyManager the device is assumed to have telephony.
		boolean needsTelephony = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			needsTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return needsTelephony;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int messageId = 0;
		switch(ringtoneType) {
			case RINGTONE_TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			case RINGTONE_TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			default:
				// Any value other than the three sound types is a programming error and throws
				// here, and callers such as setAsRingtone pass it straight through.
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}

		return getString(messageId);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// An invalid index or missing playlist gives an empty menu; without a bound cache service
		// only the share entry can appear.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem menuItem = playlist.getItem(index);
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				// The download section is for remote, non-local episodes not yet cached; cached
				// and local episodes get play, pause, stop and delete instead.
				boolean canCache = (menuItem != null && menuItem.isRemote() && !menuItem.isLocalFile() && !cacheService.isCached(menuItem.uri));
				if (canCache) {
					if (cacheEnabled) {
						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheState status = cacheService.getState(menuItem.uri);
							// Downloading is offered only when the episode is not queued,
							// downloading, downloaded or playing; "download and play" is also
							// hidden while it streams.
							canDownload = (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
						}
						if (canDownload) {
							if (cacheService.getState(menuItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_TYPE_CACHE_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_TYPE_CACHE, index, 0, R.string.audio_context_menu_download);
						}
					}
					boolean canCancelDownload = (cacheService != null && cacheService.getState(menuItem.uri) == CacheItem.CacheState.DOWNLOADING);
					if (canCancelDownload) {
						menu.add(MENU_TYPE_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheState status = cacheService.getState(menuItem.uri);
						// Streaming is offered unless the episode is already streaming,
						// downloading, downloaded or playing. For example, a remote episode in
						// state NONE and not current gets download-and-play, download and stream,
						// plus rewind when it has a saved position.
						canStream = (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(MENU_TYPE_STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					// Pause and stop ask the live service, and apply only to the current track of
					// the playlist the service holds.
					boolean isActive = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
					if (isActive && audioService.isPlaying()) {
						menu.add(MENU_TYPE_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					if (isActive && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_TYPE_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_TYPE_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(menuItem.uri) > 0) {
						menu.add(MENU_TYPE_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isActive = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
					// This branch reads the playlist's stored state rather than asking the
					// service. Play is hidden only while the active track is Playing.
					AudioService.PlaybackState playbackState = playlist.state;

					if (!isActive || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_TYPE_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					if (isActive) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_TYPE_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_TYPE_STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_TYPE_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(menuItem.uri) > 0) {
						menu.add(MENU_TYPE_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for an episode with a cached file.
					if (menuItem != null && cacheService.isCached(menuItem.uri)) {
						menu.add(MENU_TYPE_DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is independent of the cache service and of the branch above.
			if (shareAllowed) {
				menu.add(MENU_TYPE_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every entry stores its track index as the item id; -1 marks entries from elsewhere,
		// which go to the superclass.
		int index = item.getItemId();

		if (index != -1) {
			int group = item.getGroupId();
			boolean logPlayEvent = false;
			switch(group) {
				case MENU_TYPE_INFO: {
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							// Only the item is recorded; the fetch itself starts in
							// onPrepareDialog when the progress dialog is shown.
							gettingTrackItem = infoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case MENU_TYPE_SHARE: {
					if (shareAllowed) {

						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								String shareMessage = buildTrackLabel(shareItem);
								// If the label comes out empty, the share text falls back to the
								// activity's name.
								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to, AppUtils.getActivityName(this, fallbackIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								int messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							int messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}

				case MENU_TYPE_RINGTONE: {
					if (ringtoneAllowed) {
						// Setting a sound runs as a chain: write-settings access if missing, then
						// storage permission, then setAsRingtone.
						if (hasWriteSettingsPermission()) {
							requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
						}
					}
					break;
				}

				case MENU_TYPE_NOTIFICATION: {
					if (notificationAllowed) {
						if (hasWriteSettingsPermission()) {
							requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
						}
					}
					break;
				}

				case MENU_TYPE_ALARM: {
					if (alarmAllowed) {
						if (hasWriteSettingsPermission()) {
							requestRingtonePermission(REQUEST_ALARM_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
						}
					}
					break;
				}

				case MENU_TYPE_STREAM:
				case MENU_TYPE_PLAY: {
					// Stream and play both start the track through the service; whether it streams
					// or plays a cached file is left to the service.
					playTrack(index);
					logPlayEvent = true;
					break;
				}

				case MENU_TYPE_PAUSE: {
					// Pause and stop act only when this row is the service's current track, so
					// they can't pause another screen's playlist.
					boolean isActive = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isActive) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case MENU_TYPE_STOP: {
					boolean isActive = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isActive) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				case MENU_TYPE_REWIND: {
					if (audioService != null && playlist != null) {
						// Rewinding the playing track seeks the player to 0 and clears its saved
						// position; for any other track only the saved position is cleared. The
						// rows are refreshed if either happened.
						boolean isActive = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isActive) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								String keyForItem = playlist.getUri(index);
								cacheService.setProgress(keyForItem, 0);
							}
							isActive = true;
						} else if (cacheService != null) {
							String keyForItem = playlist.getUri(index);
							cacheService.setProgress(keyForItem, 0);
							isActive = true;
						}
						if (isActive) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_TYPE_CACHE_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code per track keeps one episode's play intent from
							// being swapped for another's.
							int requestCode = RequestCodes.next();
							PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
							if (playIntent != null) {
								// Without a bound cache service the download is requested by
								// intent instead, carrying the same autoplay intent.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, playIntent);
								} else {
									Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", playIntent);
									startService(cacheIntent);
								}
								logPlayEvent = true;
							} else {
								int messageId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case MENU_TYPE_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// Plain download without playback; unbound, it falls back to a
								// DOWNLOAD intent with AUTOPLAY false.
								cacheService.downloadFile(audioItem.uri, false);
							} else {
								Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case MENU_TYPE_CANCEL_DOWNLOAD: {
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case MENU_TYPE_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								// Deletes through the bound service or, unbound, through a DELETE
								// intent naming the URI.
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			// Play, stream and download-and-play are the actions logged as a play event.
			if (logPlayEvent) {
				buildEventName();
				getString(R.string.Podcast_1586189627_e1dc835210_activity_title);
				Analytics.trackEvent("Podcast", "Play", "Podcast_1586189627_e1dc835210");
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type passed to requestPermissions; a grant sets the sound
		// for the remembered index, and a denial sets nothing.
		switch(requestCode) {
			case REQUEST_RINGTONE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(ringtoneRequestIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(ringtoneRequestIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(ringtoneRequestIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes handed on to the
		// superclass.
		ringtoneRequestType = -1;
		ringtoneRequestIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so any other state, including
		// read-only, counts as unavailable.
		boolean isMounted = "mounted".equals(Environment.getExternalStorageState());

		return isMounted;
	}

	private void showRefreshProgress() {
		// If the refresh item isn't created yet, the request is stored in progressWhenReady and
		// replayed by onCreateOptionsMenu.
		boolean forceUpdate = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			forceUpdate = false;
		}
		progressWhenReady = forceUpdate;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			// Also clears the pending flag, so a later menu rebuild doesn't show the spinner
			// again.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The index saved by saveScrollPosition, or 0 the first time.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0; the playback state name and
			// current track are saved next to it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateRecyclerAdapter() {
		PlaylistAdapter2 adapter = null;
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity in three callback roles; later calls
		// only hand it the current playlist and, when bound, the cache service.
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter2(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1586189627_e1dc835210);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
		restoreScrollPosition();

		// Auto-start needs both a playlist and a bound service; otherwise the pending index waits
		// for audioConnection.
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrackIndex >= 0) {
			// Start the requested track unless this playlist is already paused in the service.
			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Plays when the service is stopped, or paused on another playlist; if it is paused on
			// this one nothing starts. For example, with index 3 requested and this playlist
			// paused, track 3 is not started.
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(autoPlayTrackIndex);
			}
			// Cleared whether or not the track started, so a later adapter update can't start it.
			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();


			if (buttonId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play request names index 0.
					int currentIndex = (playlist != null) ? playlist.getCurrentIndex(): 0;
					playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

					startService(playIntent);
					buildEventName();
					getString(R.string.Podcast_1586189627_e1dc835210_activity_title);
					Analytics.trackEvent("Podcast", "Play", "Podcast_1586189627_e1dc835210");
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (buttonId == R.id.prev) {
				// When the service plays this list, prev and next go to it; otherwise only the
				// playlist's own index moves and the rows are redrawn.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					int messageId = R.string.error_no_playlist;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					int messageId = R.string.error_no_playlist;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;

					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

					getString(R.string.audio_shuffle_is_off);
				}
			} else if (buttonId == R.id.indicator_repeat) {
				// Each tap advances the mode in a cycle, OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF, with a toast naming the new mode; with no playlist the cycle starts from
				// OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;

						String message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
					}

					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;

						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					}

					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;

						String message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
					}

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned to the action bar with an icon, or removed when the share icon
		// is off.
		if (showShareIcon) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (refreshWhenReady) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Menu building finishes in the base class's createOptionsMenu.
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		// An intent set by a case is started after the switch, which also marks the selection as
		// handled.
		Intent result = null;

		int index = item.getItemId();
		switch(index) {
			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					// Opens the episode screen only when the service plays this playlist and it
					// has a current track; otherwise a toast says there is none.
					if (isCurrentPlaylist && currentIndex != -1) {
						result = new Intent(this, Podcast_1586189627_e1dc835210_Episode.class);
						result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						result.putExtra(EPISODE_TRACK_INDEX, currentIndex);
						Podcast_1586189627_e1dc835210_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (result == null) {
					int messageId = R.string.no_current_track;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					returnValue = true;
				}
				break;
			}
			case R.id.preferences:
			{
				result = new Intent(this, PodcastPreferences.class);
				break;
			}
			case R.id.share:
			{
				String shareMessage = "";
				// With a prepared player, the share text is its now-playing text (unless it equals
				// the no_track string) followed by the current URI. Otherwise it is the playlist's
				// current track label, and then the activity name as a last resort.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = buildTrackLabel(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppUtils.getActivityName(this, fallbackIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

				startActivity(shareIntent);
				returnValue = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				break;
			}
			// The repeat entries need a playlist and change the mode silently, without the toast
			// the repeat button shows.
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
					returnValue = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
					returnValue = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
					returnValue = true;
				}
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				returnValue = true;
				break;
			case R.id.refresh:
				// Refresh playlist.
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
				getString(R.string.Podcast_1586189627_e1dc835210_activity_title);
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586189627_e1dc835210");
				returnValue = true;
				break;
			default:
				break;
		}
		if (result != null) {
			startActivity(result);
			returnValue = true;
		}

		return returnValue || super.onOptionsItemSelected(item);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586189627_e1dc835210_PlaylistManager.class);

		// The manager gets an empty playlist template with id, modes and episode screen class
		// through the static holder; the tracks come from the resource arrays named in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast_1586189627_e1dc835210/podcast_playlist_39";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.meltania.juz30quran.Podcast_1586189627_e1dc835210_Episode";

		Podcast_1586189627_e1dc835210_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586189627_e1dc835210_track_files);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586189627_e1dc835210_track_titles);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586189627_e1dc835210_track_descriptions);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586189627_e1dc835210_track_types);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save after expanding; the result arrives as PLAYLIST_EXPANDED or an
		// ERROR broadcast, which hides the spinner shown below.
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			// On return from the settings screen the grant is checked again; the chain continues
			// only when both parts of the pending request are still set, and a refusal clears
			// them.
			boolean haveWritePermission = hasWriteSettingsPermission();
			if (haveWritePermission) {
				if (ringtoneRequestType != -1 && ringtoneRequestIndex != -1) {
					requestRingtonePermission(ringtoneRequestType, ringtoneRequestIndex);
				}
			} else {
				ringtoneRequestType = -1;
				ringtoneRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast_1586189627_e1dc835210_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean isLoading;
		if (savedInstanceState != null) {
			// isLoading becomes true when the saved state had the track-info dialog open or an
			// unfinished fetch.
			isLoading = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isLoading;
			// The key must match the one written in onSaveInstanceState exactly, or the bad-URL
			// marker is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				isLoading = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshWhenReady = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isLoading = false;
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The autoplay index is read on every creation, including recreation with saved state.
			autoPlayTrackIndex = startingIntent.getIntExtra(AUTOPLAY_TRACK_INDEX, -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, no new request starts; its broadcast
		// delivers the playlist later.
		boolean wasExpanding = Podcast_1586189627_e1dc835210_PlaylistManager.isLoadingOrExpanding(this);
		if (!wasExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586189627_e1dc835210_track_types, R.array.Podcast_1586189627_e1dc835210_track_files);
			if (playlistExpandable) {
				refreshWhenReady = true;
				// 86,400,000 ms is 24 hours; while a track-info dialog or fetch is being restored,
				// 0 is passed instead.
				long maxAge = (!showingTrackInfo && !isLoading) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built at once from the resource arrays and shown
				// without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast_1586189627_e1dc835210/podcast_playlist_39";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast_1586189627_e1dc835210_track_files, R.array.Podcast_1586189627_e1dc835210_track_titles, R.array.Podcast_1586189627_e1dc835210_track_descriptions, R.array.Podcast_1586189627_e1dc835210_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.activityClassName = "com.meltania.juz30quran.Podcast_1586189627_e1dc835210_Episode";
				this.playlist = resourceExpander.build();

				updateRecyclerAdapter();
			}
		} else {
			// Only a fresh start recomputes these; after recreation the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586189627_e1dc835210_track_types, R.array.Podcast_1586189627_e1dc835210_track_files);
				refreshWhenReady = playlistExpandable;
			}
			if (Podcast_1586189627_e1dc835210_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		{
			LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
			AdManager.loadBanner(this, adLayout);
		}

		{
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case DIALOG_SHOW_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// Either way the track-info dialog closes, showingTrackInfo is cleared so it isn't
				// reopened after recreation.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();

				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialogToShow = new ProgressDialog(this);
				dialog = dialogToShow;
				dialogToShow.setMessage(getString(R.string.getting_track_info));
				dialogToShow.setIndeterminate(true);
				dialogToShow.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the wait cancels the fetch and removes the dialog, so the
						// next showDialog builds a new one and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_SHOW_TRACK_INFO: {
				// Each section (artist, album, year, stream stats, description) is shown with its
				// heading and rule only when its text is non-empty, and hidden with GONE
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String titleText;
						if (trackTitle != null && trackTitle.length() > 0) {
							titleText = trackTitle;
						} else {
							titleText = getString(R.string.track_has_no_title);
						}
						titleView.setText(titleText);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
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
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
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
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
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
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// the offset is the one saved in onSaveInstanceState, or 0 for new
								// info.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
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
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// The fetch starts here, because onPrepareDialog runs on every show, including
				// after recreation when gettingTrackItem was restored.
				final AudioItem item = gettingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is fetched only when its URL differs from the one last
						// marked bad; otherwise the dialog opens at once with empty stream info.
						boolean hasShoutcast = isDifferentFromLast(item.uri);
						if (hasShoutcast) {
							gettingTrackItem = item;
							LiveStreamInfoTask.DownloadListener2 listener = new LiveStreamInfoTask.DownloadListener2() {
								@Override
								public void onStreamInfo(StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}

								@Override
								public void onError(String url, int errorCode) {
									// Only error codes -3 and -1 mark the URL as bad; other codes
									// leave it eligible for another attempt.
									if (errorCode == -3 || errorCode == -1) {
										lastBadHtml = url;
									}
								}
							};

							LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
							trackInfoTask = liveTask;
							liveTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						gettingTrackItem = item;

						final AudioItem audioItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo trackInfo) {
								// Cleared before posting, so a cancel of the progress dialog in
								// between finds no task to cancel.
								gettingTrackItem = null;
								trackInfoTask = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											String TrackTitle = audioItem.title;
											String TrackArtist = "";
											String TrackAlbum = "";
											String TrackYear = "";
											String TrackShoutcast = "";
											String TrackDescription = audioItem.description;

											if (trackInfo != null) {
												TrackTitle = trackInfo.title;
												TrackArtist = trackInfo.artist;
												TrackAlbum = trackInfo.album;
												TrackYear = trackInfo.year;

												// Tag fields replace the playlist's title, artist,
												// album and year; an empty tag title falls back to
												// the playlist title, and null fields become empty,
												// which hides them.
												if (TrackTitle == null || TrackTitle.length() == 0) {
													TrackTitle = audioItem.title;
												}
												if (TrackArtist == null) {
													TrackArtist = "";
												}
												if (TrackAlbum == null) {
													TrackAlbum = "";
												}
												if (TrackYear == null) {
													TrackYear = "";
												}
											}

											if (TrackDescription == null) {
												TrackDescription = "";
											}

											trackTitle = TrackTitle;
											trackArtist = TrackArtist;
											trackAlbum = TrackAlbum;
											trackYear = TrackYear;
											trackShoutcast = TrackShoutcast;
											trackDescription = TrackDescription;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_SHOW_TRACK_INFO);
											isDifferentFromLast(audioItem.uri);
										}
									});
								}
							}
						};

						if (item.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String assetPath = item.uri;
								// The asset path is prefixed with the playlist folder when one is
								// set; for example, folder "audio" and URI "ep1.mp3" open
								// "audio/ep1.mp3".
								String dirName = playlist.folder;
								if (dirName != null && !"".equals(dirName)) {
									assetPath = dirName + "/" + assetPath;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											String TrackTitle = item.title;
											String TrackDescription = item.description;

											if (TrackTitle == null) {
												TrackTitle = "";
											}
											if (TrackDescription == null) {
												TrackDescription = "";
											}

											trackTitle = TrackTitle;
											trackArtist = "";
											trackAlbum = "";
											trackYear = "";
											trackShoutcast = "";
											trackDescription = TrackDescription;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_SHOW_TRACK_INFO);
											isDifferentFromLast(item.uri);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item to fetch, for example after recreation without one, the
					// progress dialog is removed again.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The "go to current track" item shows only when the service plays this playlist and a
		// track is current, matching the check in onOptionsItemSelected.
		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null) {
			boolean itemVisible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentIndex != -1) {
					itemVisible = true;
				}
			}
			gotoMenuItem.setVisible(itemVisible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so restoreScrollPosition can return to it.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			// For an expandable playlist, an expanded but unsaved list is expanded again, and a
			// saved one is reloaded subject to the 24-hour maximum age.
			PlaylistStatus status = Podcast_1586189627_e1dc835210_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it has expired.
				loadPlaylist(86400000L);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending; onCreate treats its presence as a fetch to resume.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the last stored
		// value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshWhenReady);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is read again on each start, so a change made in the preferences
		// screen applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding starts here and completes in audioConnection, so audioService stays null until
		// then.
		if (!audioServiceBound && !audioServiceRequested) {
			audioServiceRequested = true;

			Intent startIntent = new Intent("com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceServiceBound) {
			cacheServiceServiceBound = true;

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; when it is already bound, only the cache file is selected again.
			Intent startIntent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast_1586189627_e1dc835210_cache.dat");
		}

		// Each receiver is registered only when null, and onStop unregisters and nulls it, so each
		// start registers it exactly once.
		if (cacheServiceReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
			localIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
			localIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
			localIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
			localIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
			localIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
			localIntentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, localIntentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
			localIntentFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
			localIntentFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
			localIntentFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast_1586189627_e1dc835210_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || audioServiceRequested) {
			unbindService(audioConnection);

			audioServiceBound = false;
			audioServiceRequested = false;
		}

		// The adapter loses its cache source before unbinding, so rows don't read from a released
		// service.
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((TrackInfoLoader)null);
		}

		// The save request goes out while cacheService still refers to the bound service; it is
		// nulled only after unbinding.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheServiceBound || cacheServiceServiceBound) {
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheServiceServiceBound = false;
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

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next start looks them up again; the spinner is hidden so it
		// isn't left showing.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its result isn't delivered after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The fields are read from a background thread; the cache service is copied once so
			// the whole pass uses one instance.
			final AudioCacheService cacheService = Podcast_1586189627_e1dc835210.this.cacheService;
			boolean success = false;
			if (playlist != null && cacheService != null) {
				boolean isCachingEnabled = StorageUtils.isExternalStorageAvailable();
				boolean isAutoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, currentItem is the empty item, so
					// no row here counts as playing.
					AudioItem currentItem = (isCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isPlaying = item.isSameAs(currentItem);

							// Bring the cache state in line with the files on disk and the player.
							if (cacheService.isSaved(key)) {
								CacheItem itemState = cacheService.getItem(key);
								if (itemState.flagged) {
									boolean hasExistingFile = isCachingEnabled && isCachedFileAvailable(cacheService, itemState.fileName);
									if (!hasExistingFile) {
										cacheService.setFlagged(key, false);
										success = true;
									}
								} else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasExistingFile = isCachingEnabled && isCachedFileAvailable(cacheService, itemState.fileName);
									if (hasExistingFile) {
										cacheService.setFlagged(key, true);
									} else {
										cacheService.setState(key, CacheItem.CacheState.NONE);
									}
									success = true;
								}

								// Retrieve the current status.
								CacheItem.CacheState status = itemState.state;

								// Allow auto-download.
								if (isAutoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlaying)) {
									cacheService.setState(key, CacheItem.CacheState.STOPPED);
									success = true;
								}
							}
							// The playing episode's state mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other player state leaves
							// the cache state unchanged.
							if (isCurrentPlaylist && isPlaying) {
								CacheItem.CacheState status = (audioService.isPlaying()) ? ((audioService.isStreaming()) ? (CacheItem.CacheState.STREAMING) : (CacheItem.CacheState.PLAYING)) : ((audioService.isPaused()) ? (CacheItem.CacheState.PAUSED) : (CacheItem.CacheState.NONE));
								if (status != CacheItem.CacheState.NONE) {
									cacheService.setState(key, status);
									success = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file reconciliation runs: a flagged entry with its
					// file is skipped, one without is unflagged, and an unflagged DOWNLOADED entry
					// is flagged or reset to NONE.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (cacheService.isSaved(key)) {
								CacheItem itemState = cacheService.getItem(key);
								if (itemState.flagged) {
									boolean hasExistingFile = isCachingEnabled && isCachedFileAvailable(cacheService, itemState.fileName);
									if (hasExistingFile) {
										continue;
									}
									cacheService.setFlagged(key, false);
								} else {
									if (itemState.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean hasExistingFile = isCachingEnabled && isCachedFileAvailable(cacheService, itemState.fileName);
									if (hasExistingFile) {
										cacheService.setFlagged(key, true);
									} else {
										cacheService.setState(key, CacheItem.CacheState.NONE);
									}
								}
								success = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			// True whenever any cache state or flag was changed, which tells onPostExecute to
			// redraw.
			return success;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task's result is dropped; otherwise all rows are redrawn only when
			// something changed.
			if (!isCancelled() && changed && recyclerView != null) {
				// Tell RecyclerView the data has changed so it can update the view.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this screen's playlist, so another
			// list's playback doesn't touch these rows.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
				intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and drives both the seek bar and the time
					// label.
					int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
				// A player error replaces the status line only when a message is present.
				String statusText = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				if (statusText != null) {
					setStatusText(statusText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any cache state change simply redraws every row from the cache service.
			if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (key != null && key.length() > 0 && playlist != null) {
					playlist.indexOf(key);
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// The deletion toast appears only when the deleted URI belongs to this playlist.
				if (key != null && key.length() > 0 && playlist != null && playlist.indexOf(key) != -1) {
					Toast.makeText(Podcast_1586189627_e1dc835210.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				// A reload of either cache file triggers a new reconcile and a redraw.
				if (filename != null && (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast_1586189627_e1dc835210_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				// Cache errors are shown only when they carry a non-empty message.
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1586189627_e1dc835210.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean updateServicePlaylist;
			if ("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it checks whether the service
				// was empty or held the previous version of this list.
				updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				// The manager's copy becomes the screen's playlist with repeat forced OFF and the
				// current playback order; then the service is synced, the adapter updated (which
				// may auto-start a track), the list saved and the menu rebuilt.
				Playlist tempPlaylist = Podcast_1586189627_e1dc835210_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist was usable, the tracks are expanded from resources
				// instead.
				expandPlaylist();
			} else if ("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a load, without saving here, since the expand request
				// already asks the manager to save; the spinner is hidden even when no playlist
				// came back.
				updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				Playlist tempPlaylist = Podcast_1586189627_e1dc835210_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.broadcast.ERROR".equals(action)) {
				String state = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
				if (state != null) {
					// valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus constant; only ERROR_EXPANDING hides the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);
					switch (playlistStatus) {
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
}
