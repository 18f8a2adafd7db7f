/*
 * Gives every end-to-end test a fresh, writable copy of the backend data inside a JUnit temporary
 * folder, clears the static state of the app's model and location classes, and builds a new Host.
 * After each test it tears down the activities and the backend. Subclasses change the data through
 * dataFile, editJson or editText, then drive the app with firstLaunch and restart. They read what
 * it shows through page and nextExternalIntent. Edits made before firstLaunch or restart are what
 * the next launch downloads.
 */
package com.fennotix;

import android.content.Intent;

import com.fennotix.fragment.DynamicFeatureFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Base of the tests that run the app end to end: the backend stand-in serves a copy of the
 * sample data (tests may change it), the host runs the app and collects what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowShellBuildResources.class, ShadowPlatformTabHost.class })
public abstract class AppTestCase {
	// A new folder for each test, deleted afterwards, so edits to the copied data never reach the
	// next test or the source tree.
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	protected File data;
	protected Host host;

	@Before
	public void startHost() throws Exception {
		ShadowShellBuildResources.shellBuild = false;
		data = temporaryFolder.newFolder("data");
		// This path is relative to the working directory the tests run from. The data is copied
		// rather than served in place, so tests may edit it.
		Path source = new File("stubs/backend/data").toPath();
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields each directory before its contents, so createDirectories always
			// runs before any copy into it. The root maps to an empty relative path, which
			// resolves to data itself.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = data.toPath().resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Runs before the Host is built, so the first launch starts with no content left in
		// statics by an earlier test.
		resetStatics();
		// Host output goes to a null stream, so its printed log is dropped. externalIntents and
		// the backend's request list still record what tests assert on.
		host = new Host(data, new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
	}

	/** Robolectric keeps the app's classes between the tests of a class: start each from scratch. */
	private static void resetStatics() throws Exception {
		// Fields are found by name through reflection, so a renamed field fails every test in
		// setup with NoSuchFieldException.
		for (String field : new String[] { "appContent", "facebookFeedContent", "twitterFeedContent", "modelProvider",
				"asyncTaskModelUpdate" }) {
			Host.setField(com.fennotix.model.Model.class, null, field, null);
		}
		// Zeroed rather than nulled: Field.set with null on a primitive field throws
		// IllegalArgumentException.
		Host.setField(com.fennotix.model.Model.class, null, "backgroundOperationsRunning", 0);
		// The singleton outlives each test, so its context is pointed at this test's application
		// and its manager and receiver are dropped.
		com.fennotix.location.LocationService locationService = com.fennotix.location.LocationService.getInstance();
		Host.setField(com.fennotix.location.LocationService.class, locationService, "ctx", RuntimeEnvironment.getApplication());
		Host.setField(com.fennotix.location.LocationService.class, locationService, "locationManager", null);
		Host.setField(com.fennotix.location.LocationService.class, locationService, "proximityReceiver", null);
		// Host.report counts analytics hits from index zero for each new Host, so the list must
		// start empty.
		com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().clearHits();
	}

	/** Ends the test's activities too: their receivers would hear the next test's broadcasts. */
	@After
	public void stopHost() throws Exception {
		// killProcess comes first, while the backend is still up, so the activities are finished
		// and destroyed before stop shuts the backend.
		host.killProcess();
		host.stop();
	}

	/** A data file of the backend, to read or change. */
	protected File dataFile(String path) {
		return new File(data, path);
	}

	/** Edits a JSON data file of the backend in place. */
	protected void editJson(String path, Consumer<ObjectNode> edit) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode json = (ObjectNode) mapper.readTree(dataFile(path));
		edit.accept(json);
		// Writes back to the same file. The cast requires the file's root to be a JSON object;
		// anything else throws ClassCastException.
		mapper.writeValue(dataFile(path), json);
	}

	/** Edits a data file of the backend in place, as text. */
	protected void editText(String path, UnaryOperator<String> edit) throws Exception {
		Path file = dataFile(path).toPath();
		// Reads and writes through Files' UTF-8 default and replaces the whole file content.
		Files.writeString(file, edit.apply(Files.readString(file)));
	}

	/** First launch with the network up, until the tabs have loaded. */
	protected void firstLaunch() {
		// Gives the launch activity 5 seconds of app time, then waits up to 90 seconds for
		// background work. The result of settle is not checked, so a load that never finishes
		// shows up as a later failed assertion.
		host.launch(LaunchActivity.class, 5);
		host.settle(90);
	}

	/** A later launch, in a new process, until the tabs have loaded. */
	protected void restart() throws Exception {
		// Killing the process clears the content the model keeps in statics, so the relaunch must
		// load content again.
		host.killProcess();
		firstLaunch();
	}

	/** The page of the tab with the given tag. */
	protected DynamicFeatureFragment page(String tabsTag) {
		for (DynamicFeatureFragment page : host.pages()) {
			if (page.getTabsTag().equals(tabsTag)) {
				return page;
			}
		}
		// Throws instead of returning null, so a missing tab fails with its tag in the message.
		throw new AssertionError("No tab " + tabsTag);
	}

	protected Intent nextExternalIntent() {
		// Intents come out in the order they were started, one per call, and null once none are
		// left.
		return host.externalIntents.isEmpty() ? null : host.externalIntents.remove(0);
	}
}
