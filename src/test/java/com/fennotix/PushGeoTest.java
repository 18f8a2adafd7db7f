/*
 * Exercises push set-up from the app content's push config, the turning of content regions into
 * proximity alerts, the notifications those alerts lead to, and the opening-hours and rate-limit
 * rules behind them. RecordingLocationManager shadows LocationManager and records every add and
 * remove in static collections, keyed by the region identifier carried in each PendingIntent's
 * saved intent. Because statics outlive a test, forgetAlerts clears them before each test. Tests
 * that fix the Joda clock rely on realClock to restore system time afterwards. The helpers build
 * region JSON relative to today's date and the current time of day, so the assertions hold
 * whenever the suite runs.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.fennotix.activity.ContentActivity;
import com.fennotix.location.LocationService;
import com.fennotix.location.OpeningTimesService;
import com.fennotix.location.ProximityReceiver;
import com.fennotix.location.RateLimiter;
import com.fennotix.model.CircularRegion;
import com.fennotix.model.Model;
import com.fennotix.model.PushConfig;
import com.fennotix.model.Region;
import com.fennotix.push.ParseSDKHelper;
import com.parse.Parse;
import com.parse.PushService;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Push set-up, geo-fenced offers, and the rules they rest on. */
@Config(shadows = PushGeoTest.RecordingLocationManager.class)
public class PushGeoTest extends AppTestCase {
	/**
	 * Compared with getComponentEnabledSetting results through state().
	 */
	private static final int ON = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	private static final int OFF = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	/**
	 * The identifiers of the two regions in the served sample content, as the resume test asserts.
	 */
	private static final String HIGH_STREET = "corner-bakery-high-street", STATION = "corner-bakery-station";
	/**
	 * Milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	/**
	 * One mapper for parsing PushConfig and CircularRegion JSON and for reading region arrays into
	 * trees.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	/** The host's location manager: Robolectric's keeps no proximity alerts, this one does. */
	@Implements(LocationManager.class)
	public static class RecordingLocationManager extends ShadowLocationManager {
		/**
		 * Every add and remove in call order, as "+id lat,lng radius" or "-id". Tests compare them
		 * as sets, because the order across regions is not asserted.
		 */
		static final List<String> calls = new ArrayList<>();
		/**
		 * Alerts still registered, by identifier; a remove drops the entry, so enter() can only
		 * fire alerts the app has not withdrawn.
		 */
		static final Map<String, PendingIntent> alerts = new HashMap<>();
		/**
		 * The last expiration passed for each identifier; removeProximityAlert leaves these
		 * entries in place.
		 */
		static final Map<String, Long> expirations = new HashMap<>();

		@Implementation
		protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
			// The radius is a float, so 150 prints as "150.0", which is the form the resume test
			// expects.
			calls.add("+" + id(intent) + " " + latitude + "," + longitude + " " + radius);
			alerts.put(id(intent), intent);
			expirations.put(id(intent), expiration);
		}

		@Implementation
		protected void removeProximityAlert(PendingIntent intent) {
			calls.add("-" + id(intent));
			alerts.remove(id(intent));
		}

