package com.meltania.juz30quran;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcast hosts, which can't be had here: a small static HTTP server on
 * http://localhost:18741/ that serves the files under stubs/www (the placeholder RSS feeds in
 * feeds/, their short audio files in audio/ and cover.png) and, for a live stream on it, the
 * stream server's status page 7.html. The shipped *_track_files arrays point at it.
 * Tests call start(); by hand: java -cp target/classes com.meltania.juz30quran.StubFeedServer
 */
public final class StubFeedServer implements HttpHandler {
	public static final int PORT = 18741;
	public static final String BASE_URL = "http://localhost:" + PORT + "/";
	private static HttpServer server;
	private final File root;

	private StubFeedServer(File root) {
		this.root = root;
	}

	/** Starts the server once per process, serving stubs/www of the working folder. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (BindException e) {
			return; // another process serves the port already
		}
		server.createContext("/", new StubFeedServer(new File("stubs/www")));
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".xml") ? "application/rss+xml" : path.endsWith(".html") ? "text/html" : path.endsWith(".png") ? "image/png" : "audio/ogg");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving stubs/www on " + BASE_URL);
	}
}
