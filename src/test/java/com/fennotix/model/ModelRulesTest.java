/*
 * Checks the model rules that launches and updates rely on, mostly through static Model and
 * ModelUtils calls that share model state and the model provider's cache. Inputs are built from
 * inline JSON with a Jackson ObjectMapper: content() wraps an app object and an optional
 * app_state, and timed() and asset() fill in timestamps that may be JSON null. Other checks cover
 * AppState flag parsing, the round trip through the content cache, base dir switching, and version
 * comparison against the build's version. They also cover resource URL and path building, the JSON
 * cache readers, and hashing.
 */
package com.fennotix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fennotix.AppTestCase;
import com.fennotix.TinyApplication;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/** The rules under launches and updates: app state, cached content, timestamps, assets, base dirs, URLs. */
public class ModelRulesTest extends AppTestCase {
	/**
	 * The path that both the base dir and the temporary base dir fall back to after a reset.
	 */
	private static final String DEFAULT_BASE_DIR = "/android_asset/web/";
	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	public void appStateFlagsAreTrueOnlyForOneOrTrueInAnyCase() throws Exception {
		for (String value : new String[] { "1", "\"1\"", "true", "\"true\"", "\"TRUE\"", "0", "\"0\"", "false", "\"yes\"", "\"\"", "null" }) {
			AppState state = mapper.readValue("{\"blocked\": " + value + ", \"cancelled\": " + value + "}", AppState.class);
			// A flag is true only for 1 or true, bare or quoted: "\"TRUE\"" is true, while
			// "\"yes\"", "\"0\"", "\"\"" and null are false.
			boolean expected = value.matches("\"?(1|true|TRUE)\"?");
			assertEquals(value, expected, state.getBlocked());
			assertEquals(value, expected, state.getCancelled());
		}
		// Flags that are absent read as false.
		AppState absent = mapper.readValue("{\"id\": \"1001\"}", AppState.class);
		assertFalse(absent.getBlocked() || absent.getCancelled());
	}

	@Test
	public void aCachedAppContentReadsBackWithItsStateAndAssets() throws Exception {
		AppContent content = mapper.readValue(dataFile("content/1001.json"), AppContent.class);
		// Every state field is set, so the cache round trip covers all of them.
		content.setAppState(mapper.readValue("{\"id\": \"1001\", \"blocked\": true, \"version\": \"1.1\","
				+ " \"install_url\": \"http://localhost/app.apk\", \"apk_size\": 4096}", AppState.class));
		Model.getModelProvider().cacheAppContent(content);
		AppContent cached = Model.getModelProvider().getCachedAppContent();

		// The state, the app timestamp and the asset list must all survive cacheAppContent
		// followed by getCachedAppContent.
		assertEquals(content.getAppState().toString(), cached.getAppState().toString());
		assertEquals(content.getApp().getTimeLastUpdated(), cached.getApp().getTimeLastUpdated());
		assertEquals(Model.getAllDynamicAssetsAsList(content), Model.getAllDynamicAssetsAsList(cached));
	}

	@Test
	public void theModelTimestampChangesOnlyForStrictlyNewerContent() throws Exception {
		// Before setAppContent in this test, even timed content does not count as changed.
		assertFalse(Model.modelTimestampChanged(timed(2000L)));
		Model.setAppContent(timed(2000L));
		// 3000 after 2000 counts as newer, while an equal time, a missing time or missing content
		// never does.
		assertTrue(Model.modelTimestampChanged(timed(3000L)));
		assertFalse(Model.modelTimestampChanged(timed(2000L)));
		assertFalse(Model.modelTimestampChanged(timed(null)));
		assertFalse(Model.modelTimestampChanged(null));
	}

