/*
 * Checks the rules the feature tabs depend on, at two levels. Some tests relaunch the app against
 * edited feed files and inspect the rendered HTML and the thumbnail files on disk. Others call
 * FeedItem's comparator, JavascriptBridge, Templates and FileDownloadAsyncTask directly.
 * changeFeed rewrites a feed file by regex before a restart, and items builds the replacement item
 * arrays. download runs a real FileDownloadAsyncTask and pumps the Host until onPostExecute has
 * delivered its map, noting on the way whether each progress update ran on the main looper.
 */
package com.fennotix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.fennotix.model.FeedItem;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Templates;
import com.fennotix.util.Utils;
import com.fennotix.web.JavascriptBridge;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the feature tabs rest on: feed merge, order and flush, the JS bridge, templates, file downloads. */
public class FeatureRulesTest extends AppTestCase {
	/**
	 * The URL prefix of feed images; thumbnail turns such a URL into its local file.
	 */
	private static final String FEEDS = "http://localhost:8765/files/feeds/";
	/**
	 * One entry per onProgressUpdate call across every download in a test: true when that call ran
	 * on the main looper.
	 */
	private final List<Boolean> progressOnMainThread = new ArrayList<>();

	@Test
	public void feedMergeKeepsTheNewest20Or30AndDeletesTheThumbnailsOnlyDroppedItemsUse() throws Exception {
		firstLaunch();
		assertTrue(thumbnail("fb-1.jpg").exists());
		// (?s) lets . match newlines, and the greedy .* runs to the last ], so the whole items
		// array is replaced. The old items, including the one using fb-1.jpg, stop being served.
		changeFeed("facebook", "(?s)\"items\": \\[.*\\]", "\"items\": [" + items(20, "fb-2.jpg") + "]");
		changeFeed("twitter", "(?s)\"items\": \\[.*\\]", "\"items\": [" + items(30, null) + "]");
		restart();

		String facebook = html("Facebook");
		// Counts posts by splitting on the post div: n occurrences give n+1 pieces, and the -1
		// limit keeps a trailing empty piece. For example, 20 posts give 21 pieces, minus 1 is 20.
		assertEquals(20, facebook.split("<div class=\"post\">", -1).length - 1);
		// New 20 has the latest day of the month, so newest-first order puts it before New 1.
		assertTrue(facebook.indexOf("New 20<") < facebook.indexOf("New 1<"));
		assertFalse(facebook.contains("Hot cross buns"));
		// fb-1.jpg was used only by dropped items, so its thumbnail must be gone. fb-2.jpg belongs
		// to the kept item New 1, so it must remain.
		assertFalse(thumbnail("fb-1.jpg").exists());
		assertTrue(thumbnail("fb-2.jpg").exists());
		String twitter = html("Twitter");
		assertEquals(30, twitter.split("<div class=\"post\">", -1).length - 1);
		assertFalse(twitter.contains("We are hiring"));
	}

	@Test
	public void feedCacheIsFlushedOnAChangedFacebookIdAndOnAnErrorMessageFeed() throws Exception {
		firstLaunch();
		// fb-9.jpg is served with the same bytes as fb-1.jpg.
		Files.copy(dataFile("files/feeds/fb-1.jpg").toPath(), dataFile("files/feeds/fb-9.jpg").toPath());
		// $1 restores everything between the id and the items array, so only the id and the items
		// change.
		changeFeed("facebook", "(?s)\"facebook_id\": \"100200300400500\"(.*)\"items\": \\[.*\\]",
				"\"facebook_id\": \"999\"$1\"items\": [" + items(1, "fb-9.jpg") + "]");
		restart();
		assertEquals(1, html("Facebook").split("<div class=\"post\">", -1).length - 1);
		assertFalse(thumbnail("fb-1.jpg").exists());
		assertTrue(thumbnail("fb-9.jpg").exists());

		// Sets the feed's error flag and empties its items. On restart the cache, and with it the
		// thumbnail fb-9.jpg, must be flushed.
		changeFeed("facebook", "(?s)\"error_message\": false(.*)\"items\": \\[.*\\]", "\"error_message\": true$1\"items\": []");
		restart();
		assertFalse(thumbnail("fb-9.jpg").exists());
	}

