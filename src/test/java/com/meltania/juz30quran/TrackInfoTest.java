/*
 * Checks the two background tasks that fetch track details: AssetTrackInfoTask reads tags from an
 * audio asset through MediaMetadataRetriever, whose Robolectric shadow is given the tags
 * beforehand, and LiveStreamInfoTask reads a stream server's status page over HTTP. Each task is
 * run to completion by finish, and every listener call is recorded in got, so the tests assert on
 * the exact sequence of deliveries.
 */
package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String ASSET = "Audio114299/playlist_23/track1.ogg";
    /**
     * Collects each listener argument in call order; JUnit makes a new instance per test, so it
     * starts empty every time.
     */
    private final List<Object> got = new ArrayList<>();

    private final LiveStreamInfoTask.DownloadListener2 streamListener = new LiveStreamInfoTask.DownloadListener2() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            got.add(info);
        }

        @Override
        public void onError(String url, int errorCode) {
            got.add(url);
            got.add(errorCode);
        }
    };

    /** Waits for the task's background part, then runs its delivery on the main looper. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get blocks until the background work ends; the listener call is then queued on the main
        // looper and only happens once it is idled.
        task.get();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the asset as a screen does and runs its AssetTrackInfoTask; tags are the host's part. */
    private Object readAsset(RuntimeException failure) throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The shadow keys tags by data source, so this must match the descriptor, offset and
        // length that the task hands the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        if (failure != null)
            ShadowMediaMetadataRetriever.addException(source, failure);
        AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                got.add(info);
            }
        });
        task.execute(afd);
        finish(task);
        // Exactly one delivery, even when the read fails.
        assertEquals(1, got.size());
        return got.get(0);
    }

    @Test
    public void assetTrackTagsReachTheListener() throws Exception {
        TrackInfo info = (TrackInfo) readAsset(null);
        assertEquals("Al-Fatiha", info.title);
        assertEquals("Reciter", info.artist);
        // No album tag was added, and the task gives an empty string for it rather than null.
        assertEquals("", info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void unreadableTagsGiveNull() throws Exception {
        assertNull(readAsset(new IllegalArgumentException("not audio")));
    }

    @Test
    public void liveStatusPageIsReadIntoStreamInfo() throws Exception {
        // Serves the status page read here at BASE_URL plus live.
        StubFeedServer.start();
        LiveStreamInfoTask task = new LiveStreamInfoTask(streamListener);
        task.execute(StubFeedServer.BASE_URL + "live");
        finish(task);
        assertEquals(1, got.size());
        StreamInfo info = (StreamInfo) got.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Placeholder recitation, part 1", info.getStreamTitle());
    }

    @Test
    public void failedStreamsReportTheirUrlThenEmptyInfo() throws Exception {
        // Nothing is expected to listen on port 1, so the connection is refused.
        String unreachable = "http://localhost:1/live";
        LiveStreamInfoTask task = new LiveStreamInfoTask(streamListener);
        task.execute(unreachable);
        finish(task);
        // A server without a status page: it answers 404 to everything.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.start();
        String noStatus = "http://localhost:" + other.getAddress().getPort() + "/live";
        task = new LiveStreamInfoTask(streamListener);
        task.execute(noStatus);
        finish(task);
        other.stop(0);
        // Each failure gives onError with the URL and a code, -1 for no connection and -3 for the
        // 404, followed by StreamInfo.empty() through onStreamInfo.
        assertEquals(Arrays.asList(unreachable, -1, StreamInfo.empty(), noStatus, -3, StreamInfo.empty()), got);
    }
}
