/*
 * Holds the command-line settings of the tool in one shared, lazily created instance that the rest
 * of the program reads and writes through getters and setters. Every field starts with a default,
 * so a setting not given on the command line keeps that value. Besides plain accessors, a few
 * methods derive answers from stored values: whether the log level is debug, whether the calling
 * application name is unset, and whether an event id passes the semicolon-separated filter.
 */
package com.intel.crashtooluploader;

import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;
import com.intel.crashtooluploader.UploadHelper.UploadMode;

import java.util.Arrays;

/**
 * Classes used to store CLI options for later processing
 *
 */
public class Options {

    /**
     * Top-level operation the tool performs; mainAction selects one, PUSH by default.
     */
    public enum MainAction {
        PUSH, GET_EVENTS, GET_EVENT_COUNT, CREATE_OFFLINE_FILES, PUSH_OFFLINE_FILES, FETCH, GET_DEVICE_INFO
    }

    /**
     * Read once when the instance is built, from the JVM's java.io.tmpdir property.
     */
    protected String tempDirectory = Utilities.getDefaultTemporaryDirectory();
    protected String ssn = null;
    protected UploadMode mode = UploadMode.RELY_ON_PD_STATUS;
    protected LogHelper.LOG_LEVEL currentLevel = LogHelper.LOG_LEVEL.INFO;
    protected boolean reportProgressOnStdOut = false;
    protected boolean reportProgressOnStdErr = false;
    /**
     * EMPTY is a placeholder that isCallingApplicationNameEmpty treats the same as null or blank
     * text.
     */
    protected String callingApplicationName = "EMPTY";
    protected String adbPath;
    protected boolean subProgressEnabled;
    protected boolean ignoreAPCoreDump = true;
    /**
     * Size limit in megabytes; the default 1024 is one gigabyte per log file.
     */
    protected int maxFileSizeMBPerLogFile = 1024;
    protected MainAction mainAction = MainAction.PUSH;
    /**
     * Semicolon-separated id list read by isEventToBeSent; null or empty means no filter.
     */
    protected String eventIds;
    protected long eventDataReadyTimeOutSeconds = 120;
    protected String eventLogDirectory = null;
    protected String jsonFilePath = null;
    protected String offlineDirectory = null;
    /**
     * -1 stands for no row id having been given.
     */
    protected int eventRowId = -1;
    protected boolean deleteIstpFiles = false;
    protected boolean crashInfoClean = false;
    protected boolean displayCliHeader = true;

    /**
     * Shared instance, created by the first getInstance call and returned by every later one.
     */
    private static Options currentInstance;

    /**
     * Protected, so code outside the package and its subclasses can only reach the shared object
     * through getInstance.
     */
    protected Options() {
    }

    public static Options getInstance() {
        if (currentInstance == null) {
            currentInstance = new Options();
        }
        return currentInstance;
    }

    public String getTemporaryDirectory() {
        return this.tempDirectory;
    }

    public void setTemporaryDirectory(String absoluteDirectory) {
        this.tempDirectory = absoluteDirectory;
    }

    public String getSSN() {
        return this.ssn;
    }

    public void setSSN(String SSN) {
        this.ssn = SSN;
    }

    public UploadMode getUploadMode() {
        return this.mode;
    }

    public void setUploadMode(UploadMode mode) {
        this.mode = mode;
    }

    public LOG_LEVEL getCurrentLogLevel() {
        return this.currentLevel;
    }

    /**
     * True only when the level is exactly DEBUG.
     */
    public boolean getDebug() {
        return this.currentLevel == LOG_LEVEL.DEBUG;
    }

    public void setCurrentLogLevel(LOG_LEVEL level) {
        this.currentLevel = level;
    }

    public boolean getReportProgressOnStdOut() {
        return reportProgressOnStdOut;
    }

    public void setReportProgressOnStdOut(boolean value) {
        this.reportProgressOnStdOut = value;
    }

    public boolean getReportProgressOnStdErr() {
        return reportProgressOnStdErr;
    }

