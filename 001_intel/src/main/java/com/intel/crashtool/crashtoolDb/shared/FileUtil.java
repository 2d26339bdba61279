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
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for file management.
 */
public class FileUtil {

	private static final Logger logger = Logger.getLogger(FileUtil.class);

	/**
	 * Copy a file to destination and create parents directory if necessary.
	 * 
	 * @param file
	 *            File to copy
	 * @param destFile
	 *            Destination
	 * @return true if success
	 * @throws IOException
	 * @throws CrashtoolFileException
	 */
	public static boolean copyFileToNFS(File file, File destFile) throws IOException, CrashtoolFileException {
		if (destFile == null) {
			throw new IOException("Cannot copy to undefined destination File.");
		}
		// Creates every missing parent directory. It throws IOException if a plain file already
		// sits at that path.
		FileUtils.forceMkdir(destFile.getParentFile());
		return CtFileUtils.copy(file, destFile);
	}

	/**
	 * Generate a path for a log file for an event, in a directory named after
	 * the current date.
	 * 
	 * @param event
	 *            an {@link Event}
	 * @return String path of the log file server side
	 * @throws IOException
	 */
	public static String generateLogFilePath(Event event, String filerPath) throws IOException {
		String fileName = event.getLogFileName();
		String date = MessageHelper.DIRECTORY_DF.format(new Date());
		String eventId = event.getEventId();
		// The size is 0 because only the resulting path is used. The directory part comes from the
		// current day in DIRECTORY_DF format.
		LogfileInfo fileinfo = new LogfileInfo(fileName, filerPath, 0l, date, eventId);
		return fileinfo.getAbsolutePath();
	}

	/**
	 * Append files to the zip report of an event. Use a temporary file to
	 * duplicate and append (to avoid remote modifications).
	 * 
	 * @param event
	 *            The event related to the report file
	 * @param filesToAdd
	 *            Files to add
	 * @return true if success
	 * @throws IOException
	 */
	public static boolean addFileToCTZipReport(Event event, File... filesToAdd) throws IOException {
		String reportFileName = event.getReportFile();
		// When the event has no report file name yet, one is assigned to the event itself here, so
		// the caller's event is changed.
		if (StringUtils.isEmpty(reportFileName)) {
			BeanUtils.initReportFile(event);
			reportFileName = event.getReportFile();
		}
		File zipReportFile = CtLogFileUtils.getLogFile(reportFileName);
		String zipReportFilename = FilenameUtils.getName(reportFileName);
		String localZipReportPath = getEventTempFolderPath(event) + File.separator + zipReportFilename;
		File localZipReportFile = new File(localZipReportPath);
		// When no report exists yet, the local copy starts absent and the files are added to a new
		// local zip.
		if (zipReportFile.exists()) {
			CtFileUtils.copy(zipReportFile, localZipReportFile);
		}
		CtArchiveUtils.addFilesToZipFile(localZipReportFile, filesToAdd);
		// The remote report is overwritten only after the append has finished on the local copy.
		// An exception before this line leaves it as it was.
		CtFileUtils.copy(localZipReportFile, zipReportFile);
		localZipReportFile.delete();
		// Failures surface as IOException, and the result of the delete is ignored, so this method
		// only ever returns true.
		return true;
	}

	/**
	 * Get the temp folder path for the event.
	 * 
	 * @param event
	 *            The event
	 * @return the path
	 * @throws IOException
	 */
	public static String getEventTempFolderPath(Event event) throws IOException {
		String tempPath = PropertiesHelper.getInstance().getProperty("parser.temp.path");
		// A configured parser.temp.path is joined directly to the event id, so it must end with a
		// separator. The default temp dir gets one appended, e.g. "/tmp" becomes "/tmp/<eventId>".
		if (tempPath == null) {
			String defaultTempPath = System.getProperty("java.io.tmpdir");
			if (defaultTempPath == null) {
				throw new IOException("Couldn't recover temp folder path");
			} else {
				tempPath = defaultTempPath + File.separator;
			}
		}
		String eventTempPath = tempPath + event.getEventId();
		return eventTempPath;
	}
}
