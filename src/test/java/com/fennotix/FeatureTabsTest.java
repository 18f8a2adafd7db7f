/*
 * Launches the app against the backend data and checks each feature tab end to end: the HTML its
 * WebView last loaded, the files it downloaded, and what a link tap does. A tap stays in the app,
 * answers through the JS bridge, or leaves as an intent for another app. Taps go through
 * Host.clickLink, so the page's WebViewClient decides. assertExternal takes each outgoing intent
 * in order. Some tests edit or hide backend files first, and install makes a package present so
 * the app may pick another link form.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.fennotix.activity.DealDetailFragment;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;

import java.io.File;

import org.junit.Test;

/** Each feature tab shows its content and does its own work. */
public class FeatureTabsTest extends AppTestCase {
	/**
	 * Must match the port the Host starts the backend on, taken from R.string.domain, since every
	 * expected image URL is built from it.
	 */
	private static final String BACKEND_URL = "http://localhost:8765";

	@Test
	public void dealsTabShowsTheDealsAndADealLinkOpensThatDealAlone() {
		firstLaunch();
		String html = Host.html(Host.webView(page("Deals")));
		for (String deal : new String[] { "1", "2" }) {
			// The page must reference each deal image by its local URL at width 160, and the file
			// behind that URL must have bytes.
			String image = ModelUtils.getLocalResourceUrl(BACKEND_URL + "/files/deals/" + deal + ".jpg?v=1", 160);
			assertTrue(html.contains("<img src=\"" + image + "\""));
			assertTrue(new File(image.substring("file://".length())).length() > 0);
		}
		assertTrue(html.contains("<a class=\"item\" href=\"deal://dealDetail_2\">"));

		// Tapping a deal link must bring up DealDetailFragment on top. It shows every deal with
		// only the tapped one active and the deal list hidden.
		host.clickLink(Host.webView(page("Deals")), "deal://dealDetail_2");
		DealDetailFragment detail = host.top(DealDetailFragment.class);
		assertNotNull(detail);
		WebView detailView = Host.findWebView(detail.getWindow().getDecorView());
		String detailHtml = Host.html(detailView);
		assertTrue(detailHtml.contains("id=\"dealsView\" style=\"display:none;\""));
		assertTrue(detailHtml.contains("<div class=\"deal active\" id=\"dealDetail_2\">"));
		assertTrue(detailHtml.contains("<div class=\"deal\" id=\"dealDetail_1\">"));
		// Phone and mail links in the detail leave the app as ACTION_DIAL and ACTION_SENDTO
		// intents.
		host.clickLink(detailView, "tel:+442079460321");
		assertExternal(Intent.ACTION_DIAL, "tel:+442079460321");
		host.clickLink(detailView, "mailto:hello@cornerbakery.example");
		assertExternal(Intent.ACTION_SENDTO, "mailto:hello@cornerbakery.example");
	}

	@Test
	public void aDealOpensAloneAlsoWhenItsIdStartsAnotherDealsId() throws Exception {
		// Renames deal 2 to 12, so dealDetail_1 is a prefix of dealDetail_12. Opening deal 1 must
		// still make only deal 1 active.
		editText("content/1001.json", content -> content.replace("\"id\": \"2\"", "\"id\": \"12\""));
		firstLaunch();
		host.clickLink(Host.webView(page("Deals")), "deal://dealDetail_1");

		String detailHtml = Host.html(Host.findWebView(host.top(DealDetailFragment.class).getWindow().getDecorView()));
		assertTrue(detailHtml.contains("<div class=\"deal active\" id=\"dealDetail_1\">"));
		assertTrue(detailHtml.contains("<div class=\"deal\" id=\"dealDetail_12\">"));
	}

	@Test
	public void facebookTabShowsTheFeedAndItsOwnLinkOpensFacebook() {
		firstLaunch();
		String html = Host.html(Host.webView(page("Facebook")));
		// Checks the order the feed's posts are rendered in, by the position of their text.
		assertTrue(html.indexOf("Hot cross buns") < html.indexOf("New rye loaf"));
		assertTrue(html.indexOf("Opening hours") < html.indexOf("Thank you"));
		assertTrue(html.contains("<img src=\"" + ModelUtils.getLocalResourceUrl(BACKEND_URL + "/files/feeds/fb-logo.png?v=1") + "\""));
		assertTrue(html.contains("<img class=\"photo\" src=\"" + ModelUtils.getLocalResourceUrl(BACKEND_URL + "/files/feeds/fb-1.jpg?v=1") + "\""));

		String feedUrl = "https://www.facebook.com/cornerbakery.example";
		host.clickLink(Host.webView(page("Facebook")), feedUrl);
		assertExternal(Intent.ACTION_VIEW, feedUrl);
		install("com.facebook.katana");
		host.clickLink(Host.webView(page("Facebook")), feedUrl);
		assertExternal(Intent.ACTION_VIEW, "fb://page/100200300400500");
	}

