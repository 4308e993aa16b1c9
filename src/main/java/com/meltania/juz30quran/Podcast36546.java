/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, ringtone assignment,
 * sharing and a track info dialog from it. The playlist is either built directly from resource
 * arrays or loaded and expanded by Podcast36546_PlaylistManager; requests go out as service
 * intents and results come back as local broadcasts, with the Playlist object itself handed over
 * through the manager's static loaded-playlist slot. onStart binds the audio playback service and
 * the audio cache service and registers four broadcast receivers, and onStop undoes each of these,
 * so the two methods must stay paired. When the playback service connects it is given this
 * playlist or the activity adopts the service's matching one, and any pending auto-play runs then.
 * RefreshCacheTask checks cache entries against files on disk and against the service's playback
 * state on a background thread, and redraws the list when anything changed.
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

import com.meltania.juz30quran.CacheItem.CacheState;
import com.meltania.juz30quran.Playlist.AdvanceReason;
import com.meltania.juz30quran.Playlist.ShuffleMode;
import com.meltania.juz30quran.Playlist.PlaylistExpander;
import com.meltania.juz30quran.Playlist.RepeatMode;
import com.meltania.juz30quran.Playlist.ExpandMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter is built with this activity as its listener, theme and class provider (see
 * refreshAdapter), so row clicks, context menu creation and activity class lookups from the list
 * all come back to the overrides below.
 */
