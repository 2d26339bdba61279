package com.intel.crashtool.crashtoolDb.shared;

import com.intel.crashtool.bean.LogfileInfo;
import com.intel.crashtool.crashtoolDb.bean.util.BeanUtils;
import com.intel.crashtool.crashtoolDb.exception.CrashtoolFileException;
import com.intel.crashtool.util.CtArchiveUtils;
import com.intel.crashtool.util.CtFileUtils;
import com.intel.crashtool.util.CtLogFileUtils;
import com.intel.crashtoolserver.bean.Event;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * FileUtil handles the log files
 */
public class FileUtil {

	private static final Logger logger = Logger.getLogger(FileUtil.class);

	/**
	 * Copy the file in argument to the current default crashtool path
	 * @param clotaFile : the source clota file
	 * @return the result of the copy
	 * @throws IOException
	 * @throws CrashtoolFileException 
	 */
	public static boolean copyClotaFileToCrashTool(File clotaFile) throws IOException, CrashtoolFileException {
		LogfileInfo fileInfo = CtLogFileUtils.getLogfileInfo(clotaFile);
		// LogFileInfo to FileInfo to use the PropertiesHelper to merge full
		// path
		fileInfo.setPath(PropertiesHelper.getInstance().getProperty("file.path"));
		String fullPath = fileInfo.getAbsolutePath();

		// Directories must exist before the copy can create the target file.
		CtLogFileUtils.makeLogfileDirectories(fileInfo);
		File crashtoolFile = new File(fullPath);
		return CtFileUtils.copy(clotaFile, crashtoolFile);
	}

	/**
	 * Get the full path of an {@link Event}.
	 * 
	 * @param event
	 *            {@link Event} we want to get file path.
	 * @return full path of the event log file.
	 * @throws IOException
	 */
	public static String getfullFilePath(Event event) throws IOException {
		String fileName = event.getLogFileName();
		String path = PropertiesHelper.getInstance().getProperty("file.path");
		// TODO check if we need simple date format here or another created for files with ":" inside the name
		String date = MessageHelper.DIRECTORY_DF.format(event.getDate());
		String eventId = event.getEventId();

		// Size is passed as 0 because only the path is built from this object.
		LogfileInfo fileinfo = new LogfileInfo(fileName, path, 0L, date, eventId);

		return fileinfo.getAbsolutePath();
	}

	/**
	 * Add a list of files into the Event report zip file. If the Event has no
	 * report yet, it creates a new zip file.
	 *
	 * @param event
	 *            Event to add the files to.
	 * @param filesToAdd
	 *            files to add
	 * @return true if the report have been updated correctly
	 * @throws IOException
	 * */
	public static boolean addFileToCTZipReport(Event event, File... filesToAdd) throws IOException {
		// get the CT report file or create a new one
		String reportFileName = event.getReportFile();
		// An event with no report name gets one here first, so the zip name below is never empty.
		if (StringUtils.isEmpty(reportFileName)) {
			// if the zip file have not been initialized yet, initialize it
			BeanUtils.initReportFile(event);
			reportFileName = event.getReportFile();
		}

		// CtLogFileUtils.getLogFileName to build absolute report path
		File zipReportFile =
				new File(CtLogFileUtils.getLogFileName(reportFileName, PropertiesHelper.getInstance()));

		// add the files to the zip
		CtArchiveUtils.addFilesToZipFile(zipReportFile, filesToAdd);
		// Always true; any failure reaches the caller as an IOException.
		return true;
	}

}