	@Test
	public void twitterTabShowsTheFeedAndItsLinksOpenTwitter() throws Exception {
		firstLaunch();
		WebView twitter = Host.webView(page("Twitter"));
		String html = Host.html(twitter);
		assertTrue(html.indexOf("cinnamon rolls") < html.indexOf("We are hiring"));
		assertTrue(html.contains("<img class=\"photo\" src=\"" + ModelUtils.getLocalResourceUrl(BACKEND_URL + "/files/feeds/tw-1.jpg?v=1") + "\""));

		host.clickLink(twitter, "https://twitter.com/search?q=%23cornerbakery");
		assertExternal(Intent.ACTION_VIEW, "https://twitter.com/search?q=%23cornerbakery");
		install("com.twitter.android");
		host.clickLink(twitter, "https://twitter.com/cornerbakery");
		assertExternal(Intent.ACTION_VIEW, "twitter://user?user_id=1234567890");
		host.clickLink(twitter, "https://twitter.com/search?q=%23cornerbakery");
		assertExternal(Intent.ACTION_VIEW, "twitter://search?query=%23cornerbakery");
		host.clickLink(twitter, "https://twitter.com/CornerBakery");
		assertExternal(Intent.ACTION_VIEW, "twitter://user?screen_name=CornerBakery");
		// With the cached feed gone, a tel: link in the Twitter page must still leave as a dial
		// intent.
		Host.setField(Model.class, null, "twitterFeedContent", null); // no feed loaded
		host.clickLink(twitter, "tel:+442079460321");
		assertExternal(Intent.ACTION_DIAL, "tel:+442079460321");
	}

	@Test
	public void aFeedWhoseThumbnailFailsIsShownWithoutItAndStopsRetrying() throws Exception {
		// Deleting both thumbnails makes their downloads fail, yet the posts must still render.
		assertTrue(dataFile("files/feeds/fb-2.jpg").delete() && dataFile("files/feeds/tw-1.jpg").delete());
		firstLaunch();
		assertTrue(Host.html(Host.webView(page("Facebook"))).contains("Hot cross buns"));
		assertTrue(Host.html(Host.webView(page("Twitter"))).contains("cinnamon rolls"));

		// After 200 seconds of app time any retries have had their turn, so another 60 seconds
		// must add no backend request.
		host.pump(200);
		int requests = host.backend.requests().size();
		host.pump(60);
		assertEquals(requests, host.backend.requests().size());
	}

	@Test
	public void aFeedThatFailsToDownloadKeepsTheFeedShownAndCached() throws Exception {
		firstLaunch();
		// With the feed files gone, the refresh started by the pull gesture on each tab fails.
		assertTrue(dataFile("feeds/facebook.json").delete() && dataFile("feeds/twitter.json").delete());
		Host.pull(page("Facebook"));
		Host.pull(page("Twitter"));
		host.settle(30);

		// The cached content must survive the failed download, and the Twitter page must keep
		// showing it.
		assertNotNull(Model.getCachedFacebookFeedContent());
		assertNotNull(Model.getCachedTwitterFeedContent());
		assertTrue(Host.html(Host.webView(page("Twitter"))).contains("cinnamon rolls"));
	}

	@Test
	public void formTabShowsItsLabelsAndMessagesWithJavaScriptAndDomStorageOn() {
		firstLaunch();
		WebView form = Host.webView(page("Form"));
		String html = Host.html(form);
		for (String text : new String[] { ">Your name<", "<p>How can we reach you?</p>", ">Phone<", ">E-mail<",
				">Your message<", ">Please tell us your name.<", ">Please give a phone number or an e-mail address.<",
				">That phone number or e-mail address does not look right.<", ">Send<",
				"<p>Thank you! Your mail app has your message ready to send.</p>", ">Done<" }) {
			assertTrue(text, html.contains(text));
		}
		// The form page depends on JavaScript and DOM storage, so both settings must be on.
		assertTrue(form.getSettings().getJavaScriptEnabled());
		assertTrue(form.getSettings().getDomStorageEnabled());
	}

