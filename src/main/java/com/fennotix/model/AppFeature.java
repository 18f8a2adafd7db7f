/*
 * Models one app feature as deserialized from JSON: its name, display name, template path, index,
 * timestamp, dynamic assets and a FeatureData payload. Besides accessors, it derives values from
 * that payload. updateStampedField recounts the stamps marked as stamped and writes the count
 * back. The getAllRemoteFileUrls methods map each feature item that has a filename to a remote
 * URL, either at an explicit width or at the width ModelUtils supplies. EMPTY is the result of a
 * failed lookup, and the nested Names class holds string constants for feature names.
 */
package com.fennotix.model;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.fennotix.TinyApplication;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents a 'feature' in the app. Examples include: twitterFeed,
 * facebookFeed, and many others.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"allRemoteFileUrls", "allRemoteFileUrlsNoWidth"})
public class AppFeature implements Serializable {

    /**
     * "allRemoteFileUrls" and "allRemoteFileUrlsNoWidth" are ignored by Jackson in both directions,
     * so the computed getters are never written or read as properties.
     */
    private static final long serialVersionUID = -5392471652901153123L;

    // String constants for names compared against getName, used instead of literals.
    public static final class Names {
        public static final String TWITTER = "twitter";
        public static final String TWITTER_FEED = "twitterFeed";
        public static final String FACEBOOK = "facebook";
        public static final String FACEBOOK_FEED = "facebookFeed";
        public static final String CALL = "call";
        public static final String EMAIL = "email";
        public static final String WEBSITE = "website";
        public static final String SHARE = "share";
        public static final String LOYALTY = "loyalty";
        public static final String MAP = "map";
        public static final String INFO = "info";
        public static final String CONTACTS = "contacts";
        public static final String DEALS = "deals";
        public static final String VIDEO = "video";
        public static final String GALLERY = "gallery";
        public static final String PRICE_LIST = "priceList";
        public static final String FORM = "form";
        public static final String LINKEDIN = "linkedin";
    }

    /**
     * If you use the EMPTY object, it means that there was a lookup error. You
     * cannot count on the AppFeature in the 'feature' data structure will
     * populated.
     *
     */
    public static final AppFeature EMPTY = new AppFeature("EMPTY");

    /**
     * Default constructor used for JSON deserialization.
     */
    public AppFeature() {
    }

    // Sets only the name and leaves featureData null, EMPTY included; the URL methods read
    // featureData without a check and need it set first, while updateStampedField simply does
    // nothing.
    public AppFeature(String nameOfFeature) {
        this.name = nameOfFeature;
    }

    @JsonProperty("template_path")
    private String templatePath;

    @JsonProperty("display_name")
    private String displayName;

    @JsonProperty("data")
    private FeatureData featureData;

    // The JSON key "feature" carries the name that App's lookup and AppFeaturePredicate compare
    // against.
    @JsonProperty("feature")
    private String name;

    @JsonProperty("time_last_updated")
    private Timestamp timeLastUpdated;

    // Defaults to 0 when the JSON omits the key; because it is an Integer, an explicit JSON null
    // leaves it null, which toString allows for.
    @JsonProperty("feature_index")
    private Integer featureIndex = 0;

    // Non-null by default like App's copy; each feature has its own DynamicAssets.
    @JsonProperty("dynamic_assets")
    private DynamicAssets dynamicAssets = new DynamicAssets();

    private static final String TAG = AppFeature.class.getName();

    public FeatureData getFeatureData() {
        return featureData;
    }



    // Works the same as getAllRemoteFileUrls, but builds each URL with getRemoteFileUrlNoWidth,
    // still passing the width taken from ModelUtils.
    public String[] getAllRemoteFileUrlsNoWidth() {
        int width = ModelUtils.getDynamicImagesWidth();
        return getAllRemoteFileUrlsNoWidth(width);
    }

    public String[] getAllRemoteFileUrls() {
        int width = ModelUtils.getDynamicImagesWidth();
        return getAllRemoteFileUrls(width);
    }
    