    public void setReportProgressOnStdErr(boolean value) {
        this.reportProgressOnStdErr = value;
    }

    public boolean isCallingApplicationNameEmpty() {
        // Returns true for null, whitespace-only text or the EMPTY default, so a name never set or
        // set to "  " both count as unset.
        return (callingApplicationName == null) || (callingApplicationName.trim().isEmpty()) || (callingApplicationName.equals("EMPTY"));
    }

    public String getCallingApplicationName() {
        return callingApplicationName;
    }

    public void setCallingApplicationName(String value) {
        // Only use the first 5 characters
        if ((value != null) && value.trim().length() > 5) {
            // The length test uses the trimmed value but the cut is taken from the raw one, so "
            // abcdefg" becomes "  abc" and, after the trim below, "abc".
            value = value.substring(0, 5);
        }
        callingApplicationName = value.trim();
    }

    public void setAdbPath(String value) {
        adbPath = value;
    }

    public String getAdbPath() {
        return adbPath;
    }

    public void setSubProgressEnabled(boolean value) {
        subProgressEnabled = value;
    }

    public boolean getSubProgressEnabled() {
        return subProgressEnabled;
    }

    public void setIgnoreAPCoreDump(boolean value) {
        ignoreAPCoreDump = value;
    }

    public boolean getIgnoreAPCoreDump() {
        return ignoreAPCoreDump;
    }

    public void setMaxFileSizeMBPerLogFile(int value) {
        maxFileSizeMBPerLogFile = value;
    }

    public int getMaxFileSizeMBPerLogFile() {
        return maxFileSizeMBPerLogFile;
    }

    public void setMainAction(MainAction value) {
        mainAction = value;
    }

    public MainAction getMainAction() {
        return mainAction;
    }

    public String getEventIds() {
        return this.eventIds;
    }

    public void setEventIds(String eventIds) {
        this.eventIds = eventIds;
    }

    /**
     * No event filter (null or empty) means every event is sent. Otherwise the id must be one of
     * the ids of the list, separated by semicolons.
     */
    public boolean isEventToBeSent(String eventId) {
        if (this.eventIds == null || this.eventIds.isEmpty()) {
            return true;
        } else {
            // Ids must match exactly: with filter "12;34", "34" is sent but "3" is not, and with
            // filter "12; 34" the space is kept, so "34" does not match.
            return Arrays.asList(this.eventIds.split(";")).contains(eventId);
        }
    }

    public long getEventDataReadyTimeOutSeconds() {
        return this.eventDataReadyTimeOutSeconds;
    }

    public void setEventDataReadyTimeOutSeconds(long eventDataReadyTimeOutSeconds) {
        this.eventDataReadyTimeOutSeconds = eventDataReadyTimeOutSeconds;
    }

    public void setEventLogDirectory(String logDirectory) {
        this.eventLogDirectory = logDirectory;
    }

    public String getEventLogDirectory() {
        return this.eventLogDirectory;
    }

    public void setJSONFilepath(String value) {
        jsonFilePath = value;
    }

    public String getJSONFilepath() {
        return jsonFilePath;
    }

    public void setOfflineDirectory(String value) {
        offlineDirectory = value;
    }

    public String getOfflineDirectory() {
        return offlineDirectory;
    }

    public void setEventRowId(int value) {
        eventRowId = value;
    }

    public int getEventRowId() {
        return eventRowId;
    }

    public boolean isDeleteIstpFiles() {
        return deleteIstpFiles;
    }

    public void setDeleteIstpFiles(boolean deleteIstpFiles) {
        this.deleteIstpFiles = deleteIstpFiles;
    }

    public boolean isCrashInfoClean() {
        return crashInfoClean;
    }

    public void setCrashInfoClean(boolean crashInfoClean) {
        this.crashInfoClean = crashInfoClean;
    }

    public boolean isDisplayCliHeader() {
        return displayCliHeader;
    }

    public void setDisplayCliHeader(boolean displayCliHeader) {
        this.displayCliHeader = displayCliHeader;
    }
}
