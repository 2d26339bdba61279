/*
 * Load-tests a generic crash-tool client. The main method starts 500 threads. Each thread opens
 * its own connection to a fixed host on port 4000 and sends ten REBOOT events. Every event gets
 * its own copy of one sample zip under a per-event name, and that copy is deleted after the send.
 * Timings are logged per thread, and main logs the time spent in its thread-starting loop.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtool.crashtoolDb.shared.FileUtil;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Event;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ClientRunner extends Thread {
	
	private static final Logger logger = Logger.getLogger(ClientRunner.class);

	public static void main(String[] args) {
		logger.info("main called");
		long start = System.currentTimeMillis();
		int attempt = 500;
		for (int i=0;i<attempt; i++){
			ClientRunner runner = new ClientRunner();
			runner.start();
		}
		long elapsed = System.currentTimeMillis() - start;
        DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'" );
        // The elapsed milliseconds are wrapped in a Date and formatted in GMT+0. For example,
        // 3723004 ms prints as 01 hours, 02 mins, 03 seconds, 004 millis; a local zone would add
        // its offset to the hour field.
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	  	logger.info("TOTAL : elapsed : " + df.format(new Date(elapsed)));
	}
	
	@Override
	public void run() {
		try {
			int attempt = 10;
			long start = System.currentTimeMillis();
			// Each thread builds its own client and socket, so no connection state is shared
			// between threads.
			CrashToolClientGeneric crashToolClient = new CrashToolClientGeneric("ct-server.example", 4000);
			logger.info("client instanciated");
			crashToolClient.connect();
			for (int i=0; i< attempt; i++) {
				// The id joins this thread's start time, its thread id and the loop index, e.g.
				// "CLOTA01700000000000_42_3", so threads starting in the same millisecond still
				// produce different ids.
				String eventName = "CLOTA0" +start + "_" + getId() + "_" + i;
				File file = new File("C:\\temp\\crashtool\\src\\EVENT0.zip");
				File nfile = new File("C:\\temp\\crashtool\\src\\" +eventName + ".zip");
				// The sample zip is copied to a file named after the event, so the uploaded log
				// name matches the event id and concurrent threads write different files.
				FileUtils.copyFile(file, nfile);
				Build build = new Build("eng.jdoe.20111209.171036", "fingerPrint", "kernelVersion", "buildUserHostname", "modemVersion", "ifwiVersion", "iafwVersion", "scufwVersion", "punitVersion", "valhooksVersion_2");
				
				Event event = new Event(eventName, "REBOOT", "type", "data0", "data1", "data2", "data3", "data4", "data5", new Date(), "Medfield06AE5EF0", "imei", 10L, nfile, build, Event.Origin.GENE);
				crashToolClient.send(event);
				// Only the per-event copy is removed once send returns; the source sample stays
				// for the next iteration and the other threads.
				nfile.delete();
				logger.info(FileUtil.getfullFilePath(event));
				logger.info("event sent");
			}

			crashToolClient.disconnect();
			long elapsed = System.currentTimeMillis() - start;
            DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'" );
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		  	logger.info("elapsed : " + df.format(new Date(elapsed)));
		} catch (CrashToolClientException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
	}

}
