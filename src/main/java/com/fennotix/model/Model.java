package com.fennotix.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.fennotix.TinyApplication;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;

/**
 * This class is a container for the AppContent content. It manages the content
 * from caching to on-line updates. The pattern is to keep one AppContent
 * object that is either just cached from the local storage, or up to date with
 * the backend service.
 */
public class Model {
	
	/**
	 * Cache key of the PushConfig
	 */
	private static final String CACHED_PUSH_CONFIG = "com.fennotix.model.Model.CACHED_PUSH_CONFIG";

	/**
	 * Log tag for this class
	 */
	private static final String TAG = Model.class.getName();
	
	/**
	 * Action names of the local broadcasts sent through LocalBroadcastManager. Each is prefixed
	 * with the class name.
	 */
	public static class Events {
		
		/**
		 * The broadcast sent out when the model is ready to be used. See 
		 * {@link Model#isModelReady} method.
		 */
		public static final String MODEL_READY = Model.class.getName() + 
				"_MODEL_READY";
		
		/**
		 * The broadcast is sent out whenever an update downloads new/changed 
		 * content to Model.
		 */
		public static final String APP_CONTENT_CHANGED = Model.class.getName() + 
				"_APP_CONTENT_CHANGED";
		
		/**
		 * The broadcast sent out when new assets are downloaded from the
		 * backend service.
		 */
		public static final String ASSETS_CHANGED = Model.class.getName() + 
				"_ASSETS_CHANGED";
		
		/**
		 * The broadcast sent out when the downloaded AppContent could not
		 * initialize the model.
		 */
		public static final String MODEL_INIT_FAILED = Model.class.getName() + 
				"_MODEL_INIT_FAILED";


		/**
		 * This broadcast is sent out when a newer version of the APK is 
		 * detected.
		 */
		public static final String APK_UPDATE_AVAILABLE = Model.class.getName() +
				"APK_UPDATE_AVAILABLE";

	}
	
	/**
	 * The extra name for the AppContent object carried by the {@link Intent}s
	 * broadcast by the Model.
	 */
	public static final String EXTRA_APP_CONTENT = "EXTRA_APP_CONTENT";
	
	/**
	 * This name is the extra name for the boolean value that is part of the
	 * broadcast {@link Model.Events#APP_CONTENT_CHANGED}. 
	 */
	public static final String TIMESTAMP_CHANGED = Model.class.getName() + 
			"_MODEL_TIMESTAMP_CHANGED" ;
	
	/** The name of the preference key holding the base directory/url */
	private static final String ASSETS_BASE_DIR = Model.class.getName() + 
			"_ASSETS_BASE_DIR";

	/**
	 * The name of the temporary {@link #ASSETS_BASE_DIR}. The actual base
	 * directory isn't applied until {@link #applyTemporaryBaseDirPath()} is
	 * called.
	 */
	private static final String ASSETS_TMP_BASE_DIR = Model.class.getName() + 
			"_ASSETS_TMP_BASE_DIR";
	
	/**
	 * This is the default value for the base directory. It is used only if
	 * there is no preference value set previously.
	 */
	private static final String DEFAULT_BASE_DIR_PATH = "/android_asset/web/";

	/** The modelProvider */
	private static ModelProvider modelProvider = null;

	/**
	 * Reentrant ReadWriteLock to guard the access to the model's content
	 * fields. Most of the time the read-lock would be acquired except when
	 * the content is updated.
	 */
	private static ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

	/** The task downloading the AppContent from the backend */
	private static AsyncTask<Void, Void, AppContent> asyncTaskModelUpdate = new AsyncTaskModelUpdate();
	
	/** The AppContent that holds all data */
	private static AppContent appContent = null;
	
	/**
	 * The number of the background operations currently running. An
	 * operation registers itself by incrementing this value and deregisters
	 * itself by decrementing it once it is finished.
	 */
	private static volatile int backgroundOperationsRunning = 0;

	/** Guards {@link #backgroundOperationsRunning}. */
	private static final ReentrantReadWriteLock backgroundOperationsLock = new ReentrantReadWriteLock();

	/**
	 * Register that a background operation has finished. Call this method to
	 * de-register this task.
	 */
	public static void registerBackgroundOperationFinished() {
		if (TinyApplication.INFO) {
			Log.i(TAG, "ENTERING registerBackgroundOperationFinished()");
		}
		// Each registerBackgroundOperationStarted must be matched by exactly one call here.
		// Otherwise anyOperationsRunning reports the wrong state.
		addToBackgroundOperationsRunning(-1);
	}

