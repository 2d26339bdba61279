/*
 * Date and time pattern strings shared by the program.
 */
package com.intel.crashtool.constant;

public class CtDateConstants {
  
    public static final String PATTERN_TIMESTAMP = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTERN_SIMPLE_DAY = "yyyy-MM-dd";
    public static final String PATTERN_DAY = "yyyy-MM-dd EEE";
    /**
     * Uses underscores and hyphens where the other patterns use spaces and colons, so formatted
     * results contain neither.
     */
    public static final String PATTERN_FOR_EXPORT = "yyyy-MM-dd_HH-mm-ss";
    public static final String PATTERN_DATE_BUILDID = "yyyyMMdd.HHmmss";
    public static final String PATTERN_DURATION_DAY = "dddd HH";
    public static final String PATTERN_TIMESTAMP_JAVA = "DD MMM dd HH:mm:ss SSSZ yyyy";
    /**
     * The quoted T is a literal date-time separator.
     */
    public static final String PATTERN_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss";

}
