/*
 * Crash-tool client for the MPTA origin. It keeps the inherited connect and send logic and differs
 * only in how a log file is streamed, passing itself to MessageHelper.sendFile. The main method is
 * a manual check that connects to a local server on port 4000 and sends two events, each with a
 * long data2 text and a date taken from a calendar in the Japan zone. It then disconnects and logs
 * the elapsed time. The deprecated CrashToolClient extends this class, so any change here reaches
 * it too.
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

public class CrashToolClientMPTA extends AbstractCrashToolClient {

    private static final Logger logger = Logger.getLogger(CrashToolClientMPTA.class);

    public CrashToolClientMPTA() throws CrashToolClientException {
        super();
    }

    public CrashToolClientMPTA(String address, int port) {
        super(address, port);
    }
    
    @Override
    protected Logger getLogger() {
        return logger;
    }
    
	public static void main(String[] args) {
	    try {
	      long start = System.currentTimeMillis();
		  CrashToolClientMPTA crashToolClient = new CrashToolClientMPTA("localhost", 4000);
		  crashToolClient.connect();
		  Build build = new Build("CTMPTA-BUILD", "fingerPrint", "kernelVersion", "buildUserHostname", "modemVersion", "ifwiVersion", "iafwVersion", "scufwVersion", "punitVersion", "valhooksVersion");
		  File file = new File("C:\\temp\\crashtool\\src\\Event0.zip");
		  int nb = 2;
		  long id;
		  for (int i=0; i<  nb; i++){
		     // Ids come from the current millis, so two loop passes within the same millisecond
		     // produce the same event id.
		     id = System.currentTimeMillis();
		     // Calendar.getTime returns the same instant whatever the zone, so d equals the
		     // current time; the zone affects only field-based reads on c.
		     Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Japan"));
		     Date d = c.getTime();
		     Event e = new Event(""+id, "CTM-EVENT", "ANR", "_newServer", "data1","La suite sur Clubic.com : Interactions homme-machine : Disney Research présente son robot http://www.clubic.com/insolite/actualite-526487-interactions-homme-machine-disney-research-robot.htm Informatique et high tech La suite sur Clubic.com : Interactions homme-machine : Disney Research présente son robot http://www.clubic.com/insolite/actualite-526487-interactions-homme-machine-disney-research-robot.htm Informatique et high tech La suite sur Clubic.com : Interactions homme-machine : Disney Research présente son robot http://www.clubic.com/insolite/actualite-526487-interactions-homme-machine-disney-research-robot.htm Informatique et high tech", "data3", "data4", "data5", d, "CTMPTA-DEVICE", "001022000240435", 100L, file, build);
		     crashToolClient.send(e);
		  }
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
        // This client is passed as the third argument, unlike in the CLOTA and generic clients,
        // which call the two-argument form.
        MessageHelper.sendFile(fileInfo, socket, this);
    }
}