public class Podcast36546 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter2.ThemeChangeListener, PlaylistAdapter2.ActivityClassProvider {
    /**
     * Shared by every instance; when false, onCreateItemContextMenu leaves out the download
     * entries for remote tracks that are not cached, but still offers stream and cancel.
     */
    private static boolean cacheActionsEnabled = true;
    /**
     * Asked by shouldShowAds with the key "none" to decide whether this screen shows ads.
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
    /**
     * Set by applyColors, which ignores an index of -1 so the last real selection is kept.
     */
    private int selectedIndex;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started cache check; refreshCacheStatus cancels it before
     * replacing it and onStop cancels and clears it.
     */
    private RefreshCacheTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by applyTrackInfo, read by onPrepareDialog when dialog 2 is
     * shown, and written to and read from the saved instance state, so the dialog can be rebuilt
     * with the same text and scroll offset after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // audio item for getting track info in onPrepareDialog()
    AudioItem pendingAudioItem;
    /**
     * The running metadata fetch started by onPrepareDialog for dialog 3; it is cancelled when the
     * progress dialog is cancelled or in onDestroy, and cleared by showTrackInfo once results
     * arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml; when they are equal, onPrepareDialog
     * skips the network fetch and shows empty stream info. Carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist the manager can expand; it decides
     * whether onCreate loads through the manager, whether onRestart reloads, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    // used to maintain scroll position
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu starts the spinner once the item is found. Survives recreation through
     * the saved state.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh entry from the menu altogether.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it. onCreate uses it,
     * with a saved in-flight item, to ask the manager for a fresh load with a zero age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader adapterSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Passed to AppUtils.getActivityName for fallback share text.
     */
    int activityIndex = -1;
    /**
     * These two carry a ringtone request across the permission prompt, the rationale dialog and
     * the system write-settings screen, which all answer asynchronously. A value of -1 means
     * nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created on first use and then reused, so repeated repeat-mode taps replace the text of one
     * toast instead of queueing a new toast per tap.
     */
    private Toast toast = null;
    private int contextMenuFlags = 0xdfffffff;
    private int optionsMenuFlags = 0xdfffffff;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection callback
     * arrives, so onStart does not bind twice and onStop still unbinds when the connection never
     * came up.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleVisible = false;
    /**
     * Created with the thread that builds the activity, so posted runnables run there; dialog
     * changes triggered by fetch callbacks are sent through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * A row index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by whichever of onServiceConnected and refreshAdapter finds both a playlist and the service
     * available first.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding can finish before or after the playlist is ready, so this callback only hands over a
     * playlist when one exists; otherwise refreshAdapter and the playlist receiver attach it
     * later.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baBinder) {
            ServiceBinder binder = (ServiceBinder) baBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // accept pending playlist
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();

                // If the service already holds a non-empty playlist with the same identity, the
                // activity switches to the service's instance so both see one current index and
                // state. If the service holds nothing, this playlist is pushed to it. A different
                // non-empty playlist in the service is left alone.
                if (temp != null && temp.size() != 0) {
                    if (playlist.isSameAs(temp)) {
                        // reference existing playlist
                        playlist = temp;

                        // The same player type value 2 is put in the PLAYER_TYPE extra of every
                        // play intent built here, and is set again wherever this screen gives the
                        // service a playlist.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter must follow the swapped instance, or rows would read their
                        // current-track and state from the discarded copy.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Run after binding so the row states can reflect what the service is playing.
                refreshCacheStatus();

                // An explicit track from the intent wins over a pending play-from-start; both
                // flags are cleared so the same request is not replayed by refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Lets onPrepareOptionsMenu re-check the go-to-current-track entry now that
            // audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Gives the cache service to the adapter and to the menu and task code; while it is unbound
     * those paths fall back to sending cache intents or skip cache features.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is named current, then the activity-specific cache file is
            // passed to mergeAndDeleteFile; onStart repeats this pair when the connection is
            // already up.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast36546_cache.dat");

            // If the playback service is already running this playlist, it is marked active again
            // now that cache state is available.
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The adapter is also detached from the cache source here, matching what onStop does.
            adapterSource = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((TrackInfoLoader) null);
            }
        }
    };
    /**
     * Each run flips the current-time label: when titleVisible is false the label is hidden and
     * the flag becomes true, and the next run shows it again, so two runs make one blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself one second later only while playback is
     * running, so pausing or stopping ends the loop until something posts it again. A position of
     * -1 writes "0:00" as the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The playlist itself is not put in the intent; it is stored in the manager's static slot
     * first, and the SAVE intent carries only the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast36546.PlaylistManager.action.SAVE", null, this,
            Podcast36546_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36546_playlist.json");
        Podcast36546_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Fired later by the cache service when a download-and-play finishes. PendingIntents whose
     * intents differ only in extras count as equal, so callers pass a fresh request code to keep
     * each track's index and title; with flags 0 an equal existing PendingIntent would be reused
     * with its old extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle,
        int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the play intent with the track index, player type, playlist id and manager prefix,
     * the title only when non-empty, and a PendingIntent that starts the manager's load of the
     * same playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast36546_PlaylistManager.getPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.meltania.juz30quran.extra.TITLE", trackTitle);
        }
        Intent loaderIntent = Podcast36546_PlaylistManager.createLoadIntent(context, "Podcast36546_playlist.json");
        intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loaderIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item. With title "T", artist "A", album "B" and no date the
     * text is "T (A, B) " followed by the uri; with only a date it is "T (" plus the short
     * formatted date plus ")". With no title but a uri it is the uri alone; with neither it is
     * empty. The result is then wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateString = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateString != null && dateString.length() > 0;
                Date date;

                if (hasArtist || hasAlbum || hasDate) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasDate) {
                            date = DateParser.parse(dateString);
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;

                        if (hasDate) {
                            date = DateParser.parse(dateString);
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        date = DateParser.parse(dateString);
                        trackTitle += DateUtils.formatDateTime(this,
                            date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackTitle += ")";
                }

                // Because the title is non-empty at this point, a space always separates it from
                // the uri.
                trackDescription = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * The age limit is passed on to the manager; onCreate sends 0 when a track info dialog is
     * shown or being restored, otherwise 86400000, which is 24 × 60 × 60 × 1000 ms, the same value
     * onRestart computes.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast36546.PlaylistManager.action.LOAD", null, this,
            Podcast36546_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36546_playlist.json");
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called by onPrepareDialog with empty info, and given to the fetch callbacks it builds. Task
     * state is cleared at once, while the dialog switch is posted to the handler so it runs on the
     * handler's thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // goes through onCreateDialog and gets a fresh cancel listener.
                    removeDialog(3);    // getting track info progress
                    applyTrackInfo(item, info);
                    // Resetting the offset makes the new description open at the top;
                    // onPrepareDialog scrolls to this value after layout.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);    // show track info
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service, to this playlist and to the shared preferences key
     * "REPEAT_MODE", then shows a toast only for non-empty text; the options menu callers pass
     * null, so menu changes are silent while the repeat button announces each step.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * StreamInfo.empty() is compared by identity as the "no metadata" marker. The stream title,
     * when present, goes under the item title after a blank line. Artist, album and year are
     * always cleared, so onPrepareDialog hides those rows. A status of 0 reads as offline,
     * anything else as online.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String urlStatus;
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Live" and stream title "Now" give "Live", a blank line, then
            // "Now"; an empty stream title leaves just "Live".
            trackInfoTitle = info.getStreamTitle().length() > 0
                ? item.title + newline + newline + info.getStreamTitle() : item.title;
            // The status block lists, one per line, online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            urlStatus = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline
                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                Integer.valueOf(info.uniqueListeners)) + newline
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            urlStatus = "";
        }
        trackInfoShoutcast = urlStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by button index; dismissing with
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when no service is given or the uri is empty. Otherwise it checks whether
     * the file exists on disk at the path the service maps the name to.
     */
    private boolean hasCachedFile(AudioCacheService cacheService, String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Any non-null value counts as new while lastBadHtml is null; a null value is never new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The type 1, 2 or 3 also serves as the permission request code, which
     * onRequestPermissionsResult switches on to finish the job. The pending values are stored
     * first because the rationale dialog and the system prompt answer later.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int buttonIndex) {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter; it holds the
                                // same type unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Podcast36546.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission is already granted, so the type maps straight to the RingtoneManager constant
        // and the pending values are cleared below.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Callers assign the new list to the field before calling, so the first check compares the
     * service's list with it. An equal list skips repositioning; a list with another identity
     * returns early and the service keeps its own; otherwise the new list's current index is moved
     * to the item the service is playing, and the service receives the new list.
     */
    private void attachPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist ref = audioService.getPlaylist();

            if (ref != null) {
                Playlist.prepare();
                if (!ref.isEqualTo(this.playlist)) {
                    if (!ref.isSameAs(playlist)) {
                        return;
                    }
                    int index = ref.getCurrentIndex();

                    // The service's index is recomputed when it has none or when the item at that
                    // index is not what the service reports as current, searching the new list by
                    // item first and then by uri.
                    if (index == -1 || !AudioItem.areSame(ref.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Get the play position of the current audio item in the new playlist.
                            index = playlist.indexOf(currentItem);

                            // If that fails, then search by uri.
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, including -1, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copied so the context menu, which reads playlist.state, reflects what the
                // service is doing.
                playlist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so it survives recreation; the view is looked up lazily
     * because playTrack and onStop clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Opens the system screen where the user grants permission to change settings, for this
     * package only, with request code 50; onActivityResult picks the flow up again from the
     * pending values stored here.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int buttonIndex) {
                switch (buttonIndex) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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

        showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The current index moves first so the service starts on the right row, and the item comes
     * from the adapter at that position. A saved cache progress of 0 or more is sent as SEEK_TO,
     * so a track stopped at 30000 ms resumes there, while a negative value starts from the
     * service's default.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);

                if (seekTo >= 0) {
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            trackTitleView = null;

            // The play intent doubles as the bind intent when no binding exists yet.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order, each failure ending in a toast: storage mounted, playlist present,
     * item at the index, not a live stream, and telephony present for the ringtone type only. The
     * work itself is done by SetRingtoneService, which receives the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, and every caller
     * here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Looked up lazily for the same reason as the title view.
     */
    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Each call cancels the previous task and starts a new one. cacheTask keeps the latest one,
     * and that is the one onStop cancels.
     */
    private void refreshCacheStatus() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new RefreshCacheTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * A PlaylistExpander shell with the playlist id and modes is placed in the manager's static
     * slot, and the EXPAND intent passes the resource array ids for files, titles, descriptions
     * and types. The result comes back as PLAYLIST_EXPANDED; the spinner started here is stopped
     * by that broadcast, by an ERROR_EXPANDING error or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.meltania.juz30quran.Podcast36546.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast36546_PlaylistManager.class);
        PlaylistExpander helper = new PlaylistExpander(this);
        // The same id string is used by onCreate when it builds the playlist directly.
        helper.playlistId = "Podcast36546/podcast_playlist_36";
        helper.expandMode = ExpandMode.MANUAL;
        helper.shuffleMode = getPlaybackOrder();
        helper.repeatMode = RepeatMode.OFF;
        helper.activityClassName = "com.meltania.juz30quran.Podcast36546_Episode";
        Podcast36546_PlaylistManager.setLoadedPlaylist(helper.build());
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast36546_track_files);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast36546_track_titles);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast36546_track_descriptions);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast36546_track_types);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36546_playlist.json");
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist and cache
     * source, then restores the saved scroll row. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, so a paused session of this playlist is not
     * restarted; the request is cleared whether or not it played.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast36546));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean valid = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !valid)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean valid = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !valid)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private ShuffleMode getPlaybackOrder() {
        ShuffleMode result = ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * getPreferences is private to this activity, so the "listIndex" row does not clash with other
     * screens; a missing value scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int visibleIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. findFirstCompletelyVisibleItemPosition gives -1
     * when no row is fully visible, for example an empty list, and that is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the separately granted write-settings
     * permission; below that this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE returns
     * false, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, the request is deferred through progressPending, and
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshIndicator() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressPending = false;
    }

    @Override
    protected final void applyColors(int index, int position) {
        if (index != -1) {
            selectedIndex = index;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent = true;
                // Remote tracks that are neither local files nor cached get download and stream
                // entries; every other track uses the play and delete entries in the else branch.
                if (item != null && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.isCached(item.uri)) {
                    if (cacheActionsEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheState status = audioCacheService.getState(item.uri);
                            canDownload = status != CacheState.QUEUED && status != CacheState.DOWNLOADING
                                && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheState status = audioCacheService.getState(item.uri);
                        canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING
                            && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this playlist and the
                    // row is its current index.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // isCurrent can only stay true when audioService is non-null, so these calls
                    // are reached with a service.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // This branch reads the state copied into the playlist by attachPlaylist
                    // instead of querying the service.
                    AudioService.PlaybackState state = playlist.state;
                    // Example: the current row while paused shows play and stop but not pause;
                    // another row shows play, plus rewind when its saved progress is above 0.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache service reports the file as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    /**
     * Negative positions are ignored. The playlist goes through the manager's static slot, and the
     * episode screen is opened by DeferredIntentStarter once the interstitial step finishes;
     * FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes what sits
     * above it.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast36546_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast36546_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast36546_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The grant is read from
     * canWriteSettings rather than resultCode; when granted and a request is pending, the chain
     * continues to the storage permission step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
     * Pause and stop go to the service directly.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.trackEvent("Podcast", "Play", "Podcast36546");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the list is redrawn, with nothing played.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode playOrder = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming the new
                // mode; with no playlist the cycle starts from OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id is the
     * action; -1 goes to the base class. For group 6 the item is parked in pendingAudioItem and
     * dialog 3 is shown, and onPrepareDialog starts the fetch for it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int list = item.getItemId();

        if (list != -1) {
            int group = item.getGroupId();

            // track info
            if (group == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(list);

                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            boolean played = false;

            switch (group) {
                // ringtone
                case 1:
                    // For ringtone, notification and alarm, the write-settings grant is checked
                    // first, then the storage permission, then setAsRingtone runs; each entry does
                    // nothing while its enabled flag is false.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, list);
                        } else {
                            requestWriteSettingsPermission(1, list);
                        }
                    }
                    break;

                // notification
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, list);
                        } else {
                            requestWriteSettingsPermission(2, list);
                        }
                    }
                    break;

                // alarm
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, list);
                        } else {
                            requestWriteSettingsPermission(3, list);
                        }
                    }
                    break;

                // share
                case 4:
                    // The share text is built by describeTrack and sent as a plain text
                    // ACTION_SEND; a missing playlist or item gives a toast and no intent.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(list);
                            if (selectedItem != null) {
                                String message = describeTrack(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                        AppUtils.getActivityName(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // cache-and-play playlist item
                case 11:
                    if (playlist != null) {
                        AudioItem downloadAudioItem = playlist.getItem(list);

                        // Only remote, non-live items can be downloaded. With the cache service
                        // bound, the download starts directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY and the play PendingIntent starts the cache service without a
                        // binding.
                        if (downloadAudioItem != null && downloadAudioItem.isRemote()
                            && !downloadAudioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent's extras apart from
                            // earlier ones (see buildPlayPendingIntent).
                            int id = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, list,
                                downloadAudioItem.title, id);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(downloadAudioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI",
                                        downloadAudioItem.uri);
                                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                played = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    }
                    break;

                // cache playlist item
                case 12:
                    if (playlist != null) {
                        AudioItem downloadAudioItem = playlist.getItem(list);

                        // Same as download-and-play but without an autoplay intent.
                        if (downloadAudioItem != null && downloadAudioItem.isRemote()
                            && !downloadAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadAudioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", downloadAudioItem.uri);
                                intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // cancel download playlist item
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(list);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // stream or play playlist item
                case 14:
                // Stream and play both start the row through playTrack, which also applies any
                // saved position.
                case 15:
                    playTrack(list);
                    played = true;
                    break;

                // pause playlist item
                case 16:
                    // Pause and stop act only when the row is the service's current item in this
                    // playlist, so an entry from a menu that has gone stale does nothing.
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(list)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // stop playlist item
                case 17:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(list)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // seek to 0 of playlist item
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // For the current row the service seeks to 0 and the saved position is
                        // reset; for another row only the saved position that playTrack turns into
                        // SEEK_TO is reset. The list is redrawn only when one of these happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(list)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(list), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(list), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // delete cached version of playlist item
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(list);

                        if (audioItem != null) {
                            // Deletion goes to the bound service, or otherwise through a DELETE
                            // intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Only the play, stream and download-and-play actions count as a play event.
            if (played) {
                Analytics.trackEvent("Podcast", "Play", "Podcast36546");
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast36546_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // content changes do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight item counts as restoring the dialog, which makes the playlist load
            // below use a zero age limit.
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // handle requests to play specific track in list
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded through it and arrives later as
        // a broadcast, while a fixed one is built here from the resource arrays and shown at once.
        // With the manager busy, the result is left to the broadcast receiver, and the spinner is
        // shown if it is expanding.
        if (!Podcast36546_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36546_track_types,
                R.array.Podcast36546_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                PlaylistExpander helper = new PlaylistExpander(this);
                helper.playlistId = "Podcast36546/podcast_playlist_36";
                PlaylistExpander tracks = helper.addTracks(this, R.array.Podcast36546_track_files,
                    R.array.Podcast36546_track_titles, R.array.Podcast36546_track_descriptions,
                    R.array.Podcast36546_track_types);
                tracks.expandMode = ExpandMode.MANUAL;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.activityClassName = "com.meltania.juz30quran.Podcast36546_Episode";
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // service already running
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed, since saved state is the only other
                // source for them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36546_track_types,
                    R.array.Podcast36546_track_files);
            }
            if (Podcast36546_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it each time
     * it is shown. Dialog 3's cancel stops the fetch and removes the dialog, so a later
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists; if a spinner was requested
        // before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancelling the fetch keeps its callback from posting dialogs for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingAudioItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            // The episode screen opens only when the service holds this playlist and it has a
            // current index, the same test onPrepareOptionsMenu uses for visibility; the break
            // inside the test skips the toast.
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null && audioService != null) {
                    boolean playlistValid = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (playlistValid && index != -1) {
                        Intent intent = new Intent(this, Podcast36546_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast36546_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.preferences:
                handled = true;

                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast36546");
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // A prepared service supplies its now-playing text, unless that is the no_track text,
            // followed by the current item's uri; otherwise the playlist's current item is
            // described; if still empty, the activity name is used. Example: now playing "X" gives
            // the listening_to text for "X", a space and the uri.
            case R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                        AppUtils.getActivityName(this, activityIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                ShuffleMode playOrder = ShuffleMode.SHUFFLE;
                break;
            }

            // Reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * retainingConfig goes back to false here; onRetainCustomNonConfigurationInstance sets it true
     * during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the staged trackInfo fields, and each section hides its heading,
     * line and text when its value is empty; since applyTrackInfo clears artist, album and year,
     * those three sections end up hidden. Dialog 3 chooses how to fetch metadata for
     * pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistViewHeading = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistViewHeading != null) {
                            artistViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistViewHeading != null) {
                            artistViewHeading.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumViewLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumViewLine != null) {
                            albumViewLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumViewLine != null) {
                            albumViewLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling before layout would have no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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

            case 3:
                // Live streams get stream info from the network unless the uri equals lastBadHtml,
                // which shows empty info at once. Assets are read through an asset file
                // descriptor, and every other item is fetched by uri.
                final AudioItem item = pendingAudioItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Set again so onSaveInstanceState keeps the item while the fetch
                            // runs.
                            pendingAudioItem = item;
                            LiveStreamInfoTask streamTask = new LiveStreamInfoTask(new ItemInfoDownloadCallback(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    pendingAudioItem = item;
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new TrackInfoLoadedCallback(this, item));
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folderName = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the uri alone.
                            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException unexpected) {
                            unexpected.printStackTrace();

                            // When the asset cannot be opened, no task runs, so the progress
                            // dialog is taken down here instead of by showTrackInfo.
                            infoTask = null;
                            pendingAudioItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // unable to get track info
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteTrackInfoTask httpTask = new RemoteTrackInfoTask(new TrackInfoLoadedCallback(this, item));
                    infoTask = httpTask;
                    httpTask.execute(new String[]{item.uri});
                    return;
                }

                // With no item the progress dialog is removed through the handler, so the removal
                // runs after the current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // nothing to get track info for
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * The go-to-current-track entry is shown only when the service holds this playlist and it has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean playlistValid = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (playlistValid && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types that requestRingtonePermission passed as
     * codes. A denial does nothing further, and the pending values are cleared whatever the
     * result.
     */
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

    /**
     * For expandable playlists the manager's stored status decides the action: EXPANDED triggers a
     * new expand, SAVED a load with a 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast36546_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored offset is saved. The keys match the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The playback service is only bound here, with a START intent. The cache service is both
     * started and bound, so it keeps running after onStop unbinds. The four receivers are
     * registered with LocalBroadcastManager and are unregistered in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheServiceStarted keeps a second onStart from starting and binding again before the
        // first connection arrives.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast36546_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services, detaches the adapter, unregisters every receiver and
     * drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast36546_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            // stop listening for data source changes
            adapter.setCacheSource((TrackInfoLoader) null);
        }

        // Called while audioCacheService still holds its value, because the unbind below sets it
        // to null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For each cached entry: a flagged item whose file is missing is unflagged; an unflagged
     * DOWNLOADED item is flagged when its file exists and set to NONE otherwise. QUEUED remote
     * non-live items are downloaded when auto-download is on, and PLAYING or STREAMING items that
     * are not the active one become STOPPED. The active item's state is then copied from the
     * service.
     */
    final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            boolean changed = false;
            // Read once, so onStop clearing the field does not affect a running pass.
            AudioCacheService audioCacheService = Podcast36546.this.audioCacheService;

            if (playlist != null) {
                if (audioCacheService != null) {
                    boolean canWriteAudioFiles = StorageUtils.isExternalStorageAvailable();
                    boolean canDownload = StorageUtils.isAutoDownloadEnabled();

                    if (audioService != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // When the service holds another playlist, items are compared with
                        // AudioItem.empty(), and the currentPlaylist check below also blocks the
                        // active-item updates.
                        AudioItem info = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                        int count = playlist.size();

                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);

                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentlyActiveItem = item.isSameAs(info);

                                if (audioCacheService.isSaved(uri)) {
                                    CacheItem cacheItem = audioCacheService.getItem(uri);

                                    if (cacheItem.flagged) {
                                        boolean valid = false;

                                        // Without external storage the file check is skipped and
                                        // valid stays false, so flagged items are unflagged and
                                        // DOWNLOADED items drop to NONE on this pass.
                                        if (canWriteAudioFiles) {
                                            valid = hasCachedFile(audioCacheService, cacheItem.fileName);
                                        }

                                        if (!valid) {
                                            audioCacheService.setFlagged(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                        // update flag
                                        boolean valid = false;

                                        if (canWriteAudioFiles) {
                                            valid = hasCachedFile(audioCacheService, cacheItem.fileName);
                                        }

                                        if (!valid) {
                                            audioCacheService.setState(uri, CacheState.NONE);
                                        } else {
                                            audioCacheService.setFlagged(uri, true);
                                        }

                                        changed = true;
                                    }

                                    CacheState status = cacheItem.state;

                                    if (canDownload && status == CacheState.QUEUED) {
                                        if (item.isRemote()) {
                                            if (!item.type.isLiveStream()) {
                                                audioCacheService.downloadFile(item.uri, false);
                                            }
                                        }
                                        // no state update required
                                    } else if ((status == CacheState.PLAYING ||
                                        status == CacheState.STREAMING)) {
                                        if (!currentPlaylist || !isCurrentlyActiveItem) {
                                            audioCacheService.setState(uri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                if (currentPlaylist && isCurrentlyActiveItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setState(uri, CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setState(uri, CacheState.PLAYING);
                                        }
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setState(uri, CacheState.PAUSED);
                                    } else {
                                        // A stopped active item gets no state update and does not
                                        // count as a change.
                                        continue;
                                    }
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        // With no playback service only the file checks run, and nothing is
                        // downloaded or marked stopped.
                        int count = playlist.size();

                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);

                            if (item != null) {
                                String uri = item.uri;

                                if (audioCacheService.isSaved(uri)) {
                                    CacheItem cacheItem = audioCacheService.getItem(uri);

                                    if (cacheItem.flagged) {
                                        boolean valid = false;

                                        if (canWriteAudioFiles) {
                                            valid = hasCachedFile(audioCacheService, cacheItem.fileName);
                                        }

                                        if (!valid) {
                                            audioCacheService.setFlagged(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                        // update flag
                                        boolean valid = false;

                                        if (canWriteAudioFiles) {
                                            valid = hasCachedFile(audioCacheService, cacheItem.fileName);
                                        }

                                        if (!valid) {
                                            audioCacheService.setState(uri, CacheState.NONE);
                                        } else {
                                            audioCacheService.setFlagged(uri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else if (playlist != null) {
                    AudioCacheService cache = audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled pass or one that changed nothing leaves the list
         * alone.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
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

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's static playlist with repeat
     * off, attach it to the service and redraw. LOADED also saves it back, while EXPANDED stops
     * the spinner. NOT_LOADED falls back to an expand, and of the errors only ERROR_EXPANDING is
     * acted on, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the previous one; the service is updated only if it had none or was on that
                // one.
                boolean notifyService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playOrder = getPlaybackOrder();

                Playlist rebuiltPlaylist = Podcast36546_PlaylistManager.getLoadedPlaylist();

                if (rebuiltPlaylist != null) {
                    playlist = rebuiltPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    attachPlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
            } else if ("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean notifyService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playOrder = getPlaybackOrder();

                Playlist rebuiltPlaylist = Podcast36546_PlaylistManager.getLoadedPlaylist();

                if (rebuiltPlaylist != null) {
                    playlist = rebuiltPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    attachPlaylist(playlist);

                    refreshAdapter();

                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshIndicator();
            } else if ("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // nothing to do
            } else if ("com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list; DELETED shows a toast only when the uri is in this playlist;
     * LOADED for either cache file name re-runs the cache check and redraws; ERROR shows a
     * non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOf(uri) != -1) {
                            Toast.makeText(Podcast36546.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                if (name != null && (name.equals("audio_cache.dat") || name.equals("Podcast36546_cache.dat"))) {
                    refreshCacheStatus();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast36546.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes redraw the
     * list, position changes move the seek bar and time text, and an error message replaces the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                int type = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
