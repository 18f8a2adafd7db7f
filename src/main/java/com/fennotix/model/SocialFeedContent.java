/*
 * Wraps the parsed feed found under the JSON key app. pageName and nameImageLocalUrl carry no
 * @JsonProperty; they are set through their setters and travel with the feed to the template.
 * Serializable, so the whole bundle can be stored or passed on as one object.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A downloaded social feed ({"app": FeedApp}) plus what the feed tabs add for their template: the
 * page name and the local URL of the business name image.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SocialFeedContent implements Serializable {

	private static final long serialVersionUID = -1904728236615432079L;

	@JsonProperty("app")
	private FeedApp feedApp;

	/**
	 * Has no JSON annotation; it is given a value through setPageName.
	 */
	private String pageName;

	private String nameImageLocalUrl;

	public FeedApp getFeedApp() {
		return feedApp;
	}

	public void setFeedApp(FeedApp feedApp) {
		this.feedApp = feedApp;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getNameImageLocalUrl() {
		return nameImageLocalUrl;
	}

	public void setNameImageLocalUrl(String nameImageLocalUrl) {
		this.nameImageLocalUrl = nameImageLocalUrl;
	}

	@Override
	public String toString() {
		// Leaves out nameImageLocalUrl; the FeedApp part prints its own items.
		return "SocialFeedContent [feedApp=" + feedApp + ", pageName=" + pageName + "]";
	}
}
