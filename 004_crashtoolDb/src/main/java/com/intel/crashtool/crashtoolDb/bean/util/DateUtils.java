package com.intel.crashtool.crashtoolDb.bean.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date strings of events and properties.
 */
public class DateUtils {

    /** Formats of the event dates written by the devices, tried in this order */
    private static final String[] EVENT_DATE_PATTERNS = {"yyyy-MM-dd/HH:mm:ss", "MMM d, yyyy HH:mm:ss a",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};

    /** Formats of the dates in the properties, tried in this order */
    private static final String[] PROPERTY_DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * Parse the date string of an event.
     * 
     * @throws ParseException if no event date format matches the whole string
     */
    public static Date stringToDate(String s) throws ParseException {
        return parse(s, EVENT_DATE_PATTERNS);
    }

    /**
     * Parse a date property, with or without its time.
     * 
     * @throws ParseException if the string is null or does not match
     */
    public static Date parseDate(String s) throws ParseException {
        return parse(s, PROPERTY_DATE_PATTERNS);
    }

    private static Date parse(String s, String[] patterns) throws ParseException {
        if (s != null) {
            // The first pattern that consumes the whole string wins, so the order of the patterns
            // matters.
            for (String pattern : patterns) {
                ParsePosition position = new ParsePosition(0);
                // Locale.US makes "MMM" and "a" read English month names and AM/PM.
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(s, position);
                // The whole string must be consumed. "2012-04-04T13:38:11" stops at index 10 under
                // "yyyy-MM-dd HH:mm:ss" and is read by the 'T' pattern.
                if (date != null && position.getIndex() == s.length()) {
                    return date;
                }
            }
        }
        // null, empty and unmatched strings all end here.
        throw new ParseException("Unparseable date: " + s, 0);
    }
}
