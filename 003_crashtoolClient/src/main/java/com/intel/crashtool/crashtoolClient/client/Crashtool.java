/*
 * Manual check of the REST client. It gets the instance configured for the inte server entry and
 * pushes one MPM-origin event with no log file. It then pushes a file using the sample FileInfo
 * that CrashtoolClientRest provides and logs both answers. A CrashToolClientException from either
 * push is logged and ends the run, so a failed event push means no file push is attempted.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.intel.crashtool.crashtoolClient.tools.ServerUrlEnum;
import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.CtAnswer;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

public class Crashtool {

    private static final Logger logger = Logger.getLogger(Crashtool.class);
    
    public static void main(String... args) {
        CrashtoolClientRest client = CrashtoolClientRest.getInstance(ServerUrlEnum.inte);
        try {
            // Push an Event.
            Build build = new Build("buildId", "fingerPrint", "kernelVersion", "buildUserHostname", "modemVersion",
                    "ifwiVersion", "iafwVersion", "scufwVersion", "punitVersion", "valhooksVersion");

            Device device = new Device("deviceId", "imei", "ssn");
            // The log file argument is null, so this push carries event data only, and the file
            // goes up in a separate call.
            Event event = new Event("eventId", "event", "type", "data0", "data1", "data2", "data3", "data4", "data5",
                    new Date(), 1L, null, build, Event.Origin.MPM, device, 2L, "pdStatus");
            // sendEvent returns the server's CtAnswer, which is only logged here and does not
            // decide whether the file push runs.
            CtAnswer eventPushAnswer = client.sendEvent(event);
            logger.info("event pushed: " +eventPushAnswer);

            // push a logfile, using the sample FileInfo
            File logFile = new File("C:/path/to/file/EVENT0.zip");
            FileInfo fi = new FileInfo(logFile.getName(), logFile.getAbsolutePath(), logFile.length(), "2013-09-24",
                    "eventId", "MPM");
            CtAnswer filePushAnswer = client.sendFile(CrashtoolClientRest.getFileInfoSample());
            logger.info("file pushed: " +filePushAnswer);
        } catch (CrashToolClientException e) {
            logger.error(e);
        }
    }

}