    // Recomputes the stamped count from the stamp list instead of trusting the stored value; for
    // example, stamps [stamped, not, stamped] set it to 2 whatever it was before. A null
    // featureData leaves everything unchanged, and a non-null one needs a non-null stamp list.
    public void updateStampedField() {
    	if(featureData != null) {
    		int stampedOld = featureData.getStamped();
    		List<Stamp> stamps = featureData.getStamps();
    		int stampedNew = 0;
    		for (Stamp stamp: stamps) {
    			if(stamp.isStamped()) {
    				++stampedNew;
    			}
    		}
    		featureData.setStamped(stampedNew);
    		if(TinyApplication.DEBUG) {
    			Log.d(TAG,"Updated stamps from " + stampedOld + " to "+ stampedNew);
    		}
    	}
    }

    // Builds one URL per feature item at the given width and drops every null, which covers items
    // with no filename and any null URL an item returns. For example, three items with one lacking
    // a filename give a two-element array in list order. Needs featureData set.
    public String[] getAllRemoteFileUrls(final int width) {
        Function<FeatureItem, String> featureItemTransformer = new Function<FeatureItem, String>() {

            @Override
            public String apply(FeatureItem featureItem) {
                // Sometimes you will have an individual feature item that does
                // not have a filename.
                String url;
                if (featureItem.getFilename() != null) {
                    url = featureItem.getRemoteFileUrl(width);
                } else {
                    url = null;
                }

                return url;

            }

        };

        List<FeatureItem> featureItems = this.featureData.getFeatureItems();

        // transform and filter are lazy views over the item list, so apply runs only when toArray
        // below walks the filtered view.
        Collection<String> allRemoteFileUrls = Collections2.transform(featureItems,
                featureItemTransformer);

        Collection<String> filtered = Collections2.filter(allRemoteFileUrls, Predicates.notNull());

        // Copies the URLs into a new array, so the returned result does not change if the item
        // list changes later.
        String[] filteredArray = filtered.toArray(new String[0]);
        return filteredArray;
    }

    // Mirrors the method above, with the same filename check and null filtering; only the per-item
    // URL call differs.
    public String[] getAllRemoteFileUrlsNoWidth(final int width) {
        Function<FeatureItem, String> featureItemTransformer = new Function<FeatureItem, String>() {

            @Override
            public String apply(FeatureItem featureItem) {

                // Sometimes you will have an individual feature item that does
                // not have a filename.
                String url;
                if (featureItem.getFilename() != null) {
                    url = featureItem.getRemoteFileUrlNoWidth(width);
                } else {
                    url = null;
                }
                return url;
            }

        };

        List<FeatureItem> featureItems = this.featureData.getFeatureItems();

        Collection<String> allRemoteFileUrls = Collections2.transform(featureItems,
                featureItemTransformer);
        Collection<String> filtered = Collections2.filter(allRemoteFileUrls, Predicates.notNull());

        String[] filteredArray = filtered.toArray(new String[0]);
        return filteredArray;
    }

    // Lists only the non-null fields; dynamicAssets comes last, without a trailing separator.
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AppFeature [");
        if (this.templatePath != null) {
            stringBuilder.append("templatePath=").append(this.templatePath).append(", ");
        }
        if (this.displayName != null) {
            stringBuilder.append("displayName=").append(this.displayName).append(", ");
        }
        if (this.featureData != null) {
            stringBuilder.append("featureData=").append(this.featureData).append(", ");
        }
        if (this.name != null) {
            stringBuilder.append("name=").append(this.name).append(", ");
        }
        if (this.featureIndex != null) {
            stringBuilder.append("featureIndex=").append(this.featureIndex).append(", ");
        }
        if (this.timeLastUpdated != null) {
            stringBuilder.append("timeLastUpdated=").append(this.timeLastUpdated).append(", ");
        }

        if (this.dynamicAssets != null) {
            stringBuilder.append("dynamicAssets=").append(this.dynamicAssets);
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public void setFeatureData(FeatureData featureData) {
        this.featureData = featureData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Timestamp getTimeLastUpdated() {
        return timeLastUpdated;
    }

    public void setTimeLastUpdated(Timestamp timeLastUpdated) {
        this.timeLastUpdated = timeLastUpdated;
    }

    public Integer getFeatureIndex() {
        return featureIndex;
    }

    public void setFeatureIndex(Integer featureIndex) {
        this.featureIndex = featureIndex;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DynamicAssets getDynamicAssets() {
        return dynamicAssets;
    }

    public void setDynamicAssets(DynamicAssets dynamicAssets) {
        this.dynamicAssets = dynamicAssets;
    }
}
