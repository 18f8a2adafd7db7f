package com.fennotix.fragment.features.appsme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.FeedApp;
import com.fennotix.model.FeedImage;
import com.fennotix.model.FeedItem;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.SocialFeedContent;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.Templates;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterFeedFeatureFragment extends DynamicFeatureFragment {
	
	/** Pretty name for tabs display */
	private static final String PRETTY_NAME = "Twitter";
	
	/** Maximum number of feed items kept and shown in the fragment */
	private int feedItemsToShow = 30;
	
	/** 
	 * Matches the part of the template between "#img" and "/img" which
	 * contains the {{url}} of an image.
	 */
	private static final String PATTERN_URL_OF_IMG = "(?<=#img).*(\\{\\{url\\}\\}).*(?=/img)";
	
	private static final String CACHED_FEED_ITEMS = 
			"TwitterFeedFeatureFragment_CACHED_FEED_ITEMS";
	
	@Override
	protected void init() {
		// Cached content is shown first when it is ready, and a fresh download follows only when a
		// network is available.
		if(super.isDynamicContentReady()){
			super.refreshFeatureContent();
		}
		if(Utils.isNetworkAvailable()){
			refreshFeatureContent();
		}	
	}
	
	@Override
	protected boolean usesDynamicContent(){
		return true;
	}
		

	@Override
	protected PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
	}
	
	@Override
	protected void onPullToRefreshExecution() {
		refreshFeatureContent();
	}
	
	
	@Override
	protected void refreshFeatureContent(){
		// The cached content is read before the download replaces it, so the check after the
		// download compares against the previous state.
		final SocialFeedContent oldSocialFeedContent = Model.getCachedTwitterFeedContent();
    	AsyncTaskV2<Void, Void, Void> task = new AsyncTaskV2<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				Model.downloadTwitterFeedContent();
				return null;
			}
			
			@Override
	        protected void onPostExecute(Void aVoid) {
	            super.onPostExecute(aVoid);
	            onSocialFeedContentDownloaded(oldSocialFeedContent);	            
	        }
    	};
    	task.execute();
	}
	
	
	/**
	 * Downloads the images of the social feed content if the feed has some
	 * new feed items not shown in the shown HTML.
	 */
	protected void onSocialFeedContentDownloaded(SocialFeedContent oldSocialFeedContent) {
		// The cache may be flushed here or in the next step before deciding on image downloads, so
		// a changed ID or an error feed starts from an empty cache.
		checkIfTwitterIdChanged(oldSocialFeedContent);
		checkForErrorMessageFlag();
		boolean newFeedItems = contentHasNewFeedItems(oldSocialFeedContent);
		if(TinyApplication.DEBUG) Log.d(TAG, "contentHasNewFeedItems=" + newFeedItems);
		if(newFeedItems){
			downloadImagesOfFeed(3);	
		} else {
			// When there are no new items, completion is signalled without downloading images.
			super.onFeatureContentDownloaded();	
		}
	}
	
	
	/**
	 * Decides whether the twitter feed has any new feed items which are not
	 * shown yet in the current HTML.
	 * 
	 * @return if current feed has any new feed items
	 */
	protected boolean contentHasNewFeedItems(SocialFeedContent oldSocialFeedContent) {
		boolean newFeedItems = true;
		try{
			// Missing old or new content is treated as new items, which forces the image download.
			if(oldSocialFeedContent == null){
				newFeedItems = true;
				return newFeedItems;
			}
			
			FeedApp oldFeedApp = oldSocialFeedContent.getFeedApp();
			if(oldFeedApp == null){
				newFeedItems = true;
				return newFeedItems;
			}
			
			List<FeedItem> oldItems = oldFeedApp.getItems();
			
			SocialFeedContent newSocialFeedContent = Model.getTwitterFeedContent();
			if(newSocialFeedContent == null){
				newFeedItems = true;
				return newFeedItems;
			}
			
			FeedApp newFeedApp = newSocialFeedContent.getFeedApp();
			if(newFeedApp == null){
				newFeedItems = true;
				return newFeedItems;
			}
			
			List<FeedItem> newItems = newFeedApp.getItems();
			// The feed counts as new only if some new item is missing from the old list, using
			// FeedItem.equals. An empty new list gives false. A null old list throws, which the
			// catch below turns into true.
			newFeedItems = !oldItems.containsAll(newItems);
			
		}catch(Throwable t){
			Log.e(TAG, "Error in contentHasNewFeedItems()", t);
			newFeedItems = true;
		}
		return newFeedItems;
	}
	
	/** Checks if current feed has an error message. */
	protected void checkForErrorMessageFlag(){
		try{	
			SocialFeedContent currentSocialFeedContent = Model.getTwitterFeedContent();
			if(currentSocialFeedContent != null){
				FeedApp feedApp = currentSocialFeedContent.getFeedApp();
				if(feedApp != null){
					boolean isErrorMessage = feedApp.getIsErrorMessage();
					if(isErrorMessage){
						onTwitterFeedJsonHasErrorMessage();
					}
				}
			}			
		} catch (Throwable t){
			Log.e(TAG, "Error in checkForErrorMessageFlag() ", t);
		}
	}
	
	/**
	 * handle the case when twitter json has an error
	 */
	protected void onTwitterFeedJsonHasErrorMessage() {
		if(TinyApplication.INFO) Log.i(TAG, "error_message is detected in the feed, flushing cache.");
		flushCache();
	}
	
	/** Checks if the twitter ID of the feed has changed and flushes the 
	 * cache if so.
	 */
	protected void checkIfTwitterIdChanged(SocialFeedContent cachedTwitterFeedContent) {
		Long cachedTwitterId = getCachedTwitterId(cachedTwitterFeedContent);
		Long currentTwitterId = getCurrentTwitterId();
		if(TinyApplication.DEBUG) Log.d(TAG, "Checking if twitter ID has changed. cachedFeedUrl=" + 
								cachedTwitterId + ", currentFeedUrl=" + currentTwitterId);
		// Outcomes by case: only the cached ID present means no change; both present and unequal
		// means changed; only the current ID present means changed; neither present means nothing
		// happens.
		if(cachedTwitterId != null && currentTwitterId == null){
			if(TinyApplication.DEBUG) Log.d(TAG, "Only cached feed url is valid, no change.");
			return;
		}
		if(cachedTwitterId != null && currentTwitterId != null){
			// The IDs are Long values and are compared with equals.
			if(!cachedTwitterId.equals(currentTwitterId)){
			if(TinyApplication.DEBUG) Log.d(TAG, "Feed urls are different by equalsIgnoreCase().");
				onFeedUrlChanged();
			}
			return;
		}
		if(cachedTwitterId != null || currentTwitterId != null){
			if(TinyApplication.DEBUG) Log.d(TAG, "Feed urls differ by one of them being blank.");
			onFeedUrlChanged();
		}
	}

	/** Fetches the twitter ID from current feed */
	private Long getCurrentTwitterId() {		
		Long twitterId = null;
		SocialFeedContent currentSocialFeedContent = Model.getTwitterFeedContent();
		if(currentSocialFeedContent != null){
			FeedApp feedApp = currentSocialFeedContent.getFeedApp();
			if(feedApp != null){
				twitterId = feedApp.getTwitterUserId();
			}
		}
		return twitterId;
	}
	
	/** fetches the twitter Id from cached content */
	private Long getCachedTwitterId(SocialFeedContent cachedTwitterFeedContent) {		
		Long twitterId = null;
		if(cachedTwitterFeedContent != null){
			FeedApp feedApp = cachedTwitterFeedContent.getFeedApp();
			if(feedApp != null){
				twitterId = feedApp.getTwitterUserId();
			}
		}
		return twitterId;
	}
	
	/** Called when a change of the twitter id occurred */
	protected void onFeedUrlChanged() {
		if(TinyApplication.DEBUG) Log.d(TAG, "Change of twitter_id is detected. Flushing FeedItems");
		flushCache();
	}
	
	/**
	 * Flushes the cached feed items, and the downloaded images.
	 */
	protected void flushCache() {
		try{
			// flush images of current FeedItems in storage 
			List<FeedItem> currentFeedItems = getCachedFeedItems();
			// Passing an empty list of kept items means every image of the cached items is
			// deleted.
			flushUnusedFeedItemsImages(currentFeedItems, new ArrayList<FeedItem>());
			
			// clear current feedItems
			cacheFeedItems(null);
			
		} catch (Throwable t){
			Log.e(TAG, "Error while handling the change of the feed url.", t);
		}
	}

	
	/** Downloads the images, fetching missing ones again 10 s apart while retriesLeft > 0 */
	private void downloadImagesOfFeed(final int retriesLeft){
		final String[] imageUrls = getImageUrlsOfFeed();
		String saveImageDir = Storage.getSaveImageDir();
		FileDownloadAsyncTask fileDownloadAsyncTask = 
				new FileDownloadAsyncTask(getActivity(), saveImageDir){
		
					@Override
					protected void onPostExecute(Map<String, File> downloadedFiles) {
						super.onPostExecute(downloadedFiles);
						try{
					        // The download map is keyed by URL, so a URL listed twice counts once
					        // there. The required count is therefore the number of distinct URLs,
					        // not imageUrls.length.
					        String[] uniqueImageUrls = new HashSet<String>(Arrays.asList(imageUrls))
				    												.toArray(new String[0]);
							int downloadedFileCount = downloadedFiles.size();
							int requiredFileCount = uniqueImageUrls.length;
							// Fewer files than distinct URLs means at least one image failed. The
							// feed is shown with the images there are, and the whole set is
							// fetched again after 10 000 ms (1000 * 10) while retries are left and
							// the tab is still there.
							if(downloadedFileCount < requiredFileCount){
								TwitterFeedFeatureFragment.super.onFeatureContentDownloaded();
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										if (retriesLeft > 0 && isAdded())
											downloadImagesOfFeed(retriesLeft - 1);
									}
								}, 1000 * 10);
							} else {
								TwitterFeedFeatureFragment.super.onFeatureContentDownloaded();
							}	
						}catch(Throwable t){
							Log.e(TwitterFeedFeatureFragment.this.TAG, "Error in downloadImagesOfFeed()", t);
						}
					}
		};
		fileDownloadAsyncTask.execute(imageUrls);
	}
	

	/** @return URLs of the images in Feed items */
	private String[] getImageUrlsOfFeed() {
		// An empty array is returned when there is no content or FeedApp.
		String[] imageUrls = new String[0];
		
		List<String> imageUrlList = new ArrayList<String>();
		SocialFeedContent socialFeedContent = Model.getTwitterFeedContent();
		if(socialFeedContent == null){
			return imageUrls;
		}
		
		FeedApp feedApp = socialFeedContent.getFeedApp();
		if(feedApp == null){
			return imageUrls;
		}
		
		String logoUrl = feedApp.getLogoThumbnailUrl();
		if(logoUrl != null && logoUrl.length() > 0){
			imageUrlList.add(logoUrl);
		}
		
		List<FeedItem> items = feedApp.getItems();
		int itemsCount = items.size();
		// Only the images of the first feedItemsToShow items are fetched, matching the size kept
		// by mergeFeedItems. The logo is added first.
		for(int i = 0; (i < feedItemsToShow) && (i < itemsCount); i++){
			FeedItem feedItem = items.get(i);
			List<FeedImage> images = feedItem.getImg();
			for (FeedImage feedImage : images) {
				if(feedImage == null){
					continue;
				}
				String url = feedImage.getThumbnailUrl();
				if(url != null && url.length() > 0){
					imageUrlList.add(url);
				}		
			}
		}
		
		
		if(TinyApplication.DEBUG) Log.d(TAG, getTabsTag() +  " Got " + imageUrlList.size() + " image URLs.");
		
		imageUrls = imageUrlList.toArray(new String[0]);
		
		return imageUrls;
	}
	

	@Override
	protected String getAppFeatureName() {
		return "twitterFeed";
	}



	@Override
	protected Object preProcessRenderData(Object oldRenderData) {
		if (TinyApplication.DEBUG)
			Log.d(TAG, "ENTERING preProcessRenderData()");

		Object processedRenderData = super.preProcessRenderData(oldRenderData);
		if (!(processedRenderData instanceof SocialFeedContent)) {
			Log.w(TAG, "RenderData is not SocialFeedContent, can't preprocess.");
			return processedRenderData;
		}

		SocialFeedContent socialFeedContent = (SocialFeedContent) processedRenderData;
		FeedApp feedApp = socialFeedContent.getFeedApp();
		if (feedApp == null) {
			Log.w(TAG, "FeedApp is null, can't preprocess.");
			return processedRenderData;
		}
		
		// add pageName and nameImageLocalUrl
		String pageName = getAppFeature().getFeatureData().getPageName();
		socialFeedContent.setPageName(pageName);
		socialFeedContent.setNameImageLocalUrl("name.png");
		
		// Merge the new items with the cached ones
		List<FeedItem> newFeedItems = feedApp.getItems();

		List<FeedItem> mergedFeedItems = mergeFeedItems(newFeedItems);
		Collections.sort(mergedFeedItems, FeedItem.COMPARATOR_TIMESTAMP_DESC);
		
		// set for current request and cache for future requests
		feedApp.setItems(mergedFeedItems);
		cacheFeedItems(mergedFeedItems);
		
		return processedRenderData;
	}

	/** Fetches the feed items from the storage cache */
	private List<FeedItem> getCachedFeedItems() {
		// The cache is never returned as null; a missing entry becomes an empty list.
		List<FeedItem> cachedFeedItems = ModelUtils.getCachedJsonAsList(CACHED_FEED_ITEMS, FeedItem.class);
		return (cachedFeedItems == null) ? Lists.<FeedItem>newArrayList() : cachedFeedItems; 
	}

	/** Caches the feed Items from new feed items */
	private void cacheFeedItems(List<FeedItem> feedItems){
		ModelUtils.cacheObjectAsJson(CACHED_FEED_ITEMS, feedItems);
	}

	/**
	 * merge the new FeedItems with the cached one from Storage
	 * @param newFeedItems any feed items fetched 
	 * @return merged feed items
	 */
	private List<FeedItem> mergeFeedItems(List<FeedItem> newFeedItems) {
		List<FeedItem> cachedFeedItems = getCachedFeedItems();
		// A failed merge returns the cached items.
		List<FeedItem> mergedFeedItems = cachedFeedItems;
		
		try{		
			
			HashSet<FeedItem> cachedFeedItemsSet = new HashSet<FeedItem>(cachedFeedItems);
			// HashSet.addAll keeps an element that is already present, so when a new item equals a
			// cached one, the cached copy stays. The merge depends on FeedItem's equals and
			// hashCode, and the result is true only if at least one new item was added.
			boolean anyFeedItemsChanged = cachedFeedItemsSet.addAll(newFeedItems);
			mergedFeedItems = new ArrayList<FeedItem>(cachedFeedItemsSet);
			Collections.sort(mergedFeedItems, FeedItem.COMPARATOR_TIMESTAMP_DESC);
			
			if(TinyApplication.DEBUG) {
				Log.d(TAG, "After merge: AnyFeedItemsChanged=" + anyFeedItemsChanged + 
							", mergedFeedItems.size= " + mergedFeedItems.size());
			}
			if(TinyApplication.VERBOSE) Log.v(TAG, "mergedFeedItems=" + mergedFeedItems);
			
			// reduce size to feedItemsToShow
			List<FeedItem> feedItemsToFlush = Collections.<FeedItem>emptyList();
			int mergedFeedItemsSize = mergedFeedItems.size();
			if(mergedFeedItemsSize > feedItemsToShow){
				// Both lists are subList views of the same sorted list. For example, with 45
				// merged items and feedItemsToShow = 30, items 30..44 are flushed and items 0..29
				// are kept.
				feedItemsToFlush = mergedFeedItems.subList(feedItemsToShow, mergedFeedItemsSize);
				mergedFeedItems = mergedFeedItems.subList(0, feedItemsToShow);
			}
			
			// flush the images of the dropped items
			flushUnusedFeedItemsImages(feedItemsToFlush, mergedFeedItems);
			
			Log.d(TAG, "mergedFeedItemsSubList.size=" + mergedFeedItems.size());
			
		}catch(Throwable e){
			Log.e(TAG, "Failed to merge FeedItems.", e);
		}
		
		
		return mergedFeedItems;
	}

	
	
	/**
	 * Deletes the stored images of the old feed items which are not referred
	 * by any of the new feed items.
	 * @param oldFeedItems old feed items to flush
	 * @param newFeedItems new feed items 
	 */
	private void flushUnusedFeedItemsImages(List<FeedItem> oldFeedItems, final List<FeedItem> newFeedItems){
		if(oldFeedItems == null || oldFeedItems.isEmpty()){
			if(TinyApplication.DEBUG) Log.d(TAG, "No FeedItems to flush.");
			return;
		}		
		if(TinyApplication.DEBUG) Log.d(TAG, "Flushing " + oldFeedItems.size() + " Items.");
		
		try{
			for (FeedItem feedItem : oldFeedItems) {
				if(TinyApplication.VERBOSE) Log.v(TAG, "Flushing FeedItem " + feedItem);
				List<FeedImage> feedImages = feedItem.getImg();
				for (FeedImage feedImage : feedImages) {
					if(feedImage == null){
						continue;
					}
					
					File feedImageLocallyStoredFile = feedImage.getLocalThumbnailFile();
					
					FeedItem.References itemReferencesImage = FeedItem.References.image(feedImage);
					boolean anyItemRefersThisImage = Iterables.any(newFeedItems, itemReferencesImage);
					if(!anyItemRefersThisImage){
						Storage.deleteFileIfExists(feedImageLocallyStoredFile);
					}
				}
			}
		}catch(Throwable t){
			Log.e(TAG, "Error while flusing FeedImages: ", t);
		}
	}	

	
	
	@Override
	protected String preProcessTemplateRaw(String oldRaw){	
		String newRaw = oldRaw;
		
		// Required if <img> url is #img<URL>/img
		newRaw = replaceUrlVariables(newRaw);
		// These rename the feed's tag names to the model's property names so the template binds to
		// SocialFeedContent and FeedApp.
		newRaw = newRaw.replace("{{logo}}", "{{localLogoThumbnailUrl}}");
		newRaw = newRaw.replace("{{time_published}}", "{{timePublishedFormatted}}");
		newRaw = newRaw.replace("{{#app}}", "{{#feedApp}}");
		newRaw = newRaw.replace("{{/app}}", "{{/feedApp}}");
		newRaw = newRaw.replace("{{^error_message}}", "{{^IsErrorMessage}}");
		newRaw = newRaw.replace("{{/error_message}}", "{{/IsErrorMessage}}");
		newRaw = newRaw.replace("{{twitter_user_id}}", "{{twitterUserId}}");
		newRaw = newRaw.replace("{{feed_url}}", "{{feedUrl}}");
		newRaw = newRaw.replace("{{screen_name}}", "{{screenName}}");
		newRaw = newRaw.replace("{{use_cached_content}}", "{{useCachedContent}}");
		
		newRaw = Templates.replace(newRaw, "screen_name", "screenName");
		
		return newRaw;
	}
	
	
	/** Replaces the {{url}}s of the images in feed items to proper local url */
	private String replaceUrlVariables(String oldRaw){
		String newRaw = oldRaw;
		try{
			// The .* is greedy and does not cross line breaks. The match therefore runs from the
			// first "#img" to the last "/img" on one line, and every {{url}} inside it is
			// replaced. Only the first such match is rewritten.
			Pattern pattern = Pattern.compile(PATTERN_URL_OF_IMG);
			Matcher matcher = pattern.matcher(oldRaw);
			if(matcher.find()){
				String urlMatch = matcher.group();
				String urlMatchReplaced = urlMatch.replace("{{url}}", "{{localThumbnailUrl}}");
				newRaw = matcher.replaceFirst(Matcher.quoteReplacement(urlMatchReplaced));
			} else {
				Log.w(TAG, "Missing {{url}} in TwitterFeed's {{items}}");		
			}
		}catch(Throwable t){
			Log.e(TAG, "Replacing {{url}}s for twitter feed failed:", t);
		}
		
		return newRaw;
	}
	
	
	@Override
	protected boolean onShouldOverrideUrlLoadingWebViewClient(WebView webView, String url, WebViewClient webViewClient) {
		boolean consumed = false;
		SocialFeedContent feedContent = Model.getTwitterFeedContent();
		FeedApp feedApp = feedContent == null ? null : feedContent.getFeedApp();
		String twitterUrl = feedApp == null ? null : feedApp.getUrl();
		Long twitterId = feedApp == null ? null : feedApp.getTwitterUserId();
		
		// The order matters: first an exact match of the feed's own URL, then a search link, then
		// any item's screen name. Anything else goes to the default handling.
		if(url.equals(twitterUrl)){
			consumed = true;
			TrackingUtils.trackTwitterShare();
			Context context = getActivity();
			startTwitterIntent(twitterId, twitterUrl, context);
		} else if(url.contains("twitter.com/search?q=")){
			consumed = true;
			Context context = getActivity();
			twitterIntentHashtag(url, context);
		} else if (containsScreenName(url)){
			consumed = true;
			Context context = getActivity();
			twitterIntentScreenName(url, context);						
		} else {
			consumed = super.onShouldOverrideUrlLoadingWebViewClient(webView, url, webViewClient);
		}
		return consumed;
	} 
	
    private boolean containsScreenName(final String url) {
        boolean find=false;
    	try{
   		 Log.e(TAG, "Checking for URL " + url);

    	SocialFeedContent feedContent = Model.getTwitterFeedContent();
        FeedApp feedApp = feedContent.getFeedApp();
        List<FeedItem> feedItems = feedApp.getItems();
        Predicate<FeedItem> clickedScreenNameOfFeedItem = new Predicate<FeedItem>(){
			@Override
			public boolean apply(FeedItem feedItem) {
				boolean found = false;
				try{
					// The URL is decoded, spaces are removed and it is lowercased with a fixed
					// locale, so the suffix test does not depend on the device language. A screen
					// name with "@" removed matches if the URL ends with "twitter.com/" and it.
					// Any exception for one item, such as a null screen name, counts as no match
					// for it.
					String encodedReplaced = Uri.decode(url).replace(" ", "");
					encodedReplaced = encodedReplaced.toLowerCase(Locale.UK);
					String screenName = feedItem.getScreenName().replace("@", "").toLowerCase(Locale.UK);
					found = encodedReplaced.endsWith("twitter.com/" + screenName);
				} catch (Throwable t) {}
				return found;
			}
        	
        };
        find = Iterables.any(feedItems, clickedScreenNameOfFeedItem );
        } catch (Throwable t ){ Log.e(TAG, "Fail in containsScreenName()", t);}
        return find;
    }
    
    
	/**
	 * Extracts the hashtag from a twitter search url
	 */
	private final Optional<String> hashtagOfUri(String uriString) {
		Optional<String> hashtag;
		if(Strings.isNullOrEmpty(uriString) || !uriString.contains("twitter.com/search?q=")){
			hashtag = Optional.absent();
		} else {
			try{
				String[] split1 = uriString.split("twitter.com/search\\?q=");
				String hashTag = split1[1].split("&")[0];
				Log.d(TAG, "Extracted " + hashTag + " from " + uriString);
				hashtag = Optional.of(hashTag);
			}catch(Throwable t){
				Log.e(TAG, "Fail in hashtagOfUri() URI: "+uriString, t);
				hashtag = Optional.absent();				
			}
		}
		return hashtag;
	}
	
	/**
	 * Extracts the screen name from a twitter profile url
	 */
	private final Optional<String> screenNameOfUri(String uriString) {
		Optional<String> screenName;
		try{
			uriString = Uri.decode(uriString);
			Log.i(TAG, "TWITTE RURL: " + uriString);
			String[] split1 = uriString.split("twitter.com/");
			Log.i(TAG, "split1: " + Arrays.deepToString(split1));

			String[] split2 = split1[1].split("/");
			Log.i(TAG, "split2: " + Arrays.deepToString(split2));
			String screenName_ = split2[0].replace(" ", "");
			screenName = Optional.of(screenName_);
		}catch(Throwable t){
			Log.e(TAG, "Fail in hashtagOfUri() URI: "+uriString, t);
			screenName = Optional.absent();				
		}		
		return screenName;
	}
	
	
	/**
	 * Opens the screen name of the url in the Twitter app or the browser
	 * @param url 
	 * @param context 
	 */
	private final void twitterIntentScreenName(String url, Context context) {
		Optional<String> screenNameMaybe = screenNameOfUri(url);
		if (!screenNameMaybe.isPresent()) {
			Log.w(TAG, "Failed to extract screenName from " + url);
		} else {
			String urlScheme = "twitter://user?screen_name=%s";
			String screenName = screenNameMaybe.get();
			startTwitterIntent(url, context, urlScheme, screenName);
		}
	}
	
	/**
	 * Opens the hashtag of the url in the Twitter app or the browser
	 * @param url 
	 * @param context 
	 */
	private final void twitterIntentHashtag(String url, Context context) {
		Optional<String> hashTagMaybe = hashtagOfUri(url);
		if (!hashTagMaybe.isPresent()) {
			Log.w(TAG, "Failed to extract hashTag from " + url);
		} else {
			String urlScheme = "twitter://search?query=%s";
			startTwitterIntent(url, context, urlScheme, hashTagMaybe.get());
		}
	}	

	
	/** Starts intent to open the twitter, or url if Twitter app is not installed */
	private final void startTwitterIntent(Long twitterId, String url, Context context) {
		String urlScheme = "twitter://user?user_id=%s";
		startTwitterIntent(url, context, urlScheme, twitterId);
	}
	
	

	/** General method to start intent both for Hashtag or Screenname
	 * @param url
	 * @param context
	 * @param urlScheme
	 * @param urlSchemeParams
	 */
	private final void startTwitterIntent(String url, Context context,
			String urlScheme, Object... urlSchemeParams) {
		
		// required to check if "com.twitter.android" is installed
		Context applicationContext = TinyApplication.getInstance().getApplicationContext();
		
		if(context == null){
			Log.e(TAG, "Can`t start Twitter, Activity is null.");
		} else {
			// prepare intent to resolve
			Log.d(TAG, "Intent with: " + urlScheme + ", " + Arrays.deepToString(urlSchemeParams));
			try {	
				String  uriStringFormatted = String.format(urlScheme, urlSchemeParams);
				Log.i(TAG, "Intent URI string is: " + uriStringFormatted);
				// test if twitter is installed or not
				PackageManager packManager = applicationContext.getPackageManager();
				// getPackageInfo throws when the Twitter app is not installed, which sends control
				// to the browser fallback below. Any other failure, such as a bad format or no
				// matching activity, also falls back.
				packManager.getPackageInfo("com.twitter.android", 0);					
				Uri uri = Uri.parse(uriStringFormatted);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(viewIntent);					
			} catch (Throwable e) {
				// use browser to open the url, e.g. when the Twitter app is not installed
				Uri uri = Uri.parse(url);
				Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(i2);
			} 
		}
	}

	@Override
	protected Object getRenderData() {
		return Model.getTwitterFeedContent();
	}

	@Override
	public int getTabsIcon() {
		return R.drawable.tab_twitter;
	}

	
	@Override
	public String getTabsTag() {
		return PRETTY_NAME;
	}

}
