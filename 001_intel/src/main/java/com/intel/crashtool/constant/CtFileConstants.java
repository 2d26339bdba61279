/*
 * File extension and screenshot naming constants. Each extension keeps its leading dot, unlike the
 * endings in CtConstants, so it can be appended to a name or tested with endsWith as is.
 */
package com.intel.crashtool.constant;

public abstract class CtFileConstants {

    // file extensions
    public static final String EXT_ZIP = ".zip";
    public static final String EXT_GZ = ".gz";
    public static final String EXT_TAR = ".tar";
    public static final String EXT_BMP = ".bmp";
    public static final String EXT_GIF = ".gif";
    public static final String EXT_JPG = ".jpg";
    public static final String EXT_JPEG = ".jpeg";
    public static final String EXT_PNG = ".png";
    // screenshot prefix
    public static final String SCREENSHOT_PREFIX = "board-screenshot-";
    // screenshot file extension
    public static final String LOGFILE_SCREENSHOT_EXT = ".png";
    
    
}
