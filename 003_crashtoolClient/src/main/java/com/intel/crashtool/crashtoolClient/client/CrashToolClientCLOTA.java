/*
 * Crash-tool client for the CLOTA origin. It reuses the inherited send logic and changes only how
 * the connection handshake is read and how a log file is streamed. After the inherited connect, it
 * reads one server message and passes it to checkAck before any event is sent. The main method is
 * a manual check against a local server on port 4001. It sends one event built with the older
 * constructor and one built with the constructor that takes an origin, device, status value and
 * comment, then disconnects and logs the elapsed time.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.intel.crashtool.crashtoolDb.client.AbstractCrashToolClient;
import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtool.crashtoolDb.shared.MessageHelper;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Use CLOTA client API
 *
 */
public class CrashToolClientCLOTA extends AbstractCrashToolClient {

    private static final Logger logger = Logger.getLogger(CrashToolClientCLOTA.class);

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
            // The server's first message after the socket opens is consumed here, so the stream is
            // positioned past it before the first event is written. An I/O failure is rethrown as
            // CrashToolClientException with the cause's text.
            checkAck(MessageHelper.get(is, logger));
        } catch (IOException e) {
            throw new CrashToolClientException("Socket initialization crashed " +e);
        }  
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
    
	public static void main(String[] args) {
		try {
		long start = System.currentTimeMillis();
		CrashToolClientCLOTA crashToolClient = new CrashToolClientCLOTA("localhost", 4001);
		crashToolClient.connect();
	  	
	  	File file = null;
		file = new File("C:/temp/crashtool/src/EVENT0.zip");
		
		Build build = new Build("CTCLOTA-BUILD", "fingerPrint", "kernelVersion", "buildUserHostname", "modemVersion", "ifwiVersion", "iafwVersion", "scufwVersion", "punitVersion", "valhooksVersion_2");
		Device device = new Device("CtCLOTA-DEVICE", "001022000343270", "CTCLOTA-SSN-C1", "GCM-TOKEN", "SPID");
		// nb starts from the current millis and is post-incremented per event, so the two events
		// get ids one apart, for example CLOTA1000 and CLOTA1001.
		long nb = System.currentTimeMillis();

	  	//================ OLD API ===============================================
	  	Event eventold = new Event("CLOTA" + (nb++), "REBOOT", "type", "data0", "data1", "data2", "data3", "data4", "data5", new Date(), "MedfieldTESTER", "imei", 10L, file, build);
			
	  	crashToolClient.send(eventold);
	
	  	//================ NEW API ===============================================
	  	
		// CLOTA constructor
	  	Event eventnew = new Event("CLOTA" + (nb++), "REBOOT", "type", "CTGEN-EVENT","PDStatus=mon jolie comment", "data2", "data3", "data4", "data5", new Date(), 10L, file, build, Event.Origin.CLOTA, device, 2L, "mon jolie comment de clota");
		
	  	crashToolClient.send(eventnew);
	  	
	  	crashToolClient.disconnect();
			long elapsed = System.currentTimeMillis() - start;
            DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'" );
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		  	logger.info("elapsed : " + df.format(new Date(elapsed)));
		} catch (CrashToolClientException e) {
			e.printStackTrace(); 
		}
	   
	}
	
    @Override
    protected void sendFile(FileInfo fileInfo, Socket socket) {
        // Unlike the MPTA client, no client reference is passed to MessageHelper.sendFile here.
        MessageHelper.sendFile(fileInfo, socket);
    }
}
