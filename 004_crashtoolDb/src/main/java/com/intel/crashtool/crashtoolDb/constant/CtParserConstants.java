/*
 * Shared string and number constants for command-line option names, file extensions, log and crash
 * file name filters, and the markers and regular expressions used to pull fields out of event
 * reports. The interface has no behavior, so any class can implement or reference it to read them.
 */
package com.intel.crashtool.crashtoolDb.constant;

/**
 * Constants for the command line and properties.
 * 
 */
public interface CtParserConstants {

	// -----------------------------
	// Generic command line constants
	// -----------------------------
	public static final String COMMAND_LINE_BATCH_ARG						= "b";
	/**
	 * Long spelling paired with the one-letter value just above.
	 */
	public static final String COMMAND_LINE_BATCH_LONG_ARG					= "batch";

	public static final String COMMAND_LINE_HELP_ARG						= "h";
	/**
	 * Long spelling paired with the one-letter value just above.
	 */
	public static final String COMMAND_LINE_HELP_LONG_ARG					= "help";

	// Crashtool analyzer command line
	public static final String COMMAND_LINE_OPTIONAL_ARG					= "o";
	/**
	 * Long spelling paired with the one-letter value just above.
	 */
	public static final String COMMAND_LINE_OPTIONAL_LONG_ARG				= "optional";
	public static final String COMMAND_LINE_OPTIONAL_FORCE					= "force";

	// -----------------------------
	// File extension constants
	// -----------------------------
	public static final String EXT_TXT										= ".txt";
	public static final String EXT_GZ		 								= ".gz";
	/**
	 * Unlike the other extensions this one has no leading dot, so a suffix test with it also
	 * matches a name such as 'xtar.gz'.
	 */
	public static final String EXT_TAR_GZ	 								= "tar.gz";
	public static final String EXT_AXF		 								= ".axf";
	/**
	 * This value also ends with '.zip', so a suffix test must try it before EXT_ZIP to tell the
	 * two apart.
	 */
	public static final String EXT_AXF_ZIP	 								= ".axf.zip";
	public static final String EXT_ZIP		 								= ".zip";
	/**
	 * A suffix rather than a plain extension: 'abc_report.zip' ends with it while 'report.zip'
	 * does not, because the underscore is part of the value.
	 */
	public static final String EXT_CT_REPORT_ZIP	 						= "_report.zip";
	public static final String EXT_CD		 								= ".cd";
	public static final String EXT_FCD										= ".fcd";
	public static final String EXT_ISTP		 								= ".istp";
	/**
	 * A bare word without a dot, unlike the extensions above.
	 */
	public static final String EXT_INVALID	 								= "invalid";

	// -----------------------------
	// Crashtool constants
	// -----------------------------
	/**
	 * The unix main path for CrashTool.
	 */
	public static final String CRASHTOOL_UNIX_MAIN_PATH							= "/crashtool";

	// -----------------------------
	// Crashinspector options constants
	// -----------------------------
	/**
	 * Crashinspector option to generate a core dump *.cd
	 */
	public static final String CRASHINSPECTOR_OPTION_FMT_CD					= "cd";
	/**
	 * Crashinspector option to generate a core dump *.cd and a new combined file *.fcd
	 */
	public static final String CRASHINSPECTOR_OPTION_FMT_FCD				= "combined";

	// -----------------------------
	// APLOG constants
	// -----------------------------
	/**
	 * Log file start filter
	 */
	public static final String APLOG_FILE_START								= "aplog_";
	/**
	 * Log file name filter
	 */
	public static final String APLOG_NAME_PATTER							= "aplog(\\.1)?_.*";

	// The name alone, not regexp compatible
	public static final String APLOG_NAME									= "aplog";

	// -----------------------------
	// BPLOG constants
	// -----------------------------
	/**
	 * Log file start filter
	 */
	public static final String BPLOG_FILE_START								= "bplog";

	/**
	 * Parse status codes 0 to 4; each value is distinct, so a stored number maps back to exactly
	 * one state.
	 */
	public static final int BPLOG_NOT_PARSED = 0;
	public static final int BPLOG_PARSED_OK = 1;
	public static final int BPLOG_PARSED_KO = 2;
	public static final int BPLOG_PARSED_EMPTY = 3;
	public static final int BPLOG_PARSED_ERROR = 4;

	// -----------------------------
	// CRASHFILE constants
	// -----------------------------
	public static final String CRASHFILE_NAME								= "crashfile";
	/**
	 * The key prefixes below already end with this separator, so 'ID=' matches a line such as
	 * 'ID=1234' by prefix and the value is what follows.
	 */
	public static final String CRASHFILE_PROPERTY_SEP						= "=";
	public static final String ID											= "ID=";
	public static final String DATA_0										= "DATA0=";
	public static final String DATA_1										= "DATA1=";
	public static final String DATA_2										= "DATA2=";
	public static final String TYPE											= "TYPE=";

	// -----------------------------
	// TOMBSTONE constants
	// -----------------------------
	public static final String TOMBSTONE_FILE_NAME_START					= "tombstone_";
	/**
	 * Ends with the colon, so the value to read is the text after it on the same line.
	 */
	public static final String TOMBSTONE_PID								= "pid:";
	/**
	 * Non-greedy regex capturing everything between the first '>>>' and the next '<<<'; the (.|\n)
	 * alternative lets it span lines, since '.' alone stops at a line end. Example: '>>> com.app
	 * <<<' gives group 1 ' com.app '.
	 */
	public static final String TOMBSTONE_DATA_0_PATTERN						= ">>>((.|\n)*?)<<<";
	/**
	 * Group 1 is the text after 'signal N (' up to the next parenthesis, e.g. 'signal 11
	 * (SIGSEGV), code 1' gives 'SIGSEGV'.
	 */
	public static final String TOMBSTONE_DATA_1_PATTERN						= "signal \\d+ \\(([^\\(\\)]*)";

