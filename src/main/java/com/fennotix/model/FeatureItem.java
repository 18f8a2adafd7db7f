/*
 * Holds one list item parsed by Jackson, with derived getters that turn the remote filename or
 * cropped-image URL into remote and local URLs through ModelUtils. Those getters are @JsonIgnore,
 * so they are not written out as properties and only the raw fields round-trip. The static
 * fieldNameMapping lets a template refer to a raw JSON name while the rendered value comes from a
 * derived getter.
 */
package com.fennotix.model;

import android.util.Log;

import com.fennotix.TinyApplication;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One item of a feature's list: a deal, a share link, a video or a gallery image. The file of an
 * item (image, poster) is its remote filename URL; the local copies are named after that URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureItem implements Serializable {

	private static final long serialVersionUID = 7745001582739618012L;

	private static final String TAG = FeatureItem.class.getName();

	/**
	 * Width the deals tab downloads the cropped deal images at (DealsFeatureFragment).
	 */
	private static final int DEAL_IMAGE_WIDTH = 160;

	/**
	 * Raw (JSON) names of the deal template mapped to the names the template renders from. The
	 * deals tab replaces them as plain text, in this order; no key contains another. The cropped
	 * image maps to its downloaded local copy.
	 */
	public static final Map<String, String> fieldNameMapping;

	static {
		// LinkedHashMap keeps insertion order, which is the replacement order; the map is wrapped
		// as unmodifiable before it is published.
		Map<String, String> mapping = new LinkedHashMap<String, String>();
		mapping.put("deal_image_cropped", "dealImageCroppedLocalUrl");
		fieldNameMapping = Collections.unmodifiableMap(mapping);
	}

	@JsonProperty("id")
	private String id;

	/**
	 * Name of the item, e.g. "shareEmail" for the e-mail share link.
	 */
	@JsonProperty("name")
	private String name;

	@JsonProperty("title")
	private String title;

	@JsonProperty("description")
	private String description;

	/**
	 * Link of the item (share link, video link).
	 */
	@JsonProperty("url")
	private String url;

	/**
	 * Icon of the item; the share tab trims it to a bare file name of the base dir.
	 */
	@JsonProperty("img")
	private String img;

	/**
	 * Remote URL of the item's file.
	 */
	@JsonProperty("filename")
	private String filename;

	/**
	 * Remote URL of the deal's cropped image.
	 */
	@JsonProperty("deal_image_cropped")
	private String dealImageCropped;

	@JsonProperty("phone")
	private String phone;

	@JsonProperty("email")
	private String email;

	/**
	 * Remote URL of the file at the given width, or null without a filename.
	 */
	@JsonIgnore
	public String getRemoteFileUrl(int width) {
		// Passes the raw filename, possibly null, straight to ModelUtils.
		return ModelUtils.getRemoteResourceUrl(filename, width);
	}

	/**
	 * Remote URL of the file as it is (no width added), or null without a filename.
	 */
	@JsonIgnore
	public String getRemoteFileUrlNoWidth(int width) {
		return ModelUtils.getRemoteResourceUrlNoWidth(filename, width);
	}

	/**
	 * Path of the local copy at the dynamic images width, or null without a filename.
	 */
	@JsonIgnore
	public String getLocalFilePath() {
		// Checked here so ModelUtils is never called with a null filename.
		return filename == null ? null : ModelUtils.getLocalResourcePath(filename);
	}

	/**
	 * File URL of the local copy at the dynamic images width, or null without a filename.
	 */
	@JsonIgnore
	public String getLocalFileUrl() {
		return filename == null ? null : ModelUtils.getLocalResourceUrl(filename);
	}

	/**
	 * File URL of the local copy downloaded without a width (video files), or null without a
	 * filename.
	 */
	@JsonIgnore
	public String getLocalFileUrlNoWidth() {
		return filename == null ? null : ModelUtils.getLocalResourceUrlNoWidth(filename);
	}

	/**
	 * File URL of the cropped deal image the deals tab downloaded, or null without one.
	 */
	@JsonIgnore
	public String getDealImageCroppedLocalUrl() {
		// Same null guard, but with the fixed deal width instead of the default dynamic images
		// width.
		String localUrl = dealImageCropped == null ? null : ModelUtils.getLocalResourceUrl(dealImageCropped, DEAL_IMAGE_WIDTH);
		// VERBOSE is a constant false, so this line never logs.
		if (TinyApplication.VERBOSE) Log.v(TAG, "getDealImageCroppedLocalUrl()=" + localUrl);
		return localUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Only url and img have setters, so a tab can rewrite them in place after parsing.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getFilename() {
		return filename;
	}

	public String getDealImageCropped() {
		return dealImageCropped;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		// Leaves out description, img, the cropped image, phone and email.
		return "FeatureItem [id=" + id + ", name=" + name + ", title=" + title + ", url=" + url + ", filename=" + filename + "]";
	}
}
