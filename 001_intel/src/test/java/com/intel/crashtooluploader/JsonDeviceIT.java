/*
 * Integration tests that run the uploader jar against a device whose crashinfo answers in JSON,
 * checking the event counts, the event list and the device info it prints. The count string
 * changes with the upload mode, and in one mode it also depends on whether the store already holds
 * an event. The store is edited directly to set up that case.
 */
package com.intel.crashtooluploader;

import static com.intel.crashtooluploader.DeviceRig.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Jobs A4 to A8 on the device whose crashinfo answers in JSON (api 3). */
public class JsonDeviceIT {

    /**
     * SENT is the event the device already marks as uploaded, so it is left out of the default
     * count and list.
     */
    private static final String CRASH = "abcdef0123456789abcd";
    private static final String INFO = "aaaabbbbccccddddeeee";
    private static final String SENT = "0123456789abcdef0123";

    @ClassRule
    @Rule
    public static final DeviceRig rig = new DeviceRig("with-crashinfo", 6621);

    @Test
    public void eventCountFollowsTheUploadMode() throws Exception {
        // The default mode gives 4,3,1, and both IGNORE modes raise this to 4,4,2 by bringing back
        // SENT, which the device marks as uploaded.
        assertEquals("4,3,1", rig.count());
        assertEquals("4,4,2", rig.count("-mode", "IGNORE_PD_STATUS_AND_UPLOAD_ALL"));
        assertEquals("4,4,2", rig.count("-mode", "IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL"));
        // The hand-written record carries the device and build ids that this device reports (see
        // deviceInfoComesFromCrashinfo), so the store now holds SENT for this device and the
        // IF_NOT_ON_CRASHTOOL count falls back to 4,3,1.
        Files.write(new File(rig.store, "events/" + SENT + ".json").toPath(), ("{\"eventId\":\"" + SENT
                + "\",\"device\":{\"deviceId\":\"DEVID-ACME-1\"},\"build\":{\"buildId\":\"BUILD1\"}}").getBytes());
        assertEquals("4,3,1", rig.count("-mode", "IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL"));
    }

    @Test
    public void eventCountAloneIsPrintedWithTheEmbeddedAdbUnlessDebugIsAsked() throws Exception {
        try {
            // Through the embedded adb, stdout must hold the count string and nothing else, ending
            // in the platform line separator.
            UploaderJar r = rig.runWithEmbeddedAdb("-getEventCount");
            assertEquals(r.err, 0, r.exitCode);
            assertEquals("4,3,1" + System.lineSeparator(), r.out);
            rig.connect();
            // With -d the same command also prints log lines marked DEBUG.
            String out = rig.ok("-d", "-getEventCount").out;
            assertTrue(out, out.contains(" DEBUG "));
        } finally {
            // connect runs again in finally so that a failed assertion still leaves the rig
            // connected as the later tests expect.
            rig.connect();
        }
    }

    @Test
    public void eventsToSendAreListedOnStdoutOrInAFile() throws Exception {
        // Three events are listed, not four, because SENT is already uploaded; INFO comes first
        // and CRASH last.
        JsonArray events = printed(rig.ok("-getEvents").out).getAsJsonArray();
        assertEquals(3, events.size());
        assertEquals(INFO, events.get(0).getAsJsonObject().get("eventID").getAsString());
        assertEquals(CRASH, events.get(2).getAsJsonObject().get("eventID").getAsString());
        File file = new File(rig.work, "json/events.json");
        rig.ok("-getEvents", file.getPath());
        // The file written for a path argument must parse to the same JSON array as the stdout
        // form.
        assertEquals(events, JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    @Test
    public void deviceInfoComesFromCrashinfo() throws Exception {
        JsonObject info = printed(rig.ok("-getDeviceInfo").out).getAsJsonObject();
        JsonObject device = info.getAsJsonObject("device");
        JsonObject build = info.getAsJsonObject("build");
        // Here the source is crashinfo, unlike the property source on the device without
        // crashinfo.
        assertEquals("crashtoolUploader.crashinfo", device.get("source").getAsString());
        assertEquals("SSN-ACME-1", device.get("ssn").getAsString());
        assertEquals("DEVID-ACME-1", device.get("deviceId").getAsString());
        assertEquals("BUILD1", build.get("buildId").getAsString());
        assertEquals("ACME Corp", build.get("organization").getAsString());
        assertEquals("IFWI-1.0", build.get("ifwi").getAsString());
    }
}
