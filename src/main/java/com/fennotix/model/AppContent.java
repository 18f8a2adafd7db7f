/*
 * Pairs the backend's App with its AppState for Jackson; unknown JSON properties are ignored, so
 * extra backend fields don't fail parsing. Either member may be null, which isUpdateAvailable in
 * the application checks.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The whole content of the app as the backend sends it: the {@link App} and, attached after the
 * download, its {@link AppState}. Cached as JSON with the same names, so a cached copy reads back
 * the same.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppContent implements Serializable {

	private static final long serialVersionUID = 4390265874925110243L;

	@JsonProperty("app")
	private App app;

	/**
	 * Stays null when the JSON has no app_state.
	 */
	@JsonProperty("app_state")
	private AppState appState;

	public App getApp() {
		return app;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public AppState getAppState() {
		return appState;
	}

	public void setAppState(AppState appState) {
		this.appState = appState;
	}

	@Override
	public String toString() {
		return "AppContent [app=" + app + ", appState=" + appState + "]";
	}
}
