package com.fennotix.model;

import java.util.List;

/**
 * Interface for a class that can provide the main AppContent information to the application.
 * 
 */
public interface ModelProvider {

    /**
     * The name of the preference key for where this provider should store any locally cached copy of the AppContent.
     */
    String PREF_APP_CONTENT_JSON   = ModelProvider.class.getName() + "_JSON";

    /**
     * The name of the preference key for where this provider should store an object that enumerates the assets that were cached at
     * the time the application model was cached.
     */
    String PREF_CACHED_ASSETS      = ModelProvider.class.getName() + "_CACHED_ASSETS";

    /**
     * Gets a locally cached version of the AppContent, if found.
     * 
     * @return the cached application content
     */
    AppContent getCachedAppContent();

    /**
     * Gets the latest version of the AppContent by talking with the backend.
     * @return the latest, live application model
     */
    AppContent getBackendAppContent();

    /**
     * Queries the backend for the latest app state that can be used in determining whether to pull the full appcontent and cache
     * assets.
     * 
     * @return the appstate that is the current state of the backend
     */
    AppState getBackendAppState();

    /**
     * Gets the dynamic assets cached locally.
     * 
     * @return cached dynamic assets
     */
    List<DynamicAsset> getCachedDynamicAssets();

    /**
     * Saves these dynamic assets locally for later retrieval. 
     * These can be retrieved by calling {@link #getCachedDynamicAssets()}
     * @param dynamicAssets the assets to save
     */
    void cacheDynamicAssets(List<DynamicAsset> dynamicAssets);

    /**
     * Caches the assets needed for the given app content.
     * @param appContent the application content to use for its enumeration of assets
     * @param shouldWait true to start the download after a 10-second delay
     */
    void cacheAssetsToSDCard(AppContent appContent, boolean shouldWait);

    /**
     * Determines whether any assets that are in the application content are outdated 
     * on the SD card.
     * @param appContent the content to check
     * @return true if any cached assets are outdated
     */
    boolean anyCachedAssetsOutdated(AppContent appContent);

    /**
     * Gets whether there is cached app content available through {@link #getCachedAppContent()}.
     * @return true if cached content is available
     */
    boolean hasCachedAppContent();

    /**
     * Caches the app content for offline use. This can be later retrieved by calling {@link #getCachedAppContent()}.
     * @param appContent the model to save locally
     */
    void cacheAppContent(AppContent appContent);

    /**
     * Removes the locally-saved application content.
     * Note that, of course, this will not remove any backend data.
     */
    void clearAppContentCache();

}
