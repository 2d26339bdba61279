/*
 * Integration tests against a device whose crashinfo lists events as a table. The tests push with
 * waiting and progress output, count and list the events, and read the device info. Row 3 is
 * already uploaded, so only CRASH and REBOOT count as events to send.
 */
package com.intel.crashtooluploader;

import static com.intel.crashtooluploader.DeviceRig.printed;
import static com.intel.crashtooluploader.DeviceRig.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Jobs A2 to A8 on the device whose crashinfo (api 2) lists events as a table. */
public class TableDeviceIT {

    private static final String CRASH = "22220000111122223333"; // row 1, logs in /logs/crashlog0, data not ready
    private static final String REBOOT = "22220000444455556666"; // row 2, no logs; row 3 is uploaded

    @ClassRule
    @Rule
    public static final DeviceRig rig = new DeviceRig("crashinfo-table", 6631);

    @Test
    public void pushWaitsForDataReadyThenSendsAndMarksTheEvents() throws Exception {
        // -wait 1 with -po must report that CRASH is not ready and show progress reaching 100.0 %,
        // yet CRASH still ends up stored with its logs.
        String out = rig.ok("-appname", "TEST", "-wait", "1", "-po").out;
        assertTrue(out, out.contains(CRASH + " is still NOT ready"));
        assertTrue(out, out.contains("[PROGRESS] Processed events: 100.0 %"));
        assertEquals(set(CRASH, REBOOT), rig.stored());
        assertEquals(set("aplog", "crashfile"), rig.storedLogs(CRASH));
        String stored = new String(Files.readAllBytes(new File(rig.store, "events/" + CRASH + ".json").toPath()));
        // The stored record carries the build and serial read from crashinfo, the same values that
        // deviceInfoComesFromCrashinfo checks.
        assertTrue(stored, stored.contains("\"buildId\":\"BUILD2\"") && stored.contains("\"ssn\":\"SSN-ACME-2\""));
        assertEquals("1", rig.event(1, "uploaded"));
        assertEquals("1", rig.event(1, "logFileUploaded"));
        assertEquals("1", rig.event(2, "uploaded"));
    }

    @Test
    public void eventsAreCountedAndListed() throws Exception {
        // Three rows give 4,3,1 on the JSON device but 3,2,1 here, since row 3 is already
        // uploaded.
        assertEquals("3,2,1", rig.count());
        JsonArray events = printed(rig.ok("-getEvents").out).getAsJsonArray();
        assertEquals(2, events.size());
        // REBOOT is listed first; the second entry has _id 1, the row of CRASH.
        assertEquals(REBOOT, events.get(0).getAsJsonObject().get("eventID").getAsString());
        assertEquals("1", events.get(1).getAsJsonObject().get("_id").getAsString());
    }

    @Test
    public void deviceInfoComesFromCrashinfo() throws Exception {
        JsonObject info = printed(rig.ok("-getDeviceInfo").out).getAsJsonObject();
        assertEquals("SSN-ACME-2", info.getAsJsonObject("device").get("ssn").getAsString());
        assertEquals("BUILD2", info.getAsJsonObject("build").get("buildId").getAsString());
    }
}
