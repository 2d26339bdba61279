/*
 * Client for the same crash-report server whose only override of the file transfer passes the
 * client itself to MessageHelper.sendFile. Connecting and sending are inherited from the abstract
 * client. main connects to a local server on port 4000, sends two events that share one build and
 * one zip file, disconnects and logs the elapsed time.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.intel.crashtool.crashtoolDb.client.AbstractCrashToolClient;
import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtool.crashtoolDb.shared.MessageHelper;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;

import java.io.File;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * CrashToolClient in charge of communicating with the TCS server
 */
public class CrashToolClientMPTA extends AbstractCrashToolClient {

 

    public CrashToolClientMPTA() throws CrashToolClientException {
        super();
    }
    
    public CrashToolClientMPTA(String address, int port) {
        super(address, port);
    }
    

    private static final Logger logger = Logger.getLogger(CrashToolClientMPTA.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }
    
    /**
     * Runs one connect, two sends and one disconnect in that order on a single connection.
     */
    public static void main(String[] args) {
        try {
            long start = System.currentTimeMillis();

            CrashToolClientMPTA crashToolClient = new CrashToolClientMPTA("localhost",4000);
            crashToolClient.connect();
            
            Build build = new Build("CTMPTA-BUILD", 
                    "fingerPrint", 
                    "kernelVersion", 
                    "buildUserHostname", 
                    "modemVersion", 
                    "ifwiVersion", 
                    "iafwVersion", 
                    "scufwVersion", 
                    "punitVersion", 
                    "valhooksVersion");
  File file = new File("C:\\temp\\crashtool\\src\\Event0.zip");
            int nb = 2;
            for (int i=0;i<nb;i++){
                // The id is the current millisecond, so two events created within the same
                // millisecond would share an id.
                long id = System.currentTimeMillis();
                // The time zone does not change the Date taken from the Calendar: getTime returns
                // the current instant whatever the zone is.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Japan"));  
                Date d = c.getTime();
                Event e = new Event(""+id,"CTM-EVENT","ANR", "_newServer", "data1","La suite sur Clubic.com : Interactions homme-machine : Disney Research présente son robot http://www.clubic.com/insolite/actualite-526487-interactions-homme-machine-disney-research-robot.htm Informatique et high tech La suite sur Clubic.com : Interactions homme-machine : Disney Research présente son robot http://www.clubic.com/insolite/actualite-526487-interactions-homme-machine-disney-research-robot.htm Informatique et high tech La suite sur Clubic.com : Interactions homme-machine : Disney Research présente son robot http://www.clubic.com/insolite/actualite-526487-interactions-homme-machine-disney-research-robot.htm Informatique et high tech",
                        "data3", "data4","data5", d,"CTMPTA-DEVICE","001022000240435",100, file, build );
                crashToolClient.send(e);
            }
            crashToolClient.disconnect();
            

            long elapsed = System.currentTimeMillis() - start;
            // The elapsed milliseconds are formatted in GMT+0 so that the date fields read as
            // hours, minutes, seconds and millis.
            DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            logger.info("elapsed : "+df.format(new Date(elapsed)));
            
        } catch (CrashToolClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the generic client, this client passes itself to the file transfer.
     */
    @Override
    protected void sendFile(FileInfo fileInfo, Socket socket) {
        MessageHelper.sendFile(fileInfo,socket,this);
    }


}
