// Stand-in for the business's backend (content, state, feeds, assets, in-house analytics): a small
// JDK-only HTTP server on 127.0.0.1 that serves what its data folder holds. Test source.
package com.fennotix.backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves /AppContent?id=X from content/X.json, /AppState?id=X from state/X.json, answers
 * /AppAnalytics with "OK", and any other path /P from the file P of the data folder (404 when
 * missing). Files are read on each request; in .json and .html files "{{host}}" becomes
 * "http://" + the request's Host header.
 */
public class BackendStub {

	private static final Pattern ID_PARAM = Pattern.compile("(?:^|&)id=([A-Za-z0-9_-]+)(?:&|$)");
	private static final Map<String, String> TYPES = Map.of("json", "application/json; charset=utf-8",
			"html", "text/html; charset=utf-8", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
			"apk", "application/vnd.android.package-archive");

	private final File dataDir;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	private BackendStub(File dataDir, int port) throws IOException {
		this.dataDir = dataDir.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts serving dataDir on 127.0.0.1:port (0 picks a free port). */
	public static BackendStub start(File dataDir, int port) throws IOException {
		return new BackendStub(dataDir, port);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Every request URI received, in order. */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public void clearRequests() {
		requests.clear();
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		requests.add(uri.toString());
		String path = uri.getPath() == null ? "/" : uri.getPath();
		if (uri.getRawQuery() == null && path.indexOf('&') >= 0) path = path.substring(0, path.indexOf('&'));
		int status = 404;
		byte[] body = "Not found".getBytes(UTF_8);
		String type = "text/plain; charset=utf-8";
		try {
			File file = path.equals("/AppAnalytics") ? null : fileFor(path, uri.getRawQuery());
			if (path.equals("/AppAnalytics")) {
				status = 200;
				body = "OK".getBytes(UTF_8);
			} else if (file != null && file.isFile() && file.toPath().startsWith(dataDir.toPath())) {
				// Only regular files inside the data folder are served.
				status = 200;
				body = Files.readAllBytes(file.toPath());
				String name = file.getName().toLowerCase();
				type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
				if (name.endsWith(".json") || name.endsWith(".html")) {
					String host = ex.getRequestHeaders().getFirst("Host");
					body = new String(body, UTF_8).replace("{{host}}",
							"http://" + (host != null ? host : "127.0.0.1:" + port())).getBytes(UTF_8);
				}
			}
		} catch (IOException e) {
			status = 500;
			body = ("Error: " + e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The data file a path stands for; null for /AppContent and /AppState without a usable id. */
	private File fileFor(String path, String rawQuery) throws IOException {
		if (path.equals("/AppContent") || path.equals("/AppState")) {
			Matcher id = ID_PARAM.matcher(rawQuery == null ? "" : rawQuery);
			if (!id.find()) return null;
			return new File(dataDir, (path.equals("/AppContent") ? "content/" : "state/") + id.group(1) + ".json");
		}
		return new File(dataDir, path.substring(1)).getCanonicalFile();
	}
}
