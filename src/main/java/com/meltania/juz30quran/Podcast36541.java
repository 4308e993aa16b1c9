/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads and saved progress for each item. The playlist
 * is either built straight from resource arrays in onCreate or, when it is expandable, loaded or
 * expanded by Podcast36541_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a service sync and an adapter refresh.
 * onStart binds both services and registers four local receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the two must stay paired. CacheSyncTask brings each item's
 * cache state in line with the files on storage and the player's state. Context-menu group ids
 * carry per-item actions from onCreateItemContextMenu to onContextItemSelected.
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

public class Podcast36541 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter2.ThemeChangeListener, PlaylistAdapter2.ActivityClassProvider
{
	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
	 * the dialog for each.
	 */
	private static final int	DIALOG_TRACK_INFO			= 2;
	private static final int	DIALOG_GETTING_TRACK_INFO	= 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request left pending.
	 */
	private static final int	ACTIVITY_REQUEST_SETTINGS	= 50;

	/**
	 * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
	 * so the info dialog, status text and refresh flags survive recreation.
	 */
	private static final String	PREF_SHOWING_TRACK_INFO			= "ShowingTrackInfo";
	private static final String	PREF_LAST_BAD_HTML				= "LastBad7Html";
	private static final String	PREF_GETTING_TRACK_INFO			= "GettingTrackInfo";
	private static final String	PREF_TRACKINFO_TITLE			= "TrackInfoTitle";
	private static final String	PREF_TRACKINFO_ALBUM			= "TrackInfoAlbum";
	private static final String	PREF_TRACKINFO_ARTIST			= "TrackInfoArtist";
	private static final String	PREF_TRACKINFO_YEAR				= "TrackInfoYear";
	private static final String	PREF_TRACKINFO_SHOUTCAST		= "TrackInfoShoutcast";
	private static final String	PREF_TRACKINFO_DESCRIPTION		= "TrackInfoDescription";
	private static final String	PREF_TRACKINFO_SCROLLY			= "TrackInfoScrollY";
	private static final String	PREF_STATUS_TEXT				= "StatusText";
	private static final String	PREF_START_PROGRESS_WHEN_READY	= "StartProgressWhenActionReady";
	private static final String	PREF_NEEDS_REFRESH_ACTION		= "NeedRefreshAction";
	private static final String	PREF_PLAYLIST_IS_EXPANDABLE		= "PlaylistIsExpandable";
	/**
	 * These three keys go into the activity's private preferences through saveListState; of them,
	 * only the list index is read back, by restoreListPosition.
	 */
	private static final String	PREF_LISTINDEX					= "listIndex";
	private static final String	PREF_PLAYER_STATE				= "playerState";
	private static final String	PREF_CURRENT_TRACK				= "currentTrack";
	/**
	 * Name of the shared preferences file where setRepeatMode stores the repeat mode's enum name
	 * under PREF_REPEAT_MODE.
	 */
	private static final String	PREFS_NAME						= "com.meltania.juz30quran.SoundBoardActivity";
	private static final String	PREF_REPEAT_MODE				= "REPEAT_MODE";

	/**
	 * Intent actions sent to Podcast36541_PlaylistManager by savePlaylist, loadPlaylist and
	 * expandPlaylist.
	 */
	private static final String	PLAYLIST_MANAGER_ACTION_SAVE	= "com.meltania.juz30quran.Podcast36541.PlaylistManager.action.SAVE";
	private static final String	PLAYLIST_MANAGER_ACTION_LOAD	= "com.meltania.juz30quran.Podcast36541.PlaylistManager.action.LOAD";
	private static final String	PLAYLIST_MANAGER_ACTION_EXPAND	= "com.meltania.juz30quran.Podcast36541.PlaylistManager.action.EXPAND";

	/**
	 * Local broadcast actions the playlist manager answers with; onStart registers
	 * PlaylistManagerReceiver for all five.
	 */
	private static final String	PLAYLIST_MANAGER_BROADCAST_LOADED				= "com.meltania.juz30quran.Podcast36541.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String	PLAYLIST_MANAGER_BROADCAST_NOT_LOADED			= "com.meltania.juz30quran.Podcast36541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String	PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED		= "com.meltania.juz30quran.Podcast36541.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String	PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED	= "com.meltania.juz30quran.Podcast36541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String	PLAYLIST_MANAGER_BROADCAST_ERROR				= "com.meltania.juz30quran.Podcast36541.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so shared by every instance of the activity; when false, onCreateItemContextMenu
	 * leaves out the two download entries.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Static ad gate consulted by shouldShowAds with the key none, shared across instances.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	private TextView	trackTitleView;
	private SeekBar	seekBar;
	private TextView	currentTimeView;
	protected LinearLayoutManager	layoutManager;
	protected RecyclerView	recyclerView;
	/**
	 * Passed to AppUtils.getActivityName to build the fallback share text when no item text is
	 * available.
	 */
	int		currentTrack		= -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean	retainingInstance;
	/**
	 * Obtained in onCreate, before onStart uses it to register the four receivers and onStop to
	 * unregister them.
	 */
	private LocalBroadcastManager  broadcastManager;
	private AudioServiceReceiver			audioReceiver;
	private AudioCacheServiceReceiver		cacheReceiver;
	private SetRingtoneReceiver			ringtoneReceiver;
	private PlaylistManagerReceiver			playlistReceiver;
	/**
	 * Set from the binder in cacheConnection and nulled when onStop unbinds; every use checks it
	 * for null because binding completes asynchronously.
	 */
	private AudioCacheService				audioCacheService;
	/**
	 * At most one sync task is kept; each new start cancels the previous one first.
	 */
	private CacheSyncTask					cacheSyncTask;
	/**
	 * Set in audioConnection when the service connects and nulled in onDestroy; it is null until
	 * binding completes, so callers check it first.
	 */
	private AudioService					audioService;
	private View			trackInfoView;
	/**
	 * Contents and state of the track info dialog, saved in the Bundle so onPrepareDialog can
	 * refill the same text and scroll offset after recreation.
	 */
	boolean			showingTrackInfo;
	int			trackInfoScrollY;
	String			trackInfoTitle;
	String						trackInfoAlbum;
	String						trackInfoArtist;
	String						trackInfoYear;
	String						trackInfoShoutcast;
	String						trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before the progress dialog is shown and cleared when
	 * the info dialog replaces it or the fetch is cancelled.
	 */
	AudioItem							pendingItem;
	TrackInfoTask						trackInfoTask;
	/**
	 * Compared against in shouldFetchHtml; a live stream whose uri equals it gets empty stream
	 * info instead of a fetch. Volatile, so a write from another thread is seen by the main
	 * thread.
	 */
	volatile		String		lastBadHtml;
	/**
	 * Last text put in the track title view, saved and restored so the title survives recreation.
	 */
	private String			statusText;
	/**
	 * True when the playlist comes through the playlist manager instead of straight from resource
	 * arrays; gates onRestart's reload and onStop's save.
	 */
	private boolean			playlistExpandable;
	/**
	 * Set when showRefresh runs before the refresh menu item exists, so onCreateOptionsMenu can
	 * show the spinner once it does.
	 */
	private boolean			startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean			needRefreshAction;
	private MenuItem		refreshMenuItem;
	/**
	 * When true, the first moment both playlist and service are ready plays track 0; onCreate
	 * clears it and each use resets it.
	 */
	private boolean		refreshPending;
	/**
	 * Ringtone request waiting on a permission or settings answer; -1 in both means nothing is
	 * pending.
	 */
	private int			pendingType			= -1;
	private int			pendingTrackIndex	= -1;
	private Playlist					playlist;
	private TrackInfoLoader				trackInfoLoader;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayerMode				streamingMode		= PlayerMode.STREAM;
	/**
	 * Reused by setRepeatMode so repeated taps replace the toast text instead of stacking new
	 * toasts.
	 */
	private Toast toast = null;
	private int			highlightColor		= -536870913;
	private int			dimColor			= -536870913;
	/**
	 * Set by applyColors only when it receives a real index, never to -1.
	 */
	private int	restoredTrack;
	/**
	 * serviceBinding marks a bind request in flight and serviceBound a live connection; onStart
	 * binds only when both are false and onStop unbinds when either is true.
	 */
	private boolean		serviceBound		= false;
	private boolean		serviceBinding		= false;
	private boolean		cacheBound			= false;
	private boolean		cacheBinding		= false;
	/**
	 * These flags gate context-menu groups 1, 2, 3 and 4 in onContextItemSelected; with a flag
	 * false its group returns true without acting.
	 */
	private boolean			ringtoneEnabled			= false;
	private boolean			notificationEnabled		= false;
	private boolean			alarmEnabled			= false;
	private boolean			shareEnabled					= true;
	private boolean		shareOptionVisible					= true;

