/*
 * Shows one audio playlist with play, pause, seek, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService. The playlist is either built at once from the
 * Audio114299 resource arrays, or requested from the Audio114299_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver; that receiver installs the
 * playlist, syncs it into the service and refreshes the RecyclerView. onStart binds the service
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * each start is paired with a stop. Playback changes arrive through AudioServiceReceiver and
 * through a once-a-second position poll. Long-press menu actions set ringtones after a chain of
 * permission checks, queue or delete downloads through AudioCacheService, and fetch track info
 * through a progress dialog that is then replaced by an info dialog.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltania.juz30quran.AudioService.PlaybackState;
import com.meltania.juz30quran.CacheItem.CacheState;
import com.meltania.juz30quran.Playlist.RepeatMode;
import com.meltania.juz30quran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio114299 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter2.ThemeChangeListener, PlaylistAdapter2.ActivityClassProvider {
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance asks the same gate; shouldShowAds consults it with the key "none".
	 */
	private static AndromoActivity.AdGate sActivityHelper = new AndromoActivity.AdGate();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled in onPrepareDialog; it stays null
	 * until dialog 2 is first created, and the code that reads it checks for that.
	 */
	private View trackInfoView;
	/**
	 * The six track* strings are written by showTrackInfo, read by onPrepareDialog to fill dialog
	 * 2, and saved in onSaveInstanceState so the dialog text survives recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched: set before dialog 3 opens, cleared by showTrackInfo, a
	 * failed open or a cancel, and saved as a parcelable so onCreate can tell that a fetch was
	 * under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * When it matches a live stream's uri, isNewErrorHtml returns false and dialog 3 skips the
	 * network fetch, showing only the item title; it is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastErrorHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must be expanded; only then
	 * does the activity load, expand and save through the playlist manager in onCreate, onRestart
	 * and onStop.
	 */
	private boolean playlistExpandable;
	private boolean configChanging;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
	 * it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; its OK and cancel handlers clear it, and onCreate uses the saved
	 * value to ask for a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshPlaylistView runs first with both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, the first track (index 0) is played once the playlist
	 * and the service are both ready; onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	int trackInfoScrollY;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int currentIndex = -1;
	private String statusText;
	/**
	 * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
	 * ringtone request across the permission dialogs and the system settings screen. The type also
	 * serves as the permission request code, and both fields go back to -1 once the request ends
	 * in any way.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Starting values only; applyThemeColor replaces iconColor and accentColor before any icon is
	 * tinted.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, while bindingRequested stops onStart from
	 * binding twice before that callback arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private boolean cacheServiceBound;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private int backgroundColor;
	private final Handler handler = new Handler();
	/**
	 * Rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Connection to AudioService; the service object is reached through the binder's serviceRef,
	 * so audioService can be null after a connect and the checks below allow for that.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Redraws controls first, then brings the service's playlist in line with this one.
			updatePlaybackUi();
			if (audioService != null) {
				// A paused track on this playlist starts the blinking time label, the same cue the
				// Paused broadcast gives.
				if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no playlist (null or empty) is handed ours without starting
				// playback.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setActive(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 0;
					audioService.setActive(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// autoPlayTrack takes precedence over autoPlayPending, and both are cleared so
				// auto play happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons are redrawn now that getShuffleMode and getRepeatMode can fall back to the
			// service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
	
		@Override
	    public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
			// Connection to the cache service: on connect it selects "audio_cache.dat" as the
			// current file, then passes the activity-specific file name to mergeAndDeleteFile.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio114299_cache.dat");
		}
	
		@Override
	    public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Disconnecting also drops trackInfoLoader.
			trackInfoLoader = null;
		}
	};
	
	/**
	 * Each tick flips the current-time label between visible and invisible; started when playback
	 * pauses, and stopBlinking ends it with the label forced visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}			
		}
	});
	
    /**
     * Polls the service position while playing. A position of -1 means unknown and shows "0:00".
     * It reposts itself one second later only while the service reports playing, so polling stops
     * on pause or stop until updatePlaybackUi schedules it again.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}	    	
    };
    
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A backColor of -1 keeps the current control-bar background, and a foreColor of -1 makes
	 * applyThemeColor take the toolbar theme's text colour instead.
	 */
	@Override
	protected final void applyColors(int backColor, int foreColor) {
		if (backColor != -1) {
			backgroundColor = backColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColor(foreColor);
	}
	
	/**
	 * With the menu item present, its action view becomes the spinner; without it, the request is
	 * recorded in startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void startRefreshing() {
		boolean needsStart = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
			needsStart = false;
		}
		startProgressWhenReady = needsStart;
	}

	/**
	 * Clears the spinner and any pending replay, so a later menu creation shows none.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the label up lazily and caches it; a missing view is skipped silently.
	 */
	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}
	
	/**
	 * The argument is ANDed with isPlayingThisPlaylist, so while the service plays another
	 * playlist the play button shows; exactly one of the two buttons is visible whenever both
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean playing = visible && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up again on every call
	 * because onStop nulls it. When the service is on this playlist, the duration, position and
	 * title are copied over and polling starts if playing; otherwise every control is reset to a
	 * "no track" state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing or the "no track" text is shown, so
					// an error message or a broadcast title set earlier stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentString;
					if (position != -1) {
						seekBar.setProgress(position);
						currentString = TimeFormatter.formatMillis(position);
					} else {
						seekBar.setProgress(0);
						currentString = "0:00";
					}
					setCurrentTime(currentString);
					String totalString;
					int duration = audioService.getDuration();
					// A duration of -1 is shown as "0:00", the same as an unknown position.
					if (duration != -1) {
						totalString = TimeFormatter.formatMillis(duration);
					} else {
						totalString = "0:00";
					}
					setTotalTime(totalString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
			    // The listener is installed again on each call; drags seek the service only while
			    // it plays this playlist, otherwise only the time label follows the thumb.
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    	@Override
			        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    		if (fromUser && audioService != null) {
			    			if (isPlayingThisPlaylist()) {
			    				audioService.seekTo(progress);
			    			}
			    	    	setCurrentTime(TimeFormatter.formatMillis(progress));
			    		}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
			    });
			    // The service is known to be non-null in this branch, so isPlaying is safe to
			    // call.
			    updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
		    	setTrackTitle(getString(R.string.no_track));
		    	stopBlinking();
		    	// Redraws rows so none still shows the state of a track the service is no longer
		    	// playing.
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
			}
		}
	}

	/**
	 * Zeroes the seek bar and the time label but leaves the total time as it is.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTrackTitle(String value) {
		// statusText keeps the shown text; other code compares it with the "no track" string and
		// it is saved across recreation.
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}
	
	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist descriptor carrying the current shuffle and repeat modes, publishes
	 * it through the manager's static slot, then sends the resource array ids for the manager to
	 * expand and save. The result arrives as a PLAYLIST_EXPANDED broadcast, and the spinner runs
	 * until then.
	 */
	private void expandPlaylist() { 
		Intent intent = new Intent("com.meltania.juz30quran.Audio114299.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio114299_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio114299/playlist_23";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio114299_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114299_track_files);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114299_track_titles);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114299_track_descriptions);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114299_track_types);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Audio114299_playlist.json");
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
	}

	/**
	 * Asks the manager to read the saved JSON playlist no older than maxAge milliseconds; a
	 * missing or stale file comes back as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.meltania.juz30quran.Audio114299.PlaylistManager.action.LOAD",
                null, this, Audio114299_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Audio114299_playlist.json");
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}

	/**
	 * The playlist goes through the manager's static slot rather than the intent, so that slot
	 * must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.meltania.juz30quran.Audio114299.PlaylistManager.action.SAVE",
                null, this, Audio114299_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Audio114299_playlist.json");
		Audio114299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	private void stopBlinking() {
		// Does nothing until the time label has been looked up; otherwise it stops the timer and
		// leaves the label visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// builds "title (artist, album, year)" plus the url where the item shows it
	private String getNowPlayingText(AudioItem item) {
		// Empty when the item is null or has neither title nor uri, yet the result is always
		// wrapped in the listening_to string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Worked cases: title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B"
				// and year "Y" without artist gives "T (B, Y)"; year alone gives "T (Y)"; with no
				// details the title stays "T".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items get the uri appended; the title is non-empty in this branch, so a
				// space always separates the two.
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				// Without a title, the uri alone is used, if present.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		// track playback
		getEventName();
		getString(R.string.Audio114299_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114299");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		SubMenu subMenu;
		MenuItem subItem;
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				subItem = subMenu.findItem( 
						(getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id;
				switch ( mode ) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called from the task callback; all UI work is posted to the main handler. It swaps progress
	 * dialog 3 for info dialog 2. With no result or StreamInfo.empty(), only the item title is
	 * shown. Otherwise the description is appended after a blank line, and the stream status lines
	 * fill the shoutcast section.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// Both references are cleared at once on the calling thread, so a second request or a
		// cancel no longer sees the finished task.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast;
					if (result == null || result == StreamInfo.empty()) {
						trackTitle = item.title;
						shoutcast = "";
				    } else {
				    	String lf = System.getProperty("line.separator");
				    	if (result.getStreamTitle().length() > 0) {
				    		trackTitle = item.title + lf + lf + result.getStreamTitle();
				    	} else {
				    		trackTitle = item.title;
				    	}
				    	shoutcast = 
				    		getString(result.online != 0 ? 
				    				R.string.metadata_status_online : R.string.metadata_status_offline) + lf
				    			+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf
				    			+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lf
				    			+ getString(R.string.metadata_max_listeners, result.maxListeners) + lf
				    			+ getString(R.string.metadata_bitrate, result.bitrate);
				    }
					// Artist, album and year are always blanked, so those sections of dialog 2
					// stay hidden for every result.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackShoutcast = shoutcast;
					trackDescription = item.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
				    showDialog(2);
				    isNewErrorHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The null return is reached only if no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		String valueName;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			valueName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			return RepeatMode.valueOf(valueName);
		}
		return null;
	}
	
	/**
	 * Same pattern as the repeat mode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		String valueName;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			valueName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(valueName);
		}
		return null;
	}
	
	private SharedPreferences getPrefs() {
		// A fixed file name, not one derived from this class, holds the modes.
		return this.getSharedPreferences("com.meltania.juz30quran.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Order of precedence: saved preference, then the playlist's own mode, then the service's,
	 * then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {		
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {		
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
    
	private void applyThemeColor(int foreColor) {
		// -1 asks for the toolbar theme's text colour; if the theme attribute does not resolve,
		// iconColor keeps its previous value.
		if (foreColor == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				foreColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				iconColor = foreColor;
			}
		} else {
			iconColor = foreColor;
		}

		// accentColor is a dimmed form of iconColor when the theme resolves, and is used to show
		// shuffle and repeat as off.
		accentColor = iconColor;
		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), iconColor);
		}
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(iconColor);
		}
		label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(iconColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView)findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(iconColor);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares with isSameAs, so an equivalent playlist in the service counts, not just the
		// same instance.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) there is no write-settings permission, so the answer is always true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony manager is treated as having phone service; only
		// PHONE_TYPE_NONE counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isCachedFile(String fileName) {
		// Requires a bound cache service and a non-empty name, and checks that the resolved file
		// exists on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid index with an item, not a
	 * live stream, and for ringtones a phone. Each failure shows its own toast; on success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		AudioItem item = null;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();			
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types that callers pass; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}
	
	private boolean isNewErrorHtml(String sourceUrl) {
		// Null uris count as not new.
		return sourceUrl != null && !sourceUrl.equals(lastErrorHtml);
	}

	/**
	 * The playlist cursor moves first, then the item is taken from the adapter. Playback is
	 * requested only when both the item and the service exist; otherwise only the index changes.
	 * The play intent carries the index, and it is also used to bind when no binding exists yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
		AudioItem pendingItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (pendingItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setActive(false);
			Intent intent = new Intent(audioService.getPlayAction(), 
	                null, this, audioService.getClass());
			intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
	        startService(intent);
	        // Cleared so the next setTrackTitle looks the view up again.
	        trackTitleView = null;
	        if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the one on screen instead of queueing;
		// empty or null messages are dropped.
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
	 * The pending fields are set first because the outcome may arrive later in
	 * onRequestPermissionsResult. There are three paths: a rationale dialog whose OK requests the
	 * permission, a direct request, or, when already granted, an immediate setAsRingtone. The
	 * ringtone type doubles as the request code.
	 */
	private void ensureStoragePermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case  DialogInterface.BUTTON_POSITIVE:
					        ActivityCompat.requestPermissions(Audio114299.this,
				                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                    pendingRingtoneType);
							break;
						case  DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
	        } else {
				ActivityCompat.requestPermissions(this, 
            			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
            			ringtoneType);
	        }
		} else {
			// Maps the menu group ids 1, 2 and 3 to RingtoneManager types; other values do
			// nothing.
			switch (ringtoneType) {
			case 1:
				setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult checks again when the user returns. Cancel or dismiss clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.meltania.juz30quran"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode is pushed to the service and to the playlist, shown on the icon, and committed
		// synchronously under "REPEAT_MODE" so getSavedRepeatMode reads it back at once.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			// For ALL_TRACKS the later SRC_IN filter is the one that remains, so ALL_TRACKS and
			// ONE_TRACK both show iconColor, while OFF shows the dimmed accentColor.
			switch (mode) {
			case ALL_TRACKS:
				view.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
				view.setColorFilter( ThemeUtils.getAttrColor(this, R.attr.colorPrimary) );
				view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				view.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
				view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffles the local playlist, then the service's playlist only when its order differs from
	 * ours. When the service holds this same instance, the orders match and the list is not
	 * shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist backPlaylist;
		if (audioService != null) {
			backPlaylist = audioService.getPlaylist();
		} else {
			backPlaylist = null;
		}
		if (backPlaylist != null) {
			backPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && 
					(playlist == null || !backPlaylist.hasSameOrder(playlist))) {
				backPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Committed under "PLAYLIST_MODE", the key getSavedShuffleMode reads.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and changes only the tint.
			switch (mode) {
			case SHUFFLE:
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// hands the new playlist to the service, carrying over the position of the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns early without handing over when the service is on an unrelated playlist. If the
		// service's playlist is not equal to ours, the track index is taken from the service's
		// cursor when that still points at the service's current item; otherwise the new playlist
		// is searched for that item, then for its uri.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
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
				// The new playlist takes the service's playback state so rows show the right
				// status.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * The adapter is created on the first call and only re-pointed afterwards. A pending auto play
	 * starts only if the service is stopped, or paused on a different playlist, so it never
	 * interrupts playback already running.
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView == null) {
			return;
		}
		
        if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114299);
	        recyclerView.setAdapter(adapter);
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }
		restoreListPosition();
		if (playlist != null && audioService != null) {
			boolean same;
			if (autoPlayTrack >= 0) {
				same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!same) )) {
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is consumed even if playback was not started; autoPlayPending is
				// cleared only in the branches below.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!same) )) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	
	private void restoreListPosition() {
		// Scroll position comes from this activity's own preferences; it defaults to the top.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int where = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(where);
			}
		}
	}
	
	private void saveListPosition() {
		int where;
		// Saves the first fully visible row, with -1 (none) stored as 0, plus the playlist state
		// and current track.
		if (layoutManager != null) {
			where = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (where == -1) where = 0;
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", where);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if ( id == R.id.play ) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), 
			                null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
			        startService(intent);
			        getEventName();
			        String label = getString(R.string.Audio114299_activity_title);
			        Analytics.trackEvent("Audio", "Play", "Audio114299");
				}
			} else if ( id == R.id.pause ) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), 
				                null, this, audioService.getClass());
				    startService(intent);
				}
			} else if ( id == R.id.stop ) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), 
			                null, this, audioService.getClass());
			        startService(intent);
				}
			} else if ( id == R.id.prev ) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), 
			                null, this, audioService.getClass());
			        startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if ( id == R.id.next ) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), 
			                null, this, audioService.getClass());
			        startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if ( id == R.id.indicator_shuffle ) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode( ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode( ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if ( id == R.id.indicator_repeat ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode( RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
					break;
				case ONE_TRACK:
					setRepeatMode( RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
					break;
				case ALL_TRACKS:
					setRepeatMode( RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which != -1) {
	        switch(item.getGroupId()) {
	        case 1:	// ringtone
	        	if (showRingtoneMenu) {
	        		// Ringtone, notification and alarm requests need write-settings permission
	        		// first, then the storage permission.
	        		if (canWriteSettings()) {
		        		ensureStoragePermission(1, which);
	        		} else {
	        			requestWriteSettingsPermission(1, which);
	        		}
	        	}
        		break;
	        case 2:	// notification sound
	        	if (showNotificationMenu) {
	        		if (canWriteSettings()) {
		        		ensureStoragePermission(2, which);
	        		} else {
	        			requestWriteSettingsPermission(2, which);
	        		}
	        	}
	        	break;
	        case 3:	// alarm
	        	if (showAlarmMenu) {
	        		if (canWriteSettings()) {
		        		ensureStoragePermission(3, which);
	        		} else {
	        			requestWriteSettingsPermission(3, which);
	        		}
	        	}
	        	break;
	        case 4:	// share as text
	        	if (showShareMenu) {
	        		int res = 0;
	        		Intent intent = null;
		        	if (playlist != null) {
		        		AudioItem item2 = playlist.getItem(which);
		        		if (item2 != null) {
		        			String description = getNowPlayingText(item2);
		        			// Falls back to the activity name when the built text is empty.
		        			if (description.length() == 0) {
		        				description = getString(R.string.listening_to,
		        						AppUtils.getActivityName(this, currentIndex));
		        		    }
		        			intent = new Intent(android.content.Intent.ACTION_SEND);
		        			intent.setType("text/plain");
		        			intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
		        		} else {
		        			res = R.string.error_could_not_get_selected_item;
		        		}
		        	} else {
		        		res = R.string.error_no_playlist;
		        	}
	        		if (res != 0) {
	            		Toast.makeText(this, res, Toast.LENGTH_LONG).show();
	        		}
	        		if (intent != null) {
	        		    startActivity(intent);
	        		}
	        	}
	        	break;
	        // Only remote, non-live items can be downloaded. A PLAY intent is wrapped in a
	        // PendingIntent that is handed to the cache service along with the download, carrying
	        // the playlist id, the manager prefix, the title and a pending playlist-load intent.
	        case 11:	// download and play
        		if (playlist != null) {
        			AudioItem item2 = playlist.getItem(which);
        			if (item2 != null) {
        				if (item2.isRemote() && !item2.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from RequestCodes,
							// because PendingIntents that differ only in extras would otherwise
							// match and replace one another.
							int requestCode = RequestCodes.next();
		            		Playlist currentPlaylist = playlist;
		                    String title = item2.title;
		
		                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", 
		            				null, this, AudioService.class);
		            		intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", which);
		            		intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
		            		if (currentPlaylist != null) {
		            			intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", currentPlaylist.id);
		            		}
	                        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", 
	                        		Audio114299_PlaylistManager.getActionPrefix());	
		                    if (title != null && !title.isEmpty()) {
		                        intent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
		                    }
		
		            		Intent loadIntent = Audio114299_PlaylistManager.createLoadIntent(this, 
		            				"Audio114299_playlist.json");
		                    intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", 
		                    		PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
		
		                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
		                    if (autoPlayIntent != null) {
		    	        		// When the cache service is not bound, the download goes as a
		    	        		// DOWNLOAD intent with the same uri and auto-play data; when
		    	        		// bound, it is a direct call.
		    	        		if (cacheService == null) {
		    	        			Intent service = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", 
	    		                			null, getApplicationContext(), AudioCacheService.class);
									service.putExtra("com.meltania.juz30quran.extra.FROM_URI", item2.uri);
									service.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
									service.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(service);
		    	        		} else {
		                        	cacheService.startDownload(item2.uri, false, true, autoPlayIntent);
		    	        		}
		    	        		getEventName();
		    	        		getString(R.string.Audio114299_activity_title);
		    	        		Analytics.trackEvent("Audio", "Play", "Audio114299");
		                    } else {
        	                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		                    }
        				}
        			}
        		}
	        	break;
	        case 12:	// queue download
        		if (playlist != null) {
        			AudioItem item2 = playlist.getItem(which);
        			if (item2 != null) {
        				// Same rule as above: only remote, non-live items are queued, with auto
        				// play off.
        				if (item2.isRemote() && !item2.type.isLiveStream()) {
        	        		if (cacheService == null) {
        	        			Intent service = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", 
					        			null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.meltania.juz30quran.extra.FROM_URI", item2.uri);
								service.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
								startService(service);
        	        		} else {
                            	cacheService.downloadFile(item2.uri, false);
        	        		}
        				}
        			}
        		}
	        	break;
	        case 13:	// cancel download
        		// Cancelling works only through a bound cache service.
        		if (playlist != null && cacheService != null) {
        			AudioItem item2 = playlist.getItem(which);
        			if (item2 != null) {
			            cacheService.cancelDownload(item2.uri);
        			}
        		}
	        	break;
        	case 14:	// play
	        case 15:	// play
	        	playTrackAt(which);
	        	getEventName();
	        	getString(R.string.Audio114299_activity_title);
	        	Analytics.trackEvent("Audio", "Play", "Audio114299");
	        	break;
        	case 16:	// pause
        		// Pause and stop act only when the service plays this playlist and the chosen row
        		// is its current track.
        		if (audioService != null &&	playlist != null &&
        			playlist.isSameAs(audioService.getPlaylist()) && 
        			playlist.isCurrentIndex(which)) {
        			audioService.playerType = 0;
    				audioService.setActive(false);
        			Intent pauseIntent = new Intent(audioService.getPauseAction(), 
        					null, this, audioService.getClass());
    				startService(pauseIntent);
        		}
        		break;
        	case 17:	// stop
        		if (audioService != null && playlist != null &&
        			playlist.isSameAs(audioService.getPlaylist()) &&
        			playlist.isCurrentIndex(which)) {
        			audioService.playerType = 0;
        			audioService.setActive(false);
        			Intent pauseIntent = new Intent(audioService.getStopAction(), 
        					null, this, audioService.getClass());
    				startService(pauseIntent);
        		}
        		break;
        	case 18:	// reset
        		// For the current track, the service seeks to 0 and the stored progress is
        		// cleared. For any other track only the cache progress is cleared, and the list is
        		// redrawn only if something was reset.
        		if (audioService != null && playlist != null) {
                	boolean same = (playlist.isSameAs(audioService.getPlaylist()))
                		&& playlist.isCurrentIndex(which);
					if (same) {
	        			audioService.playerType = 0;
	        			audioService.setActive(false);
	        			audioService.seekTo(0);
                		if (cacheService != null) {
                			cacheService.setProgress(playlist.getUri(which), 0);
                		}
					} else {
                		if (cacheService != null) {
                			cacheService.setProgress(playlist.getUri(which), 0);
                			same = true;
                		}
					}
					if (same) {
	                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null) {
	                		adapter.notifyDataSetChanged();
	                	}
					}
        		}
        		break;
        	case 6:	// track info
        		if (playlist != null) {
            		AudioItem item2 = playlist.getItem(which);
            		if (item2 != null) {
                		// The item is stashed before dialog 3 opens because onPrepareDialog reads
                		// pendingItem to start the fetch.
                		pendingItem = item2;
                        showDialog(3);
            		}
        		}
        		break;
        	
        	case 19:	// delete from cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null) {
                		// Deletion goes by intent when the cache service is not bound, and by a
                		// direct call otherwise.
                		if (cacheService == null) {
                			Intent service = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", 
		                			null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.meltania.juz30quran.extra.FROM_URI", item2.uri);
							startService(service);
                		} else {
                            cacheService.deleteFile(item2.uri);
                		}
                    }
                }
	        	break;
	        default:
	        	return super.onContextItemSelected(item);
	        }
	        return true;
        } else {
        	return super.onContextItemSelected(item);
        }
	}
	
	@Override
	protected final boolean isHomeEnabled() {
		return false;
	}

	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int which) {
        AudioItem selectedItem;
        if (playlist != null && playlist.isValidIndex(which)) {
        	selectedItem = playlist.getItem(which);
            if (selectedItem != null) {
        		menu.setHeaderTitle(selectedItem.title);
				menu.add(6, which, 0, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
            if (showRingtoneMenu) {
            	if (hasPhoneService()) {
	        		menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            	}
        	}
        	if (showNotificationMenu) {
        		menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (showAlarmMenu) {
        		menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (showShareMenu) {
        		menu.add(4, which, 0, R.string.audio_context_menu_share);
        	}
        }
    }

	@Override
	public final String[] getActivityClasses() {
		Resources res = getResources();
		// Class names come from the activity_000_classes array.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio114299_activity_title);
	}
	
    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static gate.
        return sActivityHelper.isAllowed(this, "none");
    }

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen. Without the permission the
		// request is dropped; with it, the flow goes on to the storage-permission step.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			} else if (pendingRingtoneType != -1 
					&& pendingTrackIndex != -1) {
				ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio114299_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            }
        }

		boolean shownTrackInfo = false;
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// Every track-info field, the status title and the spinner and menu flags come back from
		// the bundle saved in onSaveInstanceState.
		if (savedInstanceState != null) {
	        shownTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = shownTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
	        pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	        // A fetch in progress counts as showing track info.
	        if (pendingItem != null) {
	        	shownTrackInfo = true;
	        }
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText  != null) {
	        	setTrackTitle(statusText);
	        }
	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
	
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is already loading or expanding, no new request is sent; its result
		// arrives later by broadcast.
		boolean isLoaded = Audio114299_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoaded) {
	        
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio114299_track_types, R.array.Audio114299_track_files);
			if (playlistExpandable) {
		        needRefreshAction = true;
		        // With track info showing, a max age of 0 forces a fresh load; otherwise a saved
		        // playlist up to one day old is accepted.
		        loadPlaylist( (shownTrackInfo || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS );
			} else {
				// Non-expandable arrays are built into a playlist here and shown at once, with the
				// saved modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio114299/playlist_23";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio114299_track_files,
		        		R.array.Audio114299_track_titles, R.array.Audio114299_track_descriptions,
		        		R.array.Audio114299_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.activityClassName = getClass().getName();
				playlist = tracksExpander.build();
		        refreshPlaylistView();
			}
		} else {
			// Without saved state, both flags are recomputed from the arrays.
			if (savedInstanceState == null) {
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
    					R.array.Audio114299_track_types, R.array.Audio114299_track_files);
			}
			if (Audio114299_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}	
	    // -1 takes the colours from the toolbar theme.
	    applyThemeColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu); 
		if (showShareAction) {
			MenuItem item = menu.findItem( R.id.share );
			if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (item != null) {
			        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        item.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem( R.id.refresh );
			if (startProgressWhenReady) {
				Audio114299.this.startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		boolean retCode = super.createOptionsMenu(inflater, menu);
		return retCode;
	}
	
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
       boolean response;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
       		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	response = true;
        	break;
        case R.id.refresh: {
        	// The scroll position is saved before the playlist is replaced by expansion.
        	saveListPosition();
        	expandPlaylist();
        	getEventName();
	        String label = getString(R.string.Audio114299_activity_title);
	        Analytics.trackEvent("Audio", "Refresh", "Audio114299");
        	response = true;
        	break;
        }
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode( RepeatMode.ALL_TRACKS, null );
        		response = true;
        	} else {
        		response = false;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode( RepeatMode.OFF, null );
        		response = true;
        	} else {
        		response = false;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode( RepeatMode.ONE_TRACK, null );
        		response = true;
        	} else {
        		response = false;
        	}
        	break;
        case R.id.share: {
    		String description = "";
    		String text = "";
        	// With a prepared service, the share text is the now-playing text (unless it is the
        	// "no track" text) plus the uri for remote items; otherwise it is built from the
        	// playlist's current item, and finally it falls back to the activity name.
        	if (audioService != null && audioService.isPrepared()) {
        		text = audioService.getNowPlayingText();

				if (text != null && text.length() > 0 && 
						!text.equals(getString(R.string.no_track))) {
	    			description = getString(R.string.listening_to, text);
				}
        		AudioItem item2 = audioService.getCurrentItem();
	    		if (item2 != null && item2.isRemote()) {
	    			text = item2.uri;
	    			if (description.length() > 0) description = description + " ";
		    		description += text;
	    		}
        	} else {
	    		if (playlist != null && playlist.getCurrentIndex() != -1) {
	    			description = getNowPlayingText( playlist.getCurrentItem() );
	    		}
        	}
    		if (description.length() == 0) {
    			description = getString(R.string.listening_to,
	        			AppUtils.getActivityName(this, currentIndex));
	        }
        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
        	startActivity(intent);
            response = true;
            break;
        }
        case R.id.shuffle_mode_off:
       		setShuffleMode( ShuffleMode.SEQUENTIAL, null );
        	response = false;
        	break;
        case R.id.shuffle_mode_on:
       		setShuffleMode( ShuffleMode.SHUFFLE, null );
        	response = false;
        	break;
        case R.id.stop: {
        	if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
		                null, this, audioService.getClass());
		        startService(intent);
        	}
        	response = true;
        	break;
        }
        default:
        	response = false;
        	break;
        }
        if (response) {
        	return true;
        }
        
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
	            TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (view != null) {
	            	view.setText(trackTitle != null && trackTitle.length() > 0 ? 
	            			trackTitle : getString(R.string.track_has_no_title));
	            }
	            View line = trackInfoView.findViewById(R.id.artist_heading);
	            View line2 = trackInfoView.findViewById(R.id.artist_line);
	            TextView view2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackArtist != null && trackArtist.length() > 0) {
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
	            		view2.setText(trackArtist);
	            		view2.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            }            
	            line = trackInfoView.findViewById(R.id.album_heading);
	            line2 = trackInfoView.findViewById(R.id.album_line);
	            view2 = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackAlbum != null && trackAlbum.length() > 0) {
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
	            		view2.setText(trackAlbum);
	            		view2.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            }
	            line = trackInfoView.findViewById(R.id.year_heading);
	            line2 = trackInfoView.findViewById(R.id.year_line);
	            view2 = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackYear != null && trackYear.length() > 0) {
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
	            		view2.setText(trackYear);
	            		view2.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            }
	            line = trackInfoView.findViewById(R.id.shoutcast_heading);
	            line2 = trackInfoView.findViewById(R.id.shoutcast_line);
	            view2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackShoutcast != null && trackShoutcast.length() > 0) {
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
	            		view2.setText(trackShoutcast);
	            		view2.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            }
	            line = trackInfoView.findViewById(R.id.description_heading);
	            line2 = trackInfoView.findViewById(R.id.description_line);
	            view2 = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackDescription != null && trackDescription.length() > 0) {
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
	            		view2.setText(trackDescription);
	            		view2.setVisibility(View.VISIBLE);
	            		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	            		if (scrollView != null) {
	            			// The scroll is posted so it runs after the new text has been laid
	            			// out; scrolling before that would have no effect.
	            			scrollView.post(new Runnable() {
	            			    @Override
	            			    public final void run() {
	            			    	scrollView.scrollTo(0, trackInfoScrollY);
	            			    }
	            			});
	            		}
	            	}
	            } else {
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (line2 != null) {
	            		line2.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            }
				
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that fits the item: live streams use the stream-status
			// task unless the uri matches lastErrorHtml, assets read the file descriptor, and
			// other items use the remote task. Each result goes through a callback into
			// showTrackInfo, which closes this dialog.
			AudioItem item = pendingItem;
			if (item != null) {
		        if (item.type.isLiveStream()) {
		        	if (isNewErrorHtml(item.uri)) {
		        		pendingItem = item;
						LiveStreamInfoTask streamTask = new LiveStreamInfoTask(new Audio114299ItemInfoCallback(this, item));
				        trackInfoTask = streamTask;
			        	streamTask.execute(new String[] {item.uri});
		        	} else {
		        		showTrackInfo(item, StreamInfo.empty());
		        	}
		        } else {
		        	pendingItem = item;
			        if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio114299TrackInfoCallback(this, item));
				        trackInfoTask = assetTask;
			        	try {
							// Assets inside a playlist folder are opened as folder/uri; for
							// example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
							String file = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
				            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
						} catch (IOException e) {
							e.printStackTrace();
							// On a failed open, the request is cleared and the dialog is removed
							// on the handler with an error toast.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
					        			Toast.makeText(Audio114299.this, R.string.error_could_not_get_selected_item,
					        					Toast.LENGTH_LONG).show();
									}
								});
							}
						}
			        } else {
				        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio114299TrackInfoCallback(this, item));
				        trackInfoTask = remoteTask;
			        	remoteTask.execute(new String[] {item.uri});
			        }
		        }
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// closed.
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
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:	// track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			        .setCancelable(true)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
	                })
	    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
	    				@Override
	    				public final void onCancel(DialogInterface dialog) {
	    					showingTrackInfo = false;
	    				}
	    			})
	                .create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel does anything only while a task is running.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
    protected void onRestart() {
        super.onRestart();  
        if (playlistExpandable) {
			AdManager.resume();    	
           	PlaylistStatus status = Audio114299_PlaylistManager.getStoredStatus(this); 
           	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
           	} else if (status == PlaylistStatus.SAVED) {
           		loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

	    if (pendingItem != null) {
	        savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	    }
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY );
	        }	        
	    }
	    savedInstanceState.putString("TrackInfoTitle", trackTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackArtist);
	    savedInstanceState.putString("TrackInfoYear", trackYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackDescription);
	    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
        	if (!bindingRequested) {
				bindingRequested = true;
				Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", 
		                null, this, AudioService.class);
				// Binding uses the START action with player type 0.
				intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	    		broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	    		broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	    		broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
	        }
		}
		updatePlaybackUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio114299_PlaylistManager.isSavingOrExpanding(this)) {
	        	savePlaylist();
			}
        }
		
		if (cacheTask != null) {	        	
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindingRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		
		if (audioServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
    		broadcastManager.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
    		broadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshing();	
	}

	/**
	 * Matches each playlist item's cache entry with the files on disk and with what the service is
	 * playing, and returns whether any entry changed; onPostExecute then redraws the list. It
	 * stops early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio114299 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean updatedMap = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Items are matched against the service's current item only when the service
					// is on this playlist; otherwise the comparison uses AudioItem.empty().
					boolean isPlayingCurrentPlaylist = 
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, items are compared against
					// AudioItem.empty() rather than the service's current item.
					AudioItem currentItem = isPlayingCurrentPlaylist ? 
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentlyPlaying = item.isSameAs(currentItem);
							if (activity.cacheService.isSaved(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A flagged entry whose file is missing, or whose storage is
								// unavailable, loses its flag.
								if (cacheItem.flagged) {
				    				boolean saveAllowed = cacheEnabled && 
				    						activity.isCachedFile(cacheItem.fileName);
									if (!saveAllowed) {
										activity.cacheService.setFlagged(url, false);
										updatedMap = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
				    				boolean saveAllowed = cacheEnabled && 
				    						activity.isCachedFile(cacheItem.fileName);
									if (saveAllowed) {
										activity.cacheService.setFlagged(url, true);
									} else {
										activity.cacheService.setState(url, CacheState.NONE);
									}
									updatedMap = true;
								}
								CacheState state = cacheItem.state;
								// With auto download on, queued remote non-live items start
								// downloading; the entry is left as QUEUED.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
								        activity.cacheService.downloadFile(item.uri, false);
									}
									// always leave as queued
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if ((!isPlayingCurrentPlaylist) || (!currentlyPlaying)) { 
										activity.cacheService.setState(url, CacheState.STOPPED);
										updatedMap = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// PAUSED while paused, and otherwise keeps its state.
							if (isPlayingCurrentPlaylist && currentlyPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheState.PLAYING);
									}
									updatedMap = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheState.PAUSED);
									updatedMap = true;
								}
							}
						}
					}
				} else {
					// Without a service only the flag and file checks run; continue skips entries
					// that need no change, so updatedMap stays false for them.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isSaved(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.flagged) {
				    				boolean saveAllowed = cacheEnabled && 
				    						activity.isCachedFile(cacheItem.fileName);
									if (saveAllowed) {
										continue;
									}
									activity.cacheService.setFlagged(url, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
				    				boolean saveAllowed = cacheEnabled && 
				    						activity.isCachedFile(cacheItem.fileName);
									if (saveAllowed) {
										activity.cacheService.setFlagged(url, true);
									} else {
										activity.cacheService.setState(url, CacheState.NONE);
									}
								}
								updatedMap = true;
							}
						}
					}
				}				
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updatedMap;
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean updatedMap = (Boolean)o;

			// A cancelled task never redraws, even if entries changed.
			if (!isCancelled()) {
				if (updatedMap.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Applies service broadcasts to the controls. Every broadcast is ignored unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if (!isPlayingThisPlaylist()) {
	        	return;
	        }
	        
	        if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
			    String stateName = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
			    intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
			    PlaybackState newState = PlaybackState.valueOf(stateName);
			    // Preparing shows the new title and zeroes the progress; Paused starts the
			    // blinker; Playing reloads all controls; Stopped zeroes the progress and clears
			    // any real title. Each state change redraws the list.
			    switch (newState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
		        	break;
				case Paused:
					updatePlayPauseButtons(false);
		        	if (blinker != null) {
		        		blinker.start();
		        	}
		        	break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
		        	stopBlinking();
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
		        	stopBlinking();
		        	// The "no track" text is left in place; any other title is blanked on stop.
		        	if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
			        	setTrackTitle("");
		        	}
					break;
				default:
				}
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
			} else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
			    
				if (seekBar != null) {
					int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
				    seekBar.setProgress(position);
			    	setCurrentTime(TimeFormatter.formatMillis(position));
				}
				
			} else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.meltania.juz30quran.extra.NOW_PLAYING_TEXT");
				String text;
				// An empty text shows "no track". While stopped with a real title shown, the title
				// is blanked instead of taking the new text.
				if (msg == null || msg.length() ==  0) {
					text = getString(R.string.no_track);
				} else {
					boolean isStopped = audioService != null &&
							audioService.getPlaybackState() == PlaybackState.Stopped;

					if (isStopped && statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
						text = "";			
					} else {
			        	text = msg;
					}
				}
		    	setTrackTitle(text);
			} else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
			    
			} else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
	        	String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
	        	// A service error message replaces the title line.
	        	if (errorMessage != null) {
			    	setTrackTitle(errorMessage);
	        	}
			}
		}
		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED install the new playlist with the saved
	 * modes, sync it into the service, redraw, and hand it over directly when the service had no
	 * playlist or was on this one. LOADED also saves and reloads the controls, NOT_LOADED starts
	 * an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if ("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so the comparison is with the old
				// playlist.
				boolean updateAudioService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));	// update only if audio not playing or if playing this playlist
				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio114299_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again at once, the same as on stop.
					savePlaylist();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
	        } else if ("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	expandPlaylist();
			} else if ("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));	// update only if audio not playing or if playing this playlist
				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio114299_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// No save here, since expandPlaylist already asks the manager to save after
					// expanding.
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops whether or not a playlist was returned.
				stopRefreshing();
			} else if ("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String status = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
	        	if (status != null) {
	            	// valueOf throws on a status name it does not know; only ERROR_EXPANDING is
	            	// acted on.
	            	switch(PlaylistStatus.valueOf(status))
	        	    {
	        	    case ERROR_EXPANDING:
	        	    	stopRefreshing();
	        	    	break;
	        		default:
	        			break;
	        	    }
	        		
	        	}

			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

}