		/**
		 * Reads the Region.IDENTIFIER extra of the intent the PendingIntent wraps, so two alerts
		 * carrying the same identifier share one map entry.
		 */
		private static String id(PendingIntent intent) {
			return shadowOf(intent).getSavedIntent().getStringExtra(Region.IDENTIFIER);
		}
	}

	/**
	 * Also called partway through the reboot test, to drop the alerts as a restart would.
	 */
	@Before
	public void forgetAlerts() {
		RecordingLocationManager.calls.clear();
		RecordingLocationManager.alerts.clear();
		RecordingLocationManager.expirations.clear();
	}

	/**
	 * Undoes any fixed millis set by clock(), so later tests see real Joda time.
	 */
	@After
	public void realClock() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	// ---- push

	@Test
	public void aValidPushConfigTurnsPushOnAtResume() {
		// Parse is first set to different values, so the assertions show that resume
		// re-initialises it with the content's app id and key rather than keeping the earlier
		// ones.
		Parse.initialize(host.app, "left-by-another-test", "key");
		firstLaunch();

		assertEquals(ON, state(ParseSDKHelper.SERVICE));
		assertEquals(ON, state(ParseSDKHelper.BROADCAST_RECEIVER));
		assertEquals("corner-bakery-1001", Parse.getApplicationId());
		assertEquals("sample-client-key-1001", Parse.getClientKey());
		assertEquals("[all, offers]", PushService.getSubscriptions(host.app).toString());
		assertEquals(LaunchActivity.class.getName(), PushService.getChannelCallback(host.app, "offers"));
		assertEquals(LaunchActivity.class.getName(), PushService.getDefaultPushCallback(host.app));
		assertEquals("corner-bakery-1001", Model.getCachedPushConfig().getAppId());
	}

	@Test
	public void anInvalidPushConfigUnsubscribesAndTurnsPushOff() throws Exception {
		// Renaming client_key makes the served push config invalid; the earlier config,
		// subscription, callback and enabled service set up below must all be undone by the
		// launch.
		editText("content/1001.json", content -> content.replace("\"client_key\"", "\"no_key\""));
		Model.cachePushConfig(pushConfig("earlier-app"));
		PushService.subscribe(host.app, "earlier", LaunchActivity.class);
		PushService.setDefaultPushCallback(host.app, LaunchActivity.class);
		TinyApplication.getInstance().enableComponent(ParseSDKHelper.SERVICE);

		firstLaunch();

		assertTrue(PushService.getSubscriptions(host.app).isEmpty());
		assertNull(PushService.getDefaultPushCallback(host.app));
		// The invalid config is still cached, but without an app id.
		assertNotNull(Model.getCachedPushConfig());
		assertNull(Model.getCachedPushConfig().getAppId());
		assertEquals(OFF, state(ParseSDKHelper.SERVICE));
		assertEquals(OFF, state(ParseSDKHelper.BROADCAST_RECEIVER));
	}

	@Test
	public void appStartTurnsPushOnFromACachedConfigAndOffWithout() throws Exception {
		// onCreate alone reads the cached config: a full one turns both components on, and an
		// empty PushConfig turns both off.
		Model.cachePushConfig(pushConfig("cached-app"));
		host.app.onCreate();
		assertEquals(ON, state(ParseSDKHelper.SERVICE));
		assertEquals(ON, state(ParseSDKHelper.BROADCAST_RECEIVER));
		assertEquals("cached-app", Parse.getApplicationId());

		Model.cachePushConfig(new PushConfig());
		host.app.onCreate();
		assertEquals(OFF, state(ParseSDKHelper.SERVICE));
		assertEquals(OFF, state(ParseSDKHelper.BROADCAST_RECEIVER));
	}

	@Test
	public void theShellBuildLeavesPushAlone() {
		// Under the shell build, logging in to app 1001 reaches the content, yet nothing is
		// subscribed, no config is cached and the service stays off.
		ShadowShellBuildResources.shellBuild = true;
		host.launch(LaunchActivity.class, 5);
		((EditText) host.top().findViewById(R.id.editTextEmail)).setText("tester@example.com");
		((EditText) host.top().findViewById(R.id.editTextAppId)).setText("1001");
		host.top().findViewById(R.id.buttonLogIn).performClick();
		host.settle(90);

		assertNotNull(host.top(ContentActivity.class));
		assertTrue(PushService.getSubscriptions(host.app).isEmpty());
		assertNull(Model.getCachedPushConfig());
		assertEquals(OFF, state(ParseSDKHelper.SERVICE));
	}

	// ---- geo-fenced offers

	@Test
	public void resumeTurnsTheRegionsIntoAlertsOnceAndStoresThem() {
		// The launch registers one alert per content region.
		firstLaunch();

		assertEquals(set("+" + HIGH_STREET + " 51.5079,-0.0877 200.0", "+" + STATION + " 51.5033,-0.1132 150.0"),
				new TreeSet<>(RecordingLocationManager.calls));
		assertEquals(set(HIGH_STREET, STATION), ids(LocationService.getInstance().getMonitoredRegions()));

		RecordingLocationManager.calls.clear();
		// Synchronising again with an unchanged region set must make no add or remove calls at
		// all.
		LocationService.getInstance().synchronizeMonitoring();
		assertTrue(RecordingLocationManager.calls.isEmpty());
	}

	@Test
	public void aChangedRegionSetReplacesTheAlerts() throws Exception {
		firstLaunch();
		Set<Region> regions = Model.getAppContent().getApp().getRegions();
		// This copy's place and hours differ from the served station region, yet the assertions
		// below expect the station region to leave the live set.
		regions.remove(region(STATION, -1, 1, hours(true), null));
		regions.add(region("market", -1, 1, hours(true), null));
		RecordingLocationManager.calls.clear();

		LocationService.getInstance().synchronizeMonitoring();

		// A changed set withdraws every alert, including the unchanged high street one, and then
		// adds the current regions; calls() strips the coordinates.
		assertEquals(set("-" + HIGH_STREET, "-" + STATION, "+" + HIGH_STREET, "+market"), calls());
		assertEquals(set(HIGH_STREET, "market"), RecordingLocationManager.alerts.keySet());
		assertEquals(set(HIGH_STREET, "market"), ids(LocationService.getInstance().getMonitoredRegions()));
		// Exactly two shows that re-synchronising did not register a further receiver.
		assertEquals(2, shadowOf(host.app).getRegisteredReceivers().stream() // the manifest's and the one the app registers
				.filter(receiver -> receiver.intentFilter.hasAction(ProximityReceiver.ACTION)).count());
	}

	@Test
	public void anAlertLastsUntilItsRegionExpiresOrNeverWithoutAnExpiry() throws Exception {
		// An absolute time in epoch milliseconds, one day ahead.
		long expiresAt = System.currentTimeMillis() + DAY;
		// The replace adds expiresAt before the closing brace, which works because json() produces
		// a single "}".
		setRegions(json("open", -1, 1, hours(true), DAY).replace("}", ",\"expiresAt\":" + expiresAt + "}"), json("always", -1, 1, hours(true), DAY));
		firstLaunch();

		long expiration = RecordingLocationManager.expirations.get("open");
		assertTrue(expiration > DAY - 60000 && expiration <= DAY);
		// A region without expiresAt passes -1.
		assertEquals(-1L, (long) RecordingLocationManager.expirations.get("always"));
	}

	@Test
	public void afterARebootTheStoredRegionsAreRegisteredAgain() throws Exception {
		firstLaunch();
		// The killed process plus the cleared recorder stand for a reboot; the boot broadcast must
		// re-register the alerts from storage alone.
		host.killProcess();
		forgetAlerts();

		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(set(HIGH_STREET, STATION), RecordingLocationManager.alerts.keySet());
		assertEquals(-1L, (long) RecordingLocationManager.expirations.get(STATION)); // stored as never expiring
	}

	@Test
	public void enteringAnOpenRegionNotifiesAboutFiveSecondsLater() throws Exception {
		setRegions(json("open", -1, 1, hours(true), DAY));
		firstLaunch();

		// Nothing is posted at once; the loop then polls real time for up to 10 s in 100 ms steps,
		// because the notification arrives later without help from the main looper.
		enter("open");
		assertTrue(notifications().isEmpty());
		long deadline = System.currentTimeMillis() + 10000;
		while (notifications().isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Corner Bakery", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Offer open"));
		assertEquals(LaunchActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The notification was recorded, so a second entry within the one-day period is refused.
		assertFalse(RateLimiter.getInstance().isFrequencyFine(region("open", -1, 1, hours(true), DAY)));
	}

	@Test
	public void noNotificationOutsideTheHoursOrWithinThePeriod() throws Exception {
		// "closed" has hours that do not hold now; "seen" is marked as notified just now, so it is
		// still inside its one-day period.
		setRegions(json("closed", -1, 1, hours(false), DAY), json("seen", -1, 1, hours(true), DAY));
		firstLaunch();
		RateLimiter.getInstance().registerLastNotificationDate(region("seen", -1, 1, hours(true), DAY));

		enter("closed");
		enter("seen");
		// Longer than the delay in the test above, so any notification would have been posted by
		// now.
		Thread.sleep(6000);

		assertTrue(notifications().isEmpty());
		// No notification was recorded for the closed region, so the limiter still allows it.
		assertTrue(RateLimiter.getInstance().isFrequencyFine(region("closed", -1, 1, hours(false), DAY)));
	}

	// ---- the rules

	@Test
	public void theFirstTimeIsFineThenTheDefaultPeriodIsAWeek() throws Exception {
		// A region never notified is fine; with a null period the default is seven days, refused
		// at 1 ms before and allowed at 1 ms after.
		CircularRegion weekly = region("weekly", -1, 1, hours(true), null);
		assertTrue(RateLimiter.getInstance().isFrequencyFine(weekly));

		long t = clock(new DateTime(2026, 6, 1, 12, 0).getMillis());
		RateLimiter.getInstance().registerLastNotificationDate(weekly);
		clock(t + 7 * DAY - 1);
		assertFalse(RateLimiter.getInstance().isFrequencyFine(weekly));
		clock(t + 7 * DAY + 1);
		assertTrue(RateLimiter.getInstance().isFrequencyFine(weekly));
	}

	/**
	 * The period's end is exclusive: at exactly t + HOUR the region is still refused, and only 1
	 * ms later is it fine.
	 */
	@Test
	public void aRegionsOwnPeriodEndsStrictlyAfterItsLength() throws Exception {
		CircularRegion hourly = region("hourly", -1, 1, hours(true), HOUR);
		long t = clock(new DateTime(2026, 6, 1, 12, 0).getMillis());
		RateLimiter.getInstance().registerLastNotificationDate(hourly);

		clock(t + HOUR);
		assertFalse(RateLimiter.getInstance().isFrequencyFine(hourly));
		clock(t + HOUR + 1);
		assertTrue(RateLimiter.getInstance().isFrequencyFine(hourly));
	}

	@Test
	public void aRegionIsOpenOnlyWithinItsDatesAndHours() throws Exception {
		OpeningTimesService service = OpeningTimesService.getInstance();
		// The dates run from yesterday to tomorrow: open when the hours hold, closed when they do
		// not, closed when the range lies wholly in the future (tomorrow to the day after) or
		// wholly in the past (two days ago to yesterday).
		assertTrue(service.isOpenRightNow(region("a", -1, 1, hours(true), null)));
		assertFalse(service.isOpenRightNow(region("a", -1, 1, hours(false), null)));
		assertFalse(service.isOpenRightNow(region("a", 1, 2, hours(true), null)));
		assertFalse(service.isOpenRightNow(region("a", -2, -1, hours(true), null)));
		assertFalse(service.isOpenRightNow(region("a", 1, -1, hours(true), null))); // ends before it starts
	}

	@Test
	public void datesAndHoursAreReadWithTheOffsetOfTheirOwnDay() throws Exception {
		// Both the JDK and the Joda defaults are switched, and restored in finally, so no other
		// test runs in this zone.
		TimeZone zone = TimeZone.getDefault();
		DateTimeZone jodaZone = DateTimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		DateTimeZone.setDefault(DateTimeZone.forID("Europe/London"));
		try {
			// Picks a day in the other daylight saving period. If today is in May, the day is the
			// 15th of January, read at +00:00 while today is at +01:00. With the clock fixed at
			// noon, 09:00–17:00 must count as open on that day.
			boolean winterNow = new DateTime().getMonthOfYear() < 4 || new DateTime().getMonthOfYear() > 9;
			LocalDate day = LocalDate.of(2026, winterNow ? 7 : 1, 15); // in the other daylight saving period than today
			clock(new DateTime(2026, day.getMonthValue(), 15, 12, 0).getMillis());
			// With fromDay and toDay both 0, both dates equal today's ISO string, so one replace
			// moves both to the chosen day.
			assertTrue(OpeningTimesService.getInstance().isOpenRightNow(parse(json("a", 0, 0, new String[] { "09:00:00", "17:00:00" }, null)
					.replace(LocalDate.now().toString(), day.toString()))));
		} finally {
			TimeZone.setDefault(zone);
			DateTimeZone.setDefault(jodaZone);
		}
	}

	@Test
	public void aRegionWithoutABoundOrMessageIsNeverOpen() throws Exception {
		OpeningTimesService service = OpeningTimesService.getInstance();
		// Renaming start_time leaves no start time, and renaming message leaves no message; each
		// region must read closed even though its dates and hours hold.
		assertFalse(service.isOpenRightNow(parse(json("a", -1, 1, hours(true), null).replace("\"start_time\"", "\"no_time\""))));
		assertFalse(service.isOpenRightNow(parse(json("a", -1, 1, hours(true), null).replace("\"message\"", "\"no_message\""))));
	}

	// ---- helpers

	private int state(String className) {
		// Returns the component's enabled setting within the app's package.
		return host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(host.app, className));
	}

	private PushConfig pushConfig(String appId) throws Exception {
		// A config with the given app id, key "key" and one channel, "earlier".
		return mapper.readValue("{\"app_id\":\"" + appId + "\",\"client_key\":\"key\",\"channels\":[\"earlier\"]}", PushConfig.class);
	}

	/** Opening hours that hold now or do not, whatever the time of day (they never pass midnight). */
	private static String[] hours(boolean holdNow) {
		// Before noon the open window is midnight to now + 2 h and the closed one is now + 2 h to
		// 23:59:59. After noon the open window is now − 2 h to 23:59:59 and the closed one is
		// midnight to now − 2 h. At 15:30, for example, that gives open 13:30:00–23:59:59 and
		// closed 00:00:00–13:30:00.
		LocalTime now = LocalTime.now();
		boolean morning = now.getHour() < 12;
		LocalTime earlier = morning ? LocalTime.MIDNIGHT : now.minusHours(2), later = morning ? now.plusHours(2) : LocalTime.of(23, 59, 59);
		if (!holdNow) {
			earlier = morning ? now.plusHours(2) : LocalTime.MIDNIGHT;
			later = morning ? LocalTime.of(23, 59, 59) : now.minusHours(2);
		}
		DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm:ss");
		return new String[] { earlier.format(format), later.format(format) };
	}

	/** A region valid from today + fromDay to today + toDay in the given hours. */
	private static String json(String id, int fromDay, int toDay, String[] hours, Long period) {
		// Every region sits at 51.5, -0.1 with radius 100, and its message is "Offer " plus the
		// id. A null period omits period_milliseconds, leaving the region's default.
		return "{\"typeName\":\"CircularRegion\",\"identifier\":\"" + id + "\",\"message\":\"Offer " + id + "\",\"latitude\":51.5,"
				+ "\"longitude\":-0.1,\"radius\":100,\"start_date\":\"" + LocalDate.now().plusDays(fromDay) + "\",\"end_date\":\""
				+ LocalDate.now().plusDays(toDay) + "\",\"start_time\":\"" + hours[0] + "\",\"end_time\":\"" + hours[1] + "\""
				+ (period == null ? "" : ",\"period_milliseconds\":" + period) + "}";
	}

	private CircularRegion region(String id, int fromDay, int toDay, String[] hours, Long period) throws Exception {
		return parse(json(id, fromDay, toDay, hours, period));
	}

	private CircularRegion parse(String json) throws Exception {
		return mapper.readValue(json, CircularRegion.class);
	}

	private void setRegions(String... regions) throws Exception {
		// Replaces app.regions in the served content; tests call this before firstLaunch, so the
		// launch loads these regions.
		JsonNode regionArray = mapper.readTree("[" + String.join(",", regions) + "]");
		editJson("content/1001.json", content -> ((ObjectNode) content.get("app")).put("regions", regionArray));
	}

	/** The location manager fires a region's alert as the phone enters it. */
	private void enter(String id) throws Exception {
		// Sends the recorded PendingIntent as the platform would on entry; it fails if the id has
		// no live alert. Idling the main looper lets the receiver run.
		RecordingLocationManager.alerts.get(id).send(host.app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static long clock(long millis) {
		// Joda time stays at millis until realClock; returning millis lets callers offset from it.
		DateTimeUtils.setCurrentMillisFixed(millis);
		return millis;
	}

	/** The alert calls, without the places. */
	private static Set<String> calls() {
		Set<String> calls = new TreeSet<>();
		for (String call : RecordingLocationManager.calls) {
			// Keeps only the "+id" or "-id" part before the first space.
			calls.add(call.split(" ")[0]);
		}
		return calls;
	}

	/**
	 * Sorted identifiers, for comparing against set().
	 */
	private static Set<String> ids(Set<CircularRegion> regions) {
		Set<String> ids = new TreeSet<>();
		for (Region region : regions) {
			ids.add(region.getIdentifier());
		}
		return ids;
	}

	private static Set<String> set(String... items) {
		// A TreeSet, so comparisons ignore order and duplicates.
		return new TreeSet<>(Arrays.asList(items));
	}
}
