/*
 * Shows a Facebook feed tab. On init it renders the content that is already ready and, when
 * online, downloads fresh feed content in the background. After the download, the cached items are
 * flushed if the Facebook id changed or the feed carries an error flag. The images are then
 * downloaded, with retries, when new items appeared; otherwise the feed is rendered at once.
 * Preprocessing merges fresh items with those kept as JSON, sorts them newest first and caps them
 * at feedItemsToShow. It deletes the thumbnails of dropped items unless a kept item still
 * references them.
 */
package com.fennotix.fragment.features.appsme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookFeedFeatureFragment extends DynamicFeatureFragment {

	private static final String PRETTY_NAME = "Facebook";
	/**
	 * Caps both the merged list that is kept and the items whose thumbnails are downloaded.
	 */
	private int feedItemsToShow = 20;
	/**
	 * Key under which the merged feed items are stored as JSON between refreshes.
	 */
	private static final String CACHED_FEED_ITEMS = FacebookFeedFeatureFragment.class
			.getSimpleName() + "_CACHED_FEED_ITEMS";

	@Override
	protected void init() {
		// The feed can render twice: once from ready content, then again after the network refresh
		// completes.
		if (isDynamicContentReady())
			super.refreshFeatureContent();
		if (Utils.isNetworkAvailable())
			refreshFeatureContent();
	};

	@Override
	protected boolean usesDynamicContent() {
		return true;
	}

	@Override
	protected void onPullToRefreshExecution() {
		refreshFeatureContent();
	}

	@Override
	protected void refreshFeatureContent() {
		// Read before the download starts, so the checks afterwards compare it with what
		// Model.getFacebookFeedContent returns once the download is done.
		final SocialFeedContent oldSocialFeedContent = Model
				.getCachedFacebookFeedContent();
		AsyncTaskV2<Void, Void, Void> asyncTask = new AsyncTaskV2<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Model.downloadFacebookFeedContent();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				onSocialFeedContentDownloaded(oldSocialFeedContent);
			}
		};
		asyncTask.execute();
	}

	protected void onSocialFeedContentDownloaded(
			SocialFeedContent cachedFacebookFeedContent) {
		// The id check and the error check run first because either can flush the cache before the
		// new-items decision.
		checkIfFacebookIdChanged(cachedFacebookFeedContent);
		checkForErrorMessageFlag();
		boolean contentHasNewFeedItems = contentHasNewFeedItems(cachedFacebookFeedContent);
		if (TinyApplication.DEBUG)
			Log.d(TAG, "contentHasNewFeedItems=" + contentHasNewFeedItems);
		// An argument of 3 allows up to three retries after the first attempt, four attempts in
		// all.
		if (contentHasNewFeedItems)
			downloadImagesOfFeed(3);
		else
			super.onFeatureContentDownloaded();
	}

	/**
	 * Returns true when old or new content, or its FeedApp, is missing, or on any exception.
	 * Otherwise it is true only when the old items do not contain every new item, judged by
	 * FeedItem equality. For example, old [a,b] with new [b,c] gives true, and new [a] gives
	 * false.
	 */
	protected boolean contentHasNewFeedItems(
			SocialFeedContent oldSocialFeedContent) {
		boolean contentHasNewFeedItems;
		try {
			if (oldSocialFeedContent == null) {
				contentHasNewFeedItems = true;
			} else {
				FeedApp oldFeedApp = oldSocialFeedContent.getFeedApp();
				if (oldFeedApp == null) {
					contentHasNewFeedItems = true;
				} else {
					List<FeedItem> oldItems = oldFeedApp.getItems();
					SocialFeedContent newSocialFeedContent = Model
							.getFacebookFeedContent();
					if (newSocialFeedContent == null) {
						contentHasNewFeedItems = true;
					} else {
						FeedApp newFeedApp = newSocialFeedContent.getFeedApp();
						if (newFeedApp == null) {
							contentHasNewFeedItems = true;
						} else {
							List<FeedItem> newItems = newFeedApp.getItems();
							contentHasNewFeedItems = !oldItems
									.containsAll(newItems);
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error in contentHasNewFeedItems()", t);
			contentHasNewFeedItems = true;
		}
		return contentHasNewFeedItems;
	}

	/**
	 * Flushes the cache when the current feed's error flag is set. Any failure while reading is
	 * only logged.
	 */
	protected void checkForErrorMessageFlag() {
		try {
			SocialFeedContent currentSocialFeedContent = Model
					.getFacebookFeedContent();
			if (currentSocialFeedContent != null) {
				FeedApp feedApp = currentSocialFeedContent.getFeedApp();
				if (feedApp != null) {
					boolean hasErrorMessage = feedApp.getIsErrorMessage();
					if (hasErrorMessage)
						onFacebookFeedJsonHasErrorMessage();
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error in checkForErrorMessageFlag() ", t);
		}
	}

	protected void onFacebookFeedJsonHasErrorMessage() {
		if (TinyApplication.INFO)
			Log.i(TAG, "error_message is detected in the feed, flushing cache.");
		flushCache();
	}

	/**
	 * Cached id set and current id null means no change. Both set and unequal ignoring case
	 * flushes, so "Abc" against "abc" does not. Both null does nothing. Only the current id set
	 * flushes.
	 */
	protected void checkIfFacebookIdChanged(
			SocialFeedContent cachedFacebookFeedContent) {
		String cachedFacebookId = getCachedFacebookId(cachedFacebookFeedContent);
		String currentFacebookId = getCurrentFacebookId();
		if (TinyApplication.DEBUG)
			Log.d(TAG, "Checking if facebook ID has changed. cachedFeedUrl="
					+ cachedFacebookId + ", currentFeedUrl=" + currentFacebookId);
		if (cachedFacebookId != null && currentFacebookId == null) {
			if (TinyApplication.DEBUG)
				Log.d(TAG, "Only cached feed url is valid, no change.");
		} else if (cachedFacebookId != null && currentFacebookId != null) {
			if (!cachedFacebookId.equalsIgnoreCase(currentFacebookId)) {
				if (TinyApplication.DEBUG)
					Log.d(TAG, "Feed urls are different by equalsIgnoreCase().");
				onFeedUrlChanged();
			}
		} else if (cachedFacebookId == null && currentFacebookId == null) {
			// both invalid -> continue;
		} else {
			// one of them is empty
			if (TinyApplication.DEBUG)
				Log.d(TAG, "Feed urls differ by one of them being blank.");
			onFeedUrlChanged();
		}
	}

	/**
	 * Null when the current content or its FeedApp is missing.
	 */
	private String getCurrentFacebookId() {
		String facebookId;
		SocialFeedContent currentSocialFeedContent = Model
				.getFacebookFeedContent();
		if (currentSocialFeedContent == null) {
			facebookId = null;
		} else {
			FeedApp feedApp = currentSocialFeedContent.getFeedApp();
			if (feedApp == null) {
				facebookId = null;
			} else {
				facebookId = feedApp.getFacebookId();
			}
		}
		return facebookId;
	}

	/**
	 * Null when the given content or its FeedApp is missing.
	 */
	private String getCachedFacebookId(
			SocialFeedContent cachedFacebookFeedContent) {
		String facebookId;
		if (cachedFacebookFeedContent == null) {
			facebookId = null;
		} else {
			FeedApp feedApp = cachedFacebookFeedContent.getFeedApp();
			if (feedApp == null) {
				facebookId = null;
			} else {
				facebookId = feedApp.getFacebookId();
			}
		}
		return facebookId;
	}

	/**
	 * Flushes the cached feed items.
	 */
	protected void onFeedUrlChanged() {
		if (TinyApplication.DEBUG)
			Log.d(TAG, "Change of facebook_id is detected. Flushing FeedItems");
		flushCache();
	}

	/**
	 * An empty used-list means no cached thumbnail is spared. The cache is then overwritten with
	 * null.
	 */
	protected void flushCache() {
		try {
			List<FeedItem> flushEverything = getCachedFeedItems();
			flushUnusedFeedItemsImages(flushEverything, new ArrayList<FeedItem>());
			cacheFeedItems(null);
		} catch (Throwable t) {
			Log.e(TAG, "Error while handling the change of the feed url.", t);
		}
	}

	/**
	 * @param retriesLeft how many more times missing images are fetched again, 10 s apart
	 */
	private void downloadImagesOfFeed(final int retriesLeft) {
		// The URLs are re-read from Model at each attempt, so a retry uses the content current at
		// that time.
		final String[] imageUrls = getImageUrlsOfFeed();
		FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(
				getActivity(), Storage.getSaveImageDir()) {
			@Override
			protected void onPostExecute(Map<String, File> result) {
				super.onPostExecute(result);
				try {
					// Counted against distinct URLs. For example, a logo plus three thumbnails,
					// two of them identical, need 3 result entries.
					String[] webClientUrls = new HashSet<String>(
							Arrays.asList(imageUrls)).toArray(new String[0]);
					if (result.size() < webClientUrls.length) {
						// The feed is shown with the images there are. The missing ones are
						// fetched again in 10000 ms while retries are left and the tab is still
						// there; each try shows the feed again.
						FacebookFeedFeatureFragment.super.onFeatureContentDownloaded();
						// Created inside onPostExecute, so the delayed Runnable runs on that
						// thread's looper.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The count is checked when the Runnable fires. Starting at 3, it
								// goes to 2, 1 and 0, and an attempt started with 0 posts a
								// Runnable that does nothing. isAdded() stops the retries once the
								// fragment is detached.
								if (retriesLeft > 0 && isAdded())
									downloadImagesOfFeed(retriesLeft - 1);
							}
						}, 10000);
					} else {
						FacebookFeedFeatureFragment.super
								.onFeatureContentDownloaded();
					}
				} catch (Throwable t) {
					Log.e(FacebookFeedFeatureFragment.this.TAG, "Error in downloadImagesOfFeed()", t);
				}
			}
		};
		fileDownloadAsyncTask.execute(imageUrls);
	}

	/**
	 * Collects the logo thumbnail first, then the image thumbnails of the leading items. Null or
	 * empty URLs are skipped, and null content or FeedApp gives an empty array.
	 */
	private String[] getImageUrlsOfFeed() {
		final String[] imageUrls;
		List<String> imageUrlsList = new ArrayList<String>();
		SocialFeedContent renderData = Model.getFacebookFeedContent();
		if (renderData == null) {
			imageUrls = new String[0];
		} else {
			FeedApp feedApp = renderData.getFeedApp();
			if (feedApp == null) {
				imageUrls = new String[0];
			} else {
				String logoUrl = feedApp.getLogoThumbnailUrl();
				if (logoUrl != null && logoUrl.length() > 0)
					imageUrlsList.add(logoUrl);
				List<FeedItem> items = feedApp.getItems();
				final int size = items.size();
				// With 35 items and feedItemsToShow at 20, only items 0 to 19 contribute
				// thumbnails.
				for (int i = 0; i < feedItemsToShow && i < size; i++) {
					FeedItem feedItem = items.get(i);
					List<FeedImage> feedImages = feedItem.getImg();
					for (FeedImage feedImage : feedImages) {
						if (feedImage != null) {
							String imageThumbnailUrl = feedImage
									.getThumbnailUrl();
							if (imageThumbnailUrl != null
									&& imageThumbnailUrl.length() > 0)
								imageUrlsList.add(imageThumbnailUrl);
						}
					}
				}
				if (TinyApplication.DEBUG)
					Log.d(TAG, getTabsTag() + " Got " + imageUrlsList.size()
							+ " image URLs.");
				imageUrls = imageUrlsList.toArray(new String[0]);
			}
		}
		return imageUrls;
	}

	@Override
	protected Object preProcessRenderData(Object renderData) {
		if (TinyApplication.DEBUG)
			Log.d(TAG, "ENTERING preProcessRenderData()");
		renderData = super.preProcessRenderData(renderData);

		// Anything that is not SocialFeedContent, or that has no FeedApp, is returned unchanged
		// with only a warning.
		if (!(renderData instanceof SocialFeedContent)) {
			Log.w(TAG, "RenderData is not SocialFeedContent, can't preprocess.");
		} else {
			SocialFeedContent feedContent = (SocialFeedContent) renderData;
			FeedApp feedApp = feedContent.getFeedApp();
			if (feedApp == null) {
				Log.w(TAG, "FeedApp is null, can't preprocess.");
			} else {
				String pageName = getAppFeature().getFeatureData()
						.getPageName();
				feedContent.setPageName(pageName);
				// Sets the page name from the feature data and a fixed name image. The items are
				// then merged, sorted and written back.
				feedContent.setNameImageLocalUrl("name.png");
				List<FeedItem> items = feedApp.getItems();
				List<FeedItem> itemsMerged = mergeFeedItems(items);
				Collections
						.sort(itemsMerged, FeedItem.COMPARATOR_TIMESTAMP_DESC);
				feedApp.setItems(itemsMerged);
				// The merged list is persisted so the next refresh merges against it.
				cacheFeedItems(itemsMerged);
			}
		}
		return renderData;
	}

	private List<FeedItem> getCachedFeedItems() {
		List<FeedItem> cachedFeedItems = ModelUtils.getCachedJsonAsList(
				CACHED_FEED_ITEMS, FeedItem.class);
		// A null cache read becomes an empty mutable list, so callers can add to or iterate it.
		return cachedFeedItems == null ? Lists.<FeedItem> newArrayList() : cachedFeedItems;
	}

	private void cacheFeedItems(List<FeedItem> feedItems) {
		ModelUtils.cacheObjectAsJson(CACHED_FEED_ITEMS, feedItems);
	}

	private List<FeedItem> mergeFeedItems(List<FeedItem> feedItems) {
		List<FeedItem> cachedFeedItems = getCachedFeedItems();
		List<FeedItem> mergedFeedItems = cachedFeedItems;
		try {
			// The HashSet drops duplicates by FeedItem equals and hashCode. addAll reports true
			// when at least one new item was added.
			HashSet<FeedItem> hashSet = new HashSet<FeedItem>(cachedFeedItems);
			boolean anyFeedItemsChanged = hashSet.addAll(feedItems);
			mergedFeedItems = new ArrayList<FeedItem>(hashSet);
			Collections.sort(mergedFeedItems,
					FeedItem.COMPARATOR_TIMESTAMP_DESC);
			if (TinyApplication.DEBUG)
				Log.d(TAG, "After merge: AnyFeedItemsChanged="
						+ anyFeedItemsChanged + ", mergedFeedItems.size= "
						+ mergedFeedItems.size());
			if (TinyApplication.VERBOSE)
				Log.v(TAG, "mergedFeedItems=" + mergedFeedItems);
			List<FeedItem> feedItemsToFlush = Collections.emptyList();
			int mergedFeedItemsSize = mergedFeedItems.size();
			// Example: 15 cached and 10 fresh items with 3 shared give 22 merged. The 2 oldest
			// after sorting are flushed, and the first 20 are kept.
			if (mergedFeedItemsSize > feedItemsToShow) {
				feedItemsToFlush = mergedFeedItems.subList(feedItemsToShow,
						mergedFeedItemsSize);
				mergedFeedItems = mergedFeedItems.subList(0, feedItemsToShow);
				
			}
			// The kept items are passed as the used list, so a thumbnail shared with a kept item
			// is not deleted.
			flushUnusedFeedItemsImages(feedItemsToFlush, mergedFeedItems);
			Log.d(TAG, "mergedFeedItemsSubList.size=" + mergedFeedItems.size());
		} catch (Throwable e) {
			// After an exception, the value returned is whatever was assigned so far, at least the
			// cached items.
			Log.e(TAG, "Failed to merge FeedItems.", e);
		}
		// On an exception, the returned list is whatever was assigned last: the cached list, the
		// full merged list or the capped one.
		return mergedFeedItems;
	}

	private void flushUnusedFeedItemsImages(List<FeedItem> unusedFeedItems, List<FeedItem> usedFeedItems) {
		// A null or empty list skips deletion entirely.
		boolean feedItemsAvailableToFlush = unusedFeedItems != null && !unusedFeedItems.isEmpty(); 
		if (feedItemsAvailableToFlush) {
			if (TinyApplication.DEBUG)
				Log.d(TAG, "Flushing " + unusedFeedItems.size() + " Items.");
			try {
				for (FeedItem feedItem : unusedFeedItems) {
					if (TinyApplication.VERBOSE)
						Log.v(TAG, "Flushing FeedItem " + feedItem);
					List<FeedImage> feedImages = feedItem.getImg();
					for (FeedImage feedImage : feedImages) {
						if (feedImage != null) {
							File localThumbnailFile = feedImage
									.getLocalThumbnailFile();
							FeedItem.References usesImage = FeedItem.References.image(feedImage);
							// A thumbnail is kept when any used item matches the predicate built
							// from its image.
							if (Iterables.any(usedFeedItems, usesImage))
								continue;
							Storage.deleteFileIfExists(localThumbnailFile);
						}
					}
				}
			} catch (Throwable t) {
				Log.e(TAG, "Error while flusing FeedImages: ", t);
			}
			// TODO those should be removed from the caches
		} else {
			if (TinyApplication.DEBUG)
				Log.d(TAG, "No FeedItems to flush.");
		}
	}

	/**
	 * The {{url}} inside the img section is rewritten first. Then the mustache names are mapped to
	 * the model's property names.
	 */
	@Override
	protected String preProcessTemplateRaw(String templateRaw) {
		// Replace mustache variables
		String preProcessedTemplateRaw = replaceUrlVariables(templateRaw)
				.replace("{{logo}}", "{{localLogoThumbnailUrl}}")
				.replace("{{time_published}}", "{{timePublishedFormatted}}")
				.replace("{{#app}}", "{{#feedApp}}")
				.replace("{{/app}}", "{{/feedApp}}")
				.replace("{{^error_message}}", "{{^IsErrorMessage}}")
				.replace("{{/error_message}}", "{{/IsErrorMessage}}");
		preProcessedTemplateRaw = preProcessedTemplateRaw.replace("{{facebook_id}}", "{{facebookId}}");
		preProcessedTemplateRaw = preProcessedTemplateRaw.replace("{{facebook_url_scheme}}",
				"{{facebookUrlScheme}}");
		preProcessedTemplateRaw = preProcessedTemplateRaw.replace("{{feed_url}}", "{{feedUrl}}");
		preProcessedTemplateRaw = preProcessedTemplateRaw.replace("{{screen_name}}", "{{screenName}}");
		preProcessedTemplateRaw = preProcessedTemplateRaw.replace("{{use_cached_content}}",
				"{{useCachedContent}}");
		return preProcessedTemplateRaw;
	}

	/**
	 * The match lies between a preceding "#img" and a following "/img" and must contain {{url}}.
	 * Because "." does not cross line breaks, the whole section has to be on one line. The .* is
	 * greedy, so it stretches to the last "/img" on that line.
	 */
	private static final String PATTERN_URL_OF_IMG = "(?<=#img).*(\\{\\{url\\}\\}).*(?=/img)";

	private String replaceUrlVariables(String templateRaw) {
		try {
			Pattern pattern = Pattern.compile(PATTERN_URL_OF_IMG);
			Matcher matcher = pattern.matcher(templateRaw);
			if (matcher.find()) {
				String group = matcher.group();
				String replace = group.replace("{{url}}",
						"{{localThumbnailUrl}}");
				// Only the first matching section is changed. Every {{url}} inside that section
				// becomes {{localThumbnailUrl}}.
				templateRaw = matcher.replaceFirst(replace);
			} else {
				Log.w(TAG, "Missing {{url}} in FacebookFeed's {{items}}");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Replacing {{url}}s for facebook feed failed:", t);
		}
		return templateRaw;
	}

	@Override
	protected boolean onShouldOverrideUrlLoadingWebViewClient(WebView view,
			String url, WebViewClient webViewClient) {
		boolean urlOverridden;

		// Reads the current feed's URL. Only an exact string match with the loaded URL is tracked
		// as a share and opened externally; every other URL goes to the inherited handler.
		SocialFeedContent renderData = Model.getFacebookFeedContent();
		FeedApp feedApp = renderData.getFeedApp();
		String facebookUrl = feedApp.getUrl();
		String facebookUrlScheme = feedApp.getFacebookUrlScheme();
		String category = TrackingUtils.getCategory();

		if (url.equals(facebookUrl)) {
			TrackingUtils.trackEvent(getActivity(),
					category,
					TrackingUtils.EVENT_ACTION_SHARE,
					TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_FACEBOOK);
			Intent intent = getOpenFacebookIntent(facebookUrlScheme, facebookUrl);
			getActivity().startActivity(intent);
			urlOverridden = true;
		} else {
			urlOverridden = super.onShouldOverrideUrlLoadingWebViewClient(view,
					url, webViewClient);
		}
		return urlOverridden;
	}
	
	/**
	 * Opens the Facebook app via its URL scheme when it is installed,
	 * otherwise the given web URL.
	 */
	public static Intent getOpenFacebookIntent(String facebookUrlScheme,
			String url) {
		Intent facebookIntent;
		Context context = TinyApplication.getInstance()
				.getApplicationContext();
		try {
			// getPackageInfo throws when the package is not installed. The catch then falls back
			// to the web URL.
			context.getPackageManager()
					.getPackageInfo("com.facebook.katana", 0);
			facebookIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(facebookUrlScheme));
		} catch (Throwable t) {
			facebookIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
		}
		return facebookIntent;
	}

	@Override
	protected Object getRenderData() {
		return Model.getFacebookFeedContent();
	}

	@Override
	protected PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
	}

	@Override
	public int getTabsIcon() {
		return (R.drawable.tab_facebook);
	}

	@Override
	public String getTabsTag() {
		return (PRETTY_NAME);
	}

	@Override
	protected String getAppFeatureName() {
		return "facebookFeed";
	}

}
