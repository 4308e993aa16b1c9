/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * each stage through LocalBroadcastManager as a DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR broadcast that carries the request's extras and its URI. onStartCommand runs on the main
 * thread and handles cancel requests at once. It either flags the running download or records the
 * URI in cancelledUris, which onHandleIntent checks before starting. ProgressListener carries the
 * flag into the transfer by returning it to FileFetcher. Cross-thread updates to the shared fields
 * are made under synchronized(this).
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download; onStartCommand and onDestroy set its own cancelled flag so the
     * transfer in progress sees a cancel.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread and read on the worker thread, hence volatile; reset for each
     * request in onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    // cancel requests for downloads still queued: URI -> time of the request
    private final Map<String, Long> cancelledUris = new HashMap<>();

    /**
     * Relays FileFetcher's progress as PROGRESS broadcasts and answers each report with the cancel
     * flag, which only ever turns from false to true.
     */
    final class ProgressListener implements FileFetcher.DownloadCallback {
        boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressStep() {
            // For a 100 MiB file the step is 5 MiB; for 10 MiB, 5% is 0.5 MiB, so the 2 MiB floor
            // applies, as it does while totalBytes is still 0.
            return Math.max((int) (((double) this.totalBytes) * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory("android.intent.category.DEFAULT");
                if (this.sourceIntent != null) {
                    broadcast.putExtras(this.sourceIntent.getExtras());
                }
                broadcast.putExtra("com.meltania.juz30quran.extra.FROM_URI", this.fromUri);
                broadcast.putExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", bytes);
                broadcast.putExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target after a download, or the existing file untouched when overwrite is false
     * and it exists. Returns null when uri or toPath is null, or after an IOException, which it
     * reports as ERROR. Throws IllegalArgumentException when no file name can be guessed.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        String guessFileName;
        File file = null;
        if (uri != null && toPath != null) {
            File target = new File(toPath);
            // A directory target gets the file name guessed from the URL, so toPath may name
            // either a folder or a file.
            if (target.isDirectory()) {
                guessFileName = URLUtil.guessFileName(uri, null, null);
                if (guessFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, guessFileName);
            }
            if (overwrite || !target.exists()) {
                // The Wi-Fi lock keeps the radio up for the transfer. It is not reference counted,
                // so the single release in finally frees it, and a failed acquire is only logged.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    guessFileName = target.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra("com.meltania.juz30quran.extra.FROM_URI", uri);
                    broadcast.putExtra("com.meltania.juz30quran.extra.TO_PATH", guessFileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                    // Created under the lock so a cancel from onStartCommand either finds this
                    // listener or has already set cancelled, which is copied in here; without the
                    // copy a cancel in that gap would be lost.
                    synchronized (this) {
                        // The copy of the request supplies the extras for each PROGRESS broadcast.
                        this.progressListener = new ProgressListener(uri, new Intent(intent));
                        this.progressListener.cancelled = this.cancelled;
                    }
                    // Blocks the worker thread for the whole transfer; an IOException skips the
                    // assignment below, so null is returned.
                    FileFetcher.download(uri, target, acceptHeader, unacceptableMimeTypes, this.progressListener);
                    file = target;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(uri, e.getMessage(), intent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = target;
                return file;
            }
        }
        return file;
    }

    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.meltania.juz30quran.extra.FROM_URI", uri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String uri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.meltania.juz30quran.extra.FROM_URI", uri);
        broadcast.putExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    public void onCreate() {
        super.onCreate();
        // Set before any request is handled, since every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A running transfer sees the cancel at its next progress report.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel request already
        if ("com.meltania.juz30quran.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        synchronized (this) {
            this.fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
            this.timestamp = intent.getLongExtra("com.meltania.juz30quran.extra.TIMESTAMP", 0);
            // A pending cancel is removed whether or not it applies, and it applies only if
            // stamped no earlier than this request. Against a request stamped 200, a cancel
            // stamped 250 cancels it and one stamped 150 is dropped; with both stamps missing, 0
            // >= 0 cancels.
            Long cancelledAt = this.fromUri != null ? this.cancelledUris.remove(this.fromUri) : null;
            this.cancelled = cancelledAt != null && cancelledAt >= this.timestamp;
        }
        String toPath = intent.getStringExtra("com.meltania.juz30quran.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.meltania.juz30quran.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.meltania.juz30quran.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.meltania.juz30quran.extra.OVERWRITE", true);
        // A missing URI or path gives an ERROR broadcast and no download.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloaded = this.cancelled ? null : downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked again after the transfer, because a cancel may arrive while it runs. A failed
        // download has already broadcast ERROR and gets no further broadcast here.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (downloaded != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.meltania.juz30quran.extra.FROM_URI", this.fromUri);
            broadcast.putExtra("com.meltania.juz30quran.extra.TO_PATH", downloaded.getAbsolutePath());
            this.broadcastManager.sendBroadcast(broadcast);
        }
        this.fromUri = null; // nothing runs now: a cancel for this URI is for a later request
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays true unless both stamps are set and the cancel is older than the running download.
        boolean current = true;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.meltania.juz30quran.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                long requestTime = intent.getLongExtra("com.meltania.juz30quran.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                if (requestTime != 0 && this.timestamp != 0 && requestTime < this.timestamp) {
                    current = false;
                }
                // A null URI cancels whatever is running, while an empty one never cancels. For
                // example, a cancel stamped 100 against a download stamped 200 is ignored. The
                // download broadcasts CANCELLED when it stops; a queued one when its turn comes.
                synchronized (this) {
                    // A null-URI cancel with nothing running has no lasting effect, since
                    // onHandleIntent resets cancelled for the next request.
                    if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && current)) {
                        this.cancelled = true;
                        if (this.progressListener != null) {
                            this.progressListener.cancelled = true;
                        }
                    } else if (uri.length() > 0) {
                        // A later cancel for the same URI replaces the stored time. A stale cancel
                        // for the running URI also lands here, and its older time keeps it from
                        // cancelling a later request for that URI stamped after it.
                        this.cancelledUris.put(uri, requestTime);
                    }
                }
            }
        }
        // The cancel request is queued too, so the service stops only after the last request,
        // but onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }
}
