/*
 * Queries a connected Android device's crashinfo tool through adb shell commands and turns the
 * printed text into device fields and CrashEvent objects. Every command's output goes through
 * removeWarnings before it is parsed. getCrashInfoVersion caches the tool's API version in the
 * instance, and that number picks the format. Below 2, device info comes as a pipe-separated
 * table, otherwise as JSON. Below 3, events come from the getevent --full table, otherwise from
 * getctevent JSON. parseGetEventFull handles both event formats, and for tables cleanUpCSV first
 * rejoins rows whose values wrapped across lines.
 */
package com.intel.crashtooluploader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.intel.crashtooluploader.CrashEvent.EVENT_STATUS;
import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashinfoCommandHelper {

    /**
     * fillDeviceInfoFromCrashInfo returns false when this is null; the other methods call it
     * without a null check.
     */
    private AndroidDevice device;
    /**
     * Cached API version where -1 means not yet known, so each call re-runs the status command
     * until a version has been parsed.
     */
    private int crashInfoVersion = -1;
    /**
     * Null means not yet read or status output was empty, so the next call queries again; once
     * status output is non-empty this holds the parsed name or an empty string and is not re-read.
     */
    private String organization = null;

    public CrashinfoCommandHelper(AndroidDevice device) {
        this.device = device;
    }

    /**
     * Runs crashinfo status on the first call and on every later call while no version has been
     * found. Example: a line "Api version : 3" gives 3. Empty output, or output with no such line,
     * leaves -1, which callers treat as an old tool: it is below 2 and below 3, so it takes their
     * table paths.
     */
    public int getCrashInfoVersion() {
        if (crashInfoVersion < 0) {
            LogHelper.getInstance().log(
                    LOG_LEVEL.DEBUG, "Getting CrashInfo version:");

            // adb shell crashinfo status
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "adb shell crashinfo status");
            String infoStatus = device.adbCommandToString(
                    "crashinfo status", false);
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, infoStatus);

            // remove warning line if any
            infoStatus = removeWarnings(infoStatus);
            if ((infoStatus == null) || (infoStatus.isEmpty())) {
                LogHelper.getInstance().log(LOG_LEVEL.WARNING,
                        "Unable to get crashinfo version");
                // keep crashInfoVersion to -1 in this case.
            } else {

                // MULTILINE lets the line sit anywhere in the output. The number must be followed
                // by whitespace or a line end, so "Api version: 3a" does not match at all.
                Pattern versionPattern = Pattern.compile("Api\\s+version\\s*:\\s*(\\d+)(\\s+|$)",
                        Pattern.MULTILINE);
                Matcher m = versionPattern.matcher(infoStatus);
                if (m.find()) {
                    String versionString = m.group(1).trim();
                    
                    if ((versionString != null) && (!versionString.isEmpty())) {
                        crashInfoVersion = Integer.parseInt(versionString);
                        LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                                String.format("CrashInfo version=%d", crashInfoVersion));
                    }
                }                
            }
        }
        return crashInfoVersion;
    }
    
    /**
     * Runs its own crashinfo status command apart from getCrashInfoVersion, so the first
     * fillDeviceInfoFromCrashInfo call runs that command twice.
     */
    public String getCrashInfoOrganization() {
        if (organization == null) {
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "Getting CrashInfo Organization:");

            // adb shell crashinfo status
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "adb shell crashinfo status");
            String infoStatus = device.adbCommandToString(
                    "crashinfo status", false);
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, infoStatus);

            // remove warning line if any
            infoStatus = removeWarnings(infoStatus);
            if ((infoStatus == null) || (infoStatus.isEmpty())) {
                // keep organization null in this case.
            } else {
                // Set before matching so that status output without an Organization line caches an
                // empty string and stops further queries.
                organization = "";

                // The name may hold only letters, dots, hyphens and spaces, followed by whitespace
                // or line end. Example: "Organization : Foo Bar" gives "Foo Bar" after trim, while
                // "Organization : Org1" does not match and the empty string stays.
                Pattern organizationPattern = Pattern.compile("Organization\\s*:\\s*([a-zA-Z\\.\\- ]+)(\\s+|$)",
                        Pattern.MULTILINE);
                Matcher m = organizationPattern.matcher(infoStatus);
                if (m.find()) {
                    String organizationString = m.group(1).trim();
                    
                    if ((organizationString != null) && (!organizationString.isEmpty())) {
                        organization = organizationString;
                        LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                                String.format("CrashInfo organization=%s", organization));
                    }
                }                
            }
        }
        return organization;
    }
    
    /**
     * Sets the device's organization, deviceId, imei, ssn, gcmToken and spid from crashinfo and
     * returns whether the identity fields were set. The organization is stored before either
     * branch runs, so it is set even when the method later returns false.
     */
    public boolean fillDeviceInfoFromCrashInfo() {
        LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "Getting device info from CrashInfo:");
        if (device == null) {
            return false;
        }

        int version = getCrashInfoVersion();
        LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                String.format("CrashInfo version=%d", version));
        String organization = getCrashInfoOrganization();
        device.setOrganization(organization);
        
        
        // A version of -1, meaning status could not be read, also takes this table path.
        if (version < 2) {
            // adb shell crashinfo getdevice
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "adb shell crashinfo getdevice");
            String info = device.adbCommandToString(
                    "crashinfo getdevice", false);
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, info);

            // remove warning line if any
            info = removeWarnings(info);
            if ((info == null) || (info.isEmpty())) {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR,
                        "Unable to retrieve device info");
                return false;
            }

            List<String> headerLabels = new ArrayList<String>();
            Map<String, String> deviceData = new HashMap<String, String>();
            int lineCounter = 0;
            // The first non-empty line holds column names and each later line a row, both split on
            // " | ". Example: "deviceId | imei\nabc | 123" maps deviceId to abc and imei to 123.
            // All rows write into one map, so with several rows the last one wins, and a key that
            // no row fills gives null.
            String[] lines = info.split("\n");
            for (String line : lines) {
                if ((line == null) || (line.trim().isEmpty())) {
                    continue; // Skip invalid lines, like empty ones
                }
                if (lineCounter == 0) {
                    String[] headers = line.split(" \\| ");
                    for (String header : headers) {
                        headerLabels.add(header.trim());
                    }
                } else {
                    if (headerLabels.size() > 0) {
                        String[] values = line.split(" \\| ");
                        for (int i = 0; i < values.length
                                && i < headerLabels.size(); i++) {
                            deviceData.put(headerLabels.get(i),
                                    values[i].trim());
                        }
                    }
                }
                lineCounter++;
            }

            // Do we have all the fields?
            if ((headerLabels.size() > 0) && headerLabels.contains("deviceId")
                    && headerLabels.contains("imei")
                    && headerLabels.contains("ssn")
                    && headerLabels.contains("gcmToken")
                    && headerLabels.contains("spid")) {
                // Only the header is checked here, so a column named in the header but absent from
                // the rows reaches its setter as null.
                device.setDeviceId(deviceData.get("deviceId"));
                device.setImei(deviceData.get("imei"));
                device.setSSN(deviceData.get("ssn"));
                device.setGcmToken(deviceData.get("gcmToken"));
                device.setSPID(deviceData.get("spid"));
                return true;

            } else {
                return false;
            }
        }
        else {
            // adb shell crashinfo getdevice --json
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "adb shell crashinfo getdevice --json");
            // From version 2 on, the same five fields are read by name from a single JSON object.
            String infoJson = device.adbCommandToString(
                    "crashinfo getdevice --json", false);
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, infoJson);

            // remove warning line if any
            infoJson = removeWarnings(infoJson);
            if ((infoJson == null) || (infoJson.isEmpty())) {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR,
                        "Unable to retrieve device info");
                return false;
            }

            // A missing key makes get return null and getAsString throw, and output that is not a
            // JSON object makes getAsJsonObject throw. Both end in the generic catch and give
            // false, possibly after some setters have already run.
            try{
                JsonElement jelement = new JsonParser().parse(infoJson);
                JsonObject jobject = jelement.getAsJsonObject();
                device.setDeviceId(jobject.get("deviceId").getAsString());
                device.setImei(jobject.get("imei").getAsString());
                device.setSSN(jobject.get("ssn").getAsString());
                device.setGcmToken(jobject.get("gcmToken").getAsString());
                device.setSPID(jobject.get("spid").getAsString());
                return true;
                
            }
            catch (JsonSyntaxException e1){
                LogHelper.getInstance().log(LOG_LEVEL.ERROR,
                        "Json syntax error on 'crashinfo getdevice --json'", e1);
                return false;
                
            }
            catch (Exception e2){
                LogHelper.getInstance().log(LOG_LEVEL.ERROR,
                        "Json error on 'crashinfo getdevice --json'", e2);
                return false;
            }
        }
    }
    
    /**
     * Splits a bracketed, comma-separated key list, such as the uniqueKeyComponents text from
     * parseGetEventFull, into trimmed keys. Example: ["a", 'b' ,c] gives a, b and c, and the exact
     * string [""] gives no keys. Null falls through to the final return and gives null. A comma
     * inside quotes still splits, and "[]" yields one empty key.
     */
    public String[] extractUniqueKeys(String uniqueKeyString) {
        if (uniqueKeyString == null){
            // null input gives null
        } else if (uniqueKeyString.equals("[\"\"]")){
            // Default value: no keys
            return new String[0];
        }
        else {
            uniqueKeyString = uniqueKeyString.trim();
            // Brackets are removed only as a pair; a string with just one of them keeps it on the
            // first or last key.
            if (uniqueKeyString.startsWith("[") && uniqueKeyString.endsWith("]")) {
                // Remove enclosing brackets
                uniqueKeyString = uniqueKeyString.substring(1, uniqueKeyString.length() - 1);
            }
            String[] keys = uniqueKeyString.split(",");

            // Remove extra characters at begin and end, like spaces
            for (int i = 0; i < keys.length; i++) {
                keys[i] = keys[i].trim();
                if ((keys[i].startsWith("\"") && keys[i].endsWith("\""))
                        || (keys[i].startsWith("'") && keys[i].endsWith("'"))) {
                    // strip enclosing quotes
                    keys[i] = keys[i].substring(1, keys[i].length() - 1).trim();
                }
            }

            return keys;
        }
        return null;
    }
    
    /**
     * Reads all events on the device. A version below 3, including the unknown -1, uses the
     * getevent --full table, and newer versions use getctevent JSON. Returns null when the output
     * is null or reports crashinfo as not found; otherwise returns parseGetEventFull's result,
     * which is also null for unexpected output.
     */
    public CrashEvent[] extractEventsFromShellCommand() {

        if (getCrashInfoVersion() < 3) {
            // adb shell crashinfo getevent
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "adb shell crashinfo getevent --full");
            String data = device.adbCommandToString(
                    "crashinfo getevent --full", true);

            // remove warning line if any
            data = removeWarnings(data);

            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, data);
            // The not-found test runs after warnings are stripped. Any other shell error text goes
            // to the parser, which returns null unless it finds the expected columns.
            if ((data != null) && (!data.contains("crashinfo: not found"))) {
                return parseGetEventFull(data, false);
            } else {
                return null;
            }
        } else {
            // adb shell crashinfo getctevent
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "adb shell crashinfo getctevent");
            String dataJSON = device.adbCommandToString(
                    "crashinfo getctevent", true);

            // remove warning line if any
            dataJSON = removeWarnings(dataJSON);

            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, dataJSON);
            if ((dataJSON != null)
                    && (!dataJSON.contains("crashinfo: not found"))) {
                return parseGetEventFull(dataJSON, true);
            } else {
                return null;
            }
        }
    }

    /**
     * Fetches one event, where id filters the getevent table and eventId is the key given to
     * getctevent. The event is returned only when exactly one is parsed; zero or several events
     * give null.
     */
    public CrashEvent extractOneEventFromShellCommand(
            String id,
            String eventId) {

        CrashEvent[] events = null;

        // Both branches first run the filtered table command; a version below 3 stops after
        // parsing it.
        if (getCrashInfoVersion() < 3) {
            // adb shell crashinfo getevent
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "adb shell crashinfo getevent --full --filter-id " + id);
            String data = device.adbCommandToString(
                    "crashinfo getevent --full --filter-id " + id, true);

            // remove warning line if any
            data = removeWarnings(data);

            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, data);
            // Null output or a not-found message ends the lookup before any parsing.
            if ((data == null) || (data.contains("crashinfo: not found"))) {
                return null;
            }

            events = parseGetEventFull(data, false);
        } else {
            // adb shell crashinfo getevent
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "adb shell crashinfo getevent --full --filter-id " + id);
            String data = device.adbCommandToString(
                    "crashinfo getevent --full --filter-id " + id, true);

            // remove warning line if any
            data = removeWarnings(data);

            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, data);
            if ((data == null) || (data.contains("crashinfo: not found"))) {
                return null;
            }

            // we need the uploaded statuses and dataReady from the old method
            CrashEvent[] eventsFromOldMethod = parseGetEventFull(data, false);

            // adb shell crashinfo getctevent --key
            LogHelper.getInstance().log(
                    LOG_LEVEL.DEBUG,
                    "adb shell crashinfo getctevent --key " + eventId);
            String dataJSON = device.adbCommandToString(
                    "crashinfo getctevent --key " + eventId, true);

            // remove warning line if any
            dataJSON = removeWarnings(dataJSON);

            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, dataJSON);
            if ((dataJSON == null)
                    || (dataJSON.contains("crashinfo: not found"))) {
                return null;
            }
            events = parseGetEventFull(dataJSON, true);

            // add information from old method
            if ((events != null) && (eventsFromOldMethod != null)) {
                // JSON parsing sets dataReady to true and reads upload states from JSON fields.
                // For each JSON event, the first table event with the same event ID supplies these
                // three values instead. A JSON event with no table match keeps its JSON values.
                for (CrashEvent e : events) {
                    for (CrashEvent oe : eventsFromOldMethod) {
                        if (e.getEventID().equals(oe.getEventID())) {
                            e.setUploadedStatus(oe.getUploadedStatus());
                            e.setLogsUploadedStatus(oe
                                    .getLogsUploadedStatus());
                            e.setDataReady(oe.isDataReady());
                            break;
                        }
                    }
                }
            }
        }

        if ((events != null) && (events.length == 1)) {
            return events[0];
        } else {
            return null;
        }
    }
    
    // Joins continuation lines back onto their row: a line break is removed
    // unless the next line starts with a row id followed by " |"
    public String cleanUpCSV(String input) {
        if (input == null) {
            return null;
        }
        // Also strips spaces or tabs just before each removed break. Example: "1 | a\nb\n2 | c"
        // becomes "1 | ab\n2 | c". A wrapped line that itself begins with digits, a space and a
        // pipe is taken for a new row.
        Pattern p = Pattern.compile("[\t ]*\r?\n(?!\\d+ \\|)");
        Matcher m = p.matcher(input);
        return m.replaceAll("");
    }
    
    /**
     * Turns crashinfo event output into CrashEvents, from a JSON array when json is true or else
     * from a pipe table whose first line names the columns. Both paths insert each event at index
     * 0, so the result is in reverse output order: rows A, B, C give C, B, A. Any parse failure
     * returns null for the whole batch, not the events read so far.
     */
    public CrashEvent[] parseGetEventFull(String data, boolean json) {        
        if (data == null)
            return null;
        
        if (json) {
            try {
                // The output is expected to be a JSON array, and wrapping it as the member data of
                // an object lets getAsJsonArray read it back. An object or non-JSON output throws,
                // and the catches below return null.
                JsonElement jelement = new JsonParser().parse("{ data : " + data + "}");
                JsonObject  jobject = jelement.getAsJsonObject();
                JsonArray  array = jobject.get("data").getAsJsonArray();
                
                ArrayList<CrashEvent> events_list = new ArrayList<CrashEvent>();
                
                // Iterate over the events
                for (JsonElement eventJson : array) {
                    JsonObject event = eventJson.getAsJsonObject(); 
                    
                    // Each key is optional: a missing one gives an empty string, uptime defaults
                    // to -1 and both upload flags to 0. A key present with another JSON type,
                    // including JSON null, throws and fails the batch.
                    String rowId = event.get("rowId") != null ? event.get("rowId").getAsString() : "";
                    String eventId = event.get("eventId") != null ? event.get("eventId").getAsString() : "";
                    String eventName = event.get("event") != null ? event.get("event").getAsString() : "";
                    String date = event.get("dateString") != null ? event.get("dateString").getAsString() : "";
                    String type = event.get("type") != null ? event.get("type").getAsString() : "";
                    String data0 = event.get("data0") != null ? event.get("data0").getAsString() : "";
                    String data1 = event.get("data1") != null ? event.get("data1").getAsString() : "";
                    String data2 = event.get("data2") != null ? event.get("data2").getAsString() : "";
                    String data3 = event.get("data3") != null ? event.get("data3").getAsString() : "";
                    String data4 = event.get("data4") != null ? event.get("data4").getAsString() : "";
                    String data5 = event.get("data5") != null ? event.get("data5").getAsString() : "";
                    String buildId = ((event.get("build") != null) && (event.get("build").getAsJsonObject().get("buildId") != null)) ? event.get("build").getAsJsonObject().get("buildId").getAsString() : "";
                    // Keeps only the text before the first comma, as the table path does. Example:
                    // "ABC,xyz" becomes "ABC".
                    if (buildId.contains(",")) {
                        buildId = buildId.substring(0, buildId.indexOf(","));
                    }
                    String deviceId = ((event.get("device") != null) && (event.get("device").getAsJsonObject().get("deviceId") != null)) ? event.get("device").getAsJsonObject().get("deviceId").getAsString() : "";
                    String deviceLogFileURI = event.get("deviceLogFileURI") != null ? event.get("deviceLogFileURI").getAsString() : "";
                    long uptime = event.get("uptime") != null ? event.get("uptime").getAsLong() : -1;
                    String pdStatus = event.get("pdStatus") != null ? event.get("pdStatus").getAsString() : "";
                    String variant = ((event.get("build") != null) && (event.get("build").getAsJsonObject().get("variant") != null)) ? event.get("build").getAsJsonObject().get("variant").getAsString() : "";
                    String ingredientsJson = ((event.get("build") != null) && (event.get("build").getAsJsonObject().get("ingredientsJson") != null)) ? event.get("build").getAsJsonObject().get("ingredientsJson").getAsString() : "";
                    String bootMode = event.get("bootMode") != null ? event.get("bootMode").getAsString() : "";
                    // The array is kept as its JSON text, such as ["a","b"], which is the form
                    // extractUniqueKeys splits.
                    String uniqueKey = ((event.get("build") != null) && (event.get("build").getAsJsonObject().get("uniqueKeyComponents") != null)) ? event.get("build").getAsJsonObject().get("uniqueKeyComponents").getAsJsonArray().toString() : "";
                    String modemVersion = ((event.get("build") != null) && (event.get("build").getAsJsonObject().get("modemVersion") != null)) ? event.get("build").getAsJsonObject().get("modemVersion").getAsString() : "";
                    int uploaded = event.get("uploaded") != null ? event.get("uploaded").getAsInt() : 0;
                    int logFileUploaded = event.get("logFileUploaded") != null ? event.get("logFileUploaded").getAsInt() : 0;
                    
                    // An absent uptime reaches the constructor as an empty string, while
                    // setUptimeLong below still receives -1.
                    CrashEvent evt = new CrashEvent(rowId,
                            eventId,
                            eventName,
                            date,
                            type,
                            data0,
                            data1,
                            data2,
                            data3,
                            data4,
                            data5,
                            buildId,
                            deviceId,
                            deviceLogFileURI,
                            uptime >= 0 ? String.valueOf(uptime) : "",
                            EVENT_STATUS.parse(uploaded),
                            EVENT_STATUS.parse(logFileUploaded),
                            Boolean.TRUE, // JSON output always set dataReady to true
                            pdStatus,
                            variant,
                            ingredientsJson,
                            bootMode,
                            uniqueKey,
                            modemVersion);
                    evt.setUptimeLong(uptime);
                    evt.setOnPhone(new Boolean(true));
                    // Keeps this single event's raw JSON on the object, separate from the parsed
                    // fields.
                    evt.setJson(eventJson.toString());

                    events_list.add(0, evt);                
                }
                return events_list.toArray(new CrashEvent[events_list.size()]);
            } catch (JsonSyntaxException jse) {
                LogHelper.getInstance().log(
                        LOG_LEVEL.ERROR,
                        "Unexpected response from ADB 'crashinfo' command", jse);
                return null;
            } catch (Exception e) {
                LogHelper.getInstance().log(
                        LOG_LEVEL.ERROR,
                        "Unexpected response from ADB 'crashinfo' command", e);
                return null;
            }
        }
        else {
            // Values containing line breaks spill over onto several lines;
            // cleanUpCSV joins them back so that each event is on one line.
            data = cleanUpCSV(data);

            // cut lines into list 
            List<String> headerLabels = new ArrayList<String>();
            List<Map<String, String>> eventData = new ArrayList<Map<String, String>>();
            int lineCounter = 0;
            // A kept line break may leave a trailing \r on its line, which the trim of each header
            // and value removes.
            String[] lines = data.split("\n");
            for (String line : lines) {
                if ((line == null) || (line.trim().isEmpty())) {
                    continue; // Skip invalid lines, like empty ones
                }
                if (lineCounter == 0) {
                    // If the first non-empty line contains failed, the header list stays empty
                    // while lineCounter still advances. Every later line is then skipped and the
                    // method returns null.
                    if (line.contains("failed") == false){
                        String[] headers = line.split(" \\| ");
                        for (String header : headers) {
                            headerLabels.add(header.trim());
                        }
                    }
                } else {
                    if (headerLabels.size() > 0) {
                        String[] values = line.split(" \\| ");
                        // Each row gets its own map. A row with fewer values than headers lacks
                        // the trailing keys, and values beyond the last header are dropped.
                        Map<String, String> event = new HashMap<String, String>();
                        for (int i = 0; i < values.length
                                && i < headerLabels.size(); i++) {
                            event.put(headerLabels.get(i), values[i].trim());
                        }
                        eventData.add(event);
                    }
                }
                
                
                lineCounter++;
            }

            // Do we have all the fields?
            if ((headerLabels.size() > 0) && headerLabels.contains("_id")
                    && headerLabels.contains("eventId")
                    && headerLabels.contains("eventName")
                    && headerLabels.contains("date")
                    && headerLabels.contains("type")
                    && headerLabels.contains("data0")
                    && headerLabels.contains("data1")
                    && headerLabels.contains("data2")
                    && headerLabels.contains("data3")
                    && headerLabels.contains("data4")
                    && headerLabels.contains("data5")
                    && headerLabels.contains("buildId")
                    && headerLabels.contains("deviceId")
                    && headerLabels.contains("crashdir")
                    && headerLabels.contains("uptime")
                    && headerLabels.contains("uploaded")
                    && headerLabels.contains("logsuploaded")) {
                // A header with every required column but no rows gives null, not an empty array.
                if (eventData.size() > 0) {
                    ArrayList<CrashEvent> events_list = new ArrayList<CrashEvent>();

                    // parse data
                    for (Map<String, String> event : eventData) {
                        
                        String fullBuildId = event.get("buildId");
                        // A row without a buildId value gives null here and an empty buildId.
                        String[] buildIdStruct = fullBuildId == null ? null : fullBuildId.split(",");
                        String buildId = "";
                        if (buildIdStruct != null && buildIdStruct.length > 0) {
                            buildId = buildIdStruct[0].trim();
                        }
                        
                        // Stays null when the column or this row's value is absent, and is true
                        // only for the exact text 1, so 0 or any other text gives false.
                        Boolean dataReady = null;
                        if (headerLabels.contains("dataReady")) {
                            if (event.get("dataReady") != null) {
                                dataReady = event.get("dataReady").equals("1");
                            }
                        }
                        
                        // Optional columns default to an empty string when the header lacks them,
                        // but become null when the header has them and this row is too short.
                        String pdStatus = "";
                        if (headerLabels.contains("pdStatus")) {
                            pdStatus = event.get("pdStatus");
                        }

                        EVENT_STATUS uploaded = EVENT_STATUS.parse(event
                                .get("uploaded"));

                        EVENT_STATUS logsuploaded = EVENT_STATUS.parse(event
                                .get("logsuploaded"));

                        String variant = "";
                        if (headerLabels.contains("variant")) {
                            variant = event.get("variant");
                        }

                        String ingredients = "";
                        if (headerLabels.contains("ingredients")) {
                            ingredients = event.get("ingredients");
                        }

                        String bootMode = "";
                        if (headerLabels.contains("bootMode")) {
                            bootMode = event.get("bootMode");
                        }

                        String uniqueKey = "";
                        if (headerLabels.contains("uniqueKeyComponents")) {
                            uniqueKey = event.get("uniqueKeyComponents");
                        }

                        String modemVersionUsed = "";
                        if (headerLabels.contains("modemVersionUsed")) {
                            modemVersionUsed = event.get("modemVersionUsed");
                        }

                        // Required columns are read directly, so a short row passes null for them.
                        // crashdir fills the log-location argument that the JSON path fills from
                        // deviceLogFileURI.
                        CrashEvent evt = new CrashEvent(event.get("_id"), event
                                .get("eventId"), event.get("eventName"), event
                                .get("date"), event.get("type"), event
                                .get("data0"), event.get("data1"), event
                                .get("data2"), event.get("data3"), event
                                .get("data4"), event.get("data5"), buildId, event
                                .get("deviceId"), event.get("crashdir"), event
                                .get("uptime"), uploaded, logsuploaded,
                                dataReady, pdStatus, variant, ingredients,
                                bootMode, uniqueKey, modemVersionUsed);
                        // Events parsed from either format are marked as being on the phone.
                        evt.setOnPhone(new Boolean(true));

                        events_list.add(0, evt);
                    }
                    return events_list
                            .toArray(new CrashEvent[events_list.size()]);

                } else {
                    LogHelper.getInstance().log(LOG_LEVEL.ERROR,
                            "Unexpected response from ADB 'crashinfo' command");
                    return null;
                }
            } else {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR,
                        "Unexpected response from ADB 'crashinfo' command");
                return null;
            }
        }
    }
    
    /**
     * Removes each line that starts, after optional whitespace, with WARNING and a colon, then
     * trims the result. Example: "WARNING: old tool\nApi version : 3" becomes "Api version : 3".
     * The match stops before the line break, so a warning inside the text leaves an empty line,
     * which the table parsers skip. Matching is case-sensitive, so a line starting "warning:"
     * stays.
     */
    public static String removeWarnings(String content) {
        if (content == null) {
            return null;
        }
        Pattern warningPattern = Pattern.compile(
                "^\\s*WARNING\\s*:\\s*.*$",
                Pattern.MULTILINE | Pattern.UNICODE_CASE);
        Matcher m = warningPattern.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
        return sb.toString().trim();
    }
    
}
