package com.fennotix.location;

import android.util.Log;

import com.google.common.base.Throwables;
import com.fennotix.model.CircularRegion;
import com.fennotix.util.Utils;

import java.sql.Date;
import java.sql.Time;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Decides whether the current moment falls within a circular region's date range and within its
 * daily opening hours.
 */
public class OpeningTimesService {
    
    private static final String TAG = OpeningTimesService.class.getName();

	private static final OpeningTimesService INSTANCE = new OpeningTimesService();

    /**
     * The class holds no state, so a new instance behaves the same as the shared one.
     */
    public static OpeningTimesService newInstance() {
        return new OpeningTimesService();
    }

    public static OpeningTimesService getInstance() {
        return INSTANCE;
    }
	
	public boolean isOpenRightNow(CircularRegion circularRegion) {
		boolean isOpenRightNow = true;
	
        // A region without a message is treated as invalid and reported as not open.
        if (circularRegion == null || circularRegion.getMessage() == null) {
            Log.e(TAG, "ArgumentError: CircularRegion is invalid.");
            Utils.persistentGeoLog("ArgumentError: CircularRegion is invalid.");
            isOpenRightNow = false;
        } else {
            Utils.persistentGeoLog("isOpenRightNow() => THE BAIT 4.");

            Date startDate = circularRegion.getStartDate();
            Date endDate = circularRegion.getEndDate();
            Time startTime = circularRegion.getStartTime();
            Time endTime = circularRegion.getEndTime();

            Utils.persistentGeoLog("startDate: " + startDate + ", endDate:" + endDate + ", startTime: " + startTime + ", endTime: " + endTime);
            
            // Any missing bound means the region is reported as not open.
            if (startDate == null || endDate == null || startTime == null || endTime == null) {
                Log.e(TAG, "Region's constraints are invalid: " + circularRegion);
                Utils.persistentGeoLog("Region's constraints are invalid: " + circularRegion.toString());
                isOpenRightNow = false;            	
            } else {            
            
	            TimeZone timeZoneJdk = TimeZone.getDefault();
	            
	            Utils.persistentGeoLog("timeZoneJdk name: " + timeZoneJdk.getDisplayName());
	            Utils.persistentGeoLog("timeZoneJdk ID: " + timeZoneJdk.getID());
	            
	            long currentTimeMillis = System.currentTimeMillis();
	            
	            // The offset is taken at the current instant, so it includes whatever daylight
	            // saving time applies now.
	            int offsetSystemCurrentMillis = timeZoneJdk.getOffset(currentTimeMillis);
	            
	            Utils.persistentGeoLog("offsetSystemCurrentMillis: " + String.valueOf(offsetSystemCurrentMillis));
	
	            // The device's zone, so each conversion below uses the offset in force on its own
	            // date, also for dates in another daylight saving period.
	            DateTimeZone timeZone = DateTimeZone.forTimeZone(timeZoneJdk);
	            Utils.persistentGeoLog("Currently used time zone => " + timeZone);
	            
	            LocalDate localStartDate = new LocalDate(startDate, timeZone);
	            LocalDate localEndDate = new LocalDate(endDate, timeZone);
	            
	            LocalTime localStartTime = new LocalTime(startTime, timeZone);
	            LocalTime localEndTime = new LocalTime(endTime, timeZone);
	
	            // The start date is paired with the start time and the end date with the end time,
	            // so the date range begins and ends at those hours, not at midnight.
	            LocalDateTime localStartDateTime = localStartDate.toLocalDateTime(localStartTime);
	            LocalDateTime localEndDateTime = localEndDate.toLocalDateTime(localEndTime);
	
	            try {	
	                Utils.persistentGeoLog("localStartDate: " + localStartDate + ", localEndDate: " + localEndDate + ", localStartTime:" + localStartTime + ", localEndTime: " + localEndTime);            
	
	                // Time interval defined that spans over the date that the circular region is defined for.
	                Interval openingDateInterval = new Interval(localStartDateTime.toDateTime(), localEndDateTime.toDateTime());
	                Utils.persistentGeoLog("openingDateInterval:" + openingDateInterval);
	
	                // Time interval defined by the opening times during one day.
	                // Note: we dont care of the actual date of the day, we just need a probe
	                // for now that we can compare with now().
	                // We are especially interested in the time here.
	                DateTime todaysOpeningDateTime = LocalDateTime.now().withTime(localStartTime.getHourOfDay(),
	                		localStartTime.getMinuteOfHour(),
	                		localStartTime.getSecondOfMinute(),
	                		localStartTime.getMillisOfSecond()).toDateTime(timeZone);
	                Utils.persistentGeoLog("todaysOpeningDateTime:" + todaysOpeningDateTime);
	
	                DateTime todaysClosingDateTime = LocalDateTime.now().withTime(localEndTime.getHourOfDay(),
	                		localEndTime.getMinuteOfHour(),
	                		localEndTime.getSecondOfMinute(),
	                		localEndTime.getMillisOfSecond()).toDateTime(timeZone);
	                Utils.persistentGeoLog("todaysClosingDateTime:" + todaysClosingDateTime);
	
	                // The new Interval throws when closing precedes opening, as with 22:00 to
	                // 02:00; that exception is caught below and the region counts as closed.
	                Interval openingTimeInterval = new Interval(todaysOpeningDateTime, todaysClosingDateTime);
	                Utils.persistentGeoLog("openingTimeInterval:" + openingTimeInterval + ", rightNow: " + DateTime.now() + ", rightNowTZ: " + DateTime.now(timeZone));
	                
	                // Intervals include their start and exclude their end. For 09:00 to 17:00,
	                // 09:00 counts as open and 17:00 counts as closed.
	                boolean openAtThisInstant = openingTimeInterval.containsNow();
	                boolean openOnThisDay = openingDateInterval.containsNow();
	
	                // For all attributes that are restricted to the given circularRegion
	                // it must be true.
	                isOpenRightNow &= openAtThisInstant & openOnThisDay;
	
	                Utils.persistentGeoLog("isOpenRightNow: " + String.valueOf(isOpenRightNow) +
	                        ", openAtThisInstant:" + String.valueOf(openAtThisInstant) +
	                        ", openOnThisDay: " + String.valueOf(openOnThisDay));
	            } catch (Throwable t) {
	                isOpenRightNow = false;
	                Log.e(TAG, "Fail in isOpenRightNow()", t);
	                Utils.persistentGeoLog("Fail in isOpenRightNow() " + Throwables.getStackTraceAsString(t));
	            }

            }

		} 
        
        return isOpenRightNow;
	}
}
