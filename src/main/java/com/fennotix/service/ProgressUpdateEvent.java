/*
 * A mutable event holding one percentage; volatile makes a value set on one thread visible to
 * readers on another without locking.
 */
package com.fennotix.service;

/**
 * The download progress of the assets in percent, posted on TinyApplication.EVENT_BUS.
 */
public class ProgressUpdateEvent {

	/** Written by the download worker, read by the subscriber's thread. */
	private volatile int progress;

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	public String toString() {
		return "ProgressUpdateEvent [progress=" + progress + "]";
	}
}
