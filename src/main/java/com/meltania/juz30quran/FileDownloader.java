package com.meltania.juz30quran;

import android.app.IntentService;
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

/**
 * Downloads run one at a time on the worker thread, while cancel requests arrive in onStartCommand
 * on the main thread; hence the volatile fields.
 */
public class FileDownloader extends IntentService {
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    // cancel requests for downloads still queued: URI -> time of the request
    private final Map<String, Long> cancelledUris = new HashMap<>();

    final class ProgressListener implements FileFetcher.DownloadCallback {
        boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        ProgressListener(String str, Intent intent) {
            this.fromUri = str;
            this.sourceIntent = intent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressStep() {
            // For example, a total of 100 MB gives a 5 MB step. A total of 10 MB gives 0.5 MB, so
            // the 2 MiB floor of 2097152 bytes applies.
            return Math.max((int) (((double) this.totalBytes) * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long j) {
            // No progress broadcast is sent after cancellation. The returned flag tells the caller
            // whether to stop.
            if (!this.cancelled) {
                FileDownloader fileDownloader = FileDownloader.this;
                String str = this.fromUri;
                long j2 = this.totalBytes;
                Intent intent = this.sourceIntent;
                Intent intent2 = new Intent();
                intent2.setAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
                intent2.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    // Copying the request's extras lets receivers match each broadcast to their
                    // own request.
                    intent2.putExtras(intent.getExtras());
                }
                intent2.putExtra("com.meltania.juz30quran.extra.FROM_URI", str);
                intent2.putExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", j);
                intent2.putExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", j2);
                fileDownloader.broadcastManager.sendBroadcast(intent2);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long j) {
            this.totalBytes = j;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when the URI or path is null, or on IOException after an ERROR broadcast. Other
     * exceptions, such as the one for an undeterminable filename, propagate.
     */
    private File downloadFile(String str, String str2, String str3, Collection<String> collection, boolean z, Intent intent) {
        String guessFileName;
        File file = null;
        if (str != null && str2 != null) {
            File file2 = new File(str2);
            // A directory target gets a file name guessed from the URL.
            if (file2.isDirectory()) {
                guessFileName = URLUtil.guessFileName(str, null, null);
                if (guessFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file2 = new File(file2, guessFileName);
            }
            // Without overwrite, an existing file is returned as is, with no download and no
            // DOWNLOADING broadcast.
            if (z || !file2.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(1, "Andromo-FileDownloader");
                IOException iOException;
                try {
                    if (wifiLock != null) {
                        // The lock is not reference-counted, so the single release in finally
                        // frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    guessFileName = file2.getAbsolutePath();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    if (intent != null) {
                        intent2.putExtras(intent.getExtras());
                    }
                    intent2.putExtra("com.meltania.juz30quran.extra.FROM_URI", str);
                    intent2.putExtra("com.meltania.juz30quran.extra.TO_PATH", guessFileName);
                    this.broadcastManager.sendBroadcast(intent2);
                    // Kept in a field so that onDestroy and a cancel request can flag the running
                    // listener.
                    synchronized (this) {
                        this.progressListener = new ProgressListener(str, new Intent(intent));
                        this.progressListener.cancelled = this.cancelled;
                    }
                    FileFetcher.download(str, file2, str3, collection, this.progressListener);
                    file = file2;
                } catch (IOException e2) {
                    iOException = e2;
                    iOException.printStackTrace();
                    broadcastError(str, iOException.getMessage(), intent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = file2;
                return file;
            }
        }
        return file;
    }

    private void broadcastCancelled(String str, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
        intent2.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.meltania.juz30quran.extra.FROM_URI", str);
        this.broadcastManager.sendBroadcast(intent2);
    }

    private void broadcastError(String str, String str2, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
        intent2.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.meltania.juz30quran.extra.FROM_URI", str);
        intent2.putExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE", str2);
        this.broadcastManager.sendBroadcast(intent2);
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // The flags are set before super.onDestroy so that a running download sees the
        // cancellation.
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
            Long cancelledAt = this.fromUri != null ? this.cancelledUris.remove(this.fromUri) : null;
            this.cancelled = cancelledAt != null && cancelledAt >= this.timestamp;
        }
        String stringExtra = intent.getStringExtra("com.meltania.juz30quran.extra.TO_PATH");
        String stringExtra2 = intent.getStringExtra("com.meltania.juz30quran.extra.ACCEPT_HEADER");
        ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("com.meltania.juz30quran.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true. A missing timestamp reads as 0, which disables the
        // stale-cancel check.
        boolean booleanExtra = intent.getBooleanExtra("com.meltania.juz30quran.extra.OVERWRITE", true);
        if (this.fromUri == null || stringExtra == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadFile = this.cancelled ? null : downloadFile(this.fromUri, stringExtra, stringExtra2, stringArrayListExtra, booleanExtra, intent);
        // Cancellation takes precedence over a returned file. A null result without cancellation
        // broadcasts nothing more here.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (downloadFile != null) {
            String str = this.fromUri;
            String absolutePath = downloadFile.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
            intent2.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.meltania.juz30quran.extra.FROM_URI", str);
            intent2.putExtra("com.meltania.juz30quran.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(intent2);
        }
        this.fromUri = null; // nothing runs now: a cancel for this URI is for a later request
    }

    public int onStartCommand(Intent intent, int i, int i2) {
        boolean z = true;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.meltania.juz30quran.FileDownloader.action.CANCEL")) {
                String stringExtra = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                long longExtra = intent.getLongExtra("com.meltania.juz30quran.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                if (longExtra != 0 && this.timestamp != 0 && longExtra < this.timestamp) {
                    z = false;
                }
                // A null URI cancels whatever is running, while an empty one never cancels. For
                // example, a cancel stamped 100 against a download stamped 200 is ignored. The
                // download broadcasts CANCELLED when it stops; a queued one when its turn comes.
                synchronized (this) {
                    if (stringExtra == null || (stringExtra.length() > 0 && stringExtra.equals(this.fromUri) && z)) {
                        this.cancelled = true;
                        if (this.progressListener != null) {
                            this.progressListener.cancelled = true;
                        }
                    } else if (stringExtra.length() > 0) {
                        this.cancelledUris.put(stringExtra, longExtra);
                    }
                }
            }
        }
        // The cancel request is queued too, so the service stops only after the last request,
        // but onHandleIntent skips it.
        return super.onStartCommand(intent, i, i2);
    }
}
