/*
 * Client for a crash-report server that sends Event objects and their optional log files over a
 * socket connection opened by the inherited connect logic. connect completes the handshake by
 * reading and checking a greeting from the server, so send must only be called after connect and
 * before disconnect. send writes the serialized event, reads the server reply into a CtResult, and
 * then, if the event carries a log file that exists, writes a FileInfo header followed by the file
 * bytes and reads a second reply. An optional origin given at construction is applied to any event
 * that has none. The static methods build sample builds, devices and events and push them to fixed
 * hosts, and extractMainlineFromFingerprint derives a short label from a fingerprint string.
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
import com.intel.crashtoolserver.bean.Modem;
import com.intel.crashtoolserver.bean.RoSwconfInfoBulk;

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
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * CrashToolClient in charge of communicating with the TCS server
 */
public class CrashToolClientGeneric extends AbstractCrashToolClient {

    /**
     * Origin applied by send to events whose own origin is null; it stays null when the
     * constructor without an origin is used.
     */
    protected String origin ;
    /**
     * Maximum origin length kept by the three-argument constructor.
     */
    protected static int MAX_SIZE_ORIGIN = 5;
    
    /**
     * Leaves origin null, so send only forwards whatever origin each event already holds.
     */
    public CrashToolClientGeneric() throws CrashToolClientException {
        super();
    }
    
    public CrashToolClientGeneric(String address, int port) {
        super(address, port);
    }
     
    /**
     * @param origin if you want to force an origin, truncated to 5 digits max
     */
    public CrashToolClientGeneric(String address, int port, String origin) {
        // The origin is kept unchanged when it is null or has at most MAX_SIZE_ORIGIN characters,
        // so "SRC" or " AB " pass through as given.
        super(address, port);
        
        this.origin= origin ;
        // Longer values are trimmed before the cut, so "ABCDEFG" becomes "ABCDE" and "  ABCDEFG"
        // also becomes "ABCDE".
        if (StringUtils.length(this.origin)>MAX_SIZE_ORIGIN){
            this.origin= StringUtils.substring(StringUtils.trimToEmpty(this.origin),0,MAX_SIZE_ORIGIN);
            logger.warn ( "origin parameter has been truncated to 5 digits");
        }
    }

    private static final Logger logger = Logger.getLogger(CrashToolClientGeneric.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }
    
    public String getOrigin() {
        return origin;
    }
    
    /**
     * Takes two request and reply rounds on the same streams: one for the event, and a second for
     * the log file only when one is attached and exists on disk. Both replies go through
     * checkAnswer before fillUploadResult records them, in Event mode and then in LogFile mode. A
     * null event sends nothing and returns a fresh CtResult.
     */
    @Override
    public CtResult send(Event event) throws CrashToolClientException {
        CtResult result = new CtResult();
        FileInfo fileInfo = null;

        try {
            if (event != null) {
                // Only fills a missing origin, so an origin already set on the event wins over the
                // client's origin.
                if (event.getOrigin() == null){
                    event.setOrigin(getOrigin());
                }
                // The event must be written before the reply is read, because the server answers
                // each object in turn on the same connection.
                MessageHelper.sendSerializedObject(oos, event, getLogger());
                String serverMsg = MessageHelper.get(is, getLogger());
                
                checkAnswer(serverMsg);
                
                /* fill the result with if an event and/or a file have been uploaded */
                result.fillUploadResult(serverMsg,CtResult.Mode.Event);
                
                // The FileInfo is built from the event's file path and size, the current time
                // formatted with MessageHelper.DIRECTORY_DF, and the event id and origin enum.
                // This links the upload that follows to the event just sent.
                if (event.getLogFile() != null) {
                    fileInfo = new FileInfo(event.getLogFileName(),
                            event.getLogFile().getPath(),
                            event.getLogFile().length(), 
                            MessageHelper.DIRECTORY_DF.format(new Date()),
                            event.getEventId(),
                            event.getOriginEnum()
                            );
                } else {
                    //nothing to send
                    result.setFileLogUploaded(CtResult.Result.NOTHING_TO_SEND);
                }
            }

            // The upload is skipped when there is no FileInfo, or when the result already reports
            // the log as CANCELLED after the event reply was recorded.
            if (result.getFileLogUploaded() != CtResult.Result.CANCELLED && fileInfo != null) {
                // Check if logFile exist. Not needed on server, the client must control before send it.
                boolean exists = new File(fileInfo.getPath()).exists();

                // The existence check runs on the client because the header and bytes are only
                // written when the file is present; a missing file gets FILE_NOT_FOUND and nothing
                // more is sent.
                if (exists) {
                    // The FileInfo header goes first, then the raw bytes through sendFile, and
                    // only then is the second reply read.
                    MessageHelper.sendSerializedObject(oos, fileInfo, getLogger());
                    
                    // Sending file
                    sendFile(fileInfo, socket);
                    String serverMsg = MessageHelper.get(is, getLogger());
                    checkAnswer(serverMsg);
                    result.fillUploadResult(serverMsg,CtResult.Mode.LogFile);
                } else {
                    //server should return an error fileNotFound TODO
                    result.setFileLogUploaded(CtResult.Result.FILE_NOT_FOUND);
                    getLogger().warn(fileInfo.getPath() + " doesn't exist");
                }
            }              
            return result;
        } catch (IOException e) {
            // Both failure types are rethrown as CrashToolClientException carrying only the text
            // of the original exception, so callers handle a single exception type.
            throw new CrashToolClientException("Exception: I/O error trying to talk to server: " + e);
        } catch (ClassNotFoundException e) {
            throw new CrashToolClientException("Problem when sending serialized file: " + e);
        }
    }