	@Test
	public void shareTabGivesTheEmailItemTheMailtoUrlOfTheResourcesAndTrimsImagePaths() {
		firstLaunch();
		String html = Host.html(Host.webView(page("Share")));
		String mailto = host.app.getString(R.string.share_via_email_rich_mailto_url);
		// The mailto string appears HTML-escaped in the attribute: & as &amp; and = as &#61;.
		assertTrue(html.contains("href=\"" + mailto.replace("&", "&amp;").replace("=", "&#61;")
				+ "\"><img src=\"share-email.png\" alt=\"shareEmail\">"));
		assertTrue(html.contains("<img src=\"share-twitter.png\""));
		// Image paths in the page lose their web/ prefix.
		assertFalse(html.contains("web/share-"));
	}

	@Test
	public void videoTabShowsTheDownloadedFileOpensYouTubeOutsideAndAnswersTheBridge() {
		firstLaunch();
		WebView video = Host.webView(page("Video"));
		// The poster's local URL carries no width, unlike the deal images, and the request log
		// must show it was fetched.
		String poster = ModelUtils.getLocalResourceUrlNoWidth(BACKEND_URL + "/files/video/poster.jpg?v=1");
		assertTrue(host.backend.requests().contains("/files/video/poster.jpg?v=1"));
		assertTrue(Host.html(video).contains("<img src=\"" + poster + "\""));
		assertTrue(new File(poster.substring("file://".length())).length() > 0);

		host.clickLink(video, "vnd.youtube:aBcDeFgHiJk");
		assertExternal(Intent.ACTION_VIEW, "vnd.youtube:aBcDeFgHiJk");
		// The bridge path is the registered string. onConnectionState receives whether the Host
		// reports a network.
		String bridgeCall = "file:///ConnectWhatEverStringYouMadeUpButMakeItLongAndRandom$onConnectionState";
		host.clickLink(video, bridgeCall);
		assertTrue(shadowOf(video).getLastLoadedUrl().startsWith("javascript:try {onConnectionState(true);"));
		host.setNetwork(false);
		host.clickLink(video, bridgeCall);
		assertTrue(shadowOf(video).getLastLoadedUrl().startsWith("javascript:try {onConnectionState(false);"));
		// Only the vnd.youtube tap produced an intent, and assertExternal already took it, so the
		// bridge calls started none.
		assertTrue(host.externalIntents.isEmpty());
	}

	@Test
	public void aDealImageOrVideoFileThatFailsGivesTheErrorPageUntilItIsServed() throws Exception {
		File dealImage = dataFile("files/deals/2.jpg");
		File poster = dataFile("files/video/poster.jpg");
		File aside = temporaryFolder.newFolder("aside");
		// Moving the files aside stops the backend serving them; they are moved back later in the
		// test.
		assertTrue(dealImage.renameTo(new File(aside, "2.jpg")) && poster.renameTo(new File(aside, "poster.jpg")));
		firstLaunch();
		assertTrue(Host.html(Host.webView(page("Deals"))).contains("<h2>No connection</h2>"));
		assertTrue(Host.html(Host.webView(page("Video"))).contains("<h2>No connection</h2>"));
		host.killProcess();
		host.setNetwork(false);
		// Clears the request log so the offline launch can be shown to make no request.
		host.backend.clearRequests();
		host.launch(LaunchActivity.class, 5); // offline, the tabs that show nothing give the error page at once
		assertTrue(Host.html(Host.webView(page("Deals"))).contains("<h2>No connection</h2>"));
		assertEquals("[]", host.backend.requests().toString());
		host.setNetwork(true);

		assertTrue(new File(aside, "2.jpg").renameTo(dealImage) && new File(aside, "poster.jpg").renameTo(poster));
		// Once the files are served again, the tabs must replace the error page with content
		// within the pumped and settled time.
		host.pump(10);
		host.settle(90);
		assertTrue(Host.html(Host.webView(page("Deals"))).contains("<a class=\"item\" href=\"deal://dealDetail_2\">"));
		assertTrue(Host.html(Host.webView(page("Video"))).contains(ModelUtils.getLocalResourceUrlNoWidth(BACKEND_URL + "/files/video/poster.jpg?v=1")));
	}

	private void install(String packageName) {
		// A minimal PackageInfo with matching package names, registered in the shadow package
		// manager so the app finds the package installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(host.app.getPackageManager()).installPackage(info);
	}

	/**
	 * Takes the next outgoing intent and compares action and data as one string, so a mismatch
	 * shows both sides.
	 */
	private void assertExternal(String action, String uri) {
		Intent intent = nextExternalIntent();
		assertNotNull(uri, intent);
		assertEquals(action + " " + uri, intent.getAction() + " " + intent.getDataString());
	}
}
