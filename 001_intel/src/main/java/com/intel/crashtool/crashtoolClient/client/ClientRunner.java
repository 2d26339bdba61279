/*
 * Load-test driver for CrashToolClientGeneric. main starts 500 ClientRunner threads, and each
 * thread connects to one fixed host and port. Each thread then sends ten events built from
 * constant Build and Event data, each event with its own copy of a template zip. Finally it
 * disconnects and logs its elapsed time. Each thread owns its client and its copied files.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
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

        // main does not join the threads, so the TOTAL logged below measures only the time taken
        // to start them.
        int attempt = 500;

        for (int i = 0; i < attempt; i++) {
            new ClientRunner().start();
        }
        long elapsed = System.currentTimeMillis() - start;
        // Formats the elapsed milliseconds as a time of day in GMT, so 3,723,004 ms prints as 01
        // hours, 02 mins, 03 seconds, 004 millis; HH wraps at 24 hours.
        DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'");
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        logger.info("TOTAL : elapsed : " + df.format(new Date(elapsed)));
    }

    @Override
    public void run() {
        try {
                int attempt = 10;
                long start = System.currentTimeMillis();
                CrashToolClientGeneric crashToolClient;

                // Host and port are fixed, so every thread targets the same server.
                crashToolClient = new CrashToolClientGeneric("client-host.example", 4000);
                logger.info("client instanciated");
                
                // The connection is opened once and reused for all ten sends.
                crashToolClient.connect();
                
                for (int i = 0; i < attempt; i++) {

                    // The start time, the thread id and the loop index keep event names apart
                    // between iterations and between threads started in the same millisecond.
                    String eventName = "CLOTA0" + start + "_" + getId() + "_" + i;
                    // Each event gets a copy of EVENT0.zip named after the event, and the copy is
                    // deleted once sent, so the template itself is neither sent nor removed.
                    File srcFile = new File("C:\\temp\\crashtool\\src\\EVENT0.zip");
                    File destFile = new File("C:\\temp\\crashtool\\src\\" + eventName + ".zip");
                    FileUtils.copyFile(srcFile, destFile);

                    Build build = new Build("eng.builduser.20111209.171036", 
                            "fingerPrint", 
                            "kernelVersion",
                            "buildUserHostname", 
                            "modemVersion", 
                            "ifwiVersion", 
                            "iafwVersion", 
                            "scufwVersion", 
                            "punitVersion",
                            "valhooksVersion_2");

                    Event event = new Event(eventName,
                            "REBOOT", 
                            "type", 
                            "data0", 
                            "data1",
                            "data2", 
                            "data3", 
                            "data4", 
                            "data5",
                            new Date(),
                            "Medfield06AE5EF0",
                            "imei",
                            10L,
                            destFile,
                            build,
                            Event.Origin.GENE);

                    crashToolClient.send(event);
                    
                    
                    destFile.delete();

                    logger.info("event sent");
                }
                crashToolClient.disconnect();

                long elapsed = System.currentTimeMillis() - start;
                DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'");
                df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                logger.info("elapsed : " + df.format(new Date(elapsed)));
            
        } catch (CrashToolClientException e) {
            logger.error(e);
        } catch (IOException e) {
            logger.error(e);
        }
    }

}
