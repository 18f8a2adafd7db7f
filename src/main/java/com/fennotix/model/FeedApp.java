/*
 * Holds one social feed page as Jackson reads it from the backend's JSON, with unknown keys
 * ignored so extra fields don't break parsing. Fields are filled by reflection through their
 * @JsonProperty names, which is why most have getters and no setters. The derived logo getters
 * carry @JsonIgnore so Jackson does not treat them as properties when the object is serialized.
 * getItems swaps a missing list for an empty one, so callers and templates can iterate without a
 * null check.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The page of a social feed (Facebook or Twitter): its items, its own URLs and logo, and the flag
 * the backend sets when it could not fetch the feed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedApp implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable between builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 3650918813220947351L;

	@JsonProperty("items")
	private List<FeedItem> items;

	/**
	 * True when the backend failed to fetch the feed; the feed tabs then flush their cache.
	 */
	@JsonProperty("error_message")
	private boolean errorMessage;

	@JsonProperty("facebook_id")
	private String facebookId;

	@JsonProperty("twitter_user_id")
	private Long twitterUserId;

	/**
	 * Remote URL of the page's logo.
	 */
	@JsonProperty("logo")
	private String logo;

	/**
	 * The feed's own page on the web.
	 */
	@JsonProperty("url")
	private String url;

	/**
	 * URL opening the page in the Facebook app, e.g. fb://page/123.
	 */
	@JsonProperty("facebook_url_scheme")
	private String facebookUrlScheme;

	@JsonProperty("feed_url")
	private String feedUrl;

	@JsonProperty("screen_name")
	private String screenName;

	@JsonProperty("use_cached_content")
	private boolean useCachedContent;

	/**
	 * Never null: no items gives an empty list.
	 */
	public List<FeedItem> getItems() {
		// The empty list is stored in the field, so later calls return the same list and anything
		// added through it is kept.
		if (items == null) {
			items = new ArrayList<FeedItem>();
		}
		return items;
	}

	public void setItems(List<FeedItem> items) {
		this.items = items;
	}

	/**
	 * Read by the templates as IsErrorMessage.
	 */
	@JsonIgnore
	public boolean getIsErrorMessage() {
		return errorMessage;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public Long getTwitterUserId() {
		return twitterUserId;
	}

	/**
	 * Remote URL of the logo at the dynamic images width, the one the feed tabs download; null
	 * without a logo.
	 */
	@JsonIgnore
	public String getLogoThumbnailUrl() {
		return ModelUtils.getRemoteResourceUrl(logo);
	}

	/**
	 * File URL of the downloaded logo (see {@link #getLogoThumbnailUrl()}); null without a logo.
	 */
	@JsonIgnore
	public String getLocalLogoThumbnailUrl() {
		// The null check happens here, so a page without a logo gives null whatever ModelUtils
		// would do with a null name.
		return logo == null ? null : ModelUtils.getLocalResourceUrl(logo);
	}

	public String getUrl() {
		return url;
	}

	public String getFacebookUrlScheme() {
		return facebookUrlScheme;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public String getScreenName() {
		return screenName;
	}

	public boolean getUseCachedContent() {
		return useCachedContent;
	}

	@Override
	public String toString() {
		// Prints the items through their own toString, which can be long for a big feed, and
		// leaves out the logo, the URL scheme, the feed URL and the screen name.
		return "FeedApp [items=" + items + ", errorMessage=" + errorMessage + ", facebookId=" + facebookId + ", twitterUserId="
				+ twitterUserId + ", url=" + url + "]";
	}
}
