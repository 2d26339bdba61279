/*
 * Integration tests that run the uploader jar against a device with no crashinfo, whose events are
 * read from its history_event file. Each test runs one command through the rig and checks its
 * exit, its printed JSON, the events and logs kept in the store, or the entries of a written
 * offline file. The four event ids below are the rows the tests expect, with CRASH first and INFO
 * last in file order. Some tests edit device files or the store, yet each asserts from the same
 * starting set of events.
 */
package com.intel.crashtooluploader;

import static com.intel.crashtooluploader.DeviceRig.printed;
import static com.intel.crashtooluploader.DeviceRig.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Jobs A2 to A8 on the device without crashinfo, whose events come from history_event. */
public class HistoryDeviceIT {

    /**
     * Only CRASH and INFO have log folders, so only they get stored logs and offline zips; REBOOT
     * and UPTIME travel without logs.
     */
    private static final String CRASH = "abcdef0123456789abcd"; // crashfile and logs in /data/logs/crashlog0
    private static final String REBOOT = "11112222333344445555";
    private static final String UPTIME = "99998888777766665555";
    private static final String INFO = "aaaabbbbccccddddeeee"; // logs in /data/logs/stats0

    /**
     * The same static rig is applied once around the class and again around each test.
     */
    @ClassRule
    @Rule
    public static final DeviceRig rig = new DeviceRig("no-crashinfo", 6641);

    @Test
    public void pushSendsEveryEventWithItsLogs() throws Exception {
        // A plain push with an application name stores all four events, the two without logs
        // included.
        rig.ok("-appname", "TEST");
        assertEquals(set(CRASH, REBOOT, UPTIME, INFO), rig.stored());
        assertEquals(set("aplog", "crashfile"), rig.storedLogs(CRASH));
        assertEquals(set("stats.txt"), rig.storedLogs(INFO));
        // The stored record of an event is read back as raw text from events/<id>.json in the
        // store, so the checks below match exact JSON key and value pairs.
        String stored = new String(Files.readAllBytes(new File(rig.store, "events/" + CRASH + ".json").toPath()));
        assertTrue(stored, stored.contains("\"data0\":\"java.lang.NullPointerException\"") && stored.contains("\"uptime\":3723"));
    }

    @Test
    public void eventsKeepTheFileOrderWithoutTheZeroUptime() throws Exception {
        // One more UPTIME row is appended; the count and the list below must stay at four, so the
        // parser has to drop that row.
        Files.write(rig.fs("data/logs/history_event").toPath(),
                "UPTIME  00000000000000000000  2020-01-02/06:00:00  0002:00:00\n".getBytes(), StandardOpenOption.APPEND);
        assertEquals("4,4,1", rig.count());
        // The printed JSON list keeps the history file order, so index 0 is CRASH and index 3 is
        // INFO.
        JsonArray events = printed(rig.ok("-getEvents").out).getAsJsonArray();
        assertEquals(4, events.size());
        assertEquals(CRASH, events.get(0).getAsJsonObject().get("eventID").getAsString());
        assertEquals(INFO, events.get(3).getAsJsonObject().get("eventID").getAsString());
        // The log folder is reported as the path on the device, not a copy on the host.
        assertEquals("/data/logs/stats0", events.get(3).getAsJsonObject().get("crashdir").getAsString());
    }

    @Test
    public void emptyHistoryEventFileHasNoEvents() throws Exception {
        // A history_event file truncated to zero bytes must give three zero counts rather than an
        // error.
        Files.write(rig.fs("data/logs/history_event").toPath(), new byte[0]);
        assertEquals("0,0,0", rig.count());
    }

    @Test
    public void deviceInfoComesFromProperties() throws Exception {
        JsonObject info = printed(rig.ok("-getDeviceInfo").out).getAsJsonObject();
        // With no crashinfo on this device, the device info is reported as coming from the
        // properties.
        assertEquals("crashtoolUploader.getprop", info.getAsJsonObject("device").get("source").getAsString());
        assertEquals("DEVID-ACME-0", info.getAsJsonObject("device").get("deviceId").getAsString());
        assertEquals("XMM-0.9", info.getAsJsonObject("build").get("modem").getAsString());
    }

    @Test
    public void offlineFileIsCreatedThenPushedWithoutTheDevice() throws Exception {
        File dir = rig.folder("offline");
        rig.ok("-createOfflineFiles", dir.getPath());
        // The offline file holds events.xml plus one zip per event that has logs, so REBOOT and
        // UPTIME get no zip of their own.
        assertEquals(set("EVENT" + CRASH + ".zip", "EVENT" + INFO + ".zip", "events.xml"),
                DeviceRig.entries(new File(dir, rig.serial + ".crashtool")));
        // Pushing the offline folder needs no device and still stores all four events.
        rig.pushOffline(dir);
        assertEquals(set(CRASH, REBOOT, UPTIME, INFO), rig.stored());
        assertEquals(set("aplog", "crashfile"), rig.storedLogs(CRASH));
    }

    @Test
    public void offlineFileIsCreatedWhenALogFolderIsGone() throws Exception {
        // The file is deleted before its folder because File.delete fails on a directory that is
        // not empty.
        new File(rig.fs("data/logs/stats0"), "stats.txt").delete();
        rig.fs("data/logs/stats0").delete();
        File dir = rig.folder("offline");
        // Even with its log folder gone, the one chosen event still gets a zip entry.
        rig.ok("-createOfflineFiles", dir.getPath(), "-events", INFO);
        assertEquals(set("EVENT" + INFO + ".zip", "events.xml"), DeviceRig.entries(new File(dir, rig.serial + ".crashtool")));
    }

    @Test
    public void offlineFileWithoutLogsIsPushed() throws Exception {
        File dir = rig.folder("offline");
        // An event without logs yields an offline file holding only events.xml, and that file
        // alone is enough to store the event.
        rig.ok("-createOfflineFiles", dir.getPath(), "-events", REBOOT);
        assertEquals(set("events.xml"), DeviceRig.entries(new File(dir, rig.serial + ".crashtool")));
        rig.pushOffline(dir);
        assertEquals(set(REBOOT), rig.stored());
    }
}
