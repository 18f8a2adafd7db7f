/*
 * Acts as the process-wide singleton: onCreate stores the instance and the build type, and the
 * static getters then read resources and the default shared preferences through that instance, so
 * none of them may run before onCreate. The app id comes from a stored override or falls back to
 * the resource, and the content and update URLs append it. The launch flags and the override share
 * those preferences, which resetApp clears together.
 */
package com.fennotix;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppState;
import com.fennotix.model.Model;
import com.fennotix.push.ParseSDKHelper;
import com.fennotix.util.Storage;

import java.io.File;
import java.sql.Timestamp;

/**
 * The application: build flags, the app's identity and URLs from resources, and the few launch
 * flags kept in the default shared preferences.
 */
public class TinyApplication extends Application {
	private static final String TAG = TinyApplication.class.getName();

	/**
	 * All log flags follow BuildConfig.DEBUG except VERBOSE, which is fixed false; as constants
	 * they are all off when DEBUG is false.
	 */
	public static final boolean DEBUG = BuildConfig.DEBUG;
	public static final boolean INFO = DEBUG;
	public static final boolean VERBOSE = false;
	public static final boolean DEBUG_TOASTS_ENABLED = DEBUG;

	/** Set from R.string.build_type when the application starts. */
	public static boolean productionBuild = false;

	/** Carries the ProgressUpdateEvents of the asset downloads. */
	public static final EventBus EVENT_BUS = new EventBus();

	/**
	 * Keys are prefixed with the class name so they don't clash with other entries in the shared
	 * default preferences.
	 */
	private static final String PREF_FIRST_LAUNCH = TinyApplication.class.getName() + "_FIRST_LAUNCH";
	private static final String PREF_PROMPTED_FOR_RELAUNCH = TinyApplication.class.getName() + "_PROMPTED_FOR_RELAUNCH";
	private static final String PREF_APP_ID_OVERRIDE = TinyApplication.class.getName() + "_APP_ID_OVERRIDE";

	private static TinyApplication instance;