	/**
	 * Flipped by blinker on each run, so the current time display alternates between shown and
	 * hidden.
	 */
	private boolean		blinkVisible		= false;
	/**
	 * Created with the looper of the thread that constructs the activity; track info callbacks
	 * post dialog changes through it.
	 */
	private final Handler	mainHandler			= new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track from the AutoPlayTrack intent extra; played once by whichever of setupAdapter or
	 * onServiceConnected finds both playlist and service ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected final String getActivityType() { return "Podcast"; }
	@Override
	protected final String getActivityTitle() { return getString( R.string.Podcast36541_activity_title ); }
	@Override
	protected final boolean isHomeEnabled() { return false; }
	@Override
	protected final void setContentLayout() { setContentView( R.layout.audio_main ); }


	/**
	 * Builds the share line from the item's title plus any album, artist and date, followed by its
	 * uri, inside the listening_to string. Example: title Ep 1, artist Ann, no album or date, uri
	 * u gives Ep 1 (Ann) u. An empty title gives the uri alone, and a null item leaves empty text
	 * inside the template.
	 */
	private String getShareText(AudioItem audioFile)
	{
		String	text		= "";
		if( audioFile != null ) {
			String	title		= audioFile.title;
			if( title == null || title.length() <= 0 ) {
				if( audioFile.uri != null && audioFile.uri.length() > 0 ) text = audioFile.uri;
			} else {
				String	album			= audioFile.album;
				String	artist			= audioFile.artist;
				String	year			= audioFile.date;

				// The three flags decide which parts go inside the parentheses; with none of them
				// set no parentheses are added at all.
				boolean			hasAlbum			= album != null && album.length() > 0;
				boolean			hasArtist			= artist != null && artist.length() > 0;
				boolean			hasYear				= year != null && year.length() > 0;
				if( hasAlbum || hasArtist || hasYear ) {
					title += " (";
					if( hasAlbum ) {
						title += album;
						if( hasArtist ) {
							title += ", " + artist;
						}
						if( hasYear ) {
							// The stored date string is parsed and reformatted as an abbreviated
							// locale date rather than shown raw.
							Date d = DateParser.parse( year );
							title += ", " + DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
						}
					} else if( hasArtist ) {
						title += artist;
						if( hasYear ) {
							Date d = DateParser.parse( year );
							title += ", " + DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
						}
					} else {
						if( hasYear ) {
							Date d = DateParser.parse( year );
							title += DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
						}
					}
					// The closing parenthesis matches the one opened above, so it is only added
					// when at least one part was present.
					title += ")";
				}
				// Puts one space between the title text and the uri that follows it.
				if( title.length() > 0 ) title += " ";
				text = title + audioFile.uri;
			}
		}
		return getString( R.string.listening_to, text );
	}

	/**
	 * Returns the lowercase activity type plus _event, that is podcast_event.
	 */
	private static String eventName() { return ( "Podcast".toLowerCase() + "_event" ); }

