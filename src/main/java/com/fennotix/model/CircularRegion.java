/*
 * Reads a geo-fenced region from JSON: boxed numbers stay null when absent, and the two dates go
 * through LocalSqlDateDeserializer so a day string means local midnight. The getters hand out the
 * raw values, and hasPeriodMilliseconds tells whether the default period applies.
 */
package com.fennotix.model;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * A geo-fenced offer: a circle (latitude, longitude, radius in metres) with the dates and daily
 * opening times its message may show in, and the least time between two notifications. Equal by
 * identifier, as {@link Region} says.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CircularRegion extends Region {

	@JsonProperty("latitude")
	private Double latitude;

	@JsonProperty("longitude")
	private Double longitude;

	/**
	 * Boxed, so a missing radius reads as null rather than 0; unboxing it unchecked throws a
	 * NullPointerException.
	 */
	@JsonProperty("radius")
	private Integer radius;

	/**
	 * First day, "yyyy-MM-dd" in the device's time zone.
	 */
	@JsonProperty("start_date")
	@JsonDeserialize(using = LocalSqlDateDeserializer.class)
	private Date startDate;

	/**
	 * Last day, "yyyy-MM-dd" in the device's time zone.
	 */
	@JsonProperty("end_date")
	@JsonDeserialize(using = LocalSqlDateDeserializer.class)
	private Date endDate;

	/**
	 * Daily opening time, "HH:mm:ss".
	 */
	@JsonProperty("start_time")
	private Time startTime;

	/**
	 * Daily closing time, "HH:mm:ss".
	 */
	@JsonProperty("end_time")
	private Time endTime;

	/**
	 * Least time between two notifications of this region; without it a default applies.
	 */
	@JsonProperty("period_milliseconds")
	private Long periodMilliseconds;

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Integer getRadius() {
		return radius;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Time getStartTime() {
		return startTime;
	}

	public Time getEndTime() {
		return endTime;
	}

	/**
	 * True only when the JSON carried period_milliseconds.
	 */
	public boolean hasPeriodMilliseconds() {
		return periodMilliseconds != null;
	}

	public Long getPeriodMilliseconds() {
		return periodMilliseconds;
	}

	@Override
	public String toString() {
		return "CircularRegion [identifier=" + identifier + ", latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius
				+ ", startDate=" + startDate + ", endDate=" + endDate + ", startTime=" + startTime + ", endTime=" + endTime
				+ ", periodMilliseconds=" + periodMilliseconds + "]";
	}

	/**
	 * Reads a date written as "yyyy-MM-dd" (as java.sql.Date writes it) as that day in the device's
	 * time zone, or a number as milliseconds. Jackson's own reader takes the text as GMT, which
	 * moves the day west of GMT.
	 */
	public static final class LocalSqlDateDeserializer extends JsonDeserializer<Date> {
		@Override
		public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
			Date date;
			// An integer token is taken as milliseconds since the epoch, e.g. 86400000 as exactly
			// one day after it.
			if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
				date = new Date(jp.getLongValue());
			} else {
				// Text is trimmed first, so surrounding spaces are accepted; blank text gives
				// null.
				String text = jp.getText().trim();
				try {
					// Date.valueOf builds midnight in the default time zone, which keeps the
					// calendar day as written.
					date = text.length() < 1 ? null : Date.valueOf(text);
				} catch (IllegalArgumentException e) {
					// Bad text becomes a Jackson mapping error instead of an
					// IllegalArgumentException, so it surfaces like other parse failures.
					throw ctxt.weirdStringException(Date.class, "expected yyyy-MM-dd");
				}
			}
			return date;
		}
	}
}
