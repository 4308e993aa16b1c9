package com.meltania.juz30quran;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream: execute(streamUrl) asks the stream's server for its /7.html
 * status page, "current listeners, online, peak, max, unique listeners, bitrate, song title".
 * The listener always gets onStreamInfo, with StreamInfo.empty() after a failure; the failure is
 * told first by onError(streamUrl, code): -1 when no page could be read, -3 when the server
 * answered with something else than a status page. Screens do not ask again for such a URL.
 */
final class LiveStreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    interface DownloadListener2 {
        void onStreamInfo(StreamInfo info);

        void onError(String url, int errorCode);
    }

    private final DownloadListener2 listener;
    private String url;
    private int errorCode;

    LiveStreamInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Such servers send the audio itself to agents that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            if (status != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/")) {
                errorCode = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (page.size() < 8192 && (n = in.read(buffer)) > 0)
                page.write(buffer, 0, n);
            in.close();
            StreamInfo info = parse(page.toString("UTF-8"));
            if (info == null)
                errorCode = -3;
            return info;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** The seven comma separated values of the page's text; the song title may hold commas. */
    private static StreamInfo parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7)
            return null;
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = values[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }
}