	// -----------------------------
	// ANR constants
	// -----------------------------
	public static final String ANR_APLOG_NAME_PATTERN						= "aplog(\\.1)?_ANR_.*";
	/**
	 * Substrings looked for anywhere in the file name, not full patterns.
	 */
	public static final String ANR_FILE_NAME_CONTAINS						= "anr@";
	/**
	 * Has no dot, so it matches any name that contains these three letters, not only a '.txt'
	 * ending.
	 */
	public static final String ANR_FILE_NAME_EXTENSION_CONTAINS				= "txt";
	public static final String ANR_PROPERTY_SEP								= ":";

	/**
	 * Header keys include the trailing colon, so each matches a line prefix such as 'Process:
	 * com.app' and the value is the rest of the line.
	 */
	public static final String ANR_PROCESS									= "Process:";
	public static final String ANR_SUBJECT									= "Subject:";
	public static final String ANR_ACTIVITY									= "Activity:";

	// -----------------------------
	// JAVACRASH constants
	// -----------------------------
	public static final String JAVACRASH_PROPERTY_SEP						= ":";
	/**
	 * Same key as the ANR one, kept apart so either report type can change on its own.
	 */
	public static final String JAVACRASH_PROCESS							= "Process:";
	/**
	 * Matched as a plain prefix, so 'javax' and 'java.lang' both start with it.
	 */
	public static final String JAVACRASH_EXCEPTION_START					= "java";

	// -----------------------------
	// MPANIC constants
	// -----------------------------
	public static final String EVENT_TYPE_MPANIC							= "MPANIC";
	public static final String MPANIC_INCOMPLETE_DATA0						= "INCOMPLETE";
	/**
	 * Entry name ending in the 'tar.gz' text of EXT_TAR_GZ.
	 */
	public static final String MPANIC_INCOMPLETE_ENTRY						= "cd_incomplete.tar.gz";
	public static final String MPANIC_DATA0_TO_BLACKLIST					= "cat_system:uta_cat_cntrl_statuscmds.c";
	public static final String MPANIC_INCOMPLETE_MODEM_CORE_DUMP			= "INCOMPLETE_MODEM_CORE_DUMP";
	public static final String MPANIC_CORE_DUMP_RETRIEVE_ERROR				= "CORE_DUMP_RETRIEVE_ERROR";

	// -----------------------------
	// APIMR constants
	// -----------------------------
	public static final String APIMR_APLOG_NAME_PATTERN						= "aplog(\\.1)?_APIMR_.*";
	/**
	 * Matches a whole log line: the leading '.*' skips its prefix, '\*{5}' stands for five literal
	 * asterisks, group 1 is the text between ' E ' and ' : ', group 2 the value in brackets before
	 * 'ms' and group 3 the text in brackets after 'TX'. Example: '... E RIL :
	 * CChannel::GetResponse() - ***** Command timed out chnl=[1]! timeout=[5000]ms No response to
	 * TX [AT+CFUN?] *****' gives 'RIL', '5000' and 'AT+CFUN?'; chnl must be exactly 1.
	 */
	public static final String APIMR_TIMEOUT_PATTERN						= ".* E (.*) : CChannel::GetResponse\\(\\) \\- \\*{5} Command timed out chnl=\\[1\\]\\! timeout=\\[(.*)\\]ms No response to TX \\[(.*)\\] \\*{5}";
	public static final String APIMR_PATTERN_RECOVER_PROCEDURE_DATA2		= "AT_MANAGER";
	public static final String APIMR_PATTERN_RESET_CANNOT_OPEN_PORT			= "CANNOT OPEN PORT";
	/**
	 * A literal string, not a regex like APIMR_TIMEOUT_PATTERN above.
	 */
	public static final String APIMR_DATA3_TO_BLACKLIST						= "MMGR-test";

	// -----------------------------
	// FABRICERR constants
	// -----------------------------
	// Event name
	public static final String FABRICERR_REPORT_NAME						= "hw_wdt_decoded_debug_data";
	public static final String FABRICERR_REPORT_TO_PARSE_EVENT_DATA0_		= "DW0:0x0000f505";

	// -----------------------------
	// AWARE constants
	// -----------------------------
	public static final String AWARE_DATA									= "aware_data";
	/**
	 * AWARE_DATA plus '.zip'; the two must change together.
	 */
	public static final String AWARE_DATA_ZIP								= "aware_data.zip";
	public static final String AWARE_TRIGGER								= "aware_trigger";

	/**
	 * Constant for event RECOVERY ERROR
	 */
	public static final String RECOVERY_ERROR_EVENT 						= "RECOVERY_ERROR";
	/**
	 * Constant for event FACTORY_ERROR
	 */
	public static final String FACTORY_ERROR_EVENT 							= "FACTORY_ERROR";


	// -----------------------------
	// Logs files constants
	// -----------------------------
	public static final int FETCH_TRACMOR_SIZE = 100;

	// -----------------------------
    // Config constant for user analyzer
	// -----------------------------
	public static final long USER_ANALYZER_WWID = -2; // wwid to use to update the user main config of the user analyzer service.
}