	/**
	 * Builds an empty playlist with its id, modes and episode activity, places it in the manager's
	 * static slot, and sends an EXPAND request carrying the resource array ids. The manager
	 * replies with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles and which end
	 * the refresh spinner started here.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();

		Intent svc = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, context, Podcast36541_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.playlistId			= "Podcast36541/podcast_playlist_31";
		expander.expandMode			= Playlist.ExpandMode.MANUAL;
		expander.shuffleMode			= currentShuffleMode();
		expander.repeatMode			= Playlist.RepeatMode.OFF;
		expander.activityClassName				= "com.meltania.juz30quran.Podcast36541_Episode";
		// The playlist is stored in the manager before startService, so it is already in place
		// when the expand request is sent.
		Podcast36541_PlaylistManager.setLoadedPlaylist( expander.build() );

		// Resource array ids for files, titles, descriptions and types let the manager read the
		// tracks itself instead of receiving them in the intent.
		svc.putExtra( "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",				R.array.Podcast36541_track_files );
		svc.putExtra( "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",				R.array.Podcast36541_track_titles );
		svc.putExtra( "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",			R.array.Podcast36541_track_descriptions );
		svc.putExtra( "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",		R.array.Podcast36541_track_types );
		svc.putExtra( "com.meltania.juz30quran.PlaylistManager.extra.FILENAME",					"Podcast36541_playlist.json" );
		// Asks the manager to write the expanded list to the same json file that loadPlaylist and
		// savePlaylist use.
		svc.putExtra( "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",		true );

		startService( svc );
		// Starts the spinner, or records that it should start once the menu exists.
		showRefresh();
	}

	// The shuffle mode is fixed to sequential for this activity.
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode	shuffleMode	= Playlist.ShuffleMode.SEQUENTIAL;
		if( shuffleMode == null ) {
			if( playlist != null ) shuffleMode = playlist.shuffleMode;
			else if( audioService != null ) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * Scrolls to the index saved by saveListState, defaulting to 0 when none was stored; nothing
	 * happens before the layout manager exists.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if( prefs != null ) {
			int index = prefs.getInt( PREF_LISTINDEX, 0 );
			if( layoutManager != null ) {
				layoutManager.scrollToPosition( index );
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist when each exists, persists its name with
	 * commit, which writes synchronously, and shows the message in the shared toast. Options-menu
	 * callers pass null, which changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast36541.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Clears the task and pending item at once, so onSaveInstanceState no longer saves a fetch in
	 * progress, then posts the dialog switch to mainHandler so it runs on that handler's thread
	 * whoever calls.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask		= null;
		pendingItem = null;
		if( mainHandler != null ) {
			mainHandler.post( new Runnable() {
				@Override
				public void run()
				{
					Podcast36541.this.removeDialog( DIALOG_GETTING_TRACK_INFO );
					fillTrackInfo( item, streamInfo );
					// A new info dialog always opens scrolled to the top, unlike a restored one.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Podcast36541.this.showDialog( DIALOG_TRACK_INFO );
					shouldFetchHtml(item.uri);
				}
			} );
		}
	}
	/**
	 * With real stream info the title gets a blank line and the stream title, and the listener
	 * block lists online status, current and unique listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are always cleared, so onPrepareDialog hides those
	 * sections.
	 */
	private void fillTrackInfo(AudioItem dbItem, StreamInfo streamInfo)
	{
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as no
		// info.
		if( streamInfo != null && streamInfo != StreamInfo.empty() ) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = dbItem.title;
			if(streamInfo.getStreamTitle().length() > 0)
				trackInfoTitle += lineSeparator + lineSeparator + streamInfo.getStreamTitle();
			trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = dbItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist			= "";
		trackInfoAlbum			= "";
		trackInfoYear			= "";
		trackInfoDescription	= dbItem.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns false for a missing service or an empty file name; otherwise checks for the file at
	 * the path the cache service gives for it.
	 */
	private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns true when the given string is non-null and differs from lastBadHtml; onPrepareDialog
	 * passes a live stream's uri to decide whether to start a LiveStreamInfoTask.
	 */
	private boolean shouldFetchHtml(String html)
	{
		return html != null && ! html.equals( lastBadHtml );
	}
	/**
	 * Asks the manager to load the saved json with a maximum age in milliseconds; it answers with
	 * LOADED, which installs the list, or NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent svc = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Podcast36541_PlaylistManager.class );
		svc.putExtra( "com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36541_playlist.json" );
		svc.putExtra( "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( svc );
	}
	/**
	 * Records the request, then checks storage permission. Without it, either a rationale dialog
	 * or a direct request follows, and onRequestPermissionsResult finishes the job; with it, types
	 * 1, 2 and 3 map at once to ringtone types 1, 2 and 4. The pending fields are reset in every
	 * path that finishes.
	 */
	private void requestRingtoneWrite(final int type, int trackIndex)
	{
		pendingType			= type;
		pendingTrackIndex	= trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							// -1 is DialogInterface.BUTTON_POSITIVE, which asks for permission
							// with pendingType as the request code; -2 and any other value drop
							// the pending request.
							case -1:
								ActivityCompat.requestPermissions(Podcast36541.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case -2:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code equals the type, so onRequestPermissionsResult can pick the
				// ringtone kind back from it.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch(type) {
				case 1:
					this.setAsSound(pendingTrackIndex, 1);
					break;
				case 2:
					this.setAsSound(pendingTrackIndex, 2);
					break;
				// Type 3 becomes ringtone type 4, the value ringtoneTypeName names as the alarm
				// sound.
				case 3:
					this.setAsSound(pendingTrackIndex, 4);
			}
			pendingType			= -1;
			pendingTrackIndex	= -1;
		}

	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. When isEqualTo
	 * reports a difference from this activity's playlist, the method gives up unless the service's
	 * list isSameAs the new one; otherwise it finds the playing item in the new list and copies
	 * the playback state. Example: the service plays uri U at index 3 of the old list and the new
	 * list has U at 5, so the new list's current index becomes 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null ) {
				Playlist.prepare();
				// Callers have already assigned newPlaylist to playlist, so this compares the
				// service's list with the new one.
				if( ! servicePlaylist.isEqualTo( (Object)playlist ) ) {
					if( ! servicePlaylist.isSameAs( newPlaylist ) ) {
						return;
					}
					// The service's own index is trusted only when it points at the item the
					// service reports as current.
					int index = servicePlaylist.getCurrentIndex();
					if( index == -1 || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem activeItem = audioService.getCurrentItem();
						if( activeItem != null ) {
							// Looks up the active item first as an item, then by its uri alone, so
							// a rebuilt entry with the same address still matches.
							index = newPlaylist.indexOf( activeItem );
							if( index == -1 ) {
								index = newPlaylist.indexOf( activeItem.uri );
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// Copies the playback state so rows and menus see the same state the service has.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Reached even when the service had no playlist, so a fresh service is given the new
			// list directly.
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 2;
		}
	}

	private void setTrackTitle( String text ) { trackStatusText(text); }
	/**
	 * Records the text for saving in the Bundle and looks the title view up lazily; playTrack and
	 * onStop null the view so the next call finds it again.
	 */
	private void trackStatusText(String text) {
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	/**
	 * Stores the request and asks to open the system write-settings screen for this package; on
	 * return onActivityResult retries through requestRingtoneWrite when permission was granted.
	 */
	private void requestWriteSettings(final int type, int trackIndex)
	{
		this.pendingType			= type;
		this.pendingTrackIndex	= trackIndex;
		this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					// The positive button opens the settings screen; the negative button or any
					// other value drops the pending request.
					case -1:
						Intent intent = new Intent();
						intent.setAction("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.meltania.juz30quran"));
						Podcast36541.this.startActivityForResult(intent, ACTIVITY_REQUEST_SETTINGS);
						break;
					case -2:
					default:
						Podcast36541.this.pendingType = -1;
						Podcast36541.this.pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Podcast36541.this.pendingType = -1;
				Podcast36541.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Marks the index current and takes the item from the adapter; both an item and a bound
	 * service are needed. Playback resumes from the cache service's saved progress when it is 0 or
	 * more, and the service is started and, if not yet bound, bound through the same intent.
	 */
	private void playTrack(int trackIndex)
	{
		if(this.playlist != null) this.playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
		AudioItem item = adapter != null?(AudioItem)adapter.getItem(trackIndex):null;
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
			if(this.audioCacheService != null) {
				int seekTo = this.audioCacheService.getProgress(item.uri);
				// A negative progress means no saved position, so the track starts from the
				// beginning.
				if(seekTo >= 0) {
					intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
				}
			}

			this.startService(intent);
			this.trackTitleView = null;
			if(!this.serviceBound) {
				this.serviceBinding = true;
				// serviceBinding is set before binding so onStart and onStop see the request in
				// flight.
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}

		}
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony when the type is 1; each failure shows a long toast. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(this.playlist != null) {
				AudioItem audioFile = null;
				if(this.playlist.isValidIndex(trackIndex)) {
					audioFile = this.playlist.getItem(trackIndex);
				}

				if(audioFile != null) {
					if(audioFile.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!this.isTelephonyAllowed() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent svc = new Intent(this, SetRingtoneService.class);
						svc.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", audioFile);
						svc.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						svc.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(svc);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Maps 1 to the ringtone name, 2 to the notification sound and 4 to the alarm sound; 3 and any
	 * other value throw IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case 4:
				resId = R.string.alarm_sound;
		}

		return this.getString(resId);
	}

	/**
	 * Looks the time view up on first use and does nothing while it is still missing.
	 */
	private void setCurrentTimeText( String text )
	{
		if( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if( currentTimeView != null ) currentTimeView.setText( text );
	}

	/**
	 * Cancels any running task with interruption and starts a new one, since an AsyncTask instance
	 * can be executed only once.
	 */
	private void startCacheSync()
	{
		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
		}
		cacheSyncTask = new CacheSyncTask();
		if( cacheSyncTask != null ) {
			cacheSyncTask.execute( new Void[0] );
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible such as with an empty
	 * list, plus the playlist's state name and current index; commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LISTINDEX, index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist isSameAs this one; prev, next and
	 * AudioServiceReceiver rely on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if(audioService != null && this.playlist != null) {
			if(this.playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Write-settings permission exists from API 23; earlier versions always report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE, which
	 * is 0; setAsSound refuses a ringtone when it is false.
	 */
	private boolean isTelephonyAllowed() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist and cache source, then
	 * restores the scroll position. Once both playlist and service exist it uses autoPlayTrack, or
	 * track 0 when a refresh is pending.
	 */
	private void setupAdapter()
	{
		if( recyclerView == null ) return;

		if( recyclerView.getAdapter() == null ) {
			 // The activity itself is passed for the three listener and provider arguments it
			 // implements.
			 RecyclerView.Adapter adapter =
				 new PlaylistAdapter2(
					 this,
                     this, this, this.playlist, audioCacheService
					 ,com.meltania.juz30quran.R.layout.podcast_list_row_podcast36541
				 );

			recyclerView.setAdapter( adapter );
		} else {
			PlaylistAdapter2	adapter	= (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
			}
		}
		restoreListPosition();
		if( playlist != null && audioService != null ) {
			if( autoPlayTrack >= 0 ) {
				boolean currentPlaylistIsPlaying = playlist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||, so play starts when the service is stopped, or paused
				// on another playlist. Example: paused on this same playlist, nothing restarts,
				// and autoPlayTrack is still cleared below.
				if( audioService.isStopped() || audioService.isPaused() && ! currentPlaylistIsPlaying )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
				refreshPending = false;
			} else if( refreshPending ) {
				boolean currentPlaylistIsPlaying = playlist.isSameAs( audioService.getPlaylist() );
				if( audioService.isStopped() || audioService.isPaused() && ! currentPlaylistIsPlaying )
					playTrack( 0 );
				refreshPending = false;
			}
		}
	}

	/**
	 * Compares the storage state with MEDIA_MOUNTED; read-only and removed storage count as not
	 * mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		String		state	= Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals( state );
	}

	/**
	 * Places the current playlist in the manager's static slot and sends SAVE for the json file;
	 * the PLAYLIST_SAVED reply is not acted on by PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		Intent svc = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Podcast36541_PlaylistManager.class);
		svc.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36541_playlist.json");
		Podcast36541_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(svc);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from a reference held by the binder rather than the binder itself.
			Podcast36541.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Podcast36541.this.serviceBound = true;
			if(Podcast36541.this.playlist != null && Podcast36541.this.audioService != null) {
				Playlist servicePlaylist = Podcast36541.this.audioService.getPlaylist();
				// A service already holding a non-empty playlist the same as this one is adopted,
				// so activity and service share one object; an empty or missing service playlist
				// gets this one. A different non-empty playlist in the service is left alone.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Podcast36541.this.playlist.isSameAs(servicePlaylist)) {
						Podcast36541.this.playlist = servicePlaylist;
						Podcast36541.this.audioService.playerType = 2;
						Podcast36541.this.audioService.setActive(true);
						PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast36541.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Podcast36541.this.audioService.setPlaylist(Podcast36541.this.playlist);
					Podcast36541.this.audioService.playerType = 2;
					Podcast36541.this.audioService.setActive(true);
				}
				// Starts a cache sync now that the service is known, so rows can show the playing
				// or paused item.
				Podcast36541.this.startCacheSync();

				// Unlike setupAdapter, this path plays without checking whether the service is
				// stopped or paused.
				if(Podcast36541.this.autoPlayTrack >= 0) {
					Podcast36541.this.playTrack(Podcast36541.this.autoPlayTrack);
					Podcast36541.this.autoPlayTrack = -1;
					Podcast36541.this.refreshPending = false;
				} else if(Podcast36541.this.refreshPending) {
					Podcast36541.this.playTrack(0);
					Podcast36541.this.refreshPending = false;
				}
			}

			// Runs whether or not a playlist existed, so goto_current_track visibility is
			// recomputed once the service is known.
			Podcast36541.this.supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Podcast36541.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// initCacheService relies on the service field being set on the line before it.
			Podcast36541.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Podcast36541.this.cacheBound = true;
			Podcast36541.this.initCacheService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also detaches the cache source from the adapter so rows stop reading the service
			// that went away.
			Podcast36541.this.cacheBound = false;
			Podcast36541.this.trackInfoLoader = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast36541.this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource((TrackInfoLoader)null);
			}

		}
	};

	// Toggles the visibility of the current time display.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Uses the current flag and then flips it, so successive runs alternate shown and
			// hidden; nothing runs while the view is missing.
			if(Podcast36541.this.currentTimeView != null) {
				Podcast36541.this.currentTimeView.setVisibility(Podcast36541.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Podcast36541.this.blinkVisible = !Podcast36541.this.blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if(Podcast36541.this.audioService != null) {
				if(Podcast36541.this.seekBar != null) {
					int position = Podcast36541.this.audioService.getPosition();
					// A position of -1 means the service has none; the bar still gets it and the
					// time shows 0:00.
					if(position != -1) {
						Podcast36541.this.seekBar.setProgress(position);
						Podcast36541.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						Podcast36541.this.seekBar.setProgress(position);
						Podcast36541.this.setCurrentTimeText("0:00");
					}
					// Reschedules itself one second later only while playing, so the loop ends on
					// its own when playback pauses or stops.
					if(Podcast36541.this.audioService.isPlaying()) {
						Podcast36541.this.seekBar.postDelayed(Podcast36541.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent with flags 0. Extras do not tell
	 * PendingIntents apart, so callers pass a fresh request code to keep each download's autoplay
	 * target separate.
	 */
	static PendingIntent createAutoPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent autoPlayIntent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, autoPlayIntent, 0);
	}

	/**
	 * Builds a PLAY intent with the track index, player type 2, the playlist id when there is a
	 * playlist, the manager's prefs prefix, a non-empty title, and a PendingIntent that loads
	 * Podcast36541_playlist.json through the playlist manager.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent svc = new Intent("com.meltania.juz30quran.audio.action.PLAY", (Uri)null, context, AudioService.class);
		svc.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
		svc.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
		if(playlist != null) {
			svc.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
		}
		svc.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", Podcast36541_PlaylistManager.getPrefsPrefix());
		if(title != null && !title.isEmpty()) {
			svc.putExtra("com.meltania.juz30quran.extra.TITLE", title);
		}
		Intent loadIntent = Podcast36541_PlaylistManager.createLoadIntent(context, "Podcast36541_playlist.json");
		// Each load intent gets its own request code from RequestCodes.next.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		svc.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return svc;
	}

	/**
	 * Points the cache service at the shared audio_cache.dat and merges then deletes the
	 * per-activity file, reactivates the player when it is playing this playlist, attaches the
	 * cache to the adapter and restarts the sync. It expects audioCacheService to be set already.
	 */
	private void initCacheService() {
		this.audioCacheService.setCurrentFile("audio_cache.dat");
		this.audioCacheService.mergeAndDeleteFile("Podcast36541_cache.dat");
		if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
			this.audioService.setActive(true);
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheSource(this.audioCacheService);
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new Podcast36541.CacheSyncTask();
		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.execute(new Void[0]);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The super call sets up the activity before findViewById below, which expects the layout
		// to be present.
		super.onCreate( savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle( R.string.Podcast36541_activity_title );

		recyclerView = (RecyclerView)findViewById( R.id.recycler );

		// Fixed size lets the RecyclerView skip relayout when only item contents change.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		boolean hasCaptureFrom = false;
		// Restores the info dialog, the status text and the refresh flags saved in
		// onSaveInstanceState; a fresh start leaves them at their defaults.
		if( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( PREF_SHOWING_TRACK_INFO );
			lastBadHtml = savedInstanceState.getString( PREF_LAST_BAD_HTML );

			pendingItem = (AudioItem)savedInstanceState.getParcelable( PREF_GETTING_TRACK_INFO );
			// A saved pending item means a fetch was in progress, which forces the max age to 0
			// below.
			hasCaptureFrom = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString( PREF_TRACKINFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( PREF_TRACKINFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( PREF_TRACKINFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( PREF_TRACKINFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( PREF_TRACKINFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( PREF_TRACKINFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( PREF_TRACKINFO_SCROLLY, 0 );

			statusText = savedInstanceState.getString( PREF_STATUS_TEXT );
			if( statusText != null ) {
				setTrackTitle( statusText );
			}

			startProgressWhenReady = savedInstanceState.getBoolean( PREF_START_PROGRESS_WHEN_READY );
			needRefreshAction = savedInstanceState.getBoolean( PREF_NEEDS_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( PREF_PLAYLIST_IS_EXPANDABLE );
		}

		Intent intent = getIntent();
		if( intent != null ) {
			// An AutoPlayTrack extra of -1 or none means nothing is played automatically.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		// Refresh only becomes pending through other paths, so none is carried into a new start.
		refreshPending = false;

		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if( Podcast36541_PlaylistManager.isLoadingOrExpanding( this ) ) {
			if( savedInstanceState == null ) {
				// Chained assignment sets both flags from the resource arrays, only on a fresh
				// start because a restore already read them from the Bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast36541_track_types, R.array.Podcast36541_track_files );
			}

			if( Podcast36541_PlaylistManager.isExpanding(this) == true ) {
				showRefresh();
			}
		} else {
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast36541_track_types, R.array.Podcast36541_track_files );
			if( playlistExpandable ) {
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 is 86400000 ms, one day; when the info dialog was open or a
				// fetch was pending the max age is 0 instead.
				long maxAge =
						( ! showingTrackInfo && ! hasCaptureFrom )? ( 24 * 60 * 60 * 1000 ) :
								( 0 );
				loadPlaylist( maxAge );
			} else {
				// A non-expandable playlist is built from the resource arrays at once and shown
				// without any manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.playlistId = "Podcast36541/podcast_playlist_31";
				Playlist.PlaylistExpander tracks = expander.addTracks(
						this, R.array.Podcast36541_track_files, R.array.Podcast36541_track_titles,
						R.array.Podcast36541_track_descriptions, R.array.Podcast36541_track_types
				);
				tracks.expandMode = Playlist.ExpandMode.MANUAL;
				tracks.shuffleMode = currentShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.activityClassName = "com.meltania.juz30quran.Podcast36541_Episode";
				playlist = tracks.build();

				// The audio service may not be bound yet, so autoplay can happen here or later in
				// onServiceConnected.
				setupAdapter();
			}
		}

		// Volume keys adjust the music stream while the activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is kept in displayRotation.
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( display != null ) displayRotation = display.getRotation();
	}

	/**
	 * Empty body, so leaving the activity through Home runs nothing beyond the framework's own
	 * handling.
	 */
	@Override
	protected void onUserLeaveHint() 
	{
	}

	/**
	 * Only records a valid track index in restoredTrack; the flags are not read.
	 */
	@Override
	protected final void applyColors(int trackIndex, int flags)
	{
		if( trackIndex != -1 ) {
			restoredTrack		= trackIndex;
		}
	}

	/**
	 * Builds the long-press menu for one row; each entry's group id is the action code and its
	 * item id the row index, both read back in onContextItemSelected. Without a cache service only
	 * the share entry can appear. Example: a remote, uncached, idle item that is not current gets
	 * download-and-play, download, stream, rewind if saved progress is positive, and share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if( playlist != null && playlist.isValidIndex( index ) ) {
			AudioItem item = playlist.getItem( index );
			if( item != null ) {
				menu.setHeaderTitle( item.title );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if( audioCacheService != null ) {
				boolean isCurrent = true;
				// Remote items that are not local files and not yet cached get the download and
				// stream options; everything else gets the player controls.
				if( item != null && item.isRemote() && ! item.isLocalFile() && ! audioCacheService.isCached( item.uri ) ) {
					if( showDownloadOptions ) {
						CacheItem.CacheState state = audioCacheService.getState( item.uri );
						// Downloading is offered only when the item is not queued, downloading,
						// downloaded or playing.
						boolean canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						if( canDownload ) {
							// Download-and-play is hidden while the item is streaming, though
							// plain download still shows.
							if( audioCacheService.getState( item.uri ) != CacheItem.CacheState.STREAMING ) {
								menu.add( 11, index, 0, R.string.audio_context_menu_download_and_play );
							}
							menu.add( 12, index, 0, R.string.audio_context_menu_download );
						}
					}
					if( audioCacheService.getState( item.uri ) == CacheItem.CacheState.DOWNLOADING ) {
						menu.add( 13, index, 0, R.string.audio_context_menu_cancel_download );
					}
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded or playing.
					CacheItem.CacheState state = audioCacheService.getState( item.uri );
					boolean canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					if( canStream ) {
						menu.add( 14, index, 0, R.string.audio_context_menu_stream );
					}
					// isCurrent stays true only when this playlist is the service's and the row is
					// its current index, which also guarantees audioService is non-null below.
					if( ! ( audioService != null && playlist.isSameAs( audioService.getPlaylist() ) ) || ! playlist.isCurrentIndex( index ) ) {
						isCurrent = false;
					}
					if( isCurrent && audioService.isPlaying() ) {
						menu.add( 16, index, 0, R.string.audio_context_menu_pause );
					}
					if( isCurrent && ( audioService.isPlaying() || audioService.isPaused() ) ) {
						menu.add( 17, index, 0, R.string.audio_context_menu_stop );
						if( audioService != null && audioService.getPosition() > 0 ) {
							menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
						}
					} else if( audioCacheService.getProgress( item.uri ) > 0 ) {
						menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
					}
				} else {
					if( ! ( audioService != null && playlist.isSameAs( audioService.getPlaylist() ) ) || ! playlist.isCurrentIndex( index ) ) {
						isCurrent = false;
					}
					// Takes the state from the playlist, which syncServicePlaylist and the service
					// connection keep in step with the player.
					AudioService.PlaybackState playerState = playlist.state;
					// Play is offered unless this row is current and already playing.
					if( ! isCurrent || playerState != AudioService.PlaybackState.Playing ) {
						menu.add( 15, index, 0, R.string.audio_context_menu_play );
					}
					if( isCurrent ) {
						if( playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing ) {
							menu.add( 16, index, 0, R.string.audio_context_menu_pause );
						}
						// Stop is offered for the current row in any state other than Stopped,
						// including Preparing and Paused.
						if( playerState != AudioService.PlaybackState.Stopped ) {
							menu.add( 17, index, 0, R.string.audio_context_menu_stop );
						}
						if( audioService != null && audioService.getPosition() > 0 ) {
							menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
						}
					} else if( audioCacheService.getProgress( item.uri ) > 0 ) {
						menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
					}
					// Delete is offered only when the item has a cached copy.
					if( item != null && audioCacheService.isCached( item.uri ) ) {
						menu.add( 19, index, 0, R.string.audio_context_menu_delete );
					}
				}
			}
			// Share is added for any valid row regardless of cache state.
			if( shareEnabled ) {
				menu.add( 4, index, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Opens the episode screen for the row, clearing activities above it, and hands the playlist
	 * over through the manager's static slot. The intent goes to AdManager.showInterstitial
	 * wrapped in a DeferredIntentStarter instead of being started here.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if( index < 0 ) {
			return;
		}
		Intent intent = new Intent( this, Podcast36541_Episode.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra( "TRACK_INDEX", index );
		Podcast36541_PlaylistManager.setLoadedPlaylist( playlist );
		AdManager.showInterstitial( this, new DeferredIntentStarter( this, intent ) );
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Returns the activity class names from the activity_000_classes resource array.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isAllowed( this, "none" );
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * After the write-settings screen returns, a granted permission retries the pending request,
	 * which still checks storage permission; a refusal clears it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( requestCode == ACTIVITY_REQUEST_SETTINGS ) {
			if( canWriteSettings() ) {
				if( pendingType != -1 && pendingTrackIndex != -1 ) {
					requestRingtoneWrite( pendingType, pendingTrackIndex );
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem gtc = menu.findItem( R.id.goto_current_track );
		if( gtc != null ) {
			boolean playing = false;
			int trackIndex = -1;
			if( playlist != null ) {
				if( audioService != null ) {
					playing = playlist.isSameAs( audioService.getPlaylist() );
					trackIndex = playlist.getCurrentIndex();
				}
			}
			gtc.setVisible( playing && trackIndex != -1 );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Sets the spinner as the refresh item's action view when that item exists; otherwise records
	 * the request so onCreateOptionsMenu shows it later.
	 */
	private void showRefresh() {
		boolean needAction = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			needAction = false;
		}
		this.startProgressWhenReady = needAction;
	}

	/**
	 * Removes the spinner and drops any request to show it later.
	 */
	private void hideRefresh() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * The info dialog inflates a view kept in trackInfoView, which onPrepareDialog fills; OK or
	 * cancel clear showingTrackInfo so it is not restored. The progress dialog's cancel stops any
	 * running fetch.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch( id ) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog = new AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialogInterface, int which )
				{
					showingTrackInfo = false;
				}
			} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialogInterface )
				{
					showingTrackInfo = false;
				}
			} ).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						// Cancelling only has work to do while a fetch task exists; removeDialog
						// makes the next showDialog rebuild the dialog.
						if( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingItem = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				} );
				break;
			}
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	/**
	 * Shows share as an action button or removes it, and keeps the refresh item only when
	 * needRefreshAction is set, capturing it for showRefresh. It ends with the base class's
	 * createOptionsMenu helper.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_list_options_menu, menu );

		if(shareOptionVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
				    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		// A spinner requested before the menu existed is shown now that the refresh item can be
		// found.
		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running fetch so its callback does not try to show a dialog on a destroyed
		// activity.
		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The request code is the ringtone type from requestRingtoneWrite; a first result of 0,
	 * PERMISSION_GRANTED, runs setAsSound with type 3 mapped to 4. Pending fields are cleared
	 * afterwards in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Tracks whether the item was handled and starts any intent chosen after the switch; unhandled
	 * items go to super.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean		handled		= true;
		Intent		intent		= null;

		switch( item.getItemId() ) {
		// Opens the episode screen for the playing track; when this playlist is not playing, the
		// case falls through to the no_current_track toast.
		case R.id.goto_current_track:
			if( playlist != null ) {
				boolean playing = false;
				int trackIndex = -1;
				if( audioService != null ) {
					playing = playlist.isSameAs( audioService.getPlaylist() );
					trackIndex = playlist.getCurrentIndex();
				}
				if( playing && trackIndex != -1 ) {
					intent = new Intent( this, Podcast36541_Episode.class );
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					intent.putExtra( "TRACK_INDEX", trackIndex );
					Podcast36541_PlaylistManager.setLoadedPlaylist( playlist );
					break;
				}
			}
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			break;
        // Each repeat choice is applied silently and counts as handled only when a playlist
        // exists.
        case R.id.repeat_mode_off:    if(playlist != null)setRepeatMode(Playlist.RepeatMode.OFF, null); else handled = false;break;
        case R.id.repeat_mode_single:    if(playlist != null)setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); else handled = false;break;
        case R.id.repeat_mode_all:    if(playlist != null)setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); else handled = false;break;
		case R.id.preferences:
			intent = new Intent( this, com.meltania.juz30quran.PodcastPreferences.class );
			break;
		case R.id.share:
			{
				String	body = "";
				// Prefers the service's now-playing text and current uri while it is prepared; the
				// no_track placeholder counts as empty, so only the uri is shared.
				if( audioService != null && audioService.isPrepared() ) {
					String title = audioService.getNowPlayingText();
					if( title == null || title.length() <= 0 || title.equals( getString( R.string.no_track ) ) ) {
						title = "";
					} else {
						title = getString( R.string.listening_to, title );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if( audioItem != null ) {
						if( title.length() > 0 ) title += " ";
						title += audioItem.uri;
					}
					body = title;
				} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					// Without a prepared service, the playlist's current item is shared through
					// getShareText.
					AudioItem audioFile = playlist.getCurrentItem();
					body = getShareText( audioFile );
				}
				// When nothing else gave text, the activity name for currentTrack is shared
				// instead.
				if( body.length() == 0 ) body = getString( R.string.listening_to, AppUtils.getActivityName( this, currentTrack ) );
				Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
				shareIntent.setType("text/plain");
				shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, body );
				startActivity( shareIntent );
			}
			break;
		// Shuffle choices are not handled here and pass on to super.
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			handled = false;
			break;
		case R.id.refresh:
			// The list position is saved before expanding so restoreListPosition can return to it
			// when the new adapter data arrives.
			saveListState();
			expandPlaylist();
			eventName();
			getString( R.string.Podcast36541_activity_title );
			Analytics.trackEvent("Podcast", "Refresh", "Podcast36541");
			break;
		// Stop goes to the service as a start command with its stop action, and does nothing while
		// unbound.
		case R.id.stop:
			if(audioService != null) {
				Intent svc = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
				this.startService(svc);
			}
			break;
		default:
			handled = false;
		}

		if( intent != null ) {
			startActivity( intent );
		}

		// Returns true when handled here, otherwise whatever super reports.
		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the list position and playlist state each time the activity leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section is filled or hidden when its text is empty. For the
	 * progress dialog, the fetch for pendingItem starts here: live streams use LiveStreamInfoTask,
	 * assets an AssetTrackInfoTask, and any other item a RemoteTrackInfoTask.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if( id == DIALOG_TRACK_INFO ) {
			// Does nothing until the dialog was asked for and its view inflated.
			if( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
				if( titleText != null ) {
					titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString( R.string.track_has_no_title ) );
				}

				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
					if( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
					if( artistText != null ) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if( artistHeading != null ) artistHeading.setVisibility( View.GONE );
					if( artistLine != null ) artistLine.setVisibility( View.GONE );
					if( artistText != null ) artistText.setVisibility( View.GONE );
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
					if( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
					if( albumText != null ) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				} else {
					if( albumHeading != null ) albumHeading.setVisibility( View.GONE );
					if( albumLine != null ) albumLine.setVisibility( View.GONE );
					if( albumText != null ) albumText.setVisibility( View.GONE );
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
				if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
					if( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
					if( yearText != null ) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				} else {
					if( yearHeading != null ) yearHeading.setVisibility( View.GONE );
					if( yearLine != null ) yearLine.setVisibility( View.GONE );
					if( yearText != null ) yearText.setVisibility( View.GONE );
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
					if( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
					if( shoutcastText != null ) {
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				} else {
					if( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
					if( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
					if( shoutcastText != null ) shoutcastText.setVisibility( View.GONE );
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
					if( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
					if( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						// Scrolling is posted so it runs after the new description is laid out;
						// ScrollView clamps scrollTo to its content size, which before layout
						// would cut the offset short.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null ) {
							scrollView.post( new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
						return;
					}
				} else {
					if( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
					if( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
					if( descriptionText != null ) descriptionText.setVisibility( View.GONE );
				}
				return;
			}
		} else if( id == DIALOG_GETTING_TRACK_INFO ) {
			final AudioItem item = this.pendingItem;
			if( item != null ) {
				if( item.type.isLiveStream() ) {
					// A live stream whose uri matched lastBadHtml skips fetching and shows the
					// info dialog with empty stream info.
					if( shouldFetchHtml( item.uri ) ) {
						this.pendingItem = item;
						LiveStreamInfoTask streamInfoTask = new LiveStreamInfoTask( new Podcast36541ItemInfoCallback( this, item ) );
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute( new String[]{ item.uri } );
						return;
					}
					showTrackInfo( item, StreamInfo.empty() );
					return;
				}
				this.pendingItem = item;
				TrackInfoListener listener = new Podcast36541TrackInfoCallback( this, item );
				// Assets are opened through the AssetManager under the playlist folder rather than
				// fetched by uri.
				if( item.isAsset() ) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener );
					trackInfoTask = assetTask;
					try {
						String link = item.uri;
						String folder = playlist.folder;
						// Example: folder audio and uri ep1.mp3 give audio/ep1.mp3; a null or
						// empty folder uses the uri alone.
						String path = folder != null && ! "".equals( folder ) ? folder + "/" + link : link;
						assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					} catch( IOException e ) {
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingItem = null;
						if( mainHandler != null ) {
							mainHandler.post( new Runnable() {
								@Override
								public void run()
								{
									removeDialog( DIALOG_GETTING_TRACK_INFO );
									fillTrackInfo( item, null );
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog( DIALOG_TRACK_INFO );
								}
							} );
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is fetched by its uri.
				RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask( listener );
				trackInfoTask = urlTask;
				urlTask.execute( new String[]{ item.uri } );
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if( mainHandler != null ) {
				mainHandler.post( new Runnable() {
					@Override
					public void run()
					{
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				} );
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED status reloads with a one-day maximum age.
		if( playlistExpandable ) {
			AdManager.resume();
			PlaylistStatus status = Podcast36541_PlaylistManager.readStatus( this );
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that a configuration change is retaining the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if( pendingItem != null ) {
			outState.putParcelable( PREF_GETTING_TRACK_INFO, pendingItem );
		}
		outState.putString( PREF_LAST_BAD_HTML, lastBadHtml );
		outState.putBoolean( PREF_SHOWING_TRACK_INFO, showingTrackInfo );
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the stored value from the last save remains.
		if( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( PREF_TRACKINFO_SCROLLY, trackInfoScrollY );
			}
		}
		outState.putString( PREF_TRACKINFO_TITLE, trackInfoTitle );
		outState.putString( PREF_TRACKINFO_ALBUM, trackInfoAlbum );
		outState.putString( PREF_TRACKINFO_ARTIST, trackInfoArtist );
		outState.putString( PREF_TRACKINFO_YEAR, trackInfoYear );
		outState.putString( PREF_TRACKINFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( PREF_TRACKINFO_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( PREF_START_PROGRESS_WHEN_READY, startProgressWhenReady );
		outState.putBoolean( PREF_NEEDS_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable );
		outState.putString( PREF_STATUS_TEXT, statusText );
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The default play mode is read from preferences each time the activity starts.
		streamingMode = PodcastPreferences.getDefaultPlayMode( this );
		if( ! serviceBound && ! serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent( "com.meltania.juz30quran.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.meltania.juz30quran.extra.PLAYER_TYPE", 2 );
			// Binds with flag 1, Context.BIND_AUTO_CREATE; the START action and player type 2 go
			// with the bind intent.
			bindService( intent, audioConnection, 1 );
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it.
		if( ! cacheBound && ! cacheBinding ) {
			cacheBinding = true;
			Intent intent = new Intent( "com.meltania.juz30quran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class );
			startService( intent );
			bindService( intent, cacheConnection, 65 );
		} else if( cacheBound && audioCacheService != null ) {
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.mergeAndDeleteFile( "Podcast36541_cache.dat" );
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field so the next onStart registers a fresh one.
		if( cacheReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.meltania.juz30quran.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.meltania.juz30quran.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.meltania.juz30quran.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.meltania.juz30quran.AudioCache.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			cacheReceiver = new AudioCacheServiceReceiver();
			if( cacheReceiver != null ) {
				broadcastManager.registerReceiver( cacheReceiver, filter );
			}
		}
		if( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.meltania.juz30quran.broadcast.STATE_CHANGED" );
			filter.addAction( "com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.meltania.juz30quran.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.meltania.juz30quran.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.meltania.juz30quran.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null ) {
				broadcastManager.registerReceiver( audioReceiver, filter );
			}
		}
		if( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.meltania.juz30quran.SetRingtoneService.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}
		if( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( PLAYLIST_MANAGER_BROADCAST_LOADED );
			filter.addAction( PLAYLIST_MANAGER_BROADCAST_NOT_LOADED );
			filter.addAction( PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED );
			filter.addAction( PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED );
			filter.addAction( PLAYLIST_MANAGER_BROADCAST_ERROR );
			filter.addCategory( "android.intent.category.DEFAULT" );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null ) {
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, which would
		// write the same file.
		if( playlistExpandable && ! Podcast36541_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}
		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if( serviceBound || serviceBinding ) {
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		// Detaches the cache from the adapter before the cache service goes away below.
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if( adapter != null ) {
			adapter.setCacheSource( (TrackInfoLoader)null );
		}
		// Runs before the unbind nulls audioCacheService, so it receives the live service when one
		// is bound.
		AudioCacheService.requestSaveCache( this, audioCacheService );
		if( cacheBound || cacheBinding ) {
			unbindService( cacheConnection );
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if( cacheReceiver != null ) {
			broadcastManager.unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}
		if( audioReceiver != null ) {
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Also clears any request to show the spinner later, so a restarted activity does not show
		// a stale one.
		hideRefresh();
	}


	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id is the row index given when the menu was built; an id of -1 goes straight to
		// super.
		int audioIndex = item.getItemId();
		if(audioIndex == -1)
			return super.onContextItemSelected(item);
		switch( item.getGroupId() ) {
        	// Group 6 shows the progress dialog for the item, and onPrepareDialog starts its
        	// fetch.
        	case 6:
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(audioIndex);
							if(audioItem != null)
							{
								this.pendingItem = audioItem;
								this.showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					break;
	        // Play and stream both go through playTrack; the cache service and the preferred mode
	        // decide how the item is actually fetched.
	        case 15:
				this.playTrack(audioIndex);
				eventName();
				getString( R.string.Podcast36541_activity_title );
				Analytics.trackEvent("Podcast", "Play", "Podcast36541");
                break;
			case 14:
				this.playTrack(audioIndex);
				eventName();
				getString( R.string.Podcast36541_activity_title );
				Analytics.trackEvent("Podcast", "Play", "Podcast36541");
				break;
			// Download-and-play applies only to remote items that are not live streams; the cache
			// service gets a PendingIntent to run once the download finishes.
			case 11:
				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(audioIndex);
					if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this autoplay intent separate from ones made
						// for other rows.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createAutoPlayIntent(this, this.playlist, audioIndex, audioItem.title, requestCode);
						if(pendingIntent != null) {
							if(this.audioCacheService != null) {
								this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								// Without a bound cache service, the same download is sent to it
								// as a start command with the autoplay extras.
								Intent svc = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
								svc.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
								svc.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(svc);
							}
							eventName();
							getString( R.string.Podcast36541_activity_title );
							Analytics.trackEvent("Podcast", "Play", "Podcast36541");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download, with the same remote and not-live checks, done through the bound
			// service or a DOWNLOAD command.
			case 12:
				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(audioIndex);
					if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent svc = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
							svc.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
							this.startService(svc);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no command fallback.
			case 13:
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(audioIndex);
					if(audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Pause and stop act only on the row the service is currently playing from this
			// playlist; other rows are ignored.
			case 16:
				boolean hasCurrentItem = false;
				if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
					hasCurrentItem = this.playlist.isCurrentIndex(audioIndex);
				}

				if(hasCurrentItem) {
					this.audioService.playerType = 2;
					this.audioService.setActive(true);
					Intent svc = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(svc);
				}
				break;
			case 17:
				boolean hasCurrentItem1 = false;
				if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
					hasCurrentItem1 = this.playlist.isCurrentIndex(audioIndex);
				}

				if(hasCurrentItem1) {
					this.audioService.playerType = 2;
					this.audioService.setActive(true);
					Intent svc = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(svc);
				}
				break;
			// For the playing row the service seeks to 0 and its saved progress is cleared; for
			// any other row only the saved progress is cleared. Rows are refreshed when either
			// happened.
			case 18:
				boolean hasCurrentItem2 = false;
				if(this.audioService != null && this.playlist != null) {
					if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(audioIndex)) {
						this.audioService.playerType = 2;
						this.audioService.setActive(true);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(audioIndex), 0);
						}
						hasCurrentItem2 = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(audioIndex), 0);
						hasCurrentItem2 = true;
					}

					if(hasCurrentItem2) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy through the bound service or a DELETE command.
			case 19:
				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(audioIndex);
					if(audioItem != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent svc = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
							this.startService(svc);
						}
					}
				}
				break;

			// Ringtone kinds need write-settings permission first; requestWriteSettings asks for
			// it and the pending request resumes in onActivityResult.
			case 1:
				if(this.ringtoneEnabled) {
					if(this.canWriteSettings()) {
						this.requestRingtoneWrite(1, audioIndex);
					} else {
						this.requestWriteSettings(1, audioIndex);
					}
				}

				return true;
			case 2:
				if(this.notificationEnabled) {
					if(this.canWriteSettings()) {
						this.requestRingtoneWrite(2, audioIndex);
					} else {
						this.requestWriteSettings(2, audioIndex);
					}
				}

				return true;
			case 3:
				if(this.alarmEnabled) {
					if(this.canWriteSettings()) {
						this.requestRingtoneWrite(3, audioIndex);
					} else {
						this.requestWriteSettings(3, audioIndex);
					}
				}

				return true;
			case 4:
				if(this.shareEnabled) {
					if(this.playlist != null) {
						Intent shareIntent = null;
						AudioItem audioFile = this.playlist.getItem(audioIndex);
						if(audioFile != null) {
							String title = this.getShareText(audioFile);
							// getShareText always wraps its text in the listening_to template, so
							// the item's own text is shared.
							if(title.length() == 0) {
								title = this.getString(R.string.listening_to, AppUtils.getActivityName(this, this.currentTrack));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null) {
							this.startActivity(shareIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				return true;
			default:
				return super.onContextItemSelected( item );
		}

		// Groups that break out of the switch report the item as handled.
		return true;
	}

	@Override
	public void onClick(View view) {
		// Handles the player buttons. Play hands this playlist to the service and plays its
		// current index, or 0 without a playlist. Prev and next go to the service when it plays
		// this playlist; otherwise they move the local current index and refresh the rows.
		if(view != null) {
			int id = view.getId();
			int index = 0;
			Intent intent;
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
					if(this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
					intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
					this.startService(intent);

					eventName();
					getString(R.string.Podcast36541_activity_title);
					Analytics.trackEvent("Podcast", "Play", "Podcast36541");
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.prev) {
				if(this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter1 = this.recyclerView.getAdapter();
					if(adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter1 = this.recyclerView.getAdapter();
					if(adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				if(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.getString(R.string.audio_shuffle_is_on);
				} else {
					this.getString(R.string.audio_shuffle_is_off);
				}
			} else if(id == R.id.indicator_repeat) {
				// Each tap advances the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and
				// back to OFF, with a toast naming the new mode; no playlist counts as OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}

		}
	}
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * LOADED and EXPANDED install the manager's playlist with repeat OFF and the current shuffle
	 * mode, sync it into the service, rebuild the adapter and refresh the menu. LOADED also saves
	 * it, and EXPANDED ends the spinner. NOT_LOADED starts an expansion, and an ERROR with status
	 * ERROR_EXPANDING ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist dbData;

			if(PLAYLIST_MANAGER_BROADCAST_LOADED.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old playlist; a service with no playlist also gets the new one.
				boolean attachToService = Podcast36541.this.audioService != null && (Podcast36541.this.audioService.getPlaylist() == null || Podcast36541.this.audioService.getPlaylist().isSameAs(Podcast36541.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast36541.this.currentShuffleMode();
				dbData = Podcast36541_PlaylistManager.getLoadedPlaylist();

				if(dbData != null) {
					Podcast36541.this.playlist = dbData;
					Podcast36541.this.playlist.repeatMode = repeatMode;
					Podcast36541.this.playlist.shuffleMode = shuffleMode;
					Podcast36541.this.syncServicePlaylist(Podcast36541.this.playlist);

					// setupAdapter may also start a pending autoplay now that the playlist has
					// arrived.
					Podcast36541.this.setupAdapter();
					// Saving right after a load rewrites the json file with the repeat and shuffle
					// modes just applied.
					Podcast36541.this.savePlaylist();
					if(attachToService) {
						Podcast36541.this.audioService.setPlaylist(Podcast36541.this.playlist);
						Podcast36541.this.audioService.playerType = 2;
					}

					Podcast36541.this.supportInvalidateOptionsMenu();
				}
			} else if(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED.equals(action)) {
				// A missing or expired saved playlist leads to a full expansion.
				Podcast36541.this.expandPlaylist();
			} else if(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean attachToService = Podcast36541.this.audioService != null && (Podcast36541.this.audioService.getPlaylist() == null || Podcast36541.this.audioService.getPlaylist().isSameAs(Podcast36541.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast36541.this.currentShuffleMode();
				dbData = Podcast36541_PlaylistManager.getLoadedPlaylist();

				if(dbData != null) {
					Podcast36541.this.playlist = dbData;
					Podcast36541.this.playlist.repeatMode = repeatMode;
					Podcast36541.this.playlist.shuffleMode = shuffleMode;
					Podcast36541.this.syncServicePlaylist(Podcast36541.this.playlist);

					Podcast36541.this.setupAdapter();

					if(attachToService) {
						Podcast36541.this.audioService.setPlaylist(Podcast36541.this.playlist);
						Podcast36541.this.audioService.playerType = 2;
					}

					Podcast36541.this.supportInvalidateOptionsMenu();
				}

				Podcast36541.this.hideRefresh();
			} else if(!PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action) && PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
				String statusText = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							Podcast36541.this.hideRefresh();
							break;
						default:
							break;
					}
				}
			}

		}
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// playlist's events do not touch these rows.
			if(Podcast36541.this.isPlayingThisPlaylist()) {
				// A state change only refreshes the rows; the state and player type extras are
				// read without being used.
				if("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
					intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = Podcast36541.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates move the seek bar and time text to the reported
					// milliseconds, defaulting to 0.
					if(Podcast36541.this.seekBar != null) {
						int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
						Podcast36541.this.seekBar.setProgress(position);
						Podcast36541.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
				} else if(!"com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
						&& !"com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)
						&& "com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
					// A playback error message is shown in the track title view and saved as
					// status text.
					String statusText = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					if(statusText != null) {
						Podcast36541.this.setTrackTitle(statusText);
					}
				}

			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// STATUS_CHANGE refreshes the rows. DELETED shows a toast when the uri belongs to this
			// playlist, LOADED restarts the sync for either cache file, and ERROR shows its
			// message.
			if("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter downloaded = Podcast36541.this.recyclerView.getAdapter();
				if(downloaded != null) {
					downloaded.notifyDataSetChanged();
				}
			} else {
				String finished;
				if(!"com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					if("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
						finished = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
						if(finished != null && finished.length() > 0 && Podcast36541.this.playlist != null && Podcast36541.this.playlist.indexOf(finished) != -1) {
							Toast.makeText(Podcast36541.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					} else if("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
						finished = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
						// Either file name counts, since initCacheService merges the per-activity
						// file into the shared one.
						if(finished != null && (finished.equals("audio_cache.dat") || finished.equals("Podcast36541_cache.dat"))) {
							if(Podcast36541.this.cacheSyncTask != null) {
								Podcast36541.this.cacheSyncTask.cancel(true);
							}
							Podcast36541.this.cacheSyncTask = new Podcast36541.CacheSyncTask();
							if(Podcast36541.this.cacheSyncTask != null) {
								Podcast36541.this.cacheSyncTask.execute(new Void[0]);
							}

							RecyclerView.Adapter adapter = Podcast36541.this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					} else if(!"com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)
							&& "com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
						finished = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
						if(finished != null && finished.length() > 0) {
							Toast.makeText(Podcast36541.this, finished, Toast.LENGTH_LONG).show();
						}
					}

				} else {
					finished = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
					if(finished != null && finished.length() > 0 && Podcast36541.this.playlist != null) {
						Podcast36541.this.playlist.indexOf(finished);
					}

				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			// The fields are copied into locals at the start, so a reassignment on the main thread
			// does not change the objects this run works with.
			Playlist currentPlaylist = Podcast36541.this.playlist;
			AudioCacheService cacheService = Podcast36541.this.audioCacheService;
			boolean needsUpdate = false;
			if(currentPlaylist != null && cacheService != null) {
				// Storage availability and the auto-download setting are read once per run, not
				// per item.
				boolean storageMounted = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isAutoDownloadEnabled();
				if(Podcast36541.this.audioService != null) {
					boolean isPlaying = currentPlaylist.isSameAs(Podcast36541.this.audioService.getPlaylist());
					// When this playlist is not the service's, the comparison item is
					// AudioItem.empty(), and isPlaying being false makes every PLAYING or
					// STREAMING entry become STOPPED below.
					AudioItem audioItem = isPlaying?Podcast36541.this.audioService.getCurrentItem():AudioItem.empty();
					int count = currentPlaylist.size();

					// isCancelled is checked each step, so cancel(true) from startCacheSync or
					// onStop ends the loop early.
					for(int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem1 = currentPlaylist.getItem(i);
						if(audioItem1 != null) {
							String audioFile = audioItem1.uri;
							boolean isCurrentItem = audioItem1.isSameAs(audioItem);
							if(cacheService.isSaved(audioFile)) {
								CacheItem cacheItem = cacheService.getItem(audioFile);
								// A flagged entry loses its flag when storage is gone or its file
								// is missing.
								if(cacheItem.flagged) {
									if(!(storageMounted && Podcast36541.this.isCachedFilePresent(cacheService, cacheItem.fileName))) {
										cacheService.setFlagged(audioFile, false);
										needsUpdate = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry becomes flagged when its file exists, or
									// falls back to NONE when it does not.
									if(storageMounted && Podcast36541.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
										cacheService.setFlagged(audioFile, true);
									} else {
										cacheService.setState(audioFile, CacheItem.CacheState.NONE);
									}

									needsUpdate = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued remote items that are not live streams start downloading
								// only when auto-download is enabled.
								if(canDownload && state == CacheItem.CacheState.QUEUED) {
									if(audioItem1.isRemote() && !audioItem1.type.isLiveStream()) {
										cacheService.downloadFile(audioItem1.uri, false);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current item is stopped, so at most the current item shows
									// as active.
									cacheService.setState(audioFile, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}

							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, otherwise left as it is.
							if(isPlaying && isCurrentItem) {
								if(Podcast36541.this.audioService.isPlaying()) {
									if(Podcast36541.this.audioService.isStreaming()) {
										cacheService.setState(audioFile, CacheItem.CacheState.STREAMING);
									} else 	{
										cacheService.setState(audioFile, CacheItem.CacheState.PLAYING);
									}
									needsUpdate = true;
								}
								else if(Podcast36541.this.audioService.isPaused()) {
									cacheService.setState(audioFile, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; playing states are
					// left untouched.
					int count = currentPlaylist.size();

					for(int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem1 = currentPlaylist.getItem(i);
						if(audioItem1 != null) {
							String audioFile = audioItem1.uri;
							if(cacheService.isSaved(audioFile)) {
								CacheItem cacheItem = cacheService.getItem(audioFile);
								if(cacheItem.flagged) {
									if(!(storageMounted && Podcast36541.this.isCachedFilePresent(cacheService, cacheItem.fileName))) {
										cacheService.setFlagged(audioFile, false);
										needsUpdate = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageMounted && Podcast36541.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
										cacheService.setFlagged(audioFile, true);
									} else {
										cacheService.setState(audioFile, CacheItem.CacheState.NONE);
									}

									needsUpdate = true;
								}
							}
						}
					}
				}
			}

			// Reports whether any state changed, which onPostExecute uses to decide on a refresh.
			return Boolean.valueOf(needsUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean)result;
			// Rows are refreshed only when something changed, the task was not cancelled and the
			// list still exists.
			if(!this.isCancelled() && needsUpdate.booleanValue() && Podcast36541.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast36541.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
