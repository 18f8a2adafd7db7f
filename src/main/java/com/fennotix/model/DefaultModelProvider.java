/*
 * Fetches AppContent and AppState JSON over HTTP, attaches the state to the content and appends
 * the background image as a common asset. It stores the content and the list of downloaded
 * DynamicAssets as JSON strings in the default SharedPreferences. Asset downloads run on a
 * FileDownloadAsyncTask started from the main looper. Only when the result count reaches the
 * requested URL count does it record the cached assets, merge the temporary directory and hand the
 * new content to Model. The Jackson reader and writer objects are built once in the constructor
 * and shared by every call.
 */
package com.fennotix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.fennotix.TinyApplication;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.service.ProgressUpdateEvent;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.type.TypeReference;

/**
 * 
 * Provides the methods for common functionality ModelProvider interface can support.
 *
 */
public class DefaultModelProvider implements ModelProvider
{
	/**
	 * Log lines are tagged with the interface's simple name, not this class's.
	 */
	private static final String TAG = ModelProvider.class.getSimpleName();
	/**
	 * Sent as the ver query parameter on the update request.
	 */
	private static final int SERVICE_VERSION_UPDATE = 2;
	/**
	 * Sent as the ver query parameter on the content request.
	 */
	private static final int SERVICE_VERSION_CONTENT = 6;
	private static final String WARN_NO_CACHED_APP_CONTENT = "No cached AppContent was found, use the #hasCachedAppContent() function before calling this one.";
	
	private SharedPreferences sharedPreferences = null;
	private ObjectMapper objectMapper;
	private Context context;
	private ObjectReader objectReaderAppContent;
	private ObjectReader objectReaderAppState;
	private ObjectWriter objectWriterAppContent;

	/**
	 * Needs the TinyApplication instance to exist already; reader and writer objects are prebuilt
	 * here so each call reuses them.
	 */
	public DefaultModelProvider()
	{
		this.context = TinyApplication.getInstance().getApplicationContext();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		objectMapper = new ObjectMapper();
		objectReaderAppContent = objectMapper.reader(AppContent.class);
		objectReaderAppState = objectMapper.reader(AppState.class);
		objectWriterAppContent = objectMapper.writerWithType(AppContent.class);
	}
	
	@Override
	public boolean hasCachedAppContent()
	{
		String appContentJson = sharedPreferences.getString(PREF_APP_CONTENT_JSON, null);
		// An empty stored string counts as no cache, while getCachedAppContent checks only for
		// null and would hand an empty string to the reader, ending in its catch and returning
		// null.
		return appContentJson != null && appContentJson.length() > 0;
	}

	@Override
	public AppContent getCachedAppContent()
	{
		AppContent cachedAppContent = null;
		String appContentJson = sharedPreferences.getString(PREF_APP_CONTENT_JSON, null);
		if (appContentJson == null)
		{
			Log.w(TAG, WARN_NO_CACHED_APP_CONTENT);
			cachedAppContent = null;
		}
		else
		{
			// Malformed stored JSON or any other error is logged and the method returns null.
			try
			{
				cachedAppContent = objectReaderAppContent.readValue(appContentJson);
						
			}
			catch (Throwable t)
			{
				Log.e(TAG, "Unexpected error while getting AppContent.", t);
				Utils.showDebugToast("Failed to get cached content JSON.");
			}
		}
		return cachedAppContent;
	}
	
	@Override
	public AppContent getBackendAppContent()
	{
		AppContent appContent = null;

		// Both downloads and both parses must succeed; any throwable along the way discards the
		// partial content and the method returns null.
		try
		{
			// download content
			String contentUrl = TinyApplication.getContentUrl();
			// Appending "&ver=6" only forms a valid query when the base URL already contains a
			// query string; the update URL below relies on the same.
			contentUrl = contentUrl + "&ver=" + SERVICE_VERSION_CONTENT;
			if (TinyApplication.DEBUG) Log.d(TAG, "Getting Content from: " + contentUrl);
			String json = HttpUtils.doHttpGetRequest(contentUrl);
			if (TinyApplication.DEBUG) Log.d(TAG, "AppContent JSON downloaded: "+json);

			// deserialise content
			appContent = objectReaderAppContent.readValue(json);
			if (TinyApplication.DEBUG) Log.d(TAG, "Backend's AppContent deserialised successfully.");
			
			// download update
			String updateUrl = TinyApplication.getUpdateUrl();
			updateUrl = updateUrl + "&ver=" + SERVICE_VERSION_UPDATE;
			if (TinyApplication.DEBUG) Log.d(TAG, "Downloading AppState from: " + updateUrl);
			String updateJson = HttpUtils.doHttpGetRequest(updateUrl);
			AppState appState = objectReaderAppState.readValue(updateJson);

			// attach update to content
			if (TinyApplication.DEBUG) Log.d(TAG, "Attaching AppState to AppContent.");
			if (TinyApplication.VERBOSE) Log.v(TAG, "AppState: "+appState);
			appContent.setAppState(appState);
			
			// Runs after the state is attached, so the returned object carries both the state and
			// the injected bg.png entry.
			appContent = preProcessAppContent(appContent);
			
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Error while fetching backend's AppContent.", t);
			appContent = null;
		}

		return appContent;
	}
	
