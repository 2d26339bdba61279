/*
 * Socket client that adds an acknowledgement handshake to connect and sends files through
 * MessageHelper. connect lets AbstractCrashToolClient connect, then reads one message from the
 * inherited stream is and passes it to checkAck. An IOException closes the inherited socket and
 * becomes CrashToolClientException. getLogger and sendFile override the base class's logging and
 * file-transfer methods. main runs testNdg; testNdg and test are hand-run scenarios that connect,
 * send events with a local zip attached and log the time taken.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.intel.crashtool.crashtoolDb.bean.CtResult;
import com.intel.crashtool.crashtoolDb.client.AbstractCrashToolClient;
import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtool.crashtoolDb.shared.MessageHelper;
import com.intel.crashtool.util.CtJsonUtils;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Campaign;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;
import com.intel.crashtoolserver.bean.Ingredients;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class CrashToolClientCLOTA extends
        AbstractCrashToolClient {

    private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger
            .getLogger(CrashToolClientCLOTA.class);

    /**
     * Uses the base class's no-argument constructor, which declares CrashToolClientException; the
     * address-and-port form below declares no checked exception.
     */
    public CrashToolClientCLOTA() throws CrashToolClientException {
        super();
    }

    public CrashToolClientCLOTA(String address, int port) {
        super(address, port);
    }

    @Override
    public void connect() throws CrashToolClientException {
        try {
            super.connect();
            // The reply is read here, so the handshake completes before connect returns and before
            // any send starts.
            checkAck(MessageHelper.get(is, logger));
        } catch (IOException e) {
            // Closes the socket quietly, so a failed handshake does not leave it open.
            IOUtils.closeQuietly(socket);
            throw new CrashToolClientException("Socket initialization crashed " + e);
        }

    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void sendFile(FileInfo fileInfo, Socket socket) {
        // Delegates the transfer to MessageHelper with the socket the caller passes.
        MessageHelper.sendFile(fileInfo, socket);
    }

    public static void main(String[] args) {
        testNdg();
    }

    /**
     * Sends 99 events over one connection to port 4001 on localhost, reusing the same Build,
     * Device and log file for each and logging every CtResult.
     */
    public static void testNdg() {
        int nbEvents = 99;
        try {
            long start = System.currentTimeMillis();
            AbstractCrashToolClient crashToolClient = null;
            crashToolClient = new CrashToolClientCLOTA("localhost", 4001);
            // Connects once before the loop, so all 99 events share one connection and one
            // handshake.
            crashToolClient.connect();
            
            File logFile = null;
            logFile = new File("C:/temp/crashtool/src/22ko.zip");
                
            // The ingredient versions are serialized to JSON by CtJsonUtils and given to the Build
            // as one string.
            Ingredients ingredients = new Ingredients(
                    "iafw", "mia", "ifwi", "ia32", "scu", "scubs", "punit", "valhooks", "chaabi", "pmicNvm",
                    "uCode", "pmic", "bios", "gop", "sEC", "mRC", "pMC", "modem", "modemExt", "roSwconfInfo");
            
            List<String> uniquekeyComponents = Arrays.asList(
                    "punit",
                    "scu",
                    "ifwi",
                    "scu",
                    "valhooks",
                    "modem",
                    "ia32",
                    "ifwi");
    
    
            Build build = new Build(uniquekeyComponents,
                    "buildId_ndg",
                    "intel/mckee2/xmm6321_xges2_ages2_ndg_mckee2:4.2.2/JDQ39E/intel_xmm6321_int-main-latest-110:eng/dev-keys",
                    "kernelVersion",
                    "buildUserHostname", 
                    CtJsonUtils.toJson(ingredients),
                    "ANDROID");
            Device device = new Device(
                    "deviceId_ndg",
                    "imei",
                    "ssn",
                    "gcm",
                    "0000-0000-0000-0002-0002-0002");
            Campaign campain = new Campaign("campagneId", "TYPE");
            for (int i = 0; i < nbEvents; i++) {
    
                // The id joins start and i as text, not as a sum: start 1000 and i 12 give
                // "eventId_ndg_100012".
                Event newAPI = new Event(
                        "eventId_ndg_"+start+i,
                        "CRASH",
                        "JAVACRASH",
                        "data0", 
                        "data1", 
                        "data2", 
                        "data3", 
                        "data4", 
                        "data5", 
                        new Date(), 
                        0L, 
                        logFile, 
                        build, 
                        Event.Origin.MPTA,
                        device,
                        1L,
                        "pdStatus",
                        "bootMode");
                        
                // Each result is logged as is, and sending continues whatever it holds.
                CtResult result = crashToolClient.send(newAPI);
                logger.info("result : " + result);
            }
            crashToolClient.disconnect();

            // Formats the elapsed milliseconds as a GMT time of day, so 61,000 ms prints as 00
            // hours, 01 mins, 01 seconds, 000 millis.
            long elapsed = System.currentTimeMillis() - start;
            DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            logger.info("elapsed : " + df.format(new Date(elapsed)));
        } catch (CrashToolClientException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Sends two CLOTA-origin events to a fixed host on port 4001, sharing one Build, one Device
     * and one log file.
     */
    public static void test() {
        try {
            long start = System.currentTimeMillis();
            CrashToolClientCLOTA crashToolClient = null;
            crashToolClient = new CrashToolClientCLOTA("clota-server.example", 4001);
            crashToolClient.connect();


            File logFile = null;
            logFile = new File("C:/temp/crashtool/src/22ko.zip");

            Build build = new Build("CTCLOTA-NDG",
                    "test",
                    "kernelVersion",
                    "buildUserHostname",
                    "modemVersion",
                    "ifwiVersion",
                    "iafwVersion",
                    "scufwVersion",
                    "punitVersion",
                    "valhooksVersion_2");
            Device device = new Device(
                    "CtCLOTA-DEVICE",
                    "001022000343270",
                    "CTCLOTA-SSN-C1",
                    "GCM-TOKEN",
                    "SPID");

            // Post-increment gives the two events consecutive suffixes: with i at 500 they are
            // named MCG500 and NDG501.
            long i = System.currentTimeMillis();
            Event newAPI = new Event(
                    "MCG" + i++,
                    "REBOOT",
                    "type",
                    "CTGEN-EVENT",
                    "PDStatus=mon jolie comment",
                    "data2",
                    "data3",
                    "data4",
                    "data5",
                    new Date(),
                    10L,
                    logFile,
                    build,
                    Event.Origin.CLOTA,
                    device,
                    2L,
                    "mon jolie comment de clota");
            crashToolClient.send(newAPI);

            // Reassigning newAPI only replaces the variable; the first event has already been
            // sent.
            newAPI  = new Event(
                    "NDG" + i++,
                    "REBOOT",
                    "type",
                    "CTGEN-EVENT",
                    "PDStatus=mon jolie comment",
                    "data2",
                    "data3",
                    "data4",
                    "data5",
                    new Date(),
                    10L,
                    logFile,
                    build,
                    Event.Origin.CLOTA,
                    device,
                    2L,
                    "mon jolie comment de clota");
            crashToolClient.send(newAPI);
            crashToolClient.disconnect();

            long elapsed = System.currentTimeMillis() - start;
            DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            logger.info("elapsed : " + df.format(new Date(elapsed)));
        } catch (CrashToolClientException e) {
            e.printStackTrace();
        }
    }
}