	/**
	 * Register that a background operation has started. Remember to
	 * de-register it once it's done via
	 * {@link #registerBackgroundOperationFinished()}.
	 */
	public static void registerBackgroundOperationStarted() {
		if (TinyApplication.INFO) {
			Log.i(TAG, "ENTERING registerBackgroundOperationStarted()");
		}
		addToBackgroundOperationsRunning(1);
	}
	
	/**
	 * @return true if there are any background operations running currently
	 */
	public static boolean anyOperationsRunning() {
		int operationsRunning = getBackgroundOperationsRunning();
		// A negative count, caused by more finishes than starts, also reads as no operations
		// running.
		return operationsRunning > 0;
	}

	/**
	 * The facebook content read for this app, if there is one required.
	 */
	private static volatile SocialFeedContent facebookFeedContent = null;

	/**
	 * The twitter content read for this app, if there is one required.
	 */
	private static volatile SocialFeedContent twitterFeedContent = null;

	/**
	 * @return {@link #facebookFeedContent}, or the cached one if it is not set
	 */
	public static SocialFeedContent getFacebookFeedContent() {
		SocialFeedContent theFacebookFeedContent = null;
		Lock readLock = reentrantReadWriteLock.readLock();
		readLock.lock();
		try {
			theFacebookFeedContent = facebookFeedContent;
			if(theFacebookFeedContent == null){
				if(TinyApplication.DEBUG){
					Log.d(TAG, "Facebook content is empty (should mean that " +
							"there is no connection) serving it from cache.");
				}
				// Unlike the Twitter getter, this one falls back to the cache when nothing has
				// been downloaded. It returns null only when both memory and cache are empty.
				theFacebookFeedContent = getCachedFacebookFeedContent();
				if(theFacebookFeedContent == null){
					Log.e(TAG, "Both cache and memory are empty, cannot " +
							"retreive facebook content.");
				}
			}
		} finally {
			readLock.unlock();
		}
		return theFacebookFeedContent;
	}

	/**
	 * @param newFacebookFeedContent
	 *            the {@link #facebookFeedContent} to set
	 */
	public static void setFacebookFeedContent(SocialFeedContent newFacebookFeedContent) {
		Lock writeLock = reentrantReadWriteLock.writeLock();
		writeLock.lock();
		try {
			// A null also replaces the in-memory value and is passed to the cache; a failed
			// download does not get here.
			facebookFeedContent = newFacebookFeedContent;
			//persist it to cache
			cacheFacebookFeedContent(newFacebookFeedContent);
		} finally {
			writeLock.unlock();
		}
	}

	/** All the logic to persist it to cache */
	public static void cacheFacebookFeedContent(
			SocialFeedContent newFacebookFeedContent) {
		ModelUtils.cacheObjectAsJson(CACHED_FACEBOOK_FEED_CONTENT, newFacebookFeedContent);
	}

	private final static String CACHED_FACEBOOK_FEED_CONTENT = "com.fennotix.model.Model.CACHED_FACEBOOK_FEED_CONTENT";
	
	/** All the logic to read the facebook content from cache */
	public static SocialFeedContent getCachedFacebookFeedContent() {
		SocialFeedContent cachedFacebookContent = ModelUtils.getCachedJsonAsObject(CACHED_FACEBOOK_FEED_CONTENT, SocialFeedContent.class);
		return cachedFacebookContent;
	}

	/** All the logic to persist the {@link SocialFeedContent} to cache */
	public static void cacheTwitterFeedContent(
			SocialFeedContent newTwitterFeedContent) {
		ModelUtils.cacheObjectAsJson(CACHED_TWITTER_FEED_CONTENT, newTwitterFeedContent);
	}

	private final static String CACHED_TWITTER_FEED_CONTENT = "com.fennotix.model.Model.CACHED_TWITTER_FEED_CONTENT";
	
	/** All the logic to read the twitter content from cache */
	public static SocialFeedContent getCachedTwitterFeedContent() {
		SocialFeedContent cachedTwitterContent = ModelUtils.getCachedJsonAsObject(CACHED_TWITTER_FEED_CONTENT, SocialFeedContent.class);
		return cachedTwitterContent;
	}

	/**
	 * @return {@link #twitterFeedContent}
	 */
	public static SocialFeedContent getTwitterFeedContent() {
		SocialFeedContent theTwitterFeedContent = null;
		Lock readLock = reentrantReadWriteLock.readLock();
		readLock.lock();
		try {
			// There is no cache fallback here. The result is null until a download has set the
			// content.
			theTwitterFeedContent = twitterFeedContent;
		} finally {
			readLock.unlock();
		}
		return theTwitterFeedContent;
	}