	@Test
	public void outdatedAssetsAreUncachedOnesNewerThanTheApkWhileNoApkUpdateIsAvailable() throws Exception {
		long apkTime = TinyApplication.getInstance().getAppTimeLastUpdated().getTime();
		// There are four assets: one newer than the APK, one exactly as old, one without a time,
		// and one newer that gets cached below.
		AppContent content = content("{\"dynamic_assets\": {\"common\": [" + asset("newer", apkTime + 1) + ", "
				+ asset("same", apkTime) + ", " + asset("untimed", null) + ", " + asset("cached", apkTime + 1) + "]}}",
				"{\"version\": \"1.0\"}");
		// The subList(3, 4) call caches only the fourth asset, named "cached".
		Model.getModelProvider().cacheDynamicAssets(Model.getAllDynamicAssetsAsList(content).subList(3, 4));

		// Outdated means uncached and either newer than the APK or untimed, so "same" and "cached"
		// drop out.
		assertEquals("[newer, untimed]", names(Model.getOutdatedDynamicAssetsAsList(content)));
		content.getAppState().setVersion("1.1");
		// Version 1.1 is newer than the build's 1.0, so an APK update is available, and then no
		// asset counts as outdated.
		assertEquals("[]", names(Model.getOutdatedDynamicAssetsAsList(content)));
	}

	@Test
	public void aTemporaryBaseDirIsAppliedOnceAndTheOldOneDeleted() {
		String first = Storage.getSaveWebDir("first");
		String second = Storage.getSaveWebDir("second");
		Model.setTemporaryBaseDirPath(first);

		// The first apply moves the temporary dir into the base dir and returns true, and the
		// temporary path keeps its value.
		assertTrue(Model.applyTemporaryBaseDirPath());
		assertEquals(first, Model.getBaseDirPath());
		assertEquals(first, Model.getTemporaryBaseDirPath());
		// A second apply with the same path changes nothing and returns false.
		assertFalse(Model.applyTemporaryBaseDirPath());
		Model.setTemporaryBaseDirPath(second);
		assertTrue(Model.applyTemporaryBaseDirPath());
		// Switching to a new dir deletes the dir that was the base before.
		assertFalse(new File(first).exists());
	}

	@Test
	public void resetToTheAssetsFolderForgetsTheBaseDirsTheCachedAssetsAndTheContent() throws Exception {
		String current = Storage.getSaveWebDir("current");
		Model.setBaseDirPath(current);
		Model.setTemporaryBaseDirPath(Storage.getSaveWebDir("pending"));
		AppContent content = content("{\"dynamic_assets\": {\"common\": [" + asset("a", 1L) + "]}}", "{}");
		Model.getModelProvider().cacheDynamicAssets(Model.getAllDynamicAssetsAsList(content));
		Model.setAppContent(content);
		// A single reset points both dirs at the assets folder, deletes the current dir, and
		// clears the cached assets and the cached content.
		Model.resetBaseDirPathToAssetsFolder();

		assertEquals(DEFAULT_BASE_DIR, Model.getBaseDirPath());
		assertEquals(DEFAULT_BASE_DIR, Model.getTemporaryBaseDirPath());
		assertFalse(new File(current).exists());
		assertTrue(Model.getModelProvider().getCachedDynamicAssets().isEmpty());
		assertFalse(Model.getModelProvider().hasCachedAppContent());
	}

	@Test
	public void anApkUpdateIsAvailableOnlyForANewerDottedVersionThanThisBuilds() throws Exception {
		TinyApplication app = TinyApplication.getInstance();
		assertEquals("1.0", app.getString(com.fennotix.R.string.version));
		// Versions are compared part by part as numbers: 1.10 is newer than 1.0 because 10 > 0,
		// and 1.0.1 and 2 are newer too.
		for (String newer : new String[] { "1.1", "1.0.1", "1.10", "2" }) {
			assertTrue(newer, app.isUpdateAvailable(content("{}", "{\"version\": \"" + newer + "\"}")));
		}
		// 1.00 and 1.0.0 equal 1.0, 0.10 is older, and an empty version never counts as newer.
		for (String notNewer : new String[] { "1.0", "1.00", "1.0.0", "0.9", "0.10", "" }) {
			assertFalse(notNewer, app.isUpdateAvailable(content("{}", "{\"version\": \"" + notNewer + "\"}")));
		}
		// A missing version or a missing state means no update.
		assertFalse(app.isUpdateAvailable(content("{}", "{}")));
		assertFalse(app.isUpdateAvailable(content("{}", null)));
	}