	/**
	 * Zero means no timing is pending; onStartupFinished logs only after a reset has set it.
	 */
	private long startupBenchmarkStart = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		productionBuild = "production".equals(getString(R.string.build_type));
		ParseSDKHelper.initParseIfThereIsACachedConfig();
	}

	public static TinyApplication getInstance() {
		return instance;
	}

	public static boolean isShellApp() {
		return instance.getResources().getBoolean(R.bool.behavesAsShellApp);
	}

	/**
	 * Forgets the content, the assets, the feeds and every flag of the app shown before, so the
	 * shell app can load another one.
	 */
	public static void resetApp() {
		Model.resetBaseDirPathToAssetsFolder();
		Model.setAppContent(null);
		Model.setFacebookFeedContent(null);
		Model.setTwitterFeedContent(null);
		// Clears every key in the default preferences, so the app id override and both launch
		// flags return to their defaults: getAppId falls back to R.string.app_id and isFirstLaunch
		// answers true again. commit writes synchronously before returning.
		instance.getSharedPreferences().edit().clear().commit();
	}

	/** @return the app id chosen at the shell login, or R.string.app_id */
	public static String getAppId() {
		String appIdOverride = instance.getSharedPreferences().getString(PREF_APP_ID_OVERRIDE, null);
		// An empty override counts as none, so setAppIdOverride("") also restores the resource id.
		return Strings.isNullOrEmpty(appIdOverride) ? instance.getString(R.string.app_id) : appIdOverride;
	}

	public static void setAppIdOverride(String appId) {
		instance.getSharedPreferences().edit().putString(PREF_APP_ID_OVERRIDE, appId).commit();
	}

	public static String getDomain() {
		return instance.getString(R.string.domain);
	}

	/** @return the content URL with its query string, ending in the app id */
	public static String getContentUrl() {
		return instance.getString(R.string.app_content_url) + getAppId();
	}

	/** @return the app state URL with its query string, ending in the app id */
	public static String getUpdateUrl() {
		return instance.getString(R.string.app_update_url) + getAppId();
	}

	public void initDataDirsOnSDCard() {
		String[] dirs = { Storage.getSDCardRoot() + Storage.getSaveWebDir(), Storage.getSaveImageDir(),
				Storage.getDownloadsDirPath() };
		for (String dir : dirs) {
			File file = new File(dir);
			// mkdirs creates missing parents too; a failure is only logged and the loop goes on
			// with the next directory.
			if (!file.exists() && !file.mkdirs()) {
				Log.e(TAG, "Failed to create " + dir);
			}
		}
	}

	public void resetApplicationStartupBenchmark() {
		startupBenchmarkStart = SystemClock.elapsedRealtime();
	}

	/** Logs the time since the last reset, once per reset. */
	public void onStartupFinished() {
		if (startupBenchmarkStart > 0) {
			// E.g. reset at 5000 ms of elapsed realtime and finished at 6200 logs "Startup took
			// 1200 ms."; clearing the start makes a second call log nothing.
			if (INFO) Log.i(TAG, "Startup took " + (SystemClock.elapsedRealtime() - startupBenchmarkStart) + " ms.");
			startupBenchmarkStart = 0;
		}
	}

	public boolean isFirstLaunch() {
		// Defaults to true, so a fresh install or a reset app counts as a first launch until
		// setIsFirstLaunch(false) is stored.
		return getSharedPreferences().getBoolean(PREF_FIRST_LAUNCH, true);
	}

	public void setIsFirstLaunch(boolean firstLaunch) {
		getSharedPreferences().edit().putBoolean(PREF_FIRST_LAUNCH, firstLaunch).commit();
	}

	/** @return true if the state's version is newer than this build's R.string.version */
	public boolean isUpdateAvailable(AppContent appContent) {
		AppState appState = appContent == null ? null : appContent.getAppState();
		if (appState == null || Strings.isNullOrEmpty(appState.getVersion())) {
			return false;
		}
		return compareVersions(appState.getVersion(), getString(R.string.version)) > 0;
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	private static int compareVersions(String version1, String version2) {
		// Parts missing on the shorter side count as "0": "1.2" equals "1.2.0", and "1.10" is
		// newer than "1.9" because 10 > 9 as numbers.
		String[] parts1 = version1.trim().split("\\.");
		String[] parts2 = version2.trim().split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			String part1 = i < parts1.length ? parts1[i] : "0";
			String part2 = i < parts2.length ? parts2[i] : "0";
			int result;
			try {
				result = Long.valueOf(part1).compareTo(Long.valueOf(part2));
			} catch (NumberFormatException e) {
				// Where either part isn't a number, or is too long for a long, the parts compare
				// as strings, so "2b" sorts after "2a".
				result = part1.compareTo(part2);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/** @return the build time of the bundled assets, or null if R.string.app_time_last_updated is unreadable */
	public Timestamp getAppTimeLastUpdated() {
		try {
			// Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss" with optional fractions; any failure
			// is logged and yields null.
			return Timestamp.valueOf(getString(R.string.app_time_last_updated));
		} catch (Throwable t) {
			Log.e(TAG, "Fail in getAppTimeLastUpdated()", t);
			return null;
		}
	}

	public void setPromptedForRelaunch(boolean promptedForRelaunch) {
		getSharedPreferences().edit().putBoolean(PREF_PROMPTED_FOR_RELAUNCH, promptedForRelaunch).commit();
	}

	public boolean shouldShowRelaunchDialog() {
		return !getSharedPreferences().getBoolean(PREF_PROMPTED_FOR_RELAUNCH, false);
	}

	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void enableComponent(String className) {
		setComponentEnabledSetting(className, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public void disableComponent(String className) {
		setComponentEnabledSetting(className, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private void setComponentEnabledSetting(String className, int state) {
		try {
			// DONT_KILL_APP keeps the process alive through the change; any throwable, such as for
			// a name that isn't a component of this package, is logged and swallowed.
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, className), state,
					PackageManager.DONT_KILL_APP);
		} catch (Throwable t) {
			Log.e(TAG, "Failed to set the state of " + className, t);
		}
	}
}
