/*
 * Jackson fills both fields by reflection from the subject and body keys and ignores any others; a
 * field whose key is missing stays null.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Subject and body of the e-mail the app offers for sharing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareEmailPage implements Serializable {

	private static final long serialVersionUID = 2620384961170525876L;

	@JsonProperty("subject")
	private String subject;

	@JsonProperty("body")
	private String body;

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

}
