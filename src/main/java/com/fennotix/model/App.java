/*
 * Holds the app's configuration as Jackson maps it from JSON, ignoring unknown keys, with
 * snake_case keys bound to fields through @JsonProperty and the rest bound by their field names.
 * Besides plain accessors it offers a lookup by name over the features set that never returns
 * null, a regions set created on first use, and a toString that skips null fields and prints at
 * most ten elements of each collection.
 */
package com.fennotix.model;

import android.util.Log;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>
 * Contains all the data for the configuration of the App.
 * <p>
 * This app object is populated by a JSON structure. The member names are
 * specific to this structure.
 * <p>
 * Some business logic is contained within this class such as searches.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class App implements Serializable {
	private static final long serialVersionUID = -2476275253622171355L;

	private static final String TAG = App.class.getName();
	

	@JsonProperty("background_position")
	private String backgroundPosition;
	
	/**
	 * No annotation here, so Jackson binds this field under its own name, "background".
	 */
	private String background;
	
	@JsonProperty("features")
	private Set<AppFeature> appFeatures;
	
	@JsonProperty("time_last_updated")
	private Timestamp timeLastUpdated;
	
	@JsonProperty("force_updates")
	private boolean updatesAreForced;
	
	@JsonProperty("content_url")	
	private String contentUrl;
	
	/**
	 * Starts as an empty DynamicAssets, so the getter returns non-null unless JSON or the setter
	 * supplies null.
	 */
	@JsonProperty("dynamic_assets")
	private DynamicAssets dynamicAssets = new DynamicAssets();
	
	@JsonProperty("push_config")
	private PushConfig pushConfig;
	
	@JsonProperty("facebook_app_id")
	private String facebookAppId;
	
	@JsonProperty("share_email_page")
	private ShareEmailPage shareEmailPage;
		
	/**
	 * Unannotated like background, so the JSON key "regions" fills it; it stays null until then or
	 * until getRegions creates it.
	 */
	private Set<Region> regions;

	/**
	 * Returns the feature whose name equals appFeatureName, or AppFeature.EMPTY both for a null or
	 * empty name and for no match, so callers test for EMPTY rather than for null.
	 */
	public AppFeature appFeatureForName(String appFeatureName) {
		AppFeature searchResult;
		if(appFeatureName != null && appFeatureName.length() >= 1) {
			searchResult = findAppFeature(appFeatureName);
		} else {
			Log.e(TAG,"AppFeatureName is blank.");
			searchResult = AppFeature.EMPTY;
		}
		
		return searchResult;
	}
	
	/**
	 * Linear scan in the set's iteration order: the first feature with an equal name wins, so with
	 * duplicate names the one returned depends on that order. Features with a null or empty name
	 * are logged and skipped, and never match.
	 */
	private AppFeature findAppFeature(String appFeatureName) {
		AppFeature appFeature = null;
		for (AppFeature featureForCheck : appFeatures) {
			String name = featureForCheck.getName();
			if(name == null || name.length() < 1) {
				Log.e(TAG,"Name is blank:" + featureForCheck);
			} else {
				if(name.equals(appFeatureName)) {
					appFeature = featureForCheck;
					break;
				}
			}
		}
		
		if(appFeature == null) {
			appFeature = AppFeature.EMPTY;
		}
		return appFeature;
	}


	public String getBackgroundPosition() {
		return backgroundPosition;
	}


	public void setBackgroundPosition(String backgroundPosition) {
		this.backgroundPosition = backgroundPosition;
	}

	public String getBackground() {
		return background;
	}


	public void setBackground(String background) {
		this.background = background;
	}
	

	public Set<AppFeature> getAppFeatures() {
		return appFeatures;
	}


	public void setAppFeatures(Set<AppFeature> appFeatures) {
		this.appFeatures = appFeatures;
	}


	public Timestamp getTimeLastUpdated() {
		return timeLastUpdated;
	}


	public void setTimeLastUpdated(Timestamp timeLastUpdated) {
		this.timeLastUpdated = timeLastUpdated;
	}


	public boolean getUpdatesAreForced() {
		return updatesAreForced;
	}


	public void setUpdatesAreForced(boolean updatesAreForced) {
		this.updatesAreForced = updatesAreForced;
	}

	public String getContentUrl() {
		return contentUrl;
	}


	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public DynamicAssets getDynamicAssets() {
		return dynamicAssets;
	}


	public void setDynamicAssets(DynamicAssets dynamicAssets) {
		this.dynamicAssets = dynamicAssets;
	}


	public PushConfig getPushConfig() {
		return pushConfig;
	}


	public void setPushConfig(PushConfig pushConfig) {
		this.pushConfig = pushConfig;
	}


	public String getFacebookAppId() {
		return facebookAppId;
	}


	public void setFacebookAppId(String facebookAppId) {
		this.facebookAppId = facebookAppId;
	}
	

	/**
	 * Creates an empty insertion-ordered set on the first call and keeps it, so callers never get
	 * null and later calls return the same instance.
	 */
	public Set<Region> getRegions() {		
		if(regions == null) {
			regions = Sets.newLinkedHashSet();
		}
		return regions;
	}


	public void setRegions(Set<Region> regions) {
		this.regions = regions;
	}


	/**
	 * Joins at most maxLen elements inside brackets, separated by ", ", with no marker for what is
	 * cut off; for example twelve features with maxLen 10 print ten entries and the last two are
	 * dropped without notice.
	 */
	private String toString(Collection<?> collection, int maxLen) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i = 0;
		// Both tests sit in the loop condition, so a collection shorter than maxLen ends when
		// hasNext is false and a longer one stops after maxLen elements.
		for (Iterator<?> iterator = collection.iterator(); iterator.hasNext()
				&& i < maxLen; i++) {
			if (i > 0)
				builder.append(", ");
			builder.append(iterator.next());
		}
		builder.append("]");
		return builder.toString();
	}


	public ShareEmailPage getShareEmailPage() {
		return shareEmailPage;
	}


	public void setShareEmailPage(ShareEmailPage shareEmailPage) {
		this.shareEmailPage = shareEmailPage;
	}

	/**
	 * Each nullable field appears only when it is set; updatesAreForced is a primitive and is
	 * always printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("App [");
		if (backgroundPosition != null) {
			builder.append("backgroundPosition=");
			builder.append(backgroundPosition);
			builder.append(", ");
		}
		if (background != null) {
			builder.append("background=");
			builder.append(background);
			builder.append(", ");
		}
		if (contentUrl != null) {
			builder.append("contentUrl=");
			builder.append(contentUrl);
			builder.append(", ");
		}
		if (appFeatures != null) {
			builder.append("appFeatures=");
			builder.append(toString(appFeatures, 10));
			builder.append(", ");
		}
		if (timeLastUpdated != null) {
			builder.append("timeLastUpdated=");
			builder.append(timeLastUpdated);
			builder.append(", ");
		}

		builder.append("updatesAreForced=");
		builder.append(updatesAreForced);
		builder.append(", ");
		if (dynamicAssets != null) {
			builder.append("dynamicAssets=");
			builder.append(dynamicAssets);
			builder.append(", ");
		}
		if (pushConfig != null) {
			builder.append("pushConfig=");
			builder.append(pushConfig);
			builder.append(", ");
		}
		if (facebookAppId != null) {
			builder.append("facebookAppId=");
			builder.append(facebookAppId);
			builder.append(", ");
		}
		if (regions != null) {
			builder.append("regions=");
			builder.append(toString(regions, 10));
		}
		builder.append("]");
		return builder.toString();
	}

	
}
