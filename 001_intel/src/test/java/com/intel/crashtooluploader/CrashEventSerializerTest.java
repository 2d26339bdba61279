package com.intel.crashtooluploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.intel.crashtooluploader.CrashEvent.EVENT_STATUS;

/** The offline file: events.xml and its archive. */
public class CrashEventSerializerTest {

    @Test
    public void historyEventWithoutIdOrStatusesSurvivesTheRoundTrip() {
        CrashEvent history = new CrashEvent("e1", "REBOOT", "2020-01-02/03:05:00", "SW", "", "", "", "", "", "", "B1",
                null, "", "0000:00:10");
        HashMap<String, String> device = new HashMap<String, String>();
        device.put("ssn", "S1");
        List<CrashEvent> events = new ArrayList<CrashEvent>();
        HashMap<String, String> deviceRead = new HashMap<String, String>();
        assertTrue(CrashEventSerializer.getEvents(CrashEventSerializer.getXML(new CrashEvent[] {history}, device), events,
                deviceRead));
        assertEquals(device, deviceRead);
        assertNull(events.get(0).getId());
        assertEquals("e1", events.get(0).getEventID());
        assertEquals(EVENT_STATUS.UNKNOWN, events.get(0).getUploadedStatus());
        assertEquals(EVENT_STATUS.UNKNOWN, events.get(0).getLogsUploadedStatus());
    }

    @Test
    public void offlineFileWithoutLogsHoldsEventsXmlAtItsRoot() throws Exception {
        File temp = Files.createTempDirectory("offline").toFile();
        File archive = new File(temp, "S1.crashtool");
        assertTrue(CrashEventSerializer.createOfflineFile(new CrashEvent[0], new HashMap<String, String>(),
                archive.getPath(), new File[0], temp.getPath()));
        File unzipped = new File(temp, "unzipped");
        ZipHelper.unzipFile(archive, unzipped.getPath());
        assertTrue(new File(unzipped, "events.xml").isFile());
    }
}
