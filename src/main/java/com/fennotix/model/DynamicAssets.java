/*
 * Wraps the asset list under "common"; getCommon creates and stores an empty list on first use, so
 * it never returns null and additions persist, while asList hands out a copy.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The asset files (templates, images) of the app or of a feature, as {"common": [DynamicAsset]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamicAssets implements Serializable {

	private static final long serialVersionUID = -6169283502113875716L;

	@JsonProperty("common")
	private List<DynamicAsset> common;

	/**
	 * Never null; the list is kept, so assets added to it stay on this object.
	 */
	public List<DynamicAsset> getCommon() {
		if (common == null) {
			common = new ArrayList<DynamicAsset>();
		}
		return common;
	}

	/**
	 * All assets as a new list.
	 */
	public List<DynamicAsset> asList() {
		return new ArrayList<DynamicAsset>(getCommon());
	}

	@Override
	public String toString() {
		// Prints the field itself, so it shows null until getCommon has been called on an object
		// read without the list.
		return "DynamicAssets [common=" + common + "]";
	}
}
