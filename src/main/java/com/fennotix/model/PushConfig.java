/*
 * Carries the push service settings that Jackson reads from the backend's JSON, skipping unknown
 * keys. Fields are set by reflection, so there are no setters. The public no-argument constructor
 * is what Jackson uses to create the object.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Credentials and channels of the push service. A config without app id or client key is invalid
 * (see Model.pushConfigValid).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushConfig implements Serializable {

	private static final long serialVersionUID = 8123645271790254360L;

	@JsonProperty("app_id")
	private String appId;

	@JsonProperty("client_key")
	private String clientKey;

	@JsonProperty("channels")
	private List<String> channels;

	public PushConfig() {
	}

	public String getAppId() {
		return appId;
	}

	public String getClientKey() {
		return clientKey;
	}

	/**
	 * Never null: no channels gives an empty list.
	 */
	public List<String> getChannels() {
		// The new list is stored, so every later call returns the same list and additions to it
		// are kept.
		if (channels == null) {
			channels = new ArrayList<String>();
		}
		return channels;
	}

	/**
	 * The client key is left out, so logs do not carry it.
	 */
	@Override
	public String toString() {
		return "PushConfig [appId=" + appId + ", channels=" + channels + "]";
	}
}