	  /* 
	 * Adds bg.png to AppContent
	   * We need to add backgroud image URL explicitly
	   * It is available in app.background but we need it 
	   * to be in the dynamicAssets/common list so that 
	   * it can be treated as a common asset during asset
	   * operations. For this, we need to first get it from
	   * /app/background, then add it to the common assets
	   * list. We will set the fileName as `bg.png` and its
	   * timestamp to first element's timestamp in the list.
	   */
	private AppContent preProcessAppContent(final AppContent appContent) 
	{
		try 
		{
			if(appContent != null)
			{
				App app = appContent.getApp();
				if(app != null)
				{
					String bgPngUrl = app.getBackground();
					if(bgPngUrl != null && bgPngUrl.length() >= 1)
					{
						DynamicAssets dynamicAssets = app.getDynamicAssets();
						if(dynamicAssets != null)
						{
							List<DynamicAsset> commonAssets = dynamicAssets.getCommon();
							if(commonAssets != null)
							{
								DynamicAsset dynamicAssetBgPng = new DynamicAsset();
								dynamicAssetBgPng.setFileName("bg.png");
								dynamicAssetBgPng.setUrl(bgPngUrl);
								// The timestamp comes from the first existing common asset, e.g.
								// common [a.png@t1, b.png@t2] gains bg.png@t1; with an empty list
								// bg.png keeps a null timestamp.
								Iterator<DynamicAsset> iterator = commonAssets.iterator();
								if(iterator.hasNext())
								{
									// copy timestamp information from first element in list
									dynamicAssetBgPng.setTimeLastUpdated(iterator.next().getTimeLastUpdated());
								}
								
								// Appended to the list returned by getCommon, after the existing
								// entries.
								commonAssets.add(dynamicAssetBgPng);
							}
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			// A failure here is logged and the content is still returned as it stands.
			Log.e(TAG, "Failed to preprocess AppContent.", t);
		}	
		
		return appContent;
	}

	@Override
	public AppState getBackendAppState()
	{
		// Always returns null.
		Log.e(TAG, "getBackendAppState unimplemented.");
		return null;
	}

	@Override
	public void cacheAssetsToSDCard(final AppContent newAppContent, boolean shouldWait)
	{
		// Marks a background operation as running; each handled failure and the success branch
		// below call registerBackgroundOperationFinished to close it.
		Model.registerBackgroundOperationStarted();
		try
		{
			// create random directory
			UUID randomUUID = UUID.randomUUID();
			// A fresh UUID name gives every run its own download directory, so repeated runs never
			// write into each other's files.
			String baseDirName = randomUUID.toString();
			
			// create tmp base directory
			final String baseDirPath = Storage.getSaveWebDir(baseDirName);
			
			// convert lists into arrays for the AsyncTask
			final String[] dynamicAssetUrls = getDynamicAssetUrlArray(newAppContent);
			
			// create a map of source url (the key) to filename (the value)
			final Map<String,String> urlsToFileNames = getDynamicAssetsUrlToFileNameMap(newAppContent);
			
			// instantiate the task
			final FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(context, baseDirPath, urlsToFileNames)
			{
				// One event object is reused and re-posted for every progress step.
				final ProgressUpdateEvent event = new ProgressUpdateEvent();

				@Override
				protected void onProgressUpdate(Integer... values)
				{
					super.onProgressUpdate(values);
					
					// update the progress bar the user sees
					event.setProgress(values[0]);
					TinyApplication.EVENT_BUS.post(event);
				}
				
				@Override
				protected void onPostExecute(Map<String, File> result)
				{
					super.onPostExecute(result);

					// A null result is handled as a failed task; the new content is not applied.
					if (result == null)
					{
						Utils.showDebugToast("Failed to obtain assets.");
						Model.registerBackgroundOperationFinished();
					}
					else
					{
						// perform asset precondition checks...

						// have we downloaded all the assets the server wants?
						int sizeResults = result.size();
						int urlsSize = urlsToFileNames.size();
						Utils.showDebugToast("Downloaded "+sizeResults+" ("+urlsSize+") assets.");
						if (TinyApplication.DEBUG) Log.d(DefaultModelProvider.TAG, "Caching assets finished.");

						// Completeness is judged by count alone: with 5 mapped URLs, 4 files fail
						// this check and the temporary directory is not merged, while 5 or more
						// pass.
						if (sizeResults < urlsSize)
						{
							Log.e(DefaultModelProvider.TAG, "Some assets are failed to download.");
							Model.registerBackgroundOperationFinished();
						}
						else
						{
							// all assets downloaded ok
							
							// cache successful download of assets
							List<DynamicAsset> allDynamicAssetsAsList = Model.getAllDynamicAssetsAsList(newAppContent);
							// The success steps run in a fixed order: record the asset list, set
							// and merge the temporary directory, broadcast, and release the
							// operation. The timestamp comparison is taken before setAppContent
							// installs the new content.
							DefaultModelProvider.this.cacheDynamicAssets(allDynamicAssetsAsList);
							
							// set temporary base dir
							Model.setTemporaryBaseDirPath(baseDirPath);
							
							// swap out the base dir with Tmp copy (replace the old one with new if any)
							Storage.mergeTmpAndNewBaseDirs();
							
							Model.sendAssetsChangedBroadcast();
							
							Model.registerBackgroundOperationFinished();
							
							boolean modelTimestampChanged = Model.modelTimestampChanged(newAppContent);
							
							Model.setAppContent(newAppContent);
							
							Model.sendModelChangedBroadcast(modelTimestampChanged, newAppContent);
						}
					}
				}
			};
			
	    	// run the task on the main thread, delayed if requested
	    	Looper mainLooper = TinyApplication.getInstance().getApplicationContext().getMainLooper();
	    	// AsyncTask.execute must be called on the UI thread, so the start is posted to the
	    	// main looper, after 10000 ms when shouldWait is set. The method returns before any
	    	// download begins.
	    	new Handler(mainLooper).postDelayed(new Runnable()
	    	{
	    		@Override
				public void run()
	    		{
	    			// now -- run the task
	    			fileDownloadAsyncTask.execute(dynamicAssetUrls);
	    			Utils.showDebugToast("Dowloading dynamic assets...");
	    		}
	    	}, shouldWait ? 10000 : 0);	
		}
		catch (Throwable t)
		{
			// Only errors raised before the task is posted are caught here; failures inside the
			// task are handled in its callbacks.
			Log.e(TAG, "Failed to cache assets to SD card: ", t);
			Model.registerBackgroundOperationFinished();
		}
	}
	
	@Override
	public boolean anyCachedAssetsOutdated(final AppContent newAppContent)
	{
		boolean anyCachedAssetsOutdated = false;
		try
		{
			// True exactly when Model reports at least one outdated asset; on any exception the
			// method falls back to false.
			List<DynamicAsset> outdatedDynamicAssetsAsList = Model.getOutdatedDynamicAssetsAsList(newAppContent);
			if(outdatedDynamicAssetsAsList.isEmpty())
			{
				anyCachedAssetsOutdated = false;
			}
			else
			{
				anyCachedAssetsOutdated = true;
			}
			if (TinyApplication.DEBUG) Log.d(TAG, "anyCachedAssetsOutdated="+anyCachedAssetsOutdated+", outdatedDynamicAssetsAsList:"+outdatedDynamicAssetsAsList);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Failed to check timestamp of cached assets.", t);
		}
		return anyCachedAssetsOutdated;
	}
	

	@Override
	public void clearAppContentCache()
	{
		SharedPreferences.Editor editor = null;
		try
		{
			editor = sharedPreferences.edit();
			// Putting null removes the key, so hasCachedAppContent returns false afterwards.
			editor.putString(PREF_APP_CONTENT_JSON, null);
			editor.commit();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Error while caching the AppContent.", t);
		}
	}

	@Override
	public void cacheAppContent(AppContent appContent)
	{
		if (appContent == null)
		{
			Log.e(TAG, "AppContent is null, could not cache it.");
		}
		else
		{
			String appContentJson = null;
			SharedPreferences.Editor editor = null;
			try
			{
				editor = sharedPreferences.edit();
				// Serialising before putString means a serialisation failure leaves the stored
				// JSON unchanged.
				appContentJson = objectWriterAppContent.writeValueAsString(appContent);
				editor.putString(PREF_APP_CONTENT_JSON, appContentJson);
				editor.commit();
			}
			catch (Throwable t)
			{
				Log.e(TAG, "Error while caching the AppContent.", t);
			}
		}
		
	}

	private Map<String,String> getDynamicAssetsUrlToFileNameMap(final AppContent newAppContent)
	{
		List<DynamicAsset> allDynamicAssetsAsList = Model.getAllDynamicAssetsAsList(newAppContent);
		return getDynamicAssetsUrlToFileNameMap(allDynamicAssetsAsList);
	}
	
	private Map<String,String> getDynamicAssetsUrlToFileNameMap(final List<DynamicAsset> dynamicAssets)
	{
		if(dynamicAssets == null || dynamicAssets.isEmpty())
		{
			// Null or empty input yields a new empty map.
			return new HashMap<String, String>();
		}
		
		Map<String,String> urlsToFilenames = new HashMap<String, String>(dynamicAssets.size());
		for(DynamicAsset dynamicAsset: dynamicAssets)
		{
			urlsToFilenames.put(dynamicAsset.getUrl(), dynamicAsset.getFileName());
		}

		return urlsToFilenames;
	}

	private String[] getDynamicAssetUrlArray(final AppContent newAppContent)
	{
		final List<DynamicAsset> dynamicAssets = Model.getAllDynamicAssetsAsList(newAppContent);
		
		// map all the dynamic asset entries to url strings
		Collection<String> transformed = Collections2.transform(dynamicAssets, dynamicAssetToUrlTransformer);
		// Collections2.transform is a lazy view; copying it into a list through the not-null
		// filter drops every asset without a URL.
		Collection<String> filtered = Lists.newArrayList(Iterables.filter(transformed, Predicates.notNull()));
		final String [] dynamicAssetUrls = filtered.toArray(new String[0]);
		return dynamicAssetUrls;
	}

	/**
	 * A static instance shared by all providers; it maps each asset to its URL, which may be null.
	 */
	private static Function<DynamicAsset, String> dynamicAssetToUrlTransformer = new Function<DynamicAsset, String>() 
	{
		@Override
	    public String apply(DynamicAsset da)
		{
	    	return da.getUrl() != null ? da.getUrl() : null;
	    }
	};

	@Override
	public List<DynamicAsset> getCachedDynamicAssets()
	{
		List<DynamicAsset> dynamicAssets = null; 
		
		try
		{
			// If the key holds a non-string value, getString throws, the catch logs it, and null
			// is returned. In the other cases a missing or unparsable entry yields an empty list.
			String json = sharedPreferences.getString(PREF_CACHED_ASSETS, null);
			if(json != null)
			{
				dynamicAssets = fromJSON(new TypeReference<List<DynamicAsset>>() {}, json);	
			}
			if(dynamicAssets == null)
			{
				dynamicAssets = new ArrayList<DynamicAsset>();;
			}
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Faield to retreive cached assets from prefs.", t);
		}
		
		return dynamicAssets;
	}
	
	
	/**
	 * Uses a new ObjectMapper per call instead of the instance field, so it can be static; any
	 * error is logged and null is returned.
	 */
	public static <T> T fromJSON(final TypeReference<T> type, final String jsonPacket)
	{
		T data = null;

		try
		{
			data = new ObjectMapper().readValue(jsonPacket, type);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in deserialization: ", t);
		}

		return data;

	}

	@Override
	public void cacheDynamicAssets(final List<DynamicAsset> dynamicAssets)
	{
		try
		{
			// The whole list replaces the previous entry; a null list is stored as "null", which
			// reads back through fromJSON as null and becomes an empty list in
			// getCachedDynamicAssets.
			String json = objectMapper.writeValueAsString(dynamicAssets);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(PREF_CACHED_ASSETS, json);
			boolean commitSuccessful = editor.commit();
			// A failed commit is only logged; callers are not told.
			if(commitSuccessful != true)
			{
				Log.e(TAG, "Faield to commit the dynamic assets into prefs.");
			}
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Failed to cache the dynamic assets.", t);
		}
	}

}
