package com.intel.crashtooluploader;

import static com.intel.crashtooluploader.DeviceRig.printed;
import static com.intel.crashtooluploader.DeviceRig.set;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Jobs A4 to A8 on the device whose crashinfo answers in JSON (api 3). */
public class JsonDeviceIT {

    private static final String CRASH = "abcdef0123456789abcd";
    private static final String REBOOT = "11112222333344445555";
    private static final String INFO = "aaaabbbbccccddddeeee";
    private static final String SENT = "0123456789abcdef0123";

    private static DeviceRig rig;

    @BeforeClass
    public static void start() throws Exception {
        rig = new DeviceRig("with-crashinfo", 6621);
    }

    @AfterClass
    public static void stop() throws Exception {
        rig.stop();
    }

    @Before
    public void reset() throws Exception {
        rig.reset();
    }

    @Test
    public void eventCountFollowsTheUploadMode() throws Exception {
        assertEquals("4,3,1", rig.count());
        assertEquals("4,4,2", rig.count("-mode", "IGNORE_PD_STATUS_AND_UPLOAD_ALL"));
        assertEquals("4,4,2", rig.count("-mode", "IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL"));
        Files.write(new File(rig.store, "events/" + SENT + ".json").toPath(), ("{\"eventId\":\"" + SENT
                + "\",\"device\":{\"deviceId\":\"DEVID-ACME-1\"},\"build\":{\"buildId\":\"BUILD1\"}}").getBytes());
        assertEquals("4,3,1", rig.count("-mode", "IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL"));
    }

    @Test
    public void eventsToSendAreListedOnStdoutOrInAFile() throws Exception {
        JsonArray events = printed(rig.ok("-getEvents").out).getAsJsonArray();
        assertEquals(3, events.size());
        assertEquals(INFO, events.get(0).getAsJsonObject().get("eventID").getAsString());
        assertEquals(CRASH, events.get(2).getAsJsonObject().get("eventID").getAsString());
        File file = new File(rig.work, "json/events.json");
        rig.ok("-getEvents", file.getPath());
        assertEquals(events, JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    @Test
    public void deviceInfoComesFromCrashinfo() throws Exception {
        JsonObject info = printed(rig.ok("-getDeviceInfo").out).getAsJsonObject();
        JsonObject device = info.getAsJsonObject("device");
        JsonObject build = info.getAsJsonObject("build");
        assertEquals("crashtoolUploader.crashinfo", device.get("source").getAsString());
        assertEquals("SSN-ACME-1", device.get("ssn").getAsString());
        assertEquals("DEVID-ACME-1", device.get("deviceId").getAsString());
        assertEquals("BUILD1", build.get("buildId").getAsString());
        assertEquals("ACME Corp", build.get("organization").getAsString());
        assertEquals("IFWI-1.0", build.get("ifwi").getAsString());
    }

    @Test
    public void offlineFileIsCreatedThenPushedWithoutTheDevice() throws Exception {
        File dir = rig.folder("offline");
        rig.ok("-createOfflineFiles", dir.getPath());
        assertEquals(set("EVENT" + CRASH + ".zip", "EVENT" + INFO + ".zip", "events.xml"),
                DeviceRig.entries(new File(dir, "SSN-ACME-1.crashtool")));
        rig.pushOffline(dir);
        assertEquals(set(CRASH, REBOOT, INFO), rig.stored());
        assertEquals(set("aplog", "aplog.1", "coredump_1.istp", "crashfile"), rig.storedLogs(CRASH));
        assertEquals("0", rig.event(1, "uploaded"));
    }
}
