/*
 * Read-only holder that Jackson fills from the text and url keys; unknown keys are ignored, and a
 * missing key leaves its getter returning null.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The promotion text and link shown on the share page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePromo implements Serializable {

	private static final long serialVersionUID = -4727395066115013472L;

	@JsonProperty("text")
	private String text;

	@JsonProperty("url")
	private String url;

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

}
