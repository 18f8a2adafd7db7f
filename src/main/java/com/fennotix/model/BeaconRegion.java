/*
 * Reads a beacon's uuid, major and minor from JSON into private fields; the boxed Integers stay
 * null when the JSON omits them.
 */
package com.fennotix.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A region around a Bluetooth beacon, known by its UUID, major and minor numbers. Read from the
 * content; the app monitors circular regions only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BeaconRegion extends Region {

	@JsonProperty("uuid")
	private String uuid;

	@JsonProperty("major")
	private Integer major;

	@JsonProperty("minor")
	private Integer minor;
}
