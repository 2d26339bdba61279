package com.intel.crashtooluploader;

import com.intel.crashtool.crashtoolClient.client.CrashToolClientGeneric;
import com.intel.crashtool.crashtoolDb.bean.CtResult;
import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.Modem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CrashToolHelper {
  private static String crashServerWebUrl = "http://crash-reports.example";
  private static String crashServerWebPort = "80";
  private static String crashServerPushUrl = "crash-reports.example";
  private static int crashServerPushPort = 4002;

  //this connection is created only once time
  static private CrashToolClientGeneric crashToolClientClient = null;

  /**
   * Set the Web url to access to crashtool server
   * @param url      url to the server
   * @param port port to use to access the server
   */
  public static void SetWebUrl(String url, String port) {
    crashServerWebUrl = url.trim();
    crashServerWebPort = port.trim();

    // If it was not declared, we assume that the url
    // points http protocol, or https when the port is 443
    if (!crashServerWebUrl.startsWith("http://") && !crashServerWebUrl.startsWith("https://")) {
      if (crashServerWebPort.equals("443")) {
        crashServerWebUrl = "https://" + crashServerWebUrl;
      } else {
        crashServerWebUrl = "http://" + crashServerWebUrl;
      }
    }

    //remove the slash if needed
    if (crashServerWebUrl.endsWith("/")) {
      crashServerWebUrl = crashServerWebUrl.substring(0, crashServerWebUrl.length() - 1);
    }

    // port to string
    if (!crashServerWebPort.equals("80") && !crashServerWebUrl.endsWith(crashServerWebPort)) {
      crashServerWebUrl = crashServerWebUrl + ":" + crashServerWebPort;
    }
  }

  /**
   * Set the ip/port to send the event to the crashtool server.
   * @param url      url to the server
   * @param port port to use to access the server
   */
  public static void SetPushUrl(String url, int port) {
    crashServerPushUrl = url.trim();
    crashServerPushPort = port;
  }

  public static String getCrashHistoryWebPageOnDevice(String deviceId){
    // Uses the normalized web URL, so SetWebUrl must run first for a non-default server.
    return getWebUrl() + "/crashtoolStrutsWEB/device.do?deviceId="+deviceId;
  }

  public static String getWebUrl() {
    return crashServerWebUrl;
  }

  public static String getPushUrl() {
    return crashServerPushUrl + ":" + crashServerPushPort;
  }

  /**
   * Get the list of Event Id on a device for a given Build ID
   * @param deviceId The device identifier of the device we search events
   * @param buildId  The buildId we search on
   * @return A String array that contains list of event ids on the device for the given buid Id
   */
  public static String[] getEventIDsFromCrashServer(String deviceId, String buildId) {

    // Both ids are required; null or empty input returns null instead of an empty array, as does
    // an empty server reply.
    if (deviceId == null || deviceId.isEmpty()) {
      LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "getEventIDsFromCrashServer could not be called with empty deviceId");
      return null;
    }
    if (buildId == null || buildId.isEmpty()) {
      LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "getEventIDsFromCrashServer could not be called with empty buildId");
      return null;
    }

    // The device and build ids are inserted into the JSON filter unescaped, so a quote in either
    // one changes the filter text.
    String url = getWebUrl()
            + String.format("/crashtoolStrutsWEB/json.do?action=eventsByDeviceId&filters={\"rules\":[{\"field\":\"deviceId\",\"data\":\"%s\"},{\"field\":\"buildId\",\"data\":\"%s\"}]}",
            deviceId, buildId);

    LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Getting JSON from " + url);
    String jsonString = Utilities.getHtmlPageContent(url);
    if ((jsonString == null) || (jsonString.isEmpty())) {
      LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Empty JSON from " + url);
      return null;
    }
    // The reply is reduced to a bare comma list by stripping backslashes, quotes and brackets, so
    // ["a","b"] becomes a,b. Any of these characters inside an id would be removed too.
    jsonString = jsonString.trim().replace("\\", "").replace("\"", "").replace("[", "").replace("]", "");
    // Splitting an empty or blank remainder yields one empty element; the loop below drops blank
    // entries, so a reply of [] gives an empty array rather than null.
    String[] eventIdsArray = jsonString.split(",");
    if (eventIdsArray != null) {
      ArrayList<String> eventIdsList = new ArrayList<>();
      for (String eventId : eventIdsArray) {
        if (eventId != null && !eventId.trim().isEmpty()) {
          eventIdsList.add(eventId.trim());
        }
      }
      eventIdsArray = eventIdsList.toArray(new String[eventIdsList.size()]);
    }

    return eventIdsArray;
  }

  /**
   * Get the connection to the crashtool server.<br>
   * The connection is already connected when returned.
   *
   * @param forceReconnect force a reconnection when the connection already exists
   * @return The connection
   */
  public static CrashToolClientGeneric getConnection(boolean forceReconnect) {
    // The connection is created once and cached in a static field. A failed connect resets it to
    // null, so the next call builds a new client and callers can receive null.
    if (crashToolClientClient == null) {
      // The client is built from the push host and port as they were at first creation; later
      // SetPushUrl calls do not affect it until the cache has been cleared.
      crashToolClientClient = new CrashToolClientGeneric(crashServerPushUrl, crashServerPushPort, Options.getInstance().getCallingApplicationName());
      try {
        crashToolClientClient.connect();
      } catch (CrashToolClientException ex) {
        LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Crash Server connection error ", ex);
        crashToolClientClient = null;
      } catch (Exception ex) {
        LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Crash Server connection error ", ex);
        crashToolClientClient = null;
      }
    } else {
      // Reconnect reuses the existing client object; on failure the cache is cleared, so the
      // following call starts from a new client.
      if (forceReconnect) {
        try {
          crashToolClientClient.connect();
        } catch (CrashToolClientException ex) {
          LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Crash Server connection error ", ex);
          crashToolClientClient = null;
        } catch (Exception ex) {
          LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Crash Server connection error ", ex);
          crashToolClientClient = null;
        }
      }
    }

    return crashToolClientClient;
  }

  /**
   * Return the URL of the event
   * @param eventId the id of the event from the crashtool server
   * @return the URL of the event
   */
  public static String getEventUrl(String eventId){
      return crashServerWebUrl + "/crashtoolStrutsWEB/event.do?action=display&eventId="+eventId;
  }

  /**
   * Return the URL of the device
   * @param deviceId the deviceid of the device from the crashtool server
   * @return the URL of the device
   */
  public static String getDeviceUrl(String deviceId){
      return crashServerWebUrl + "/crashtoolStrutsWEB/device.do?deviceId="+deviceId;
  }

  /**
   * Create, configure and send out the Crash Server object.
   *
   * @param event              the event to send
   * @param zipFile            the log archive of the event, may be null
   * @param deviceId           the device identifier
   * @param platform_fingerprint The build number
   * @param kernelVersion            The kernel version
   * @param buildhost          the build host
   * @param buildhostname      the build hostname
   * @param modemSwVersion     The modem SW version
   * @param ifwiVersion        The IFWI version
   * @param iafwVersion        The IAFW version
   * @param scuFirmwareVersion The SCU firmware version
   * @param pUnitVersion       The PUnit
   * @param valhooksVersion    The valhooks version
   * @param imei               The IMEI
   * @param serialId           The serial identifier of the device
   * @param mdid               The token stored in the device object
   * @param Spid               The SPID of the device
   * @param chaabiFwVersion    The chaabi firmware version
   * @param organization       The organization of the build
   * @return true if the event was correctly sent, false else
   */
  public static boolean push(CrashEvent event, File zipFile,
                             String deviceId, String platform_fingerprint, String kernelVersion, String buildhost, String buildhostname,
                             String modemSwVersion, String ifwiVersion, String iafwVersion,
                             String scuFirmwareVersion, String pUnitVersion,
                             String valhooksVersion, String imei,
                             String serialId, String mdid, String Spid, String chaabiFwVersion,
                             String organization) {

    // JSON conversion is tried first; the fields are assembled by hand only when it returns null,
    // so the device and build arguments are ignored whenever conversion succeeds.
    Event ev = CrashinfoJSONConvertor.convertJSONToCTEvent(event.getJson(), zipFile);
    if (ev == null) {
      LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Crashtool Event will not be built with JSON deserialization.");

      Device crashtoolDevice = getCTDevice(deviceId, platform_fingerprint, kernelVersion, buildhost, buildhostname, modemSwVersion, ifwiVersion, iafwVersion,
                  scuFirmwareVersion, pUnitVersion, valhooksVersion, imei,
                  serialId, mdid, Spid, chaabiFwVersion,
                  organization);
      Build crashtoolBuild = getCTBuild(event, deviceId, platform_fingerprint, kernelVersion, buildhost, buildhostname, modemSwVersion, ifwiVersion, iafwVersion,
                  scuFirmwareVersion, pUnitVersion, valhooksVersion, imei,
                  serialId, mdid, Spid, chaabiFwVersion,
                  organization);

      Modem modemUsed = null;
      // Modem is attached only when a non-empty modem version was recorded on the event.
      if (event.getModemVersionUsed() != null && !event.getModemVersionUsed().isEmpty()) {
        modemUsed = new Modem(event.getModemVersionUsed());
      }
      // Origin defaults to GENE and is replaced only when the calling application name matches an
      // Event.Origin constant exactly; a mismatch or null name falls back to GENE.
      Event.Origin origin = Event.Origin.GENE;
      try{
        origin = Event.Origin.valueOf(Options.getInstance().getCallingApplicationName());
      } catch (Exception ex) {
        LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "The origin will be GENE");
      }

      ev = new Event(
              event.getEventID(), event.getEvent(), event.getType(), event.getData0(), event.getData1(),
              event.getData2(), event.getData3(), event.getData4(), event.getData5(),
              event.getDatetimeAsDate(), event.getUptimeLong(), zipFile, crashtoolBuild, origin, crashtoolDevice,
              event.getIdLong() == null ? -1L : event.getIdLong().longValue(), event.getPdStatus(), event.getBootMode(), null, modemUsed);
    }

    LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Sending to crashtool server");
    CtResult result = null;
    //send the event
    try {
      // First attempt reuses the cached connection; only a CrashToolClientException triggers a
      // second attempt with a forced reconnect, and only the second failure returns false. Other
      // exception types are not caught here and propagate to the caller. A connection that
      // cannot be made (null, its error already logged) also returns false.
      CrashToolClientGeneric connection = getConnection(false);
      if (connection == null) {
        return false;
      }
      result = connection.send(ev);
    } catch (CrashToolClientException ex) {
      try {
        //in case of problem, reconnect and resend the event
        CrashToolClientGeneric connection = getConnection(true);
        if (connection == null) {
          LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Server Exception: ", ex);
          return false;
        }
        result = connection.send(ev);
      } catch (CrashToolClientException ex1) {
        LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Server Exception: ", ex);
        return false;
      }
    }

    //check if the event was shipped as expected
    Boolean eventWithLog = zipFile != null;
    // The event must be RECEIVED, and the log archive must also be RECEIVED whenever a zip file
    // was given; without a zip file the file-log status is ignored. A null result skips this block
    // and is reported as success.
    if ((result != null && result.getEventUploaded() != CtResult.Result.RECEIVED) ||
            (eventWithLog && result.getFileLogUploaded() != CtResult.Result.RECEIVED)) {
      if (result.getEventUploaded() != CtResult.Result.RECEIVED) {
        LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to send the event : " + result.getEventUploaded().toString());
      }
      if (eventWithLog && result.getFileLogUploaded() != CtResult.Result.RECEIVED) {
        LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR,
                "Unable to send log files of the event : " + result.getFileLogUploaded().toString());
      }
      return false;
    } else {
      return true;
    }
  }

  public static Device getCTDevice(
          String deviceId, String platform_fingerprint, String kernelVersion, String buildhost, String buildhostname,
          String modemSwVersion, String ifwiVersion, String iafwVersion, String scuFirmwareVersion,
          String pUnitVersion, String valhooksVersion, String imei,
          String serialId, String mdid, String Spid, String chaabiVersion,
          String organization) {
    // Only the id, IMEI, serial, mdid and Spid reach the Device; the other parameters are accepted
    // but not used.
    return new Device(deviceId, imei, serialId, mdid, Spid);
  }

  public static Build getCTBuild(CrashEvent event,
                                 String deviceId, String platform_fingerprint, String kernelVersion, String buildhost, String buildhostname,
                                 String modemSwVersion, String ifwiVersion, String iafwVersion,
                                 String scuFirmwareVersion, String pUnitVersion,
                                 String valhooksVersion, String imei,
                                 String serialId, String mdid, String Spid, String chaabiFwVersion,
                                 String organization) {


    String ingredientsString = event.getIngredients();
    Build build;
    // With ingredients present, the build is keyed by the unique-key components and carries the
    // ingredients; otherwise the individual firmware versions are passed instead. In both branches
    // buildhost and buildhostname are joined as "host@name", so nulls become "null@null".
    if (ingredientsString != null && !ingredientsString.isEmpty()) {
      CrashinfoCommandHelper cich = new CrashinfoCommandHelper(null);
      String[] uniqueKeyComponents = cich.extractUniqueKeys(event.getUniqueKey());
      build = new Build(Arrays.asList(uniqueKeyComponents), event.getBuildID(), platform_fingerprint, kernelVersion, buildhost + '@' + buildhostname, ingredientsString, "ANDROID", organization);
    } else {
      build =
              new Build(event.getBuildID(), platform_fingerprint, kernelVersion, buildhost + '@' + buildhostname,
                      modemSwVersion, ifwiVersion, iafwVersion, scuFirmwareVersion, pUnitVersion, valhooksVersion);
    }
    // Variant is set after either constructor so both branches carry it.
    build.setVariant(event.getVariant());
    return build;
  }
}
