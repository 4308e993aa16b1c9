/*
 * Shows a podcast episode playlist in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. On creation the playlist is either
 * built directly from resource arrays or requested from Podcast36540_PlaylistManager. That manager
 * answers with local broadcasts: loaded or expanded results replace the playlist field and rebuild
 * the list, and a not-loaded reply triggers an expand. onStart binds both services and registers
 * four broadcast receivers, and onStop saves the playlist, cancels the CacheSyncTask and undoes
 * every binding and registration. CacheSyncTask reconciles cache entries with files on disk and
 * with the service's current item. Context-menu and options-menu picks become service intents,
 * permission flows for setting sounds, or share intents.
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
import android.content.res.Resources;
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

public class Podcast36540 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter2.ThemeChangeListener, PlaylistAdapter2.ActivityClassProvider {

	/**
	 * Static, so shared by every instance; when false the context menu offers no download entries.
	 */
	private static boolean allowDownloads = true;
	/**
	 * Consulted by shouldShowAds with the "none" key.
	 */
	private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
	/**
	 * Last group position passed to applyColors other than -1.
	 */
	private int selectedIndex;
	/**
	 * Last text written to the track title view; saved as "StatusText" and shown again in onCreate
	 * after recreation.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * the binding; most uses null-check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True only between the cache service connecting and disconnecting or onStop.
	 */
	private boolean audioCacheBound;
	/**
	 * Set before bindService in onStart so that a second onStart while the bind is still pending
	 * does not start and bind again; onStop unbinds when either this or audioCacheBound is set.
	 */
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync pass is kept here; each new pass cancels the previous one before replacing
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied after
	 * the dialog lays out its description.
	 */
	int trackInfoScrollY;
	/**
	 * These track info strings are filled by setTrackInfo, saved and restored with the instance
	 * state, and read by onPrepareDialog to populate dialog 2.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress; saved under "GettingTrackInfo" so that after
	 * recreation dialog 3 is shown with it and the lookup starts again.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task behind the progress dialog; cancelled by the dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live-stream uri equal to this value is not looked up again: hasNewHtml returns false for
	 * it and onPrepareDialog shows empty stream info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track-type and track-file arrays can be expanded by the playlist manager;
	 * controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service exist; consumed by
	 * onServiceConnected or refreshList.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when the activity is being recreated with a retained instance and reset in onPause.
	 */
	private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner was requested before the refresh item existed; onCreateOptionsMenu
	 * starts it once the item is created.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh menu entry is kept; saved as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is on screen; cleared by its OK button and by cancelling
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Passed to AppUtils.getActivityName to build fallback share text when no track text is
	 * available.
	 */
	int lastIndex = -1;
	/**
	 * -1 means no pending request. These two hold the sound request across the rationale dialog,
	 * the system settings screen and the permission callback, and every exit path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Reused so that repeated repeat-mode changes replace the toast's text instead of stacking new
	 * toasts.
	 */
	private Toast toast = null;
	private int backgroundColor = -536870913;
	private int textColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, which covers a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These three gate the set-sound actions in onContextItemSelected; with all false, groups 1 to
	 * 3 do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates the share entry in the context menu and its handler.
	 */
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;
	/**
	 * Tracks whether the blink timer last hid the current time text.
	 */
	private boolean timeHidden = false;
	/**
	 * Created on the main thread with the activity; showTrackInfo and onPrepareDialog post dialog
	 * work to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
	 * precedence over autoPlayFirst and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the cast assumes AudioService hands
			// out a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that isSameAs this one is adopted so the list shows
				// the service's live instance; a null or empty one receives this playlist instead;
				// a non-empty unrelated one is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Cache states depend on the service's current item, so a sync pass runs as soon
				// as the service is known.
				startCacheSync();
				// Autoplay waits for this callback because refreshList in onCreate runs before
				// audioService exists and skips its autoplay part.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The goto-current-track entry depends on audioService, so the menu is rebuilt now
			// that it is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// Selects the shared cache file, then folds the activity's own cache file into it;
			// onStart repeats these two calls when the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast36540_cache.dat");
			// Marks the audio service active only when it is already playing a playlist that
			// isSameAs this one.
			if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
				audioService.setActive(true);
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSource(audioCacheService);
			// Starts a pass now that the cache service exists, since CacheSyncTask returns without
			// changes while it is null.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Drops every reference to the cache service so the adapter and the sync task stop
			// reading from it.
			audioCacheBound = false;
			cacheSource = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSource((TrackInfoLoader) null);
		}
	};

	// Toggles the current time text on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeHidden)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag is flipped after each change, so successive ticks alternate between
				// visible and invisible; nothing changes while the view is absent.
				timeHidden = !timeHidden;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the position from the service and reschedules itself one second later only
			// while playing, so the loop ends on its own once playback pauses or stops.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 still goes to the seek bar, but the time text shows "0:00"
					// instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The playlist travels through a static slot on the manager, not in the intent, so
	 * setCurrentPlaylist must run before startService; the intent carries only the action and file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36540.PlaylistManager.action.SAVE", null, this, Podcast36540_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36540_playlist.json");
		Podcast36540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Each call should pass a distinct request code, because the platform matches PendingIntents
	 * by request code and intent and ignores extras, and with flags 0 an existing match would be
	 * reused with its old extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with player type 2, the same value the activity writes
	 * to audioService.playerType elsewhere.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
		// Also attaches the manager's action prefix and a PendingIntent that loads the saved
		// playlist file, created with a fresh code from RequestCodes.next().
		intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", Podcast36540_PlaylistManager.getActionPrefix());
		if ((title != null) && !title.isEmpty())
			intent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
		Intent loadIntent = Podcast36540_PlaylistManager.buildLoadIntent(context, "Podcast36540_playlist.json");
		intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds share text as the title, an optional parenthesised detail block, and the uri, all
	 * wrapped by the listening_to string; with no item the wrapped text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String pubDate = item.date;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
				// Example: title "Ep 1", artist "A", album "B" and a date give "Ep 1 (A, B,
				// <date>)"; album only gives "Ep 1 (B)"; date only gives "Ep 1 (<date>)" with no
				// comma.
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasDate) {
							// The date string is parsed by DateParser and formatted as an
							// abbreviated date only, with no time of day.
							Date date = DateParser.parse(pubDate);
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (!hasAlbum) {
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						details = details + album;
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = details + ")";
				}
				// The space is added only when the title is non-empty, giving "Ep 1 (A) <uri>"; an
				// item with no title falls to the branch below and shows only its uri.
				text = ((title.length() > 0) ? title + " " : title) + item.uri;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
				text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; onCreate passes 0 when a track
	 * info dialog is being restored and one day otherwise, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36540.PlaylistManager.action.LOAD", null, this, Podcast36540_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36540_playlist.json");
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Final step of an info lookup; the pending task and item are cleared first so that a later
	 * instance-state save does not restart the lookup.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll position is reset so new info opens at the top.
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and persists it under "REPEAT_MODE"; commit
	 * writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu-driven changes pass null and show no toast; the repeat indicator passes a message.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo result) {
		String shoutcastInfo;
		// Only a non-null result that is not the StreamInfo.empty() instance, compared
		// by identity, fills the stream block.
		if ((result != null) && (result != StreamInfo.empty())) {
			// With a stream title the heading is two lines: for item "News" and stream title
			// "Song" it is "News", a blank line, then "Song".
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (result.getStreamTitle().length() > 0) ? item.title + separator + separator + result.getStreamTitle() : item.title;
			// The stream block has five lines in order: online or offline status, current and
			// unique listeners, peak, maximum, and bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always cleared here, so those dialog rows stay hidden unless
		// values were restored from saved state.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// cancelling the dialog goes to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasNewHtml(String uri) {
		// False for a null uri and for the uri recorded in lastBadHtml.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private void requestStoragePermission(int requestType, int trackIndex) {
		// Stored before any branch because the asynchronous paths read them back later.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// Three outcomes: show the rationale dialog, request the permission directly, or act at
		// once when it is already granted.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the request type, so onRequestPermissionsResult
							// can map codes 1 to 3 back to sound types.
							ActivityCompat.requestPermissions(Podcast36540.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
							return;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The request type doubles as the request code, as in the rationale path.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		// Request types map to sound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
		// (alarm); the same mapping appears in onRequestPermissionsResult, and getSoundTypeName
		// rejects 3.
		switch (requestType) {
		case 1:
			setRingtone(trackIndex, 1);
			break;
		case 2:
			setRingtone(trackIndex, 2);
			break;
		case 3:
			setRingtone(trackIndex, 4);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current track when its
	 * playlist isSameAs the new one; an unrelated service playlist makes it return without handing
	 * anything over.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Shown callers assign the playlist field before calling, so this comparison is
				// against the new playlist itself.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when it is set and its item matches the
					// service's current item; otherwise the current item is looked up in the new
					// playlist by item, then by uri.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						}
						else
							index = -1;
					}
					// Example: if the current item sits at index 5 of the new playlist, index 5
					// becomes current there; -1 or an out-of-range index leaves the new playlist's
					// index untouched.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state so the list shows the right state for the
				// handed-over playlist.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Reached also when the service has no playlist, in which case the new one is handed
			// over without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void showStatusText(String text) {
		statusText = text;
		// The view is looked up lazily; playTrack and onStop reset the cached reference so the
		// next call looks it up again.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Sends the user to the system settings screen for this package with request code 50;
	 * onActivityResult continues the flow with the stored pending values.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.meltania.juz30quran"));
					startActivityForResult(intent, 50);
					return;
				}
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Marks the index current even when playback cannot start; the item comes from the adapter, so
	 * nothing plays while the adapter or service is missing.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		else
			item = null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
			// Resumes from the cached progress when the cache service has one, passing it as
			// SEEK_TO; a negative value means none.
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0)
					intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", position);
			}
			// The service is started before binding so it keeps running after the activity unbinds
			// in onStop; it is bound only when not already bound.
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
	 * a telephony device for ringtones; each failure shows its own toast and stops.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type (1) requires a phone; notification and alarm sounds
					// are allowed on any device.
					if (!isPhone() && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work itself is done by SetRingtoneService, given the item, the
					// playlist's asset folder and the sound type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps sound type 4 to alarm, 1 to ringtone and 2 to notification; any other value, including
	 * request type 3, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
	}

	private void showCurrentTime(String text) {
		// Same lazy lookup as showStatusText, using the current time view.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Starts a new sync pass. The previous task is cancelled here; onStop cancels the one
	 * last stored in cacheSyncTask.
	 */
	private void startCacheSync() {
		// cancel(true) stops the old pass at its next isCancelled check and suppresses its list
		// refresh in onPostExecute.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	private static String buildEventName() {
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to build the playlist from the track resource arrays and save it
	 * afterwards, while the refresh spinner runs until an expanded or expansion-error broadcast
	 * arrives or onStop stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.meltania.juz30quran.Podcast36540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36540_PlaylistManager.class);
		// Only the settings go into this builder; the track arrays travel as resource ids in the
		// intent for the manager to fill in.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Must equal the id built in onCreate from "Podcast36540" + "/" + "podcast_playlist_30" so
		// both paths describe the same playlist.
		builder.playlistId = "Podcast36540/podcast_playlist_30";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = currentPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.meltania.juz30quran.Podcast36540_Episode";
		Podcast36540_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36540_track_files);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36540_track_titles);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36540_track_descriptions);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36540_track_types);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36540_playlist.json");
		intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, with this activity in all three listener roles, and
	 * afterwards only swaps in the current playlist and cache source.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36540));
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheSource(audioCacheService);
			}
		}
		// Scrolls to the index saved by saveScrollPosition before any autoplay starts.
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// so a paused track of this playlist is not restarted; the requested index is consumed
			// either way.
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayFirst)
					return;
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
					playTrack(0);
			}
			// Reached only after an autoplay decision, so autoPlayFirst is cleared whether or not
			// playback started.
			autoPlayFirst = false;
		}
	}

	/**
	 * Returns Playlist.ShuffleMode.SEQUENTIAL; callers use it as the order for built or loaded
	 * playlists and for the shuffle indicator.
	 */
	private Playlist.ShuffleMode currentPlayMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreScrollPosition() {
		// Reads from the activity's private preferences, defaulting to the top of the list.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, with -1 (no row fully visible) stored as 0,
			// together with the playlist's playback state name and current index.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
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

	private boolean isPlayingThisPlaylist() {
		// True when the service is playing a playlist that isSameAs this one.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Devices below API 23 have no runtime write-settings permission, so they always report
		// true.
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhone() {
		// A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as a
		// non-phone device.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// If the menu item does not exist yet, the request is remembered in refreshAnimating for
		// onCreateOptionsMenu; once the spinner is shown the flag is cleared.
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
			pending = false;
		}
		else
			pending = true;
		refreshAnimating = pending;
	}

	private void stopRefreshAnimation() {
		// Clears the spinner and any remembered request.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshAnimating = false;
	}

	@Override
	protected final void applyColors(int groupPosition, int childPosition) {
		// -1 means no group, so the previous selection is kept.
		if (groupPosition != -1)
			selectedIndex = groupPosition;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id is the row position, which
		// onContextItemSelected reads back; nothing is added for an invalid position.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Every playback and download entry depends on the cache service; without it only the
			// share entry can appear.
			if (audioCacheService != null) {
				// Remote items not yet cached get download, cancel and stream entries; local or
				// cached items get play and delete entries instead.
				if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (allowDownloads) {
						CacheItem.CacheState state;
						// Download entries appear only while the uri is not queued, downloading,
						// downloaded or playing; download-and-play is further withheld while
						// streaming.
						if ((audioCacheService != null) && ((state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED)
								&& (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED)
								&& (state != CacheItem.CacheState.PLAYING)) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if ((audioCacheService != null) && (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING))
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheState state;
					if ((audioCacheService != null) && ((state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING)
							&& (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED)
							&& (state != CacheItem.CacheState.PLAYING))
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					// Pause, stop and rewind for this row are based on the service's state only
					// when this row is the current item of the playing playlist.
					boolean isCurrent = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent && audioService.isPlaying())
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				else {
					boolean isCurrent = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// This branch reads the playlist's own state, which syncWithService copies
					// from the service.
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrent || (state != AudioService.PlaybackState.Playing))
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					if (isCurrent) {
						if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					if ((item != null) && audioCacheService.isCached(item.uri))
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
			// Added whenever sharing is enabled, even when the cache service is absent.
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected final boolean isHomeEnabled() {
		return false;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast36540_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen receives the playlist through the manager's static slot and the index
		// through TRACK_INDEX; it is launched through an interstitial ad and a deferred starter.
		Podcast36540_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
	}
	
    @Override
    protected final String getActivityType() {
        return "Podcast";
    }
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast36540_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared ad gate with the "none" key.
		return activityHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads a banner into the content ad layout; onCreate also loads one into the same layout.
        LinearLayout llAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, llAd);
    }	

	@Override
	public final String[] getActivityClasses() {
		Resources res = getResources();
		// Class names come from the activity_000_classes string array.
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int callerId = item.getItemId();
		// An item id of -1 carries no row position and goes to the superclass.
		if (callerId != -1) {
			int groupId = item.getGroupId();
			boolean logPlay = false;
			switch (groupId) {
			// Group 11: download with autoplay; the PendingIntent replays the track once the
			// download finishes, sent through the bound service or, without it, through a DOWNLOAD
			// intent that starts the cache service.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(callerId);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, callerId, audioItem.title, requestCode);
								if (autoPlayIntent != null) {
									if (audioCacheService != null)
										audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
									else {
										Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
										intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoPlayIntent);
										this.startService(intent);
									}
									// Marks the pick for the play analytics event below.
									logPlay = true;
								}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
				
			// Group 12: download only, with the same bound-or-intent choice but no autoplay.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(callerId);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService != null)
									audioCacheService.downloadFile(audioItem.uri, false);
								else {
									Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}
				}
				break;
				
			// Group 13: cancel is possible only through the bound cache service.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(callerId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
				
			// Groups 14 (stream) and 15 (play) both go through playTrack, which picks streaming or
			// cached playback on the service side.
			case 14:
			case 15:
				playTrack(callerId);
				logPlay = true;
				break;
				
			// Group 19: delete the cached file, directly or through a DELETE intent when unbound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(callerId);
					if (audioItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteFile(audioItem.uri);
						else {
							Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
				
			// Group 18: for the current item of the playing playlist, seek to 0 and reset its
			// saved progress; otherwise only reset the saved progress; the list is redrawn when
			// anything changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean updateList = false;
					if ((isPlayingThisPlaylist() && playlist.isCurrentIndex(callerId))) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(callerId), 0);
						updateList = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(callerId), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Groups 16 and 17 act only on the current item of the playing playlist.
			case 16:
				if ((audioService != null) && (playlist != null) && isPlayingThisPlaylist() && playlist.isCurrentIndex(callerId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				if ((audioService != null) && (playlist != null) && isPlayingThisPlaylist() && playlist.isCurrentIndex(callerId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(callerId);
					if (audioItem != null) {
						// Stored before showDialog(3) because onPrepareDialog reads the item from
						// this field.
						pendingItem = audioItem;  // Must be saved here for device rotation events...
						showDialog(3);
					}
				}
				break;

				
			// Groups 1 to 3 set a sound; write-settings access is sought first when missing, then
			// storage permission, each carrying the request type and row.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestStoragePermission(1, callerId);
					else
						requestWriteSettingsPermission(1, callerId);
				}
				break;
				
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestStoragePermission(2, callerId);
					else
						requestWriteSettingsPermission(2, callerId);
				}
				break;
				
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						requestStoragePermission(3, callerId);
					else
						requestWriteSettingsPermission(3, callerId);
				}
				break;
				
			// Group 4: share text built from the row's item; missing playlist or item shows a
			// toast and no intent is started.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(callerId);
						if (audioItem != null) {
							String info = buildNowPlayingText(audioItem);
							if (info.length() == 0)
								info = getString(R.string.listening_to, AppUtils.getActivityName(this, lastIndex));
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
			
			// Logged only for download-and-play, stream and play picks.
			if (logPlay) {
				buildEventName();
				getString(R.string.Podcast36540_activity_title);
				Analytics.trackEvent("Podcast", "Play", "Podcast36540");
			}
		}
		else
			return super.onContextItemSelected(item);
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The broadcast manager is fetched first because onStart registers every receiver through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setActivityTitle(R.string.Podcast36540_activity_title);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, so the layout can skip re-measuring.
        recyclerView.setHasFixedSize(true);		// Optimization
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		boolean gettingTrackInfo = false;
		// Restores track info, status text, spinner and menu flags saved by onSaveInstanceState;
		// gettingTrackInfo records that an info lookup was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        Intent triggerIntent = getIntent();
        if (triggerIntent != null) {
            // Read only from the launching intent, so a later onNewIntent-style relaunch is not
            // covered here.
            autoPlayTrack = triggerIntent.getIntExtra("AutoPlayTrack", -1);
            triggerIntent.getBooleanExtra("fromNotification", false);
        }

		autoPlayFirst = false;

		// Check for a saved playlist; if not found, expand the playlist manually (will be saved later by this method)
		if (!Podcast36540_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36540_track_types, R.array.Podcast36540_track_files);
			if (playlistExpandable) {
				// We have the necessary playlist data. Check if we already have a saved version; if not,
				// the expand the playlist (this will also save the information to disk).
				refreshNeeded = true;		// Enable menu item
				// Max age 0 is passed while track info is being restored, one day otherwise; the
				// result arrives through PlaylistManagerReceiver.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Current page does use a playlist but there is no playlist data to expand; create one directly from embedded data
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Podcast36540" + "/" + "podcast_playlist_30";
				builder = builder.addTracks(this, R.array.Podcast36540_track_files, R.array.Podcast36540_track_titles, R.array.Podcast36540_track_descriptions, R.array.Podcast36540_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = currentPlayMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "com.meltania.juz30quran.Podcast36540_Episode";
				playlist = builder.build();
				// audioService is still null here, so refreshList only builds the list and
				// autoplay waits for onServiceConnected.
				refreshList();
			}
		}
		else {
			// When the manager is busy, a first launch still decides whether refresh is offered,
			// and an ongoing expansion restarts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36540_track_types, R.array.Podcast36540_track_files);
				refreshNeeded = playlistExpandable;		// Disable menu item if no tracks...
			}
			if (Podcast36540_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        final LinearLayout llAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, llAd);
		
        // The rotation is read once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // Dialog 2 is the track info view; both OK and cancel clear showingTrackInfo so a
        // recreated activity does not reopen it.
        case 2: {
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	showingTrackInfo = false;
		                }
		            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
		                	showingTrackInfo = false;
						}
		            }).create();
        	break;
        }
        	
		// Dialog 3 is the progress dialog shown during an info lookup; cancelling it cancels the
		// task and removes the dialog so it is created afresh next time.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
	        });	

        	break;
        	
		default:
			dialog = super.onCreateDialog(id);
			break;
        }
        return dialog;
    }
	
    @Override
    public void onDestroy() {
    	// Cancels a running lookup so its callback does not reach a destroyed activity.
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the write-settings screen; with access granted the stored
		// request moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and plays its current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
                    String prefix = getString(R.string.Podcast36540_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast36540");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				if (currentPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step; a missing playlist or mode counts as OFF.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

		
	@Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause so restoreScrollPosition can reopen the list at
        // the same row.
        saveScrollPosition();
        retainingInstance = false;
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the saved track info fields; each section with an empty value
		// has its heading, divider and text set to GONE.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					
					View artistLine = trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistSeparator != null)
							artistSeparator.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistSeparator != null)
							artistSeparator.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumLine = trackInfoView.findViewById(R.id.album_heading);
					View albumSeparator = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumSeparator != null)
							albumSeparator.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumSeparator != null)
							albumSeparator.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearLine = trackInfoView.findViewById(R.id.year_heading);
					View yearSeparator = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearSeparator != null)
							yearSeparator.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearSeparator != null)
							yearSeparator.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastSeparator != null)
							shoutcastSeparator.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastSeparator != null)
							shoutcastSeparator.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					
					View descriptionLine = trackInfoView.findViewById(R.id.description_heading);
					View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionSeparator != null)
							descriptionSeparator.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
						}
					}
					else {
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionSeparator != null)
							descriptionSeparator.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams use LiveStreamInfoTask unless their uri is the one recorded in
				// lastBadHtml, in which case empty stream info is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (hasNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						LiveStreamInfoTask task = new LiveStreamInfoTask(new Podcast36540ItemInfoCallback(this, audioItem));
						pendingTask = task;
						task.execute(audioItem.uri);
					}
					else
						showTrackInfo(audioItem, StreamInfo.empty());
				}
				else {
					pendingItem = audioItem;
					TrackInfoListener listener = new Podcast36540TrackInfoCallback(this, audioItem);
					// Asset items are opened as an AssetFileDescriptor, prefixed with the
					// playlist's folder when it is set; other items are fetched remotely by uri.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						pendingTask = task;
						try {
							String path = audioItem.uri;
							String folder = playlist.folder;
							if ((folder != null) && !"".equals(folder))
								path = folder + "/" + path;
						    task.execute(getAssets().openFd(path));
						}
						catch (IOException ioex) {
							ioex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else {
					    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					    pendingTask = task;
					    task.execute(audioItem.uri);
					}
				}
			}
			else {
				// Without an item there is nothing to look up, so the progress dialog is removed
				// through the handler.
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is shown only when the service plays this playlist and it has a
		// current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null) {
				if (audioService != null) {
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (playing && (index != -1))
						enabled = true;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 1);
				break;
				
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 2);
				break;
				
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 4);
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload: an EXPANDED status triggers a new expansion and SAVED
		// a load with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Podcast36540_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Records that the instance is being retained; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the item lets onCreate see that a lookup was running and reopen the progress
		// flow.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		// The key must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollingContentsView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollingContentsView != null) {
				trackInfoScrollY = scrollingContentsView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
    @Override
	public void onStart() {
    	
		super.onStart();
		// Reloaded here because the preference may have changed while the activity was stopped.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);  // May have changed while activity was stopped

		// Binds with the START action and player type 2; serviceBinding stops a second bind before
		// the first connection arrives.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if (!audioCacheBound) {
			if (!audioCacheStarted) {
				audioCacheStarted = true;
				// The cache service is started as well as bound, so it keeps running after onStop
				// unbinds.
				Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else if (audioCacheService != null) {
			// Already bound: repeat the file selection and merge done in onServiceConnected.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast36540_cache.dat");
		}

		// Each receiver is registered once; onStop unregisters it and sets the field back to null
		// so the next onStart registers it again.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}
	
	@Override
	public void onStop() {
		// Teardown runs in a fixed order: save the playlist, cancel the sync pass, unbind audio,
		// detach the cache from the adapter, save the cache, unbind it, then unregister receivers.
		super.onStop();
		
		// Only save to disk if the playlist manager isn't currently saving or expanding the playlist
		if (playlistExpandable)
			if (!Podcast36540_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		
		// Check for running tasks...
		if (cacheSyncTask != null) {
			// Cancelled before the services are released, since the pass reads both service
			// fields.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Remove references to the audio cache service
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSource((TrackInfoLoader)null);

		// Runs while audioCacheService still holds the bound instance, before the reference is
		// cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		

		// Cleared so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;
				
		// Removes any spinner and its pending request, since a new menu is built when the activity
		// returns.
		stopRefreshAnimation();
	}
	
    @Override
    protected void onUserLeaveHint() {
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Share is forced into the action bar with its icon when showShareMenu is set; otherwise
		// the entry is removed.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when refresh is offered, and a spinner requested before
		// the menu existed starts now.
		if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else {
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
		// Opens the episode screen at the current index when the service plays this playlist;
		// otherwise a toast reports that there is no current track.
		case R.id.goto_current_track:
			boolean isPlaying = false;
			int index = -1;
			
			if ((playlist != null) && (audioService != null)) {
				isPlaying = playlist.isSameAs(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
			}
			
			// Non-null playlist, we're playing it, and there's a valid current item
			if (isPlaying && (index != -1)) {
				intent = new Intent(this, Podcast36540_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", index);
				Podcast36540_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
				handled = true;
				break;
			}
			
			// If we flow down to here, there's no current track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
			
		case R.id.share:
		{
			String info = "";
            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track string, followed by the current item's uri; without a prepared service it
            // describes the playlist's current item.
            if ((audioService != null) && audioService.isPrepared()) {
    			String title = audioService.getNowPlayingText();
    			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
    				info = getString(R.string.listening_to, title);
    			AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (info.length() > 0)
                        info += " ";
                    info += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            	info = buildNowPlayingText(playlist.getCurrentItem());
			// Falls back to the activity name when no text could be built.
			if (info.length() == 0)
				info = getString(R.string.listening_to, AppUtils.getActivityName(this, lastIndex));
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, info);
			startActivity(intent);
			handled = true;
			break;
		}
		
		case R.id.refresh:
			// The scroll position is saved first so the list reopens at the same row after
			// expansion.
			saveScrollPosition();
			expandPlaylist();
            buildEventName();
            getString(R.string.Podcast36540_activity_title);
            Analytics.trackEvent("Podcast", "Refresh", "Podcast36540");
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
				
		// The shuffle entries leave handled false, so they reach the superclass.
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
			
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
			
		case R.id.repeat_mode_off:
			// Repeat entries count as handled only with a playlist; otherwise they go to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
	
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}
	
	/**
	 * Broadcasts from the audio service; all are ignored unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				// Another playlist; ignore...
				return;
			}
			
			// A state change redraws the list so row indicators follow the service.
			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
				int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
    			// Position updates move the seek bar and the time text only while a seek bar
    			// exists.
    			if (seekBar != null) {
    				int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(position);
    				if (currentTimeView == null)
    					currentTimeView = (TextView)findViewById(R.id.time_current);
    				if (currentTimeView != null)
    					currentTimeView.setText(TimeFormatter.formatMillis(position));
    			}
			}
			else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the track title view.
				String info = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				if (info != null)
					showStatusText(info);
			}
		}
	}
	
	
	/**
	 * Receives the result broadcasts of SetRingtoneService for the sound set and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    
	
	/**
	 * Broadcasts from the cache service about download, deletion and cache-file state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change redraws the list so download indicators update.
			if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				int index = -1;
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						index = playlist.indexOf(uri);
					}
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion toast appears only for uris in this playlist.
				String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (uri != null) {
					if ((uri.length() > 0) && (playlist != null) && (playlist.indexOf(uri) != -1))
						Toast.makeText(Podcast36540.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");	// Must exist
				// Either cache file being loaded restarts the sync pass, the same steps as
				// startCacheSync, and redraws the list.
				if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast36540_cache.dat"))) {
					if (cacheSyncTask != null)
						cacheSyncTask.cancel(true);
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty or missing error messages produce no toast.
				String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0))
					Toast.makeText(Podcast36540.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Results from the playlist manager; loaded and expanded replies replace the playlist and
	 * refresh the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous playlist; a service with no playlist counts as active.
				boolean playlistActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = currentPlayMode();

				Playlist tempPlaylist = Podcast36540_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					// The loaded playlist always starts with repeat OFF and the shuffle order from
					// currentPlayMode.
					playlist = tempPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;
					syncWithService(playlist);
					
					refreshList();  // Will set or create adapter and move scroll bar
					// Saved again after loading so the file reflects the synced index and modes.
					savePlaylist();
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Not an error in this case (normal communication)...
				expandPlaylist();
			}
			else if ("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = currentPlayMode();

				Playlist tempPlaylist = Podcast36540_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;
					syncWithService(playlist);
					
					// No save here: expandPlaylist already asked the manager to save after
					// expanding.
					refreshList();  // Will set or create adapter and move scroll bar
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stopped even when no playlist arrived, so the spinner never stays on after an
				// expansion reply.
				stopRefreshAnimation();		// Can call no matter what
			}
			else if ("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.meltania.juz30quran.Podcast36540.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
    					
    /**
     * Runs on a background thread and reads the playlist and audioService fields directly; it
     * returns whether any cache entry changed so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	@Override
		protected final Boolean doInBackground(Void... params) {
    		boolean changed = false;
    		
    		// A local copy keeps one service instance for the whole pass even if onStop clears the
    		// field meanwhile.
    		final AudioCacheService audioCacheService = Podcast36540.this.audioCacheService;
    		if ((playlist != null) && (audioCacheService != null)) {
    			boolean allowCaching = StorageUtils.isExternalStorageAvailable();
    			boolean allowDownloading = StorageUtils.isAutoDownloadEnabled();
    			if (audioService != null) {
        			boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
    				// When another playlist is playing, an empty item stands in; every use of
    				// inBounds is paired with playingThisPlaylist.
    				AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
    				int count = playlist.size();
	    			// The cancellation check runs per item, so a cancelled pass stops within one
	    			// item.
	    			for (int i = 0; (i < count) && !isCancelled(); i++) {
	    				AudioItem item = playlist.getItem(i);
	    				if (item != null) {
	    					String uri = item.uri;
							boolean inBounds = item.isSameAs(currentItem);
							if (audioCacheService.isSaved(uri)) {
								CacheItem resource = audioCacheService.getItem(uri);
								// A flagged entry whose file is missing, or whose file cannot be
								// checked because external storage is unavailable, is unflagged.
								if (resource.flagged) {
									boolean cacheExists = false;
									if (allowCaching && (audioCacheService != null) && (resource.fileName != null) && (resource.fileName.length() > 0)) {
										String filePath = audioCacheService.getFilePath(resource.fileName);
										File file = new File(filePath);
										if (file.exists())
											cacheExists = true;
									}
									if (!cacheExists) {
										audioCacheService.setFlagged(uri, false);
										changed = true;
									}
								}
								else if (resource.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = false;
									if (allowCaching && (audioCacheService != null) && (resource.fileName != null) && (resource.fileName.length() > 0)) {
										String filePath = audioCacheService.getFilePath(resource.fileName);
										File file = new File(filePath);
										if (file.exists())
											cacheExists = true;
									}
									if (cacheExists)
										audioCacheService.setFlagged(uri, true);
									else
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = resource.state;
								// With auto-download enabled, queued remote entries that are not
								// live streams start downloading.
								if (allowDownloading && (state == CacheItem.CacheState.QUEUED)) {
				    				if (item.isRemote()) {
				    					if (!item.type.isLiveStream())
				    						audioCacheService.downloadFile(item.uri, false);
				    				}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!playingThisPlaylist || !inBounds) {
										audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its state alone.
							if (playingThisPlaylist && inBounds) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									audioCacheService.setState(uri, state);
									changed = true;
								}
								else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
									audioCacheService.setState(uri, state);
									changed = true;
								}
							}
	    				}
	        		}
    			}
    			else {
    				// Without the audio service only the file checks run; no playback states are
    				// touched.
    				int count = playlist.size();
	    			for (int i = 0; (i < count) && !isCancelled(); i++) {
	    				AudioItem item = playlist.getItem(i);
	    				if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isSaved(uri)) {
								CacheItem resource = audioCacheService.getItem(uri);
								if (resource.flagged) {
									boolean cacheExists = false;
									if (allowCaching && (audioCacheService != null) && (resource.fileName != null) && (resource.fileName.length() > 0)) {
										String filePath = audioCacheService.getFilePath(resource.fileName);
										File file = new File(filePath);
										if (file.exists())
											cacheExists = true;
									}
									if (!cacheExists) {
										audioCacheService.setFlagged(uri, false);
										changed = true;
									}
								}
								else if (resource.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = false;
									if (allowCaching && (audioCacheService != null) && (resource.fileName != null) && (resource.fileName.length() > 0)) {
										String filePath = audioCacheService.getFilePath(resource.fileName);
										File file = new File(filePath);
										if (file.exists())
											cacheExists = true;
									}
									if (cacheExists)
										audioCacheService.setFlagged(uri, true);
									else
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
    					}
	        		}
    			}
    		}
    		else if (playlist != null) {
    		}
    		
    		return changed;
		}
		
		@Override
		protected final void onCancelled () {
		}
		
        @Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled pass or one with no changes leaves the list as it is.
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
    }

}
