/*
 * Shared constants: process exit codes, an adb version string, the address checked for newer
 * releases and the names of two internal tools.
 */
package com.intel.crashtooluploader;

public interface Constants {
	/**
	 * Success is 0 and each failure has its own code from 1 to 11, so a calling script can tell
	 * failures apart by value alone.
	 */
	public static final int EXIT_CODE_ERR_INVALID_ARGS	= 0x00000001;
	public static final int EXIT_CODE_ERR_NO_DEVICE = 0x00000002;
	public static final int EXIT_CODE_ERR_NOT_ENOUGH_DISK_SPACE	= 0x00000003;
	public static final int EXIT_CODE_ERR_DEPRECATED_VERSION = 0x00000004;
	public static final int EXIT_CODE_ERR_UNKNOWN = 0x00000005;
	public static final int EXIT_CODE_ERR_ADB_INIT_FAILED = 0x00000006;
	public static final int EXIT_CODE_ERR_UNABLE_TO_RETRIEVE_EVENTS = 0x00000007;
	public static final int EXIT_CODE_ERR_CRASHTOOL_CONNECTION_ERROR = 0x00000008;
	public static final int EXIT_CODE_ERR_CRASHTOOL_PUSH_ERROR = 0x00000009;
	public static final int EXIT_CODE_ERR_ADB_PULL_ERROR = 0x0000000A;
	public static final int EXIT_CODE_ERR_CRASHINFO_ERROR = 0x0000000B;
	public static final int EXIT_CODE_SUCCEEDED			= 0x00000000;
	
	public static final String AdbVersion = "1.0.32";
	
	public static final String CHECK_FOR_UPDATE_URL = "https://artifacts.example/artifactory/psi-tools/crashtooluploader/versions.xml";
	
	// internal tools used by the crash tool uploader
	public static final String TOOL_NAME_GETPROP = "crashtoolUploader.getprop";
	public static final String TOOL_NAME_CRASHINFO = "crashtoolUploader.crashinfo";
}