	@Test
	public void feedItemsSortNewestFirstAndAMissingTimeComparesEqual() {
		// Each item's id is its time string, so the undated item has a null id.
		FeedItem older = item("2026-02-01 10:00:00"), newer = item("2026-02-02 10:00:00"), undated = item(null);
		List<FeedItem> items = new ArrayList<>(Arrays.asList(older, newer));
		Collections.sort(items, FeedItem.COMPARATOR_TIMESTAMP_DESC);
		assertEquals(Arrays.asList(newer, older), items);
		// A null timestamp on either side, or a null item, must compare as 0 rather than throw.
		assertEquals(0, FeedItem.COMPARATOR_TIMESTAMP_DESC.compare(undated, newer));
		assertEquals(0, FeedItem.COMPARATOR_TIMESTAMP_DESC.compare(older, undated));
		assertEquals(0, FeedItem.COMPARATOR_TIMESTAMP_DESC.compare(null, older));
	}

	@Test
	public void javascriptBridgeMatchesItsHandlerWithOrWithoutACallbackAndCallsTheCallback() {
		JavascriptBridge bridge = JavascriptBridge.newInstance();
		bridge.registerHandler("/Ask", () -> "42");
		assertTrue(bridge.urlIsBridgedCall("file:///Ask$answer"));
		assertTrue(bridge.urlIsBridgedCall("file:///Ask"));
		assertFalse(bridge.urlIsBridgedCall("file:///Ask$first$answer"));
		assertFalse(bridge.urlIsBridgedCall("file:///Other$answer"));
		assertFalse(bridge.urlIsBridgedCall("/Ask$answer"));
		assertFalse(bridge.urlIsBridgedCall(""));

		WebView webView = new WebView(host.app);
		// The handler's result 42 is passed to the callback as answer(42) inside a javascript: URL
		// wrapped in try.
		bridge.handleBridgedCall(webView, "file:///Ask$answer");
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:try {answer(42);"));
		bridge.registerHandler("/Country", () -> "[\"Cote d'Ivoire\"]");
		bridge.handleBridgedCall(webView, "file:///Country$addCountry");
		// The URL carries the called JS inside single-quoted error text, so the apostrophe in the
		// handler's result must appear escaped as \'.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'Was executing JS: addCountry([\"Cote d\\'Ivoire\"]);"));
	}

	@Test
	public void templatesRenameEveryTagFormOfTheRawNameOnly() {
		// Every tag form holding exactly a_b is renamed, with or without a space after the sigil.
		// A longer name, a dotted name, a name with a prefix, or bare text outside braces stays as
		// is.
		String template = "{{a_b}} {{{a_b}}} {{&a_b}} {{#a_b}}{{/a_b}} {{^a_b}} {{ a_b }} {{& a_b}}"
				+ " {{a_b_c}} {{x.a_b}} {{xa_b}} a_b";
		assertEquals("{{aB}} {{{aB}}} {{&aB}} {{#aB}}{{/aB}} {{^aB}} {{ aB }} {{& aB}}"
				+ " {{a_b_c}} {{x.a_b}} {{xa_b}} a_b", Templates.replace(template, "a_b", "aB"));
		Map<String, String> names = new HashMap<>();
		names.put("a_b", "aB");
		names.put("c_d", "cD");
		// replaceVariables applies one rename per map entry to the same template.
		assertEquals("{{aB}}{{#cD}}", Templates.replaceVariables("{{a_b}}{{#c_d}}", names));
	}

	@Test
	public void downloadsAreNamedByThePreferredNameOrTheUrlHashAndAnExistingFileIsNotFetchedAgainUnlessForced()
			throws Exception {
		File dir = temporaryFolder.newFolder("downloads");
		// first has a preferred name in the map. second has none, so it is expected under
		// Utils.hashUrlString of its full URL.
		String first = "http://localhost:8765/files/deals/1.jpg?v=1", second = "http://localhost:8765/files/deals/2.jpg?v=1";
		Map<String, String> names = new HashMap<>();
		names.put(first, "first.jpg");
		Map<String, File> files = download(dir, names, false, first, second);
		// The result map keeps the order in which the URLs were passed.
		assertEquals(Arrays.asList(first, second), new ArrayList<>(files.keySet()));
		assertEquals(new File(dir, "first.jpg"), files.get(first));
		assertEquals(new File(dir, Utils.hashUrlString(second)), files.get(second));
		byte[] served = Files.readAllBytes(dataFile("files/deals/1.jpg").toPath());
		assertArrayEquals(served, Files.readAllBytes(files.get(first).toPath()));

		// Overwrites the downloaded file. A run without force must keep this text and send no new
		// request, so the count for that URL stays at 1.
		Files.write(files.get(first).toPath(), "kept".getBytes(UTF_8));
		download(dir, names, false, first);
		assertEquals("kept", new String(Files.readAllBytes(files.get(first).toPath()), UTF_8));
		assertEquals(1, Collections.frequency(host.backend.requests(), "/files/deals/1.jpg?v=1"));
		// With force the file is fetched again, the served bytes replace the text, and the request
		// count rises to 2.
		download(dir, names, true, first);
		assertArrayEquals(served, Files.readAllBytes(files.get(first).toPath()));
		assertEquals(2, Collections.frequency(host.backend.requests(), "/files/deals/1.jpg?v=1"));
		assertFalse(progressOnMainThread.isEmpty());
		// Every progress callback across the three downloads must have run on the main looper.
		assertFalse(progressOnMainThread.contains(false));
	}

	@Test
	public void aDownloadCutOffPartwayLeavesNoFileToBeTakenForACacheHit() throws Exception {
		// Port 0 lets the system pick a free port, which the URL below reads back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Announces 1000 bytes but sends only 10 before closing, so the body ends early.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[10]);
			exchange.close();
		});
		server.start();
		try {
			File dir = temporaryFolder.newFolder("cut");
			// The cut-off URL is missing from the result map and leaves nothing in the folder, so
			// a later run can't take a partial file for a cached one.
			assertTrue(download(dir, new HashMap<>(), false, "http://localhost:" + server.getAddress().getPort() + "/cut.jpg").isEmpty());
			assertEquals(0, dir.list().length);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Hands the preferred names and force flag to the task and the URLs to execute, then returns
	 * the single map the task passed to onPostExecute.
	 */
	private Map<String, File> download(File dir, Map<String, String> names, boolean force, String... urls) {
		List<Map<String, File>> result = new ArrayList<>();
		new FileDownloadAsyncTask(host.app, dir.getPath(), names, force) {
			@Override
			protected void onProgressUpdate(Integer... values) {
				// Records the thread only; the caller asserts on the list after the run.
				progressOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
			}

			@Override
			protected void onPostExecute(Map<String, File> files) {
				result.add(files);
			}
		}.execute(urls);
		// Pumps the Host clock in 100 ms steps for up to 10 seconds and fails if onPostExecute
		// never ran.
		assertTrue(host.pumpUntil(() -> !result.isEmpty(), 10));
		return result.get(0);
	}

	/** Items "New 1" (oldest) to "New n", each a day apart in March; the oldest with the given image. */
	private static String items(int count, String firstImage) {
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			items.append(i > 1 ? ", " : "").append(String.format("{\"id\": \"n%d\", \"title\": \"New %d\", \"content\": \"New %d\","
					+ " \"screen_name\": \"cornerbakery\", \"time_published\": \"2026-03-%02dT10:00:00.000+0000\"", i, i, i, i));
			// Closes each item object, after the img array when the first item has one.
			items.append(i == 1 && firstImage != null ? ", \"img\": [{\"url\": \"{{host}}/files/feeds/" + firstImage + "?v=1\"}]}" : "}");
		}
		return items.toString();
	}

	private void changeFeed(String feed, String regex, String replacement) throws Exception {
		// replaceAll uses regex replacement syntax, so $1 in a replacement refers to the first
		// group of the regex.
		editText("feeds/" + feed + ".json", json -> json.replaceAll(regex, replacement));
	}

	private String html(String tabsTag) {
		return Host.html(Host.webView(page(tabsTag)));
	}

	private static File thumbnail(String image) {
		// Built from the same URL form the feeds use for their images: FEEDS, then the name, then
		// ?v=1.
		return new File(ModelUtils.getLocalResourcePath(FEEDS + image + "?v=1"));
	}

	private static FeedItem item(String time) {
		FeedItem item = new FeedItem();
		item.setId(time);
		// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form; null is kept to test the undated
		// case.
		item.setTimePublished(time == null ? null : Timestamp.valueOf(time));
		return item;
	}
}
