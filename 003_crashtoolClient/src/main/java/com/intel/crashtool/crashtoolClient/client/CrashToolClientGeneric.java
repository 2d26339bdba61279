/*
 * Crash-tool client that sends an event and its optional log file over the inherited socket
 * streams, recording each stage's outcome in a CtResult. connect reads and checks the server's
 * greeting. send then writes the serialized event and checks the reply. If the event carries a log
 * file, send also writes a FileInfo, streams the file bytes and checks a second reply. An origin
 * given to the constructor is cut to five characters and is stamped onto events that have none.
 * The static test methods are manual checks against a local server on port 4002.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.intel.crashtool.crashtoolDb.bean.CtResult;
import com.intel.crashtool.crashtoolDb.client.AbstractCrashToolClient;
import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtool.crashtoolDb.shared.MessageHelper;
import com.intel.crashtool.util.CtJsonUtils;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;
import com.intel.crashtoolserver.bean.Ingredients;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CrashToolClientGeneric extends AbstractCrashToolClient {

    /**
     * Origin code stamped onto outgoing events that lack one. It stays null when the two-argument
     * or no-argument constructor is used.
     */
    protected String origin;

    /**
     * max length for origin
     */
    protected static int MAX_SIZE_ORIGIN = 5;

    private static final Logger logger = Logger.getLogger(CrashToolClientGeneric.class);

    public CrashToolClientGeneric() throws CrashToolClientException {
        super();
    }

    public CrashToolClientGeneric(String address, int port) {
        super(address, port);
    }

    public CrashToolClientGeneric(String address, int port, String origin) {
        super(address, port);
        this.origin = origin;
        // The length check uses the untrimmed value, but the stored value is trimmed before it is
        // cut, so " ABCDEF" (length 7) becomes "ABCDE". A null origin has length 0 and stays null.
        if (StringUtils.length(this.origin) > MAX_SIZE_ORIGIN) {
			this.origin = StringUtils.substring(StringUtils.trimToEmpty(this.origin), 0, MAX_SIZE_ORIGIN);
			logger.warn("origin parameter has been truncated to 5 digits");
		} 
    }
    
    @Override
    protected Logger getLogger() {
        return logger;
    }

    public String getOrigin() {
		return origin;
	}
    @Override
    public CtResult send(Event event) throws CrashToolClientException {
        CtResult result = new CtResult();
        FileInfo fileInfo = null;
        
        try {
        	// Send event first if not null
            if (event != null) {
                // If empty event's origin, then set it to generic client origin.
                if (event.getOrigin() == null) event.setOrigin(getOrigin());
                // The event is written and its reply checked before any file data is sent, so a
                // rejected event stops the call before the file stage.
                MessageHelper.sendSerializedObject(oos, event, getLogger());
                String serverMsg = MessageHelper.get(is, getLogger());
                checkAnswer(serverMsg);
                result.fillUploadResult(serverMsg, CtResult.Mode.Event);

                // The FileInfo carries the file's name, path, byte length, the event date
                // formatted with DIRECTORY_DF, the event id and the origin. It is written ahead of
                // the raw bytes.
                if (event.getLogFile() != null) {
                    fileInfo = new FileInfo(event.getLogFileName(), event.getLogFile().getPath(),
                            event.getLogFile().length(), MessageHelper.DIRECTORY_DF.format(event.getDate()), event
                                    .getEventId(), event.getOriginEnum());
                } else {
                    // With no log file, fileInfo stays null, so the file stage below is skipped
                    // and the result records that nothing was sent.
                    result.setFileLogUploaded(CtResult.Result.NOTHING_TO_SEND);
                }
            }
            // If there is a problem with previous send, then cancel it !
            if (result.getFileLogUploaded() == CtResult.Result.CANCELLED) return result;
            // Send fileInfo after that
            if (fileInfo != null) {
                // Existence is checked at send time, so a file removed after the event was built
                // yields FILE_NOT_FOUND and a warning rather than an I/O exception. By then the
                // event itself has already been sent and answered.
                boolean exists = new File(fileInfo.getPath()).exists();
                if (exists) {
                    MessageHelper.sendSerializedObject(oos, fileInfo, getLogger());
                    // The bytes are streamed right after the serialized FileInfo, and the reply is
                    // read only after the whole file has been written.
                    sendFile(fileInfo, socket);
                    String serverMsg = MessageHelper.get(is, getLogger());
                    checkAnswer(serverMsg);
                    result.fillUploadResult(serverMsg, CtResult.Mode.LogFile);
                } else {
                    result.setFileLogUploaded(CtResult.Result.FILE_NOT_FOUND);
                    getLogger().warn(fileInfo.getPath() + " doesn't exist");
                }
            }
        } catch (IOException e) {
            // I/O and class-lookup failures are both rethrown as CrashToolClientException with the
            // cause's text, and the partly filled result is not returned.
            throw new CrashToolClientException("Exception: I/O error trying to talk to server: " + e);
        } catch (ClassNotFoundException e) {
            throw new CrashToolClientException("Problem when sending serialized file: " + e);
        }
        return result;
    }

    public static void main(String[] args) {
		test();
		
	}

    @Override
    protected void sendFile(FileInfo fileInfo, Socket socket) {
		MessageHelper.sendFile(fileInfo, socket);
		
	}
    @Override
    public void connect() throws CrashToolClientException {
        super.connect();
        try {           
            // super.connect sits outside the try, so its exceptions pass through unwrapped. Only
            // the greeting read can turn into the "Socket initialization crashed" error, and the
            // greeting is validated with checkAnswer.
            String serverMsg = MessageHelper.get(is, getLogger());
            checkAnswer(serverMsg);
        } catch (IOException e) {
            throw new CrashToolClientException("Socket initialization crashed");
        }  
    }
	public static void test() {
		try {
		  	long start = System.currentTimeMillis();
		  	CrashToolClientGeneric crashToolClient = new CrashToolClientGeneric("localhost", 4002);
			crashToolClient.connect();
			File logFile = null;
			logFile = new File("C:/temp/crashtool/src/EVENT0.zip");


			Build build_legacy = new Build("legacy-001", "intel/ byt_t_crv2/ saltbay:4.4/ KRT16M/ r42b-weekly-998:userdebug/ dev-keys", "kernelVersionkernelVersionkernelVersionkernelVersionkernelVersionkernelVersionkernelVersionkernelVersionkernelVersionkernelVersion", "buildUserHostname", "modemVersion", "ifwiVersion", "iafwVersion", "scufwVersion", "punitVersion", "valhooksVersion");
			build_legacy.setVariant("BYT_T_FFRD8");
			
	
			Ingredients ingredients = new Ingredients("ifwi", "bios", "gop", "sec", "mrc", "uCode", "pmc", "chaabi", "iafw", "scu", "punit", "modem", "valhooks1");
			Build build = new Build("uniquekey-002", "ingredient-uniquekey-002", "uniquekey-002", "intel/ byt_t_crv2/ saltbay:4.4/ KRT16M/ r42b-weekly-998:userdebug/ dev-keys", "kernelVersion", "buildUserHostname", CtJsonUtils.toJson(ingredients),"ANDROID"); 
				
			Device device = new Device("CtGEN-DEVICE-SPID", "001022000343270", "CTGEN-SSN-3", "GCM4", "0000-0000-0000-0002-0002-0002");
			int n = 1;
		  	for (int i=0;i<n;i++){
		  		// The event id is fixed, so each run, or each pass if n is raised, sends the same
		  		// id again.
		  		Event event = new Event("2e641d02fbe0cd96014a", "CRASH", "JAVACRASH", "toto", "clean", "data2", "data3", "data4", "data5", new Date(), -10L, logFile, build_legacy, Event.Origin.CLOTA, device, 2L,"PD comment 50 octets max");
		  		
		  		CtResult result = crashToolClient.send(event);
		  		logger.info("result : " + result);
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
	
	/**
	 * Exercises the three-argument constructor with origin "SRC", which fits within five
	 * characters and is kept as given. If the event built below has no origin, send stamps it with
	 * SRC before writing it.
	 */
	public static void testCLA() {
	    try {
	    	CrashToolClientGeneric crashToolClient = new CrashToolClientGeneric("localhost", 4002, "SRC");
	    	crashToolClient.connect();
	    	
	        Build build = new Build("MERRIFIELD_7160_V1.3_REV_3.5G_FLASHLESS_01.1414.03", "MERRIFIELD_7160_V1.3_REV_3.5G_FLASHLESS_01.1414.03", "ANDROID");
	        Device device = new Device("Medfield01234567", "123456789012347", "SN1234567");
	        
	        
	        //constructor CTA constructor 
	        Event event = new Event(getUniqueEventId(), "CRASH", "MPANIC", null, null, null,
	                null, null, null, new Date(),"C:\\temp\\sample.zip", build, device);
	        CtResult result = crashToolClient.send(event);
	        logger.info("result : " + result);
	        
	        crashToolClient.disconnect();
	    } catch (CrashToolClientException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
     * Create a unique Event ID using timestamp 
     * @return Event id (String)
     */
    public static String getUniqueEventId () {
        // The id is the current millis as text, so two calls within the same millisecond return
        // the same id.
        return "" +System.currentTimeMillis();
    }
}
