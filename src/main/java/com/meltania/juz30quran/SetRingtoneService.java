/*
 * Callers start this service with an AudioItem, an optional asset folder and a RingtoneManager
 * type. onHandleIntent passes them to store, which creates the target entry and copies in the
 * bytes that open supplies, then makes that entry the default for the type. On any outcome it
 * sends one local broadcast: ACTION_RINGTONE_SET with the new Uri, or ACTION_ERROR with the
 * message. Both carry the type, and the same message is shown in a toast posted to the main
 * thread.
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: it copies the track to the
 * public Ringtones, Notifications or Alarms folder, registers the copy with MediaStore and sets it
 * with RingtoneManager. It runs on a worker thread, and tells the user the result itself.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keys of the start intent's extras. The result broadcasts reuse EXTRA_RINGTONE_TYPE and add
     * EXTRA_URI or EXTRA_ERROR_MESSAGE.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The two result actions are sent through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    public static final String ACTION_RINGTONE_SET = "com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.meltania.juz30quran.SetRingtoneService.ERROR";
    public static final String EXTRA_URI = "com.meltania.juz30quran.extra.URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.meltania.juz30quran.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is nothing to set, so nothing is broadcast or shown.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, so the label and the target folder are then
        // those of a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm gets the ringtone label, the same choice store
        // makes for the folder.
        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        Intent result;
        String message;
        try {
            // A live stream has no file to copy. Throwing here sends it through the same error
            // broadcast and toast as a failed copy.
            if (item == null || item.isLiveStream()) throw new IOException(getString(R.string.unable_to_set_live_stream, label));
            Uri uri = store(item, folder, type);
            // This runs only after store has written every byte, so the default never points at a
            // partly copied file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_URI, uri.toString());
            message = getString(R.string.ringtone_set, item.title, label);
        } catch (IOException | RuntimeException e) {
            // The exception's message is appended as it is. For store's own IOExceptions that
            // message is the file name.
            message = getString(R.string.unable_to_set_ringtone, label, e.getMessage());
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        // Both kinds of result carry the type, so a receiver can tell which default was being
        // changed.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String text = message;
        // The toast is posted to the main looper because onHandleIntent runs on the service's
        // worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // the track's bytes: an asset under the folder, a local file, the cached copy or the download
    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset path is relative. With a null or empty folder, item.uri is used as it is.
        // Otherwise folder "audio" and uri "a.mp3" give "audio/a.mp3".
        if (item.isAsset()) return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        // Local files keep a file Uri in item.uri, and getPath drops the scheme.
        if (item.isLocalFile()) return new FileInputStream(Uri.parse(item.uri).getPath());
        // A cached download is read in preference to fetching the URL again.
        String cached = AudioService.getCachedFile(item.uri);
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    // copies the track to the public folder of its type and registers it with MediaStore
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // The last path segment names both the copy and its MediaStore entry. For example,
        // ".../tones/bell.mp3" gives "bell.mp3" and the extension "mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An extension with no known MIME type falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each of these flags is true only for its own type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        // From Android Q the entry is created through MediaStore with RELATIVE_PATH and written
        // through the returned content Uri. Earlier versions write the file directly and register
        // its absolute path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert result becomes an IOException carrying the file name, which ends up in
            // the error message.
            if (uri == null) throw new IOException(name);
            out = resolver.openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder can't be created, the FileOutputStream below throws
            // FileNotFoundException, which reaches the caller's error path.
            dir.mkdirs();
            File file = new File(dir, name);
            out = new FileOutputStream(file);
            try {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Any earlier row for the same path is deleted first, so setting the same track
                // again replaces its entry rather than adding a second one.
                resolver.delete(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                        MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException(name);
            } catch (IOException | RuntimeException e) {
                // When registration fails the copy below never runs, so the open stream is closed
                // and the empty file removed before rethrowing.
                out.close();
                file.delete();
                throw e;
            }
        }
        // Both streams are closed here, including out, which was opened before this block. If open
        // throws, out is still closed.
        try (OutputStream target = out; InputStream in = open(item, folder)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream. The loop also stops on 0, which a blocking read
            // returns only for an empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) target.write(buffer, 0, n);
        }
        return uri;
    }
}
