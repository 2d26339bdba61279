package com.intel.crashtool.crashtoolDb.db;

import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;
import com.intel.crashtoolserver.bean.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Local filesystem operations wrapper
 * 
 */
public class FilerWrapper {
	
	private static final Logger logger				= Logger.getLogger(FilerWrapper.class);

	public static boolean insertEvent(Event event){
		boolean success = false;
		OutputStream os = null;
		ObjectOutput oo = null;
		try {
			// A second event with the same id overwrites the same file; event must not be null, as
			// its id is read here.
			String fileFullPath = PropertiesHelper.getInstance().getProperty("file.path") +
					System.getProperty("file.separator") + event.getEventId() + ".ser";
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
			try {
				// Closing the object stream also closes the file stream beneath it; the file
				// stream is closed directly only when the object stream was never created.
				if (oo != null) oo.close();
				else if (os != null) os.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return success;
	}
	
	
	public static Event readEvent(File file) {
		Event event = null;
		
		logger.info("reading from : " + file.getAbsolutePath());

		InputStream is = null;
		ObjectInput oi = null;
		try {
			is = new FileInputStream(file.getAbsolutePath());
			oi = new ObjectInputStream(is);
			// Any I/O or class-loading failure is logged and null is returned, so callers must
			// check the result for null.
			event = (Event) oi.readObject();
			logger.info(file.getAbsolutePath() + " has been read");
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} catch (ClassNotFoundException e){
			logger.error(e);
		} finally {
			try {
				// Same rule as in insertEvent: the file stream is closed on its own only when the
				// object stream was never built.
				if (oi != null) oi.close();
				else if (is != null) is.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return event;
	}
}
