/*
 * Drives a podcast episode list screen. It builds a Playlist straight from resource arrays, or
 * gets one through Podcast36539_PlaylistManager when the tracks need expansion, and shows it in a
 * RecyclerView through PlaylistAdapter2. Play, pause, stop and seek commands go as intents to a
 * bound AudioService, while a bound AudioCacheService tracks downloads and saved progress. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the playlist
 * and cache and then releases all of them, so services and receivers are live only between those
 * calls. Service connections, broadcasts and CacheStatusTask reconcile the shared playlist,
 * audioService and cacheService fields and then redraw the list. Menu handlers dispatch on numeric
 * group ids, and ringtone actions pass through a permission chain kept in pendingPermissionType
 * and pendingItemIndex.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * setupAdapter passes this activity to PlaylistAdapter2 three times, so the activity serves as the
 * adapter's theme listener, activity-class provider and listener. Row clicks come back through
 * onItemClick and long presses through onCreateItemContextMenu. The group ids added there are
 * decoded again in onContextItemSelected.
 */
public class Podcast36539
	extends AndromoActivity
	implements  View.OnClickListener,
        PlaylistAdapter2.ThemeChangeListener,
        PlaylistAdapter2.ActivityClassProvider,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
 {

	/**
	 * Static ad gate shared by every instance of this screen; shouldShowAds asks it whether ads
	 * are allowed, passing "none".
	 */
	private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate(); 
	
	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister all four
	 * receivers, so onCreate must have run before onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True only between onServiceConnected of cacheConnection and onStop or a disconnect.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set when bindService is called in onStart, before any connection arrives. onStop unbinds
	 * when either flag is set, because a bind request must be undone even if the connection never
	 * arrived.
	 */
	private boolean cacheServiceBinding;

	private View trackInfoView;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Permission type 1, 2 or 3 (ringtone, notification, alarm) waiting for a user decision, or -1
     * when none. The type doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index paired with pendingPermissionType; -1 when nothing is pending.
     * onActivityResult continues only when both values differ from -1.
     */
    private int pendingItemIndex = -1;

    /**
     * True when the resource track types need expansion. It selects loading over direct building
     * in onCreate, shows the refresh action, makes onStop save the playlist and makes onRestart
     * reload it. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static switch read by onCreateItemContextMenu; while true, the download entries (groups 11
     * and 12) may be offered.
     */
    private static boolean showDownloadOptions = true;

	/**
	 * Written only by applyColors, which copies oldCount here unless it is -1.
	 */
	private int playbackPosition;
	/**
	 * Rotation of the default display, read once at the end of onCreate; it stays -1 if no display
	 * is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * consumed exactly once, by whichever of onServiceConnected or setupAdapter first sees both a
	 * playlist and a service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it decides whose playlist wins, hands the playlist
	 * over if the service has none, restarts the cache reconciliation and performs any pending
	 * auto-play.
	 */
	private ServiceConnection playbackConnection
			= new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The binder carries a reference to the service through serviceRef; the
					// audioService null check below covers a reference that yields null.
					ServiceBinder serviceBinder = (ServiceBinder)service;
					audioService = (AudioService)serviceBinder.serviceRef.get();
					serviceBound = true;

					if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// A service with a non-empty playlist is only taken over when it holds the
						// same playlist; a different playlist is left playing untouched. An empty
						// or missing service playlist is replaced by this screen's playlist.
						if (servicePlaylist != null && servicePlaylist.size() != 0) {
							//  audioService already had a Playlist
							if (playlist.isSameAs(servicePlaylist)) {
								//  Podcast36539 has the same Playlist as audioService
								playlist = servicePlaylist;
								// The player type 2 written here matches the PLAYER_TYPE extra
								// sent in buildPlayIntent, onStart and onClick, so the service
								// treats this screen's commands as one player.
								audioService.playerType = 2;
								audioService.setActive(true);
								PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}
						else {
							//  audioService did not already have a Playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						}
						//  Update the list to show Playing/Paused and current tracks
						if (cacheStatusTask != null) {
							cacheStatusTask.cancel(true);
						}
						cacheStatusTask = new CacheStatusTask();
						if (cacheStatusTask != null) {
							cacheStatusTask.execute();
						}

						// An explicit track takes priority over the generic pendingAutoPlay. Both
						// flags are cleared so playback starts once; for example, AutoPlayTrack 3
						// leads to playTrack(3) and autoPlayTrack becomes -1.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							pendingAutoPlay = false;
						}
						else if (pendingAutoPlay) {
							playTrack(0);
							pendingAutoPlay = false;
						}
					}

					// Rebuilds the options menu because goto_current_track is only visible once
					// audioService is known.
					supportInvalidateOptionsMenu();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Only the flag is cleared. The audioService field keeps its last reference
					// until onDestroy sets it to null.
					serviceBound = false;
				} };

	/**
	 * Connection to AudioCacheService. On connect it selects the shared cache file, gives the
	 * adapter a cache source for the Downloaded/Pending markers and restarts the reconciliation
	 * task.
	 */
	private ServiceConnection cacheConnection
			= new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					ServiceBinder serviceBinder = (ServiceBinder)service;
					cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
					cacheServiceBound = true;
                    // The shared cache file is selected first, then the screen-specific cache file
                    // is merged into it and removed. onStart repeats the same pair when the
                    // service is already bound.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.mergeAndDeleteFile("Podcast36539_cache.dat");
					//  If there's an audio service playing tracks from this playlist, keep it active
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							audioService.setActive(true);
						}
					}
					//  Pass the cacheService to the PlaylistAdapter so it can display Downloaded/Pending
					//  items correctly
					PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setCacheSource(cacheService);
					}
                    // The cache data has just become available, so the status task is restarted to
                    // compare cache entries with files on storage.
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
				}

				@Override
				public void onServiceDisconnected(ComponentName name) { 
					// On disconnect the adapter loses its cache source, so rows stop asking a
					// service that is gone; currentTrackSource is cleared as well.
					cacheServiceBound = false;
					currentTrackSource = null;
					PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setCacheSource((TrackInfoLoader)null);
					}
				} };

	/**
	 * Receivers are created in onStart only when null and set back to null after unregistering in
	 * onStop, so each is registered at most once per start.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text put in the track_title view; it is saved and restored across recreation so
	 * setStatusText can show it again.
	 */
	private String statusText;

	/**
	 * At most one task is kept. Every starter cancels the previous one first, and onStop cancels
	 * it and drops the reference.
	 */
	private CacheStatusTask cacheStatusTask;

	int trackInfoScrollY;

	/**
	 * Item whose info the progress dialog 3 is fetching, or null. A non-null value at recreation
	 * makes onCreate skip the normal playlist age check; it is saved as a Parcelable.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running info fetch started by onPrepareDialog(3); cancelling dialog 3 or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask trackInfoTask; 
	/**
	 * isNewHtml reports a uri equal to this value as not new, so dialog 3 shows empty stream info
	 * instead of fetching it. It is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * When true and no explicit track is waiting, the first track is started once a service and
	 * playlist are present; onCreate sets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh action; it is saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog 2 should be showing; it is cleared by that dialog's OK and
	 * cancel handlers and saved so a recreated activity can fill the dialog again.
	 */
	boolean showingTrackInfo;
	private TrackInfoLoader currentTrackSource;
	/**
	 * View references found lazily with findViewById; onStop clears seekBar and trackTitleView so
	 * they are looked up again after restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Passed to AppUtils.getActivityName to build fallback share text when no track title is
	 * available.
	 */
	int lastTrackIndex = -1;
	/**
	 * Default play mode read from PodcastPreferences in each onStart; it is separate from the
	 * integer playerType written on the service.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * One Toast is reused so repeated repeat-mode taps replace the message instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	private int unsetValue = -536870913;
	private int unsetMarker = -536870913;
	/**
	 * serviceBound is set on connect, and serviceBindRequested is set when bindService is called.
	 * Both guard against binding twice and tell onStop whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * These option flags gate context and menu entries. Ringtone, notification and alarm handling
	 * in onContextItemSelected runs only when the matching flag is true, and the share flags gate
	 * the share entry and action bar item.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareActionItem = true;

	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver; 
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread;
	 * background callbacks reach the dialogs through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips currentTimeView between visible and invisible and then inverts blinkVisible,
	 * producing a blinking time display while the timer fires.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	

	/**
	 * Polls the service position every 1000 ms while it plays, re-posting itself on the seek bar.
	 * It stops when playback stops or seekBar is null.
	 */
	private Runnable progressRunnable = new Runnable() { 
		@Override 
		public void run() {
			if (audioService != null) { 
				int current; 
				if (seekBar != null) { 
					current = audioService.getPosition(); 
					// A position of -1 means no position is known; the bar is still set to -1, but
					// the time text shows "0:00" instead of a formatted value.
					if (current != -1) {
						seekBar.setProgress(current); 
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current); 
						}

						if (currentTimeView != null) { 
							currentTimeView.setText(TimeFormatter.formatMillis(current)); 
						} 
					}
					else {
						seekBar.setProgress(current);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}

						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000); 
					} 
				} 
			} 
		} 
	}; 

	/**
	 * The playlist is not put in the intent. It is placed in Podcast36539_PlaylistManager's static
	 * current-playlist slot before the SAVE intent naming the JSON file is sent.
	 */
	private void savePlaylist() {
		//  Save the current Playlist
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36539.PlaylistManager.action.SAVE",
				null, this, Podcast36539_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36539_playlist.json");
		Podcast36539_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//  Build a PendingIntent to start AudioService with a given Playlist and track index
	static PendingIntent buildPendingIntent(Context context, Playlist playlist, int trackIndex,
											String trackTitle, int requestCode) {
		return PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, trackIndex, trackTitle),
				0);
	}

	//  Create an intent to resume playback
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
										  String trackTitle) {
		Intent result = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
		result.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
		result.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			result.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
		}
		String playlistSaveKey = Podcast36539_PlaylistManager.getActionPrefix();
		result.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", playlistSaveKey);
		if (trackTitle != null && !trackTitle.isEmpty()) {
			result.putExtra("com.meltania.juz30quran.extra.TITLE", trackTitle);
		}
		Intent loadIntent = Podcast36539_PlaylistManager.buildLoadIntent(context, "Podcast36539_playlist.json");
		PendingIntent pendingLoadIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		result.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return result;
	}

	//  Build the "Listening to (title) "
	private String buildItemTitle(AudioItem item) {
		boolean hasArtist = false;
		String title = "";
		if (item != null) {
			title = item.title;
			if (title == null || title.length() <= 0) {
				title = item.uri;
				if (title == null || title.length() <= 0) {
					title = "";
				}
				else {
					title = item.uri;
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					Date date;
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and formatted as an
							// abbreviated date in the device's locale.
							date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear) {
						date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_ABBREV_ALL
										| DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * The manager gets a max age in milliseconds for the saved JSON file. onCreate passes 0 when
	 * restoring dialog state and 86400000 (one day) otherwise; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36539.PlaylistManager.action.LOAD",
				null, this, Podcast36539_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36539_playlist.json");
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	//  Display the TrackInfoDialog with track information and Shoutcast info if available
	void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo;
					// StreamInfo.empty() is compared by reference, so only a real stream result
					// adds its title below the item title and fills the online status, listener,
					// peak, max and bitrate lines.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (streamInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newLine
									+ newLine
									+ streamInfo.getStreamTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						shoutcastInfo = getString(streamInfo.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastInfo += newLine + getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners);
						shoutcastInfo += newLine + getString(R.string.metadata_peak_listeners,
								streamInfo.peakListeners);
						shoutcastInfo += newLine + getString(R.string.metadata_max_listeners,
								streamInfo.maxListeners);
						shoutcastInfo += newLine + getString(R.string.metadata_bitrate,
								streamInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				} });
		}
	}

	//  Repeat mode is changed here, saved to the preferences and optionally announced in a toast
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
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

	//  Show a confirmation dialog for actions like download
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	//  Does the downloaded file of a cache entry exist?
	private boolean cachedFileExists(AudioCacheService service, String path) {
		// Returns false without touching the file system when no service is given or the
		// path is null or empty.
		return service != null && path != null && path.length() > 0
				&& new File(service.getFilePath(path)).exists();
	}

	/**
	 * Returns true only for a non-null uri that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewHtml(String html) {
		boolean result;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				result = true;
			}
			else {
				result = false;
			}
		}
		else {
			result = false;
		}
		return result;
	}

	//  Prompt the user for permission to write to external storage and attempt to set an Android ringtone preference
	private void requestRingtonePermission(int ringtonePermissionType, int itemIndex) {
		pendingPermissionType = ringtonePermissionType;
		pendingItemIndex = itemIndex;
		int permissionCheck;
		permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean showExplanation;
			showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When Android asks for a rationale, the request is sent only after the user confirms;
			// declining or cancelling clears the pending pair.
			if (showExplanation) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast36539.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtonePermissionType);
			}
		}
		else {
			// Permission types 1, 2 and 3 map to ringtone types 1, 2 and 4, the same codes
			// ringtoneTypeName accepts; for example, alarm type 3 calls setRingtone(index, 4).
			switch (ringtonePermissionType) {
				case 1:
					setRingtone(itemIndex, 1);
					break;
				case 2:
					setRingtone(itemIndex, 2);
					break;
				case 3:
					setRingtone(itemIndex, 4);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	//  Update status text (track number within playlist, etc.)
	private void setStatusText(String trackName) {
		statusText = trackName;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackName);
		}
	}

	//  Ask the user to grant the permission to modify system settings
	private void requestWriteSettingsPermission(int ringtonePermissionType, int itemIndex) {
		pendingPermissionType = ringtonePermissionType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.meltania.juz30quran"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	//  Play the selected track through AudioService
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
				if (cacheService != null) {
					// A negative progress means no saved position, so no SEEK_TO extra is sent and
					// playback starts from the beginning.
					int seekTo = cacheService.getProgress(item.uri);
					if (seekTo >= 0) {
						intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
					}
				}
				startService(intent);
                // Cleared so setStatusText looks the title view up again after playback changes
                // the layout.
                trackTitleView = null;
				// startService runs first so the service keeps playing after unbinding; binding
				// here only happens when onStart's bind is no longer active.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	//  Set an Android ringtone preference for an audio item
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) { 

			if (playlist != null) { 
				AudioItem item = null; 
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// isGsmPhone is false only when a TelephonyManager exists and reports no phone
					// type. Only the call ringtone is refused on such devices; notification and
					// alarm sounds proceed.
					if (!isGsmPhone()) {
						if (ringtoneType == 1) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} 
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} 
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} 
		} 
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
                    		ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} 
	}

	//  Return the display name of a ringtone type
	private String ringtoneTypeName(int ringtoneType) {
		int id = R.string.ringtone;
		switch (ringtoneType) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	//  Ask the playlist manager to expand the playlist from the track resources
	private void expandPlaylist() {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36539.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast36539_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast36539/podcast_playlist_29";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.meltania.juz30quran.Podcast36539_Episode";
		Podcast36539_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast36539_track_files);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast36539_track_titles);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast36539_track_descriptions);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast36539_track_types);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36539_playlist.json");
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	//  Attach the playlist to the list view and start any pending auto-play
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast36539));
		}
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
		restoreListState();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingAutoPlay) {
					// With no explicit track and no pending auto-play there is nothing to start,
					// so the method ends here.
					return;
				}
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	//  The play order is always sequential
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playOrder = audioService.getShuffleMode();
			}
			else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	//  The repeat mode is always off
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Scrolls to the "listIndex" value from this activity's private preferences; 0 when nothing
	 * has been saved.
	 */
	private void restoreListState() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1). It also stores the
	 * playlist's playback state name and current index, so refresh and onPause keep the scroll
	 * position.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
	 * True only when the bound service holds this same playlist; prev/next routing and
	 * AudioServiceReceiver both depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Write-settings access needs an explicit grant from API level 23 on; earlier versions are
	 * treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares the external storage state with MEDIA_MOUNTED, so read-only or missing storage
	 * returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//  Start the refresh icon animation
	private void startRefreshAnimation() {
		boolean delayStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			delayStart = false;
		}
		startProgressWhenReady = delayStart;
	}

	//  Stop the refresh icon animation
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	//  Copy the AudioService's current track and state into a new playlist and hand it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
							audioServicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							trackIndex = newPlaylist.indexOf(audioServiceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(audioServiceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					//  Make sure this is a valid track index
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so rows show Playing or Paused correctly;
				// this runs even when the playlists were equal.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, so a fresh service receives the new
			// list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Copies oldCount into playbackPosition unless it is -1; newCount is not read.
	 */
	@Override
	protected void applyColors(int oldCount, int newCount) { 
		if (oldCount != -1) { 
			playbackPosition = oldCount; 
		}
	} 
 
	@Override 
	protected boolean isHomeEnabled() { 
		return false; 
	} 

	//  Add context menu options for a playlist item
	@Override public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		//  Only add the context options if the playlist has a valid index
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//  Download, cancel and stream options for downloadable tracks that are not cached
            if (cacheService != null) {
                // Remote items not yet downloaded get download, cancel and stream choices. Local
                // or already cached items take the else branch with play, pause, stop, rewind and
                // delete choices.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    //  Add download options if allowed
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        String itemUri = item.uri;
                        //  Items that are not queued, downloading, downloaded or playing can be downloaded
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getState(itemUri);
                            // Download is offered only for states other than queued, downloading,
                            // downloaded and playing. Download-and-play is additionally hidden
                            // while the item is streaming.
                            if (cacheState != CacheItem.CacheState.QUEUED
                                    && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED
                                    && cacheState != CacheItem.CacheState.PLAYING) {
                                canDownload = true;
                            }
                        }
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    //  Add a "Cancel Download" context option for items that are currently being downloaded
                    boolean canCancelDownload = false;
                    String itemUri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getState(itemUri);
                        if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                            canCancelDownload = true;
                        }
                    }
                    if (canCancelDownload) {
                        menu.add(13, itemIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    //  Add a "Stream" option, if not downloaded, streaming, playing or downloading
                    boolean canStream = false;
                    itemUri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getState(itemUri);
                        if (cacheState != CacheItem.CacheState.STREAMING
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        menu.add(14, itemIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    //  Add Pause/Stop/Rewind options, as appropriate for the audio item
                    boolean isCurrent =
                            (audioService != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex));
                    if (isCurrent
                            && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    //  Add Stop and Rewind options
                    if (isCurrent
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // A row that is not current can still be rewound when the cache has a
                        // saved position above 0, which case 18 resets to 0.
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    //  Add Play/Pause/Stop/Rewind options, as appropriate for the audio item
                    boolean isCurrent =
                            (audioService != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex));
                    // This branch reads the playlist's own recorded state, which
                    // syncWithServicePlaylist copies from the service, rather than asking the
                    // service.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent
                            || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    //  Add a "Delete" context option for an item already in the cache
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, itemIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

			//  Add an "Share" option
			if (showShareOption) {
				menu.add(4, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	//  Handle a click on a playlist item by opening the episode screen
	@Override public void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast36539_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", (int) position);
			Podcast36539_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
		}
	}

	/**
	 * Supplies PlaylistAdapter2 with the class names from the activity_000_classes array resource.
	 */
	@Override
	public String[] getActivityClasses() {
		String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
		return activityClasses;
	}

	@Override protected String getActivityType() { 
		return "Podcast"; 
	} 

	@Override 
	protected String getActivityTitle() { 
		return getString(R.string.Podcast36539_activity_title);
	} 
 
	@Override
	protected boolean shouldShowAds() {
		return activityHelper.isAllowed(this, "none");
	}
	
	@Override 
	protected void setContentLayout() { 
		setContentView(R.layout.audio_main); 
	} 

	@Override
	public void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 returns from the system write-settings page. If access is now granted and a
	 * request is pending, the flow continues to the storage-permission step; otherwise the pending
	 * pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1
							&& pendingItemIndex != -1) {
						//  At this point, need to determine if we need the WRITE_EXTERNAL_STORAGE
						//  permission
						requestRingtonePermission(pendingPermissionType, pendingItemIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	//  Handle onClick() for the control buttons
	@Override public void onClick(View view) {
		if (view != null) {
			int control = view.getId();
			if (control == R.id.play) { 
				if (audioService != null) { 
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
					startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Podcast36539_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast36539");
				} 
			} 
			else if (control == R.id.pause) { 
				if (audioService != null) { 
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				} 
			} 
			else if (control == R.id.stop) { 
				if (audioService != null) { 
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				} 
			} 
			else if (control == R.id.prev) { 
				if (isPlayingPlaylist()) { 
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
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
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show(); 
				} 
			} 
			else if (control == R.id.next) { 
				if (isPlayingPlaylist()) { 
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} 
				else if (playlist != null) { 
					playlist.advance(Playlist.AdvanceReason.MANUAL); 
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter!= null) { 
						adapter.notifyDataSetChanged(); 
					} 
				} 
				else { 
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show(); 
				} 
			} 
			else if (control == R.id.indicator_shuffle) { 
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) { 
					getString(R.string.audio_shuffle_is_on);
				}
				else { 
					getString(R.string.audio_shuffle_is_off); 
				} 
			} 
			else if (control == R.id.indicator_repeat) { 
				// Without a playlist the mode comes from getRepeatMode(), which is OFF, so the
				// first tap switches to ONE_TRACK. Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back
				// to OFF, each with a toast.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : getRepeatMode(); 
				switch (repeat) { 
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song)); 
						break; 
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs)); 
						break; 
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
								getString(R.string.repeat_is_off)); 
						break; 
					default: 
						break; 
				} 
			}
		}
	}

	//  Handle Context Menu selects
	@Override public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist index set in onCreateItemContextMenu; -1 and unknown groups
		// go to the superclass.
		int itemIndex = menuItem.getItemId();

		if (itemIndex != -1) {
			boolean isCurrent;
			switch (menuItem.getGroupId()) {
				// Groups 1 to 3 start the ringtone, notification or alarm flow. With settings
				// write access the storage-permission step comes next; without it the user is
				// first sent to the settings page.
				case 1:
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(
									1, itemIndex);
						} else {
							requestWriteSettingsPermission(
									1, itemIndex);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(
									2, itemIndex);
						} else {
							requestWriteSettingsPermission(
									2, itemIndex);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(
									3, itemIndex);
						} else {
							requestWriteSettingsPermission(
									3, itemIndex);
						}
					}
					break;
				case 15:
				case 14:
					playTrack(itemIndex);
                    getAnalyticsEvent();
                    getString(R.string.Podcast36539_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast36539");
					break;
				// Group 11 downloads a remote, non-live item and plays it when done using a
				// PendingIntent for AudioService. Without a bound cache service it sends an
				// equivalent DOWNLOAD intent carrying the AUTOPLAY extras.
				case 11: 
					if (playlist != null) { 
						AudioItem item = playlist.getItem(itemIndex); 
						if (item != null
								&& item.isRemote()
								&& !item.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = buildPendingIntent(this, playlist, itemIndex,
									item.title, requestCode);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(item.uri, false, true,
											pendingIntent);
								}
								else {
									Intent intent = new Intent(
											"com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", item.uri);
									intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
									intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
			                    getAnalyticsEvent();
			                    getString(R.string.Podcast36539_activity_title);
			                    Analytics.trackEvent("Podcast", "Play", "Podcast36539");
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						} 
					} 
					break; 
 
				// Group 12 downloads without auto-play, either through the bound service or
				// through a DOWNLOAD intent with AUTOPLAY false.
				case 12: 
					if (playlist != null) { 
						AudioItem item = playlist.getItem(itemIndex); 
						if (item != null
								&& item.isRemote()
                                && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(item.uri, false);
							}

							else { 
								Intent intent = new Intent( 
									"com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class); 
								intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", item.uri);
								intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false); 
								startService(intent); 
							} 
						} 
					} 
					break; 
 
				case 13: 
					if (playlist != null) { 
						if (cacheService != null) { 
							AudioItem item = playlist.getItem(itemIndex); 
							if (item != null) { 
								cacheService.cancelDownload(item.uri); 
							} 
						} 
					} 
					break; 
 
				// Group 6 records the item and shows progress dialog 3; onPrepareDialog for that
				// id starts the actual info fetch.
				case 6: 
					if (playlist != null) { 
						AudioItem item = playlist.getItem(itemIndex); 
						if (item != null) { 
							gettingTrackItem = item; 
							showDialog(3); 
						} 
					} 
					break; 
 
				case 16: 
					if (audioService != null) { 
						isCurrent =
								(playlist != null
										&& playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(itemIndex));
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null) {
						isCurrent =
							(playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemIndex));
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Rewind seeks the current track to 0 and resets its saved progress. For another
				// row it only resets saved progress, and only when the cache service is bound. The
				// list is redrawn when anything changed.
				case 18:
					boolean didStop = false;
					if (audioService != null && playlist != null) {
						isCurrent =
								(playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(itemIndex));
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							didStop = true;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemIndex),
										0);
							}
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemIndex), 0);
								didStop = true;
							}
						}
						if (didStop) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteFile(item.uri);
							}
							else {
								Intent intent = new Intent(
										"com.meltania.juz30quran.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				// Shares the item's built title with its uri as plain text through ACTION_SEND, or
				// shows a toast when the playlist or item is missing.
				case 4:
					if (showShareOption) {
						Intent intent = null;
						String playlistItemTitle = "";
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null) {
								String itemTitle = buildItemTitle(item);
								if (itemTitle.length() != 0) {
									playlistItemTitle = itemTitle;
								} else {
									playlistItemTitle = getString(R.string.listening_to,
											AppUtils.getActivityName(this, lastTrackIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, playlistItemTitle);
							}
							else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and menu state after recreation, reads the auto-play extra
	 * and then gets a playlist. Results of a load or expansion arrive later by broadcast, which
	 * onStart's receivers catch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast36539_activity_title);

		Intent intent;
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean skipPlaylistLoad = false;

		//  Restore the UI state after an Activity rebuild on device rotation
		if (savedInstanceState != null) {
			// A restored info dialog or a pending info fetch sets skipPlaylistLoad, which turns
			// the load's max age into 0 below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			skipPlaylistLoad = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				skipPlaylistLoad = true;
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
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		//  Was the activity started with an extra to play a track?
		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		//  No auto-play on startup
		pendingAutoPlay = false;

		//  If there's no saved playlist:
		//    1.  Load the playlist if it has items requiring expansion, or
		//    2.  Build the playlist from the arrays of track titles, files, and descriptions.
		//
		if (!Podcast36539_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast36539_track_types, R.array.Podcast36539_track_files);
			if (playlistExpandable) {
				//  Playlist has items requiring expansion
				//  Display the refresh button in the menu bar
				needRefreshAction = true;
				// For example, a normal launch passes 86400000 (one day) and a recreation with the
				// info dialog open passes 0.
				long maxAge = (showingTrackInfo || skipPlaylistLoad)
						? 0
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				//  Playlist does not have items requiring expansion
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast36539/podcast_playlist_29";

				expander = expander.addTracks(this, R.array.Podcast36539_track_files,
							R.array.Podcast36539_track_titles,
							R.array.Podcast36539_track_descriptions,
                            R.array.Podcast36539_track_types);
				expander.expandMode =  Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "com.meltania.juz30quran.Podcast36539_Episode";
				playlist = expander.build();
				setupAdapter();
			}
		}
		else {
			//  Is there a Playlist saved?
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36539_track_types,
						R.array.Podcast36539_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast36539_PlaylistManager.isExpanding(this)) {
				//  Playlist is actually being expanded
				startRefreshAnimation();
			}
		}

		// Allows volume control while application is running.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display;
		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 is the track-info view with OK and cancel both clearing showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancellation cancels the running info task and
	 * removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//  The TrackInfo dialog was closed, clear the flag
						showingTrackInfo = false;
					} });
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						//  TrackInfo dialog was cancelled, don't re-show it
						showingTrackInfo = false;
					} });
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					} });
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	//  Build the options menu with the share and refresh actions
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		//  Populate the Action Bar options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareActionItem) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running info fetch and drops the service reference, since the connections are
	 * already released in onStop.
	 */
	@Override public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	//  Handle options menu selections
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				int trackIndex = -1;
				boolean validTrack = false;
				if (playlist != null && audioService != null) {
					validTrack = playlist.isSameAs(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
				}
				// The episode screen opens only when the service plays this playlist and it has a
				// current index; otherwise a no_current_track toast appears.
				if (validTrack && trackIndex != -1) {
					intent = new Intent(this, Podcast36539_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", (int) trackIndex);
					Podcast36539_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Podcast36539_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast36539");
                handled = true;
                break;
			case R.id.share:
				String shareText = "";
				// With a prepared service, the share text is the listening_to string around the
				// now-playing text, plus the current uri; for example, text "X" and uri "u" give
				// that string around "X" followed by " u". Without one, it is built from the
				// playlist's current item, and an empty result falls back to the activity name.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildItemTitle(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppUtils.getActivityName(this, lastTrackIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.shuffle_mode_on:
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	//  Prepare the indicated dialog
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String titleText = trackInfoTitle;
						if (titleText == null || titleText.length() <= 0) {
							titleText = getString(R.string.track_has_no_title);
						}
						title.setText(titleText);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after layout, restoring the position
							// saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = gettingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							gettingTrackItem = item;
							LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Podcast36539ItemInfoCallback(this, item));
							trackInfoTask = liveTask;
							liveTask.execute(item.uri);
						}
						else {
							showTrackInfoDialog(item, StreamInfo.empty());
						}
					}
					else {
						gettingTrackItem = item;
						TrackInfoListener traceSource = new Podcast36539TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask traceTask = new AssetTrackInfoTask(traceSource);
							trackInfoTask = traceTask;
							try {
								String path = item.uri;
								String folder = playlist.folder;
								// A non-empty playlist folder is prefixed to the asset path; for
								// example, folder "f" and uri "a.mp3" open "f/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								traceTask.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfoDialog(item, null);
										} });
								}

							}
						}
						else {
							RemoteTrackInfoTask traceTask = new RemoteTrackInfoTask(traceSource);
							trackInfoTask = traceTask;
							traceTask.execute(item.uri);
						}
					}
				}
				else {
					//  We lost the reference to the item whose info we were getting. Just stop the
					//  progress dialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							} });
					}
				}
				break;
		}
	}

	//  Fix the visibility of various menu items before display
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean validTrack = playlist.isSameAs(audioService.getPlaylist()); 
				int currentTrack = playlist.getCurrentIndex(); 

				enabled = validTrack && (currentTrack != -1); 
			} 
			menuItem.setVisible(enabled); 
		} 
		return super.onPrepareOptionsMenu(menu); 
	} 

	//  Handle permission requests
	@Override public void onRequestPermissionsResult(int requestCode,
													 String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	//  Re-expand or reload an expandable playlist on restart
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Podcast36539_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {    
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override 
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//  Save some UI elements so we don't have to rebuild them after a configuration change
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//  Save the UI state
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService without starting it (playTrack starts it later) and starts and binds
	 * AudioCacheService with BIND_IMPORTANT. When the cache service is already bound, it only
	 * reselects the cache file. It then registers the four receivers, each only when not already
	 * registered.
	 */
	@Override public void onStart() { 
		super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

		//  Start the Audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		//  Start the AudioCacheService
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE
							| Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast36539_cache.dat");
        }

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}   

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.meltania.juz30quran.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}  

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}  
	} 

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the status task, unbinds the audio service and detaches the adapter's cache source. It then
	 * unregisters all receivers and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		//  Save the optional playlist
		if (playlistExpandable && !Podcast36539_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((TrackInfoLoader)null);
		}
		//  Save the CacheService
		AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	//  Detect when the user leaves our activity by pressing the Menu or Home button or
	//  starting a new activity
	@Override protected void onUserLeaveHint() {
	}

	//
	//  INNER CLASSES
	//

	final class CacheStatusTask extends AsyncTask<Void, Void, Object> {
		public CacheStatusTask() {
		}

		@Override
		protected Object doInBackground(Void... params) {
			boolean didChange = false;
			// The field is copied once so the loop keeps one instance even if onStop clears the
			// field while this task runs.
			final AudioCacheService cacheService = Podcast36539.this.cacheService;
			if (playlist != null) {
				if (cacheService != null) {
					boolean canCache = true;
					boolean canDownload = true;
					canCache = StorageUtils.isExternalStorageAvailable();
					canDownload = StorageUtils.isAutoDownloadEnabled();
					//  Items which are playing, streaming or paused get that state when current.
					//  Other items are set to NONE if they're not cached or to DOWNLOADED if they are
					int count = playlist.size();
					if (audioService != null) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
						AudioItem currentAudioItem = (isCurrent
								? audioService.getCurrentItem()
								: AudioItem.empty());
						// isCancelled is checked per row so a replaced or stopped task ends early.
						for (int i = 0; i < count && !isCancelled(); ++i) {
							AudioItem playlistItem = playlist.getItem(i);
							if (playlistItem != null) {
								String itemUri = playlistItem.uri;
								boolean isCurrentItem = playlistItem.isSameAs(currentAudioItem);
								if (cacheService.isSaved(itemUri)) {
									CacheItem item = cacheService.getItem(itemUri);
									// A flagged entry is expected to have its file; when storage
									// is unavailable or the file is missing, the flag is removed.
									if (item.flagged) {
									  //  Cached item's file should exist
										boolean exists = (canCache
                                                && cachedFileExists(cacheService, item.fileName));
										if (!exists) {
												cacheService.setFlagged(itemUri, false);
												didChange = true;
										}
									}
									else if (item.state == CacheItem.CacheState.DOWNLOADED) {
										//  Uncached item should either be marked cached (if exists)
										//  or set to NONE
										boolean exists = (canCache
                                                && cachedFileExists(cacheService, item.fileName));
										if (exists) {
                                            cacheService.setFlagged(itemUri, true);
                                        } else {
                                            cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        didChange = true;
                                    }

                                    CacheItem.CacheState state = item.state;
								    // With auto-download enabled, a QUEUED remote, non-live item
								    // starts downloading here. Otherwise a PLAYING or STREAMING
								    // state left on a row that is not the service's current item
								    // becomes STOPPED.
								    if (canDownload
                                            && state == CacheItem.CacheState.QUEUED) {
                                       if (playlistItem.isRemote()
                                            && !playlistItem.type.isLiveStream()) {
                                            //  Start downloading the queued file
                                            cacheService.downloadFile(playlistItem.uri, false);
                                       }
                                    }
                                    //  Item shouldn't be PLAYING or STREAMING if it's not current
                                    else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && (!isCurrent || !isCurrentItem)) {
                                        cacheService.setState(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        didChange = true;
                                    }
                                }
								// The row the service is actually on gets STREAMING or PLAYING
								// while playing, or PAUSED while paused. A stopped current row
								// keeps the state set above.
								if (isCurrent && isCurrentItem) {
									//  AudioItem can be playing or paused
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											//  Item can be streaming
											cacheService.setState(itemUri,
													CacheItem.CacheState.STREAMING);
										} else {
											cacheService.setState(itemUri,
													CacheItem.CacheState.PLAYING);
										}
										didChange = true;
									} else if (audioService.isPaused()) {
										cacheService.setState(itemUri,
												CacheItem.CacheState.PAUSED);
										didChange = true;
									}
								}
							}
						}
					} else {
						//  No current items, so don't need to identify the current AudioItem
						for (int i = 0; i < count && !isCancelled(); ++i) {
							AudioItem playlistItem = playlist.getItem(i);
							if (playlistItem != null) {
								String itemUri = playlistItem.uri;
								if (cacheService.isSaved(itemUri)) {
									CacheItem item = cacheService.getItem(itemUri);
									if (item.flagged) {
										//  Cached item's file should exist
										boolean exists = (canCache
                                                && cachedFileExists(cacheService, item.fileName));
										if (!exists) {
                                            cacheService.setFlagged(itemUri, false);
											didChange = true;
										}
									}
									else if (item.state == CacheItem.CacheState.DOWNLOADED) {
										//  Uncached item should either be marked cached
										//  (if exists) or set to NONE
										boolean exists = (canCache
                                                && cachedFileExists(cacheService, item.fileName));
										if (exists) {
											cacheService.setFlagged(itemUri, true);
										}
										else {
											cacheService.setState(itemUri,
                                                    CacheItem.CacheState.NONE);
										}
										didChange = true;
									}
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(didChange);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean didChangeRef = (Boolean)result;
			if (!isCancelled()) {
				if (didChangeRef) {
					//  Cache state changed, so update the list
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	//  Inner class to receive AudioCacheService messages
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast36539.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				if (filename != null &&
                            (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast36539_cache.dat"))) {
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast36539.this,
							errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		} 
	} 

	/**
	 * Broadcasts are handled only while the service plays this playlist. State changes redraw the
	 * list, position changes move the seek bar and time text, and errors become the status text.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			if (!Podcast36539.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
				intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				}
			}
			else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		} 
	} 

	/**
	 * Loaded or expanded playlists are read from the manager's static slot, forced to repeat OFF
	 * and sequential order, synced with the service and attached to the list; a loaded one is also
	 * saved. shouldSetPlaylist is computed against the previous playlist before it is replaced. A
	 * failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			if ("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean shouldSetPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist useThisPlaylist = Podcast36539_PlaylistManager.getCurrentPlaylist();
				if (useThisPlaylist != null) {
					playlist = useThisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (shouldSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldSetPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist useThisPlaylist = Podcast36539_PlaylistManager.getCurrentPlaylist();
				if (useThisPlaylist != null) {
					playlist = useThisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();
					if (shouldSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.meltania.juz30quran.Podcast36539.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// The STATUS extra must be a PlaylistStatus name, because valueOf
					// throws IllegalArgumentException otherwise. Only ERROR_EXPANDING stops the
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}

		} 
	} 


	//
	//  Inner class SetRingtoneReceiver receives broadcasts from SetRingtoneService
	//
	public class SetRingtoneReceiver 
		extends BroadcastReceiver {

		/**
		 * Receives RINGTONE_SET and ERROR from SetRingtoneService; neither action changes any
		 * state here.
		 */
		@Override 
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction(); 
			if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} 
			else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
			} 
		} 
	} 

}
