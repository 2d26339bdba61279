package com.intel.crashtool.crashtoolDb.db;

import com.google.gson.JsonSyntaxException;
import com.intel.crashtool.util.CtJsonUtils;
import com.intel.crashtoolserver.bean.Event;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A Class to deal with filer operations for {@link Event}.
 */
public class FilerWrapper {

	/**
	 * The finally blocks close the object stream first and then the raw stream, so a failure in
	 * either is logged without hiding the result.
	 */
	private static final Logger logger = Logger.getLogger(FilerWrapper.class);

	/**
	 * To insert an {@link Event} in the filer.
	 *
	 * @param event
	 *            the {@link Event} to insert
	 * @param filerPath
	 *            the filer directory
	 * @return true if insertion succeed
	 */
	public static boolean insertEvent(Event event, String filerPath) {
		boolean success = false;
		OutputStream os = null;
		ObjectOutput oo = null;
		try {
			// The file is named after the event id, so writing an event whose id already has a
			// file in this directory replaces that file.
			String fileFullPath = filerPath + System.getProperty("file.separator") + event.getEventId() + ".ser";
			os = new FileOutputStream(fileFullPath);
			oo = new ObjectOutputStream(os);
			oo.writeObject(event);
			logger.info("copy into : " + fileFullPath + ", event  : " + event.getEventId());
			success = true;
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} finally {
			// Closing the object stream also closes the file stream. The separate quiet close
			// below covers the case where the ObjectOutputStream constructor failed and oo stayed
			// null.
			try {
				if (oo != null) {
					oo.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
			IOUtils.closeQuietly(os);
		}
		return success;
	}

	/**
	 * Read an {@link Event} using Java serialization.
	 *
	 * @param file
	 *            the serialized event file
	 * @return the event, or null on failure
	 */
	public static Event readEventJavaSerialization(File file) {
		logger.info("reading ser from : " + file.getAbsolutePath());
		InputStream is = null;
		ObjectInput oi = null;
		Event event = null;
		try {
			is = new FileInputStream(file.getAbsolutePath());
			oi = new ObjectInputStream(is);
			event = (Event) oi.readObject();
			logger.info(file.getAbsolutePath() + " has been read");
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} catch (ClassNotFoundException e) {
			logger.error(e);
		} finally {
			try {
				if (oi != null) {
					oi.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
			// Needed when the ObjectInputStream constructor fails on a short or foreign header and
			// oi stays null.
			IOUtils.closeQuietly(is);
		}
		return event;
	}

	/**
	 * Read an {@link Event} using JSON serialization.
	 *
	 * @param file
	 *            the JSON event file
	 * @return the event, or null on failure
	 */
	public static Event readEventJsonSerialization(File file) {
		logger.info("reading json from : " + file.getAbsolutePath());
		Event event = null;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(file));
			// Every failure while reading or parsing is logged and gives null. Callers get null
			// rather than an exception.
			event = CtJsonUtils.fromJson(bufferedReader, Event.class);
			logger.info(file.getAbsolutePath() + " has been read");
		} catch (JsonSyntaxException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		return event;
	}

}
