/*
 * Holds the backend's flags and latest-APK data for this app; reading goes through
 * AppStateDeserializer, while the @JsonProperty names shape what Jackson writes. The application
 * compares version against the build's own to offer an update.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * State of the app on the backend: blocked or cancelled, and the latest APK (version, install URL,
 * size in bytes). Read through {@link AppStateDeserializer}, written with the same JSON names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = AppStateDeserializer.class)
public class AppState implements Serializable {

	private static final long serialVersionUID = -3017623185536216394L;

	@JsonProperty("id")
	private String id;

	/**
	 * Primitive, so false unless set.
	 */
	@JsonProperty("blocked")
	private boolean blocked;

	@JsonProperty("cancelled")
	private boolean cancelled;

	@JsonProperty("install_url")
	private String installUrl;

	@JsonProperty("version")
	private String version;

	/**
	 * The least number of bytes a downloaded APK must have.
	 */
	@JsonProperty("apk_size")
	private int apkSize;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean getCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getApkSize() {
		return apkSize;
	}

	public void setApkSize(int apkSize) {
		this.apkSize = apkSize;
	}

	@Override
	public String toString() {
		return "AppState [id=" + id + ", blocked=" + blocked + ", cancelled=" + cancelled + ", installUrl=" + installUrl
				+ ", version=" + version + ", apkSize=" + apkSize + "]";
	}
}
