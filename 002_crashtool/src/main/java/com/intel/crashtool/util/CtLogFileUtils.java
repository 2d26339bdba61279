package com.intel.crashtool.util;

import com.intel.crashtool.bean.LogfileInfo;
import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper class for the event log files, kept as {@code <path>/<date>/<eventId>/<name>} (see
 * {@link LogfileInfo}).
 */
public class CtLogFileUtils {

    private static final Logger logger = Logger.getLogger(CtLogFileUtils.class);

    /** Property holding the root folder of the log files */
    private static final String FILE_PATH_PROPERTY = "file.path";

    /**
     * Convert the separators of a path stored by another system (Windows or Unix) to the ones of
     * the current system.
     */
    public static String convertToCurrentSystemPath(String path) {
        // Example: "root\\day\\ev1\\log.zip" becomes "root/day/ev1/log.zip" on Unix. A null path
        // stays null.
        return FilenameUtils.separatorsToSystem(path);
    }

    /**
     * @return the log file at the given stored path, converted to the current system, or null if
     *         the path is blank
     */
    public static File getLogFile(String logFileName) {
        // Null and whitespace-only names count as blank, so no File is built for them.
        if (StringUtils.isBlank(logFileName)) {
            return null;
        }
        return new File(convertToCurrentSystemPath(logFileName));
    }

    /**
     * @return the stored log file path converted to the current system; a relative path is resolved
     *         against the "file.path" property
     */
    public static String getLogFileName(String logFileName, ApplicationPropertiesHelper properties) {
        File logFile = getLogFile(logFileName);
        // An absolute stored path is used as it is. Only a relative path depends on the configured
        // root.
        if (logFile == null || logFile.isAbsolute()) {
            return logFile == null ? null : logFile.getPath();
        }
        // Example: with file.path "/data" and the stored "day/ev1/a.zip", the result is
        // "/data/day/ev1/a.zip". If the property is null, the relative path is returned alone.
        return new File(properties.getProperty(FILE_PATH_PROPERTY), logFile.getPath()).getPath();
    }

    /**
     * Read the location of a file kept as {@code <path>/<date>/<eventId>/<name>}.
     */
    public static LogfileInfo getLogfileInfo(File logFile) {
        // Made absolute so that a bare file name still has parent directories. The file needs two
        // directories above it, or dateDirectory is null below.
        File eventDirectory = logFile.getAbsoluteFile().getParentFile();
        File dateDirectory = eventDirectory.getParentFile();
        // length() is 0 for a file that does not exist yet, so the info can describe a file before
        // it is written.
        return new LogfileInfo(logFile.getName(), dateDirectory.getParent(), logFile.length(), dateDirectory.getName(),
                eventDirectory.getName());
    }

    /**
     * Create the date and event directories of a log file.
     * 
     * @throws IOException if a directory cannot be created
     */
    public static void makeLogfileDirectories(LogfileInfo logfileInfo) throws IOException {
        // Only the parent directories are created; the file itself is left to the caller.
        // Directories that already exist are not an error.
        FileUtils.forceMkdirParent(new File(logfileInfo.getAbsolutePath()));
    }

    /**
     * Delete a log file, then its event and date directories when they are left empty.
     */
    public static void deleteLogfileAndParentsDirectory(File logFile) {
        // A missing file still gets its directories cleaned up. A failed delete returns early, so
        // the directories holding the file are kept.
        if (logFile.exists() && !logFile.delete()) {
            logger.warn("Could not delete " + logFile.getAbsolutePath());
            return;
        }
        File directory = logFile.getAbsoluteFile().getParentFile();
        // File.delete fails on a non-empty directory, which ends the walk. At most the event and
        // date directories go, never the root above them.
        for (int level = 0; level < 2 && directory != null && directory.delete(); level++) {
            logger.debug(directory.getAbsolutePath() + " deleted");
            directory = directory.getParentFile();
        }
    }
}