	/**
	 * @param newTwitterFeedContent
	 *            the {@link #twitterFeedContent} to set
	 */
	public static void setTwitterFeedContent(SocialFeedContent newTwitterFeedContent) {
		Lock writeLock = reentrantReadWriteLock.writeLock();
		writeLock.lock();
		try {
			twitterFeedContent = newTwitterFeedContent;
			//persist it to cache
			cacheTwitterFeedContent(newTwitterFeedContent);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * @return the app's AppContent
	 * @see Model#appContent
	 */
	public static AppContent getAppContent() {
		AppContent theAppContent;
		Lock readLock = reentrantReadWriteLock.readLock();
		readLock.lock();
		try {
			// take a local reference while holding the lock
			theAppContent = appContent;
		} finally {
			readLock.unlock();
		}
		return theAppContent;
	}

	/**
	 * Initializes the model from memory, the cache or the backend.
	 * 
	 * @return false if there is no AppContent at all and the network is not
	 *         available, true otherwise.
	 */
	public static boolean init() {
		if (isModelReady()) {
			// just resend the message about the ready model.
			sendModelReadyBroadcast();
		} else if (getModelProvider().hasCachedAppContent()) {
			// Cached content makes the model ready at once, without any network access.
			setAppContent(getModelProvider().getCachedAppContent());
			sendModelReadyBroadcast();
		} else {
			// No content at all: the update needs the network.
			if (!Utils.isNetworkAvailable(getContext())) {
				// This is the only false result: no content in memory or cache, and no network.
				// When the download is started, MODEL_READY is sent later, from
				// onBackEndAppContentDownloaded.
				return false;
			}
			Utils.showDebugToast("Pulling content from server.");
			updateAsynchronously();
		}
		return true;
	}

	/**
	 * Use this method to set the internal {@link #appContent} value
	 * reference. 
	 * 
	 * @param newAppContent
	 *            the {@link #appContent} to set
	 */
	public static void setAppContent(AppContent newAppContent) {
		Lock writeLock = reentrantReadWriteLock.writeLock();
		writeLock.lock();
		// The write lock is taken before the old content is read. The nested read lock in
		// getAppContent is still granted, because a thread holding the write lock may also take
		// the read lock.
		AppContent oldAppContent = getAppContent();

		if (TinyApplication.INFO) {
			if (oldAppContent != null && oldAppContent.getApp() != null) {
				Log.i(TAG, "Current AppContent with timestamp "
						+ oldAppContent.getApp().getTimeLastUpdated());
			} else {
				Log.i(TAG, "Current AppContent without timestamp.");
			}
		}
		if (TinyApplication.INFO) {
			if (newAppContent != null && newAppContent.getApp() != null) {
				Log.i(TAG, "Setting AppContent with timestamp "
						+ newAppContent.getApp().getTimeLastUpdated());
			} else {
				Log.i(TAG, "Setting AppContent without timestamp.");
			}
		}
		
		try {
			// The field is assigned and the content is cached under the same write lock, so no
			// reader can see the new content until this call returns.
			appContent = newAppContent;
			getModelProvider().cacheAppContent(newAppContent);
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Downloads the Twitter feed content
	 */
	public static SocialFeedContent downloadTwitterFeedContent() {
		SocialFeedContent newTwitterFeedContent = null;
		try {
		String url = getAppContent().getApp()
				.appFeatureForName("twitterFeed").getFeatureData().getContentUrl();
		// Any failure, including a missing AppContent, App or feature, is caught and logged, and
		// null is returned. A null result keeps the feed in memory and in the cache.
		newTwitterFeedContent = downloadSocialFeedContent(url);
		if (newTwitterFeedContent != null) setTwitterFeedContent(newTwitterFeedContent);
		} catch (Throwable t){
			Log.e(TAG, "Fail in downloadFacebookFeedContent()", t);
		}
		return newTwitterFeedContent;
	}
	
	public static SocialFeedContent downloadFacebookFeedContent() {
		SocialFeedContent newFacebookFeedContent = null;
		try {
		String url = getAppContent().getApp()
				.appFeatureForName("facebookFeed").getFeatureData().getContentUrl();
		// Any failure, including a missing AppContent, App or feature, is caught and logged, and
		// null is returned. A null result keeps the feed in memory and in the cache.
		newFacebookFeedContent = downloadSocialFeedContent(url);
		if (newFacebookFeedContent != null) setFacebookFeedContent(newFacebookFeedContent);
		} catch (Throwable t){
			Log.e(TAG, "Fail in downloadFacebookFeedContent()", t);
		}
		return newFacebookFeedContent;
	}

	/** Downloads the social feed content (Twitter, Facebook) */
	public static SocialFeedContent downloadSocialFeedContent(String url) {
		SocialFeedContent result;
		// Returns null for a null URL, a failed download or JSON that cannot be parsed. None of
		// these cases throws.
		if (url == null) {
			Log.e(TAG, "SocialFeedContent's url is null.");
			result = null;
		} else {
			ObjectMapper objectMapper = new ObjectMapper();
			ObjectReader objectReaderFeed = objectMapper
					.reader(SocialFeedContent.class);
			result = null;
			String feedContent = HttpUtils.doHttpGetRequest(url);
			if (feedContent == null) {
				Log.e(TAG, "SocialFeedContent JSON is null after download.");
				result = null;
			} else {
				try {
					result = objectReaderFeed
							.readValue(feedContent);
				} catch (JsonProcessingException e) {
					Log.e(TAG, "Failed to parse feed content json: ", e);
					
				} catch (IOException e) {
					Log.e(TAG, "Failed to parse feed content json: ", e);
				}
			}
		}
		return result;
	}
		
	
	/** @return {@link ModelProvider#getCachedAppContent()} */
	public static AppContent getCachedAppContent() {
		return getModelProvider().getCachedAppContent();
	}

	/**
	 * Called once the backend AppContent has been downloaded. Sets the
	 * content, caches outdated assets and sends out the matching broadcasts.
	 * 
	 * @param newAppContent
	 */
	private static void onBackEndAppContentDownloaded(AppContent newAppContent) {
		// On the first load the content is set even when an APK update is available. Only the
		// asset refresh is skipped in that case.
		if (!isModelReady()) {
			if (newAppContent == null) {
				sendModelInitFailedBroadcast();
			} else {
				setAppContent(newAppContent);
				if (TinyApplication.isShellApp()) {
					modelProvider.cacheAssetsToSDCard(newAppContent, false);
					registerBackgroundOperationFinished();
				} else {
					if ( !TinyApplication.getInstance().isUpdateAvailable(
							newAppContent ) ) {
						// apk update not available - go on with app
						// content update
						if (getModelProvider().anyCachedAssetsOutdated(
								newAppContent)) {
							getModelProvider().cacheAssetsToSDCard(
									newAppContent, true);
						}
					} else {
						// APK update available - do NOT update the assets
						sendApkUpdateAvailableBroadcast(newAppContent);
					}
					sendModelReadyBroadcast();
					registerBackgroundOperationFinished();
				}
			}
		} else {
			// On later updates with an APK update available, the current content is kept and only
			// the APK broadcast is sent.
			if ( !TinyApplication.getInstance().isUpdateAvailable(
					newAppContent ) ) {
				// APK update not available - go on with content update
				if (getModelProvider().anyCachedAssetsOutdated(newAppContent)) {
					// When assets are outdated, this method does not replace appContent. The new
					// content is only passed to cacheAssetsToSDCard.
					getModelProvider().cacheAssetsToSDCard(newAppContent, true);
				} else {
					// Must run before setAppContent, because it compares against the current
					// appContent; once that is replaced, both timestamps are the same and the
					// result is false.
					boolean modelTimestampChanged = modelTimestampChanged(newAppContent);
					setAppContent(newAppContent);
					sendModelChangedBroadcast(modelTimestampChanged,
							newAppContent);
				}
			} else {
				// APK Update available. Do NOT update the content.
				sendApkUpdateAvailableBroadcast(newAppContent);
			}
			registerBackgroundOperationFinished();
		}
	}
	
	/** @return true if the AppContent has been loaded already */
	public static boolean isModelReady() {
		return (appContent != null);
	}
	
	/**
	 * @param newAppContent
	 *            the new {@link AppContent} to verify against the current
	 *            {@link #appContent}
	 * @return true if the new content was updated after the current one
	 */
	static boolean modelTimestampChanged(AppContent newAppContent) {
		boolean modelTimestampChanged = false;

		if (appContent != null && newAppContent != null) {
			App newApp = newAppContent.getApp();
			App app = appContent.getApp();
			if (newApp != null && app != null) {
				Timestamp timeLastUpdatedNew = newApp.getTimeLastUpdated();
				Timestamp timeLastUpdated = app.getTimeLastUpdated();
				if (timeLastUpdated != null && timeLastUpdatedNew != null) {
					// The comparison is strict: equal timestamps, or a missing content, App or
					// timestamp on either side, all give false.
					modelTimestampChanged = timeLastUpdatedNew
							.after(timeLastUpdated);
					if (TinyApplication.DEBUG)
						Log.d(TAG, "modelTimestampChanged: "
								+ modelTimestampChanged);
				}
			}
		}
		return modelTimestampChanged;
	}
	
	/**
	 * @return true if the {@link Model#getBaseDirPath()} points to the android
	 *         asset folder.
	 */
	public static boolean baseDirPointsToAssetsFolder() {
		// This is a substring test, so the default path and any path containing "/android_asset/"
		// count as the assets folder.
		return getBaseDirUrl().contains("/android_asset/");
	}

	/**
	 * Lazily creates the {@link DefaultModelProvider}.
	 */
	public static ModelProvider getModelProvider() {
		if (modelProvider == null) {
			modelProvider = new DefaultModelProvider();
		}
		return modelProvider;
	}

	/**
	 * Triggers the asynchronous download of the {@link AppContent} if the
	 * network is available. The results are broadcast as {@link Events}.
	 */
	public final static void updateAsynchronously() {
		if (!Utils.isNetworkAvailable(getContext())) {
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "Network connection is down, skipping the update.");
			}
			return;
		}
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Updating the data model asynchronously.");
		}
		updateAsynchronouslyInternal();
	}

	/**
	 * Executes the update task unless it is already running. A new instance
	 * is created if the previous one has finished.
	 * 
	 * @return the update task
	 */
	private final static AsyncTask<Void, Void, AppContent> updateAsynchronouslyInternal() {
		Lock readLock = reentrantReadWriteLock.readLock();
		readLock.lock();
		try {
			// The field can be null only if it has been cleared, since it is initialised at class
			// load.
			if (asyncTaskModelUpdate == null) {
				asyncTaskModelUpdate = new AsyncTaskModelUpdate();
			}
			AsyncTask.Status asyncTaskStatus = asyncTaskModelUpdate.getStatus();
			boolean taskCurrentlyRunning = asyncTaskStatus
					.equals(AsyncTask.Status.RUNNING);
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "asyncTaskModelUpdate's Status: " + asyncTaskStatus);
			}
			// An AsyncTask instance can be executed only once, so a finished task is replaced
			// before it runs again. A PENDING task is executed as is. A RUNNING one is skipped, so
			// only one download is ever in flight.
			if (asyncTaskStatus.equals(AsyncTask.Status.FINISHED)) {
				// a finished task can't be executed again
				asyncTaskModelUpdate = new AsyncTaskModelUpdate();
				executeUpdateTask();
			} else if (!taskCurrentlyRunning) {
				executeUpdateTask();
			} else {
				if (TinyApplication.DEBUG) {
					Log.d(TAG, "AsnycTask execution skipped.");
				}
			}
		} finally {
			readLock.unlock();
		}
		// Returns the current task instance, whether it was executed or skipped.
		return asyncTaskModelUpdate;
	}
	
	/**
	 * Registers a background operation and executes
	 * {@link #asyncTaskModelUpdate}.
	 */
	private static void executeUpdateTask() {
		// The operation is registered before execute, so the count is already positive when
		// onPostExecute and onBackEndAppContentDownloaded deregister it.
		registerBackgroundOperationStarted();
		asyncTaskModelUpdate.execute();
	}
	
	/**
	 * Bootstraps the updates of the app content.
	 */
	public static void bootstrap() {
		if (TinyApplication.DEBUG)
			Log.d(TAG, "ENTERING " + Model.class.getSimpleName()
					+ "#bootstrap()");
		updateAsynchronously();
		if (TinyApplication.DEBUG)
			Log.d(TAG, "EXITING " + Model.class.getSimpleName()
					+ "#bootstrap()");
	}

	/**
	 * @return the default shared preferences of the application context
	 */
	private static SharedPreferences getSharedPreferences() {
		Context context = getContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences;
	}

	/**
	 * Attempts to send out the
	 * {@link Model.Events#APK_UPDATE_AVAILABLE} broadcast.
	 */
	private static void sendApkUpdateAvailableBroadcast(AppContent newAppContent) {
		try {
			Intent intent = new Intent( Model.Events.APK_UPDATE_AVAILABLE );
			intent.putExtra( EXTRA_APP_CONTENT, newAppContent );
			Context context = getContext();
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
					.getInstance( context );
			localBroadcastManager.sendBroadcast( intent );
		} catch ( Throwable t ) {
			Log.e( TAG, "Fail in sendApkUpdateAvailableBroadcast()", t );
		}
	}
	
	/** Sends out {@link Events#APP_CONTENT_CHANGED} with the new content. */
	static void sendModelChangedBroadcast(boolean modelTimestampChanged,
			AppContent newAppContent) {
		Intent intent = new Intent(Events.APP_CONTENT_CHANGED);
		intent.putExtra(TIMESTAMP_CHANGED, modelTimestampChanged);
		intent.putExtra(EXTRA_APP_CONTENT, newAppContent);
		Context context = getContext();
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Sending Model broadcast: " + intent.getAction());
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/** Sends out {@link Events#MODEL_INIT_FAILED}. */
	public static void sendModelInitFailedBroadcast() {
		sendModelBroadcast(Events.MODEL_INIT_FAILED);
	}

	/** Sent out when the {@link Model} has finished caching new assets. */
	public static void sendAssetsChangedBroadcast() {
		sendModelBroadcast(Events.ASSETS_CHANGED);
	}
	
	/** @see {@link Events#MODEL_READY} */
	private static void sendModelReadyBroadcast() {
		sendModelBroadcast(Events.MODEL_READY);
	}

	/** Use this method to send out whatever {@link Model} event. */
	private static void sendModelBroadcast(String broadcastName) {
		Intent intent = new Intent(broadcastName);
		Context context = getContext();
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Sending Model broadcast: " + intent.getAction());
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** @return the application's context */
	private static Context getContext() {
		Context context = TinyApplication.getInstance().getApplicationContext();
		// A null context is logged but still returned to the caller.
		if (context == null) {
			Log.e(TAG, "Application's context is null.");
		}
		return context;
	}
	
	/**
	 * Set the base directory for loading the webview from the local
	 * directory.
	 * 
	 * @param relativePath
	 *            the path relative to the {@link Storage#getSaveWebDir()}
	 */
	public static void setBaseDirAppCacheRelative(String relativePath) {
		// The result is the SD card root, then the save web dir, then "/" and the relative path.
		// For example, "v2" ends up as the last path segment.
		String saveDir = Storage.getSDCardRoot() + Storage.getSaveWebDir()
				+ "/";
		String baseDirPath = saveDir + relativePath;
		setBaseDirPath(baseDirPath);
	}
	
	
	/**
	 * @param baseDirPath
	 *            the {@link #ASSETS_BASE_DIR} to set
	 */
	public static void setBaseDirPath(String baseDirPath) {
		// Null and empty paths are rejected, so the stored base dir is never blank.
		if (baseDirPath == null || baseDirPath.length() < 1) {
			Log.e(TAG, "baseDirPath parameter is blank, not setting it.");
			return;
		}
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.putString(ASSETS_BASE_DIR, baseDirPath);
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Setting baseDirPath in SharedPreferences:"
					+ baseDirPath);
		}
		// commit writes synchronously and returns false on failure. A failure is only logged, and
		// the old value may remain.
		boolean commitSuccessful = edit.commit();
		if (!commitSuccessful) {
			Log.e(TAG, "Failed to commit the SharedPreferences.");
		}
	}
	
	/**
	 * @return {@link #DEFAULT_BASE_DIR_PATH} if no baseDirPath has been set
	 */
	public static String getBaseDirPath() {
		// The default applies only while no base dir has been stored, including after the key has
		// been removed.
		return getSharedPreferences().getString(ASSETS_BASE_DIR,
				DEFAULT_BASE_DIR_PATH);
	}

	/**
	 * @return the file URL for the base dir
	 */
	public static String getBaseDirUrl() {
		String baseDirPath = getBaseDirPath();
		String baseDirUrl = "file://" + baseDirPath;
		return baseDirUrl;
	}

	/** @return a File object with the dir Path */
	public static File getBaseDir() {
		String baseDirPath = getBaseDirPath();
		File baseDir = new File(baseDirPath);
		return baseDir;
	}

	/**
	 * @return the {@link DynamicAsset} objects of the {@link AppContent}
	 *         ({@link App} and {@link AppFeature}s) that are not cached yet,
	 *         newer than the APK and only if no APK update is available
	 */
	public static List<DynamicAsset> getOutdatedDynamicAssetsAsList(AppContent newAppContent) {

		List<DynamicAsset> outdatedAssets = new ArrayList<DynamicAsset>();

		// Loading the already cached assets
		List<DynamicAsset> cachedDynamicAssets = getModelProvider().getCachedDynamicAssets();
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Found:" + cachedDynamicAssets.size()
					+ " cached assets");
		}

		// Loading all the dynamic assets from the provided content
		List<DynamicAsset> dynamicAssets = getAllDynamicAssetsAsList( newAppContent);
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Found:" + dynamicAssets.size()
					+ " current assets");
		}

		// See if the current APK is up-to-date (compare to the AppContent).
		// The value is the same for every asset.
		boolean apkUpdateAvailable = TinyApplication.getInstance().isUpdateAvailable(
						newAppContent );

		Timestamp timestampApk = TinyApplication.getInstance().getAppTimeLastUpdated();

		if ( TinyApplication.INFO ) {
			Log.i( TAG, "updateAvailable=" + apkUpdateAvailable
					+ ", timestampApk=" + timestampApk );
		}

		for (DynamicAsset dynamicAsset : dynamicAssets) {
			Timestamp timestampAsset = dynamicAsset.getTimeLastUpdated();

			// calculate
			boolean notCachedYet = !cachedDynamicAssets
					.contains(dynamicAsset);
			// A missing timestamp on either side counts as newer. after is strict, so an asset
			// stamped exactly with the APK time is not outdated. For example, with an APK time t1,
			// an uncached asset stamped after t1 is returned, while one stamped t1 is not.
			boolean apkTimestampIsOlder = (timestampApk == null ) ||
					( timestampAsset == null ) ||
					( timestampAsset.after( timestampApk ) );
			// All three conditions must hold. When an APK update is available, the result is
			// always empty.
			boolean isOutdated = ( notCachedYet && !apkUpdateAvailable
					&& apkTimestampIsOlder );

			if (TinyApplication.VERBOSE)
				Log.v(TAG, dynamicAsset.getFileName() + " isOutdated? => "
						+ isOutdated + ", apkTimestampIsOlder= "
						+ apkTimestampIsOlder + ", apkUpdateAvailable="
						+ apkUpdateAvailable + ", notCachedYet="
						+ notCachedYet);
			if (isOutdated) {
				outdatedAssets.add(dynamicAsset);
			}
		}
		return outdatedAssets;
	}

	/**
	 * @return all {@link DynamicAsset} objects in the {@link AppContent}
	 *         object ({@link App} and {@link AppFeature}s)
	 */
	public static List<DynamicAsset> getAllDynamicAssetsAsList( AppContent appContent ) {
		// Never returns null. A null AppContent, App or asset set gives an empty list or fewer
		// entries. App assets come first, then feature assets in set iteration order, and
		// duplicates are kept.
		List<DynamicAsset> list = new ArrayList<DynamicAsset>();
		if (appContent != null) {
			App app = appContent.getApp();
			if (app != null) {
				DynamicAssets dynamicAssets = app.getDynamicAssets();
				if (dynamicAssets != null) {
					list.addAll(dynamicAssets.asList());
				}
				Set<AppFeature> appFeatures = app.getAppFeatures();
				if (appFeatures != null) {
					for (AppFeature appFeature : appFeatures) {
						DynamicAssets dynamicAssetsOfFeature = appFeature
								.getDynamicAssets();
						if (dynamicAssetsOfFeature != null) {
							list.addAll(dynamicAssetsOfFeature
									.asList());
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Resets the {@link Model} to use the assets folder as the base
	 * directory: deletes the current base directory, clears the assets cache,
	 * the temporary base dir path and the AppContent cache.
	 */
	public static void resetBaseDirPathToAssetsFolder() {

		String baseDirPathOld = getBaseDirPath();

		// Deletion failures are only logged. When the old path is still the default asset path,
		// the delete attempt does not stop the reset.
		clearOutdatedBaseDir(baseDirPathOld);

		// 1. Clear the Assets cache
		List<DynamicAsset> dynamicAssets = new ArrayList<DynamicAsset>();
		// An empty list is stored, so no asset counts as cached afterwards.
		getModelProvider().cacheDynamicAssets(dynamicAssets);
		// 2. Set the Shared Preferences entry for the base dir to
		// the default assets folder
		setBaseDirPath(DEFAULT_BASE_DIR_PATH);
		// A null value removes the temporary key, so a pending temporary path can no longer be
		// applied after the reset.
		setTemporaryBaseDirPath(null);
		// 3. Clear the AppContent cache
		getModelProvider().clearAppContentCache();
	}


	/**
	 * Applies the temporary base dir path as the base dir path if they
	 * differ, clears the temporary one and deletes the old base directory.
	 * 
	 * @return true if the new temporary baseDirPath has been applied, false the
	 *         opposite.
	 */
	public static boolean applyTemporaryBaseDirPath() {
		String temporaryBaseDirPath = getTemporaryBaseDirPath();
		String baseDirPathOld = getBaseDirPath();
		boolean applied = false;
		// With no temporary path stored, getTemporaryBaseDirPath falls back to the current base
		// dir path, so the two are equal and nothing is applied.
		if (temporaryBaseDirPath.equals(baseDirPathOld)) {
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "Current and temporary baseDirPaths are the same.");
			}
			applied = false;
		} else {
			if (TinyApplication.INFO) {
				Log.i(TAG, "Applying new baseDirPath as: "
						+ temporaryBaseDirPath);
			}
			// The new path is stored before the old directory is deleted, so the preference never
			// points at a directory that has already been removed.
			setBaseDirPath(temporaryBaseDirPath);
			// SharedPreferences treats a null value as a remove of the key, so later reads fall
			// back to the current base dir path.
			setTemporaryBaseDirPath(null);
			clearOutdatedBaseDir(baseDirPathOld);
			applied = true;
		}

		return applied;
	}

	/**
	 * @param baseDirPath
	 *            this directory will be deleted recursively
	 */
	public static void clearOutdatedBaseDir(String baseDirPath) {
		// Errors are logged and swallowed, so callers go on with their remaining steps.
		try {
			Log.d(TAG, "Clearing outdated baseDir at: " + baseDirPath);
			Storage.deleteDirRecursively(baseDirPath);
			Log.d(TAG, "Cleared outdated baseDir successfully.");
		} catch (Throwable t) {
			Log.e(TAG,
					"Failed to delete the outdate base directory.", t);
		}
	}

	/**
	 * @return the {@link #ASSETS_TMP_BASE_DIR} value, or the base dir path if
	 *         none is set (see {@link #applyTemporaryBaseDirPath()})
	 */
	public static String getTemporaryBaseDirPath() {
		return getSharedPreferences().getString(ASSETS_TMP_BASE_DIR, getBaseDirPath());
	}
	
	/**
	 * Sets a new temporary base dir path. Any previous value set will be
	 * lost.
	 * 
	 * @param temporaryBaseDirPath
	 *            the path to be set as temporary base dir path. Don't forget to
	 *            apply it at some appropriate moment (see
	 *            {@link #applyTemporaryBaseDirPath()}).
	 */
	public static void setTemporaryBaseDirPath(String temporaryBaseDirPath) {
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.putString(ASSETS_TMP_BASE_DIR, temporaryBaseDirPath);
		if (TinyApplication.DEBUG) {
			Log.d(TAG,
					"Setting temporaryBaseDirPath in SharedPreferences:"
							+ temporaryBaseDirPath);
		}
		boolean commitSuccessful = edit.commit();
		if (!commitSuccessful) {
			Log.e(TAG, "Failed to commit the SharedPreferences.");
		}
	}

	/**
	 * Reads the {@link #backgroundOperationsRunning} value under a read lock.
	 * @return The value of the {@link #backgroundOperationsRunning}.
	 */
	private static int getBackgroundOperationsRunning(){
		Lock readLock = backgroundOperationsLock.readLock();
		readLock.lock();
		try{
			return backgroundOperationsRunning;
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Adds the number specified to the internal {@link #backgroundOperationsRunning}
	 * value under a write lock.
	 */
	private static void addToBackgroundOperationsRunning(int numberToAdd){
		Lock writeLock = backgroundOperationsLock.writeLock();
		writeLock.lock();
		try {
			backgroundOperationsRunning += numberToAdd;
		} finally {
			writeLock.unlock();
		}
	}

	/** @return true if {@link #getCachedPushConfig()} returns an valid object */
	public static boolean hasCachedPushConfig() {
		PushConfig cachedPushConfig = ModelUtils.getCachedJsonAsObject(CACHED_PUSH_CONFIG, PushConfig.class);
		return pushConfigValid(cachedPushConfig);
	}

	/**
	 * @param pushConfig
	 * @return true if pushConfig is present and has valid credentials
	 */
	public static boolean pushConfigValid(PushConfig pushConfig) {
		// Both the app id and the client key must be non-empty. A null config is invalid.
		return pushConfig != null
				&& !Strings.isNullOrEmpty(pushConfig.getAppId())
				&& !Strings.isNullOrEmpty(pushConfig.getClientKey());
	}
	
	/** @return the {@link #CACHED_PUSH_CONFIG} cached */
	public static PushConfig getCachedPushConfig(){
		return ModelUtils.getCachedJsonAsObject(CACHED_PUSH_CONFIG,PushConfig.class);
	}
	
	/** All the logic to persist {@link #CACHED_PUSH_CONFIG} */
	public static void cachePushConfig(PushConfig pushConfig) {
		ModelUtils.cacheObjectAsJson(CACHED_PUSH_CONFIG,pushConfig);
	}

	/**
	 * Handles the async downloading of the new application {@link AppContent}
	 * from the backend service, retrying while the result is null.
	 */
	private static class AsyncTaskModelUpdate extends AsyncTask<Void, Void, AppContent> {
			@Override
			protected AppContent doInBackground(Void... params) {
				//the broadcasts are sent from onPostExecute
				return getModelProvider().getBackendAppContent();
			}
			@Override
			protected void onPostExecute(AppContent result) {
				super.onPostExecute(result);
				// A null result triggers an immediate new download. The retries stop only once
				// updateAsynchronously finds the network down or a download succeeds.
				if ( result == null ) {
					Log.e( TAG,
							"The downloaded AppContent is null. Retrying." );
					// This task still reads RUNNING here, so the retry runs in a fresh one.
					registerBackgroundOperationFinished();
					asyncTaskModelUpdate = new AsyncTaskModelUpdate();
					updateAsynchronously();
				} else {
					onBackEndAppContentDownloaded( result );
				}
			}
	}
}
