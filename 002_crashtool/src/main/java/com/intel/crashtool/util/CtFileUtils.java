package com.intel.crashtool.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Helper class to copy files
 */
public class CtFileUtils {

    /**
     * Copy a file, creating the parent directories of the destination and overwriting it if it
     * exists.
     * 
     * @return true if the destination file exists after the copy
     * @throws IOException if the source is missing or the copy fails
     */
    public static boolean copy(File source, File destination) throws IOException {
        FileUtils.copyFile(source, destination);
        // FileUtils.copyFile throws on any failure, so false only means the destination is not a
        // regular file after the copy.
        return destination.isFile();
    }
}
