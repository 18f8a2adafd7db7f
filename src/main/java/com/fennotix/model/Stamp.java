/*
 * Jackson maps index and stamped from JSON and ignores other keys. The setters also let code build
 * stamps or change them, for example marking one as stamped.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One stamp of the loyalty card: its 0-based place on the card and whether it is stamped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stamp implements Serializable {

	private static final long serialVersionUID = 5386213417059846621L;

	/**
	 * A primitive, so a missing key leaves 0, the first place, and a missing stamped key leaves
	 * false.
	 */
	@JsonProperty("index")
	private int index;

	@JsonProperty("stamped")
	private boolean stamped;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isStamped() {
		return stamped;
	}

	public void setStamped(boolean stamped) {
		this.stamped = stamped;
	}

	@Override
	public String toString() {
		return "Stamp [index=" + index + ", stamped=" + stamped + "]";
	}
}
