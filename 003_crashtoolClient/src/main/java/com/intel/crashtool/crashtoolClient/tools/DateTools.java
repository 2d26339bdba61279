package com.intel.crashtool.crashtoolClient.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the dates sent to the crashtool server.
 */
public class DateTools {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * @return the date as "yyyy-MM-dd HH:mm:ss" in the default time zone
     */
    public static String dateToString(Date date) {
        // A new SimpleDateFormat is made on each call because one instance cannot be shared safely
        // between threads.
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }
}
