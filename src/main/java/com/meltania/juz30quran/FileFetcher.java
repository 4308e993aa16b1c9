package com.meltania.juz30quran;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP(S), reporting progress to a DownloadCallback, which can
 * cancel it.
 */
final class FileFetcher {

	interface DownloadCallback {
		void setTotalBytes(long total); // first, -1 if unknown

		int getProgressStep(); // bytes between onProgress calls

		boolean onProgress(long bytesSoFar); // true = cancelled: stop
	}

	private FileFetcher() {
	}

	/**
	 * Downloads into target + ".part" and renames it to target once complete. A non-2xx answer or an
	 * unacceptable content type throws IOException. A cancelled download deletes its part and returns.
	 */
	static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadCallback callback) throws IOException {
		HttpURLConnection connection = connect(new URL(url), acceptHeader);
		try {
			String type = connection.getContentType();
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type))
				throw new IOException("Unacceptable content type " + type + ": " + url);
			callback.setTotalBytes(connection.getContentLength());
			int step = callback.getProgressStep();
			File part = new File(target.getPath() + ".part");
			long bytes = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int count, next = step; !cancelled && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes >= next) {
						next += step;
						cancelled = callback.onProgress(bytes);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// the last report gives the final count
			if (cancelled || callback.onProgress(bytes)) {
				part.delete();
				return;
			}
			if ((target.exists() && !target.delete()) || !part.renameTo(target))
				throw new IOException("Unable to write " + target);
		} finally {
			connection.disconnect();
		}
	}

	// opens the URL, following up to five redirects (also between http and https)
	private static HttpURLConnection connect(URL url, String acceptHeader) throws IOException {
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (code / 100 == 3 && location != null && redirects < 5) {
				connection.disconnect();
				url = new URL(url, location);
			} else if (code / 100 != 2) {
				connection.disconnect();
				throw new IOException("HTTP " + code + ": " + url);
			} else return connection;
		}
	}
}