    /**
     * Runs only the two-build scenario in testQuantaAndLegacy.
     */
    public static void main(String[] args) {
        testQuantaAndLegacy();
    }

    @Override
    protected void sendFile(FileInfo fileInfo, Socket socket) {
        MessageHelper.sendFile(fileInfo,socket);
    }

    /**
     * After the base connect, the server is expected to send a first message, which is read and
     * checked. On an I/O error or a rejected answer the socket is closed quietly before the
     * exception is thrown, so a failed connect leaves no open socket behind.
     */
    @Override
    public void connect() throws CrashToolClientException {
        super.connect();
    
        try{
            String serverMsg = MessageHelper.get(is, getLogger());
            checkAnswer(serverMsg);

           }catch (IOException e){
                IOUtils.closeQuietly(socket);
                throw new CrashToolClientException("Socket initialization crashed");
           }catch (CrashToolClientException e){
                IOUtils.closeQuietly(socket);
                throw e;
           }
    }

    /**
     * Connects to a local server on port 4002, sends nbEvents events without a log file,
     * disconnects and logs the elapsed time. Because logFile is null, each result is marked
     * NOTHING_TO_SEND for the log.
     */
    public static void test(){
        logger.info("test version");
        int nbEvents = 1;
        try {
            long start = System.currentTimeMillis();

            CrashToolClientGeneric crashToolClient = new CrashToolClientGeneric("localhost",4002);
            crashToolClient.connect();

            File logFile = null;
    
            RoSwconfInfoBulk ingredientRoSwconfInfoBulk = new RoSwconfInfoBulk("roSwconfInfoTelephony","roSwconfInfoBattery");  
            Ingredients ingredients = new Ingredients("iafw", 
                    "mia", 
                    "ifwi", 
                    "ia32", 
                    "scu", 
                    "scubs", 
                    "punit",
                    "valhooks", 
                    "chaabi", 
                    "pmicNvm", 
                    "uCode", 
                    "pmic", 
                    "bios", 
                    "gop", 
                    "sEC", 
                    "mRC", 
                    "pMC",
                    "modem", 
                    "modemExt", 
                    ingredientRoSwconfInfoBulk,
                    "cse", 
                    "ish");
            String gminFingerPrint = "trekstor/surftab/st70408_4_coho:5.1.3/LMY47V/L100740phonedoctor:userdebug/test-keys";
            String buildbotFingerprint = "intel/ byt_t_64p/ byt_t_ffrd8:5.1/ LMY47I/ r51-week-49:userdebug/ dev-keys";
            String sofiaFingerPrint = "Intel/SfLTE_l_psvon_v2/SfLTE_l_psvon_v2:5.1/LMY47D/GMINL04211542:userdebug/test-keys";
            String sofia3GFingerPrint = "Intel/Sf3g_mrd5_p1_v2:5.1.1/LMY47V/sofia3g_l_mr1-week-193:userdebug/dev-keys";
            String oneAndroidFingerPrint = "userdebug/cht_ffd";
            List<String> uniquekeyComponents = Arrays.asList("punit", "scu", "ifwi", "scu", "valhooks", "modem",
                    "ia32", "ifwi");
            String ingredientsString = "{\"mia\":\"test1\",\"ifwi\":\"ifwi\",\"iafw\":\"ia32\",\"scu\":\"scu\",\"scubs\":\"scubs\",\"punit\":\"punit\","
                    + "\"valhooks\":\"valhooks\",\"chaabi\":\"chaabi\",\"pmicNvm\":\"pmicNvm\","
                    + "\"uCode\":\"uCode\",\"pUnit\":\"pUnit2\",\"pmic\":\"pmic\",\"bios\":\"bios\",\"gop\":\"gop\",\"sEC\":\"sEC\",\"mRC\":\"mRC\","
                    + "\"pMC\":\"pMC\",\"modem\":\"MERRIFIELD_7160_V1.3_REV_3.5G_FLASHLESS_01.1414.03\","
                    + "\"modemExt\":\"SUNRISE_SMB_REV30_V2_1232.A\", \"roSwconfInfoBulk\": {\"roSwconfInfoTelephony\":"
                    + "\"roSwconfInfoTelephony\",\"roSwconfInfoBattery\":\"roSwconfInfoBattery\"},"
                    + "\"cse\":\"cse\",\"ish\":\"ish\"}";

            Build build = new Build(uniquekeyComponents, "sofia3g_l_mr1-week-197",
                    oneAndroidFingerPrint, "kernelVersion", "buildUserHostname", ingredientsString, "ANDROID",
                    "mcg");
            Device device = new Device("Medfield1380ACE4", "imei", "pid", "", "gcm","0000-0000-0000-0004-0004-0004","sku"); //input

            Campaign campaign = new Campaign("campagneId","TYPE"); //input                
            Modem modemUsed = null;

            for (int i =0 ; i < nbEvents; i++){
                // The id is built by string concatenation, not addition: with start 1700000000000
                // and i 0 it reads "test17000000000000".
                Event event = new Event("test"+start+i,"INFO","CWS.WIFI_BADCHIP","unknown", "unknown", "v02D0d4335;v02D0d4335;v02D0d4335;", 
                        "data3", "data4", "data5",new Date(),200, logFile, build, Event.Origin.MPTA, device, 10,"pdStatus","bootMode", modemUsed, "toto", 0, 0);
                CtResult result = crashToolClient.send(event);
                logger.info("result : "+result);
            }
            crashToolClient.disconnect();
            

            
            long elapsed = System.currentTimeMillis() - start;
            // The elapsed milliseconds are formatted as a date in GMT+0 so that the fields read as
            // a duration. For example, 83456 ms gives "00 hours, 01 mins, 23 seconds, 456 millis";
            // the hour field wraps after 24 hours.
            DateFormat df = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            logger.info("elapsed : "+df.format(new Date(elapsed)));
            
        } catch (CrashToolClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one event with no log file to a remote host on port 80, using a build whose
     * ingredients are serialized to JSON with CtJsonUtils.toJson.
     */
    public static void testTCR(){
        try {
            CrashToolClientGeneric crashToolClient = new CrashToolClientGeneric("tcr-server.example",80);
            
            crashToolClient.connect();

            File logFile = null;
            
            RoSwconfInfoBulk ingredientRoSwconfInfoBulk = new RoSwconfInfoBulk("roSwconfInfoTelephony","roSwconfInfoBattery");  
            Ingredients ingredients = new Ingredients("iafw", 
                    "mia", 
                    "ifwi", 
                    "ia32", 
                    "scu", 
                    "scubs", 
                    "punit",
                    "valhooks", 
                    "chaabi", 
                    "pmicNvm", 
                    "uCode", 
                    "pmic", 
                    "bios", 
                    "gop", 
                    "sEC", 
                    "mRC", 
                    "pMC",
                    "modem", 
                    "modemExt", 
                    ingredientRoSwconfInfoBulk,
                    "cse", 
                    "ish");
            
            List<String> uniquekeyComponents = Arrays.asList("punit", "scu", "ifwi", "scu", "valhooks", "modem",
                    "ia32", "ifwi");
            String ingredientsString = "{\"mia\":\"test1\",\"ifwi\":\"ifwi\",\"iafw\":\"ia32\",\"scu\":\"scu\",\"scubs\":\"scubs\",\"punit\":\"punit\","
                    + "\"valhooks\":\"valhooks\",\"chaabi\":\"chaabi\",\"pmicNvm\":\"pmicNvm\","
                    + "\"uCode\":\"uCode\",\"pUnit\":\"pUnit2\",\"pmic\":\"pmic\",\"bios\":\"bios\",\"gop\":\"gop\",\"sEC\":\"sEC\",\"mRC\":\"mRC\","
                    + "\"pMC\":\"pMC\",\"modem\":\"MERRIFIELD_7160_V1.3_REV_3.5G_FLASHLESS_01.1414.03\","
                    + "\"modemExt\":\"SUNRISE_SMB_REV30_V2_1232.A\", \"roSwconfInfoBulk\": {\"roSwconfInfoTelephony\":"
                    + "\"roSwconfInfoTelephony\",\"roSwconfInfoBattery\":\"roSwconfInfoBattery\","
                    + "\"cse\":\"cse\",\"ish\":\"ish\"}}";
            
            Build build = new Build(uniquekeyComponents, "sofia3g_l_mr1-week-197",
                "trekstor/surftab/st70408_4_coho:5.1.3/LMY47V/L100740phonedoctor:userdebug/test-keys", "kernelVersion", "buildUserHostname", CtJsonUtils.toJson(ingredients), "ANDROID",
                "mcg");
            

            Device device = new Device("Medfield1380ACE4", "imei", "pid", "ssn", "gcm");
                            
            Event event = new Event("ID4TCR", "INFO","CWS.WIFI_BADCHIP","unknown", "unknown", "v02D0d4335;v02D0d4335;v02D0d4335;", 
                      "data3", "data4", "data5",new Date(),0, logFile, build, Event.Origin.MPTA, device, 1,"pdStatus","bootMode", null, "toto");
            CtResult result = crashToolClient.send(event);
            logger.info("result : "+result);
            crashToolClient.disconnect();
        } catch (CrashToolClientException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Uses the origin constructor, so "SRC", three characters and under the limit, is set on the
     * event, which has no origin of its own.
     */
    public static void testCLA() {
        try {
            CrashToolClientGeneric crashToolClient = new CrashToolClientGeneric("cla-server.example",80, "SRC");
            crashToolClient.connect();
            
            Build build = new Build("MERRIFIELD_7160_V1.3_REV_3.5G_FLASHLESS_01.1414.03", 
                    "MERRIFIELD_7160_V1.3_REV_3.5G_FLASHLESS_01.1414.03", 
                    "ANDROID");
            Device device = new Device("Medfield01234567", "123456789012347", "SN1234567","owner","Location","tag");
            Event event = new Event("CRASH","MPANIC","test",null, null, null, null, null, new Date(),"C:\\temp\\sample.zip",build, device );
            CtResult result = crashToolClient.send(event);
            logger.info("result : "+result);
            crashToolClient.disconnect();
        } catch (CrashToolClientException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the current time in milliseconds as text, so two calls within the same millisecond
     * return the same id.
     */
    public static String getUniqueEventId(){
        return ""+System.currentTimeMillis();
    }
    public static void testConnexion() {
        CrashToolClientGeneric crashToolClient = new CrashToolClientGeneric("localhost",4002);
        try {
            crashToolClient.connect();
            crashToolClient.disconnect();

        } catch (CrashToolClientException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Takes the text before the first "-" and trims it. If that text contains ":", it keeps the
     * part before the first ":" and shortens it further. Input without ":" is returned after
     * trimming only.
     */
    public static String extractMainlineFromFingerprint (String src){
        String mainlineInFingerPrint = StringUtils.trimToEmpty(StringUtils.split(src,"-")[0]);
        
        // if the fingerprint are differents due to the projet...
        if (StringUtils.contains(mainlineInFingerPrint, ":")){
            // Example: "LM12345X:user-keys" gives "LM12345X:user", then "LM12345X". That matches a
            // letter, a letter or digit, five digits and any letters or digits, so only "LM" is
            // kept.
            mainlineInFingerPrint = StringUtils.split(mainlineInFingerPrint, ":")[0];
            if (mainlineInFingerPrint != null && mainlineInFingerPrint.matches("([A-Za-z])([A-Za-z0-9])(\\d{5})[A-Za-z0-9]*")){
                // two characters followed by at least five digits: keep only the first two characters
                mainlineInFingerPrint = mainlineInFingerPrint.substring(0,Math.min(mainlineInFingerPrint.length(), 2));
            } else {
                // digits are removed, example <r2_cht_ffd -> r_cht_ffd>
                if (mainlineInFingerPrint!=null) mainlineInFingerPrint = mainlineInFingerPrint.replaceAll("[0-9]","");
            }
        }
        // Logs each input next to its result so that the mapping can be checked.
        logger.info(src + " -> mainlineInFingerPrint -> "+mainlineInFingerPrint);
        return mainlineInFingerPrint;
    }
  
    /**
     * Lists a fixed directory and prints the absolute paths of its entries.
     */
    public static void testFile() {
        File root = new File("C:\\TEMP\\crashtool\\rsync_mcg");
        File[] filesArray = root.listFiles();
        
        // LastModifiedFileComparator.LASTMODIFIED_COMPARATOR orders the files from oldest to
        // newest by last modification time.
        Arrays.sort(filesArray, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR); 

        for (File file : filesArray){
            System.out.println(file.getAbsolutePath());
        }

    }  
    
    /**
     * Builds two builds that differ in name and fingerprint but share the same ingredients and zip
     * file, and sends one event for each. This lets the server-side placement of each upload be
     * compared.
     */
    public static void testQuantaAndLegacy(){

        
        System.out.println("test quanta");
        RoSwconfInfoBulk ingredientRoSwconfInfoBulk = new RoSwconfInfoBulk("roSwconfInfoTelephony","roSwconfInfoBattery");  
        Ingredients ingredients = new Ingredients("iafw", 
                "mia", 
                "ifwi", 
                "ia32", 
                "scu", 
                "scubs", 
                "punit",
                "valhooks", 
                "chaabi", 
                "pmicNvm", 
                "uCode", 
                "pmic", 
                "bios", 
                "gop", 
                "sEC", 
                "mRC", 
                "pMC",
                "modem", 
                "modemExt", 
                ingredientRoSwconfInfoBulk,
                "cse", 
                "ish");
        
        String buildbotFingerprint = "quanta/ r2_sltquanta/ sltquanta:6.0.1/ MMB29M/ M10000308:userdebug/ test-keys";
        List<String> uniquekeyComponents = Arrays.asList("punit", "scu", "ifwi", "scu", "valhooks", "modem",
                "ia32", "ifwi");

        File logFile = new File("C:/temp/crashtool/src/quantatest.zip");

        Build build = new Build(uniquekeyComponents, "QUANTA",
                buildbotFingerprint, "kernelVersion", "buildUserHostname", CtJsonUtils.toJson(ingredients), "ANDROID",
                "mcg");
        
        // Sent on its own connection, which is opened and closed inside testPopulateRightFolder.
        testPopulateRightFolder(build, logFile) ;

        
        System.out.println("test legacy");
        ingredientRoSwconfInfoBulk = new RoSwconfInfoBulk("roSwconfInfoTelephony","roSwconfInfoBattery");  
        ingredients = new Ingredients("iafw", 
                "mia", 
                "ifwi", 
                "ia32", 
                "scu", 
                "scubs", 
                "punit",
                "valhooks", 
                "chaabi", 
                "pmicNvm", 
                "uCode", 
                "pmic", 
                "bios", 
                "gop", 
                "sEC", 
                "mRC", 
                "pMC",
                "modem", 
                "modemExt", 
                ingredientRoSwconfInfoBulk,
                "cse", 
                "ish");
        
        buildbotFingerprint = "Intel/ r2_cht_ffd/ r2_cht_ffd:6.0.1/ MMB29M/ M10000301:userdebug/ test-keys";
        uniquekeyComponents = Arrays.asList("punit", "scu", "ifwi", "scu", "valhooks", "modem",
                "ia32", "ifwi");

        logFile = new File("C:/temp/crashtool/src/quantatest.zip");
        
        build = new Build(uniquekeyComponents, "LEGACY",
                buildbotFingerprint, "kernelVersion", "buildUserHostname", CtJsonUtils.toJson(ingredients), "ANDROID",
                "mcg");

        testPopulateRightFolder(build, logFile) ;
        
        

    }
     
    /**
     * Connects to a local server on port 4002 and sends one event with the given build and file
     * attached, so send goes through the file upload path. It then disconnects and logs the
     * elapsed time.
     */
    public static void testPopulateRightFolder(Build build, File file){
        logger.info("test testQuanta");
        int nbEvents = 1;
        try {
            long start = System.currentTimeMillis();

            CrashToolClientGeneric crashToolClient = new CrashToolClientGeneric("localhost",4002);
            crashToolClient.connect();

            Device device = new Device("Medfield1380ACE4", "imei", "pid", "", "gcm","0000-0000-0000-0004-0004-0004","sku"); //input

            Modem modemUsed = null;

            // The id "test" + start + 1 is string concatenation, so it ends in the digit 1
            // appended to the timestamp.
            Event event = new Event("test" + start + 1, "INFO", "CWS.WIFI_BADCHIP", "unknown", "unknown", "v02D0d4335;v02D0d4335;v02D0d4335;",
                    "data3", "data4", "data5", new Date(), 200, file, build, Event.Origin.MPTA, device, 10, "pdStatus", "bootMode", modemUsed, "toto", 0, 0);
            CtResult result = crashToolClient.send(event);
            logger.info("result : " + result);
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