	@Test
	public void resourceUrlsAndLocalPathsFollowTheUrlAndTheWidth() {
		String url = "http://localhost/files/deals/1.jpg?v=1";
		// The width is appended as a "&w=" parameter, and the NoWidth variant ignores the width it
		// is given.
		assertEquals(url + "&w=320", ModelUtils.getRemoteResourceUrl(url, 320));
		assertEquals(url, ModelUtils.getRemoteResourceUrlNoWidth(url, 320));
		// An empty or null URL gives null rather than a URL.
		assertNull(ModelUtils.getRemoteResourceUrl("", 320));
		assertNull(ModelUtils.getRemoteResourceUrlNoWidth(null, 320));
		// A local path is the image dir plus the hash of the remote URL, with the width parameter
		// or without it.
		assertEquals(Storage.getSaveImageDir() + Utils.hashUrlString(url + "&w=320"), ModelUtils.getLocalResourcePath(url, 320));
		assertEquals(Storage.getSaveImageDir() + Utils.hashUrlString(url), ModelUtils.getLocalResourcePathNoWidth(url, 320));
	}

	@Test
	public void cachedJsonReadersAnswerMissingAndBlankKeys() {
		// A missing key gives an empty set, but null for a list or an object, and a blank key
		// gives a null set.
		assertEquals(Collections.emptySet(), ModelUtils.getCachedJsonAsSet("missing", String.class));
		assertNull(ModelUtils.getCachedJsonAsSet("", String.class));
		assertNull(ModelUtils.getCachedJsonAsList("missing", String.class));
		assertNull(ModelUtils.getCachedJsonAsObject("missing", PushConfig.class));
		ModelUtils.cacheObjectAsJson("letters", Arrays.asList("b", "a", "b"));

		// The list keeps order and duplicates, while the set read from the same key drops the
		// duplicate.
		assertEquals(Arrays.asList("b", "a", "b"), ModelUtils.getCachedJsonAsList("letters", String.class));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), ModelUtils.getCachedJsonAsSet("letters", String.class));
	}

	@Test
	public void replaceParameterReplacesTheNamedParameterInAnyCaseOnly() {
		// The parameter name matches in any case, and the name keeps its own case ("W") while only
		// the value changes.
		assertEquals("http://localhost/img?v=1&W=320&x=2", ModelUtils.replaceParameter("http://localhost/img?v=1&W=100&x=2", "w", "320"));
		// A URL without the parameter comes back unchanged.
		assertEquals("http://localhost/img?v=1", ModelUtils.replaceParameter("http://localhost/img?v=1", "w", "320"));
		// An empty replacement value throws instead of leaving an empty parameter.
		assertThrows(IllegalArgumentException.class, () -> ModelUtils.replaceParameter("http://localhost/img?w=1", "w", ""));
	}

	@Test
	public void sha512IsTheBase64OfTheDigest() {
		assertEquals("3a81oZNherrMQXNJriBBMRLm+k6JqX6iCp7u5ktV05ohkpkqJ0/BqDa6PCOj/uu9RU1EI2Q86A4qmslPpUyknw==", Utils.sha512("abc"));
		// Null input gives null rather than throwing.
		assertNull(Utils.sha512(null));
	}

	/**
	 * A null stateJson leaves app_state out, so the content has no state at all.
	 */
	private AppContent content(String appJson, String stateJson) throws Exception {
		return mapper.readValue("{\"app\": " + appJson + (stateJson == null ? "" : ", \"app_state\": " + stateJson) + "}", AppContent.class);
	}

	/**
	 * Concatenation writes a null time as the JSON literal null, so the timestamp reads as
	 * missing.
	 */
	private AppContent timed(Long time) throws Exception {
		return content("{\"time_last_updated\": " + time + "}", null);
	}

	/**
	 * A null time likewise becomes JSON null, which gives the "untimed" asset.
	 */
	private static String asset(String name, Long time) {
		return "{\"file_name\": \"" + name + "\", \"url\": \"http://localhost/" + name + "\", \"time_last_updated\": " + time + "}";
	}

	/**
	 * The file names in list order, as one string for easy comparison.
	 */
	private static String names(List<DynamicAsset> assets) {
		return assets.stream().map(DynamicAsset::getFileName).collect(Collectors.toList()).toString();
	}
}
