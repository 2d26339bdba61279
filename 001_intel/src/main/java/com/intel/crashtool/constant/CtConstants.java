/*
 * Shared path, pattern, file-ending and period-name constants.
 */
package com.intel.crashtool.constant;

import java.util.regex.Pattern;

public abstract class CtConstants {

    public static final String WEB_PATH = "http://webapp.example/crashtoolStrutsWEB";
    /**
     * Splits a Unix path after an optional /mnt prefix: "/mnt/share/dir/f" and "/share/dir/f" both
     * give group 1 "share" and group 2 "dir/f".
     */
    public static final Pattern FILER_SYSTEM_UNIX_NAME_PATTERN = Pattern.compile("(?:/mnt)?/([^/]+)/(.*)");
    public static final String FILE_SYSTEM_TMP_UPLOAD_PATH = "/tmp/upload/";
    public static final String SHARE_MOUNT_DIRECTORY = "/mnt";
    public static final String LOGFILE_NAME_ENDING_TAR_GZ= "tar.gz";
    public static final String LOGFILE_NAME_ENDING_GZ = "gz";
    public static String PERIOD_DAY = "oneDay";
    public static String PERIOD_WEEK = "oneWeek";
    public static String PERIOD_MONTH = "oneMonth";
    public static String PERIOD_QUARTER = "oneQuarter";
    public static String PERIOD_SEMESTER = "oneSemester";
    public static String PERIOD_ALL = "all";
    public static final String CRASHFILE = "crashfile";
    public static final String UNNOWN_VARIANT = "Unknown";
    /**
     * Matches two backslashes, a host, a backslash, a share, a backslash and the rest:
     * \\srv\data\a\b gives the groups "srv", "data" and "a\b".
     */
    public static final String WINDOWS_SHARE_PATH_REGEXP = "\\\\\\\\([^\\\\]*)\\\\([^\\\\]*)\\\\(.*)";
    
}
