/*
 * Integration tests that push events from a device whose crashinfo answers in JSON and check what
 * the store receives and what changes on the device. Each push is a jar run with flags for mode,
 * event choice, log size, cleaning and log keeping. The rig then reads back stored events and
 * logs, device files, and the uploaded and logFileUploaded columns of the device's event rows by
 * row number. The last tests pin exit codes for failures and show that fetch-only uploads nothing.
 */
package com.intel.crashtooluploader;

import static com.intel.crashtooluploader.DeviceRig.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

/** Jobs A2 and A3 on the device whose crashinfo answers in JSON (api 3). */
public class JsonDevicePushIT {

    private static final String CRASH = "abcdef0123456789abcd"; // row 1, logs in /data/logs/crashlog0
    private static final String REBOOT = "11112222333344445555"; // row 2, no logs
    private static final String INFO = "aaaabbbbccccddddeeee"; // row 3, logs in /data/logs/stats0
    private static final String SENT = "0123456789abcdef0123"; // row 4, logs in /logs/crashlog1, uploaded

    @ClassRule
    @Rule
    public static final DeviceRig rig = new DeviceRig("with-crashinfo", 6611);

    @Test
    public void pushSendsTheEventsNotYetUploadedAndMarksThemOnTheDevice() throws Exception {
        // A 1 MiB file is added to CRASH's log folder; it must not appear among the stored or kept
        // logs, yet it must stay on the device.
        Files.write(rig.fs("data/logs/crashlog0/big.bin").toPath(), new byte[1024 * 1024]);
        File keep = rig.folder("keep");
        // -cleanIstpAfterPush must rename only the .istp log on the device by adding the
        // _DELETED_BY_CT suffix, and -eventLogDir keeps a host copy of each event's logs in
        // EVENT<id>.
        rig.ok("-appname", "TEST", "-maxperlogfile", "0", "-cleanIstpAfterPush", "-eventLogDir", keep.getPath());
        // SENT is already uploaded, so the default mode stores only the other three events.
        assertEquals(set(CRASH, REBOOT, INFO), rig.stored());
        assertEquals(set("aplog", "aplog.1", "coredump_1.istp", "crashfile"), rig.storedLogs(CRASH));
        assertEquals(set("stats.txt"), rig.storedLogs(INFO));
        // Rows 1 and 2 are CRASH and REBOOT, so both must be marked uploaded, and row 1 also as
        // having its logs uploaded.
        assertEquals("1", rig.event(1, "uploaded"));
        assertEquals("1", rig.event(1, "logFileUploaded"));
        assertEquals("1", rig.event(2, "uploaded"));
        assertFalse(rig.fs("data/logs/crashlog0/coredump_1.istp").exists());
        assertTrue(rig.fs("data/logs/crashlog0/coredump_1.istp_DELETED_BY_CT").exists());
        assertTrue(rig.fs("data/logs/crashlog0/big.bin").exists());
        assertEquals(set("aplog", "aplog.1", "coredump_1.istp", "crashfile"), set(new File(keep, "EVENT" + CRASH).list()));
    }

    @Test
    public void pushAllSendsAChosenUploadedEventAndCleansItsLogs() throws Exception {
        // The ids are separated by ';'; the first id is INFO with an extra digit, so it matches no
        // event and only SENT is pushed.
        rig.ok("-appname", "TEST", "-mode", "IGNORE_PD_STATUS_AND_UPLOAD_ALL", "-events", INFO + "0;" + SENT,
                "-cleanAfterPush");
        assertEquals(set(SENT), rig.stored());
        assertEquals(set("aplog", "crashfile", "tombstone_00"), rig.storedLogs(SENT));
        // -cleanAfterPush empties SENT's log folder on the device, and CRASH, which was not
        // chosen, stays unmarked.
        assertEquals(0, rig.fs("data/logs/crashlog1").list().length);
        assertEquals("0", rig.event(1, "uploaded"));
    }

    @Test
    public void apCoreDumpLogsArePushedOnlyWithApcoredump() throws Exception {
        File events = new File(rig.device, "crashinfo/events.json");
        // The event type TOMBSTONE is rewritten to APCOREDUMP in the device's events file, which
        // should make SENT an AP core dump event.
        Files.write(events.toPath(), new String(Files.readAllBytes(events.toPath())).replace("TOMBSTONE", "APCOREDUMP").getBytes());
        rig.ok("-appname", "TEST", "-mode", "IGNORE_PD_STATUS_AND_UPLOAD_ALL", "-events", SENT);
        assertEquals(set(SENT), rig.stored());
        // Without -apcoredump the event is stored but none of its logs are.
        assertNull(rig.storedLogs(SENT));
        // The same event is pushed again, now with -apcoredump, and its three logs arrive.
        rig.ok("-appname", "TEST", "-mode", "IGNORE_PD_STATUS_AND_UPLOAD_ALL", "-events", SENT, "-apcoredump");
        assertEquals(set("aplog", "crashfile", "tombstone_00"), rig.storedLogs(SENT));
    }

    @Test
    public void pushIfNotOnCrashtoolResendsUploadedEventsTheServerLacks() throws Exception {
        // In this mode SENT is sent again because the store does not hold it yet.
        rig.ok("-appname", "TEST", "-mode", "IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL");
        assertEquals(set(CRASH, REBOOT, INFO, SENT), rig.stored());
    }

    @Test
    public void pushErrorsKeepTheirExitCodes() throws Exception {
        // A run with no arguments must exit with 1.
        assertEquals(1, rig.run().exitCode);
        assertEquals(2, rig.run("-appname", "TEST", "-ssn", "127.0.0.1:1").exitCode);
        // A push URL whose port is 1 on loopback must exit with 8.
        assertEquals(8, rig.run("-appname", "TEST", "-crashServerPushUrl", "127.0.0.1:1").exitCode);
        // This listener takes one connection, answers ACK and closes itself; a push to it must
        // exit with 9.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = gone.accept()) {
                    s.getOutputStream().write("ACK\n".getBytes());
                    gone.close();
                } catch (IOException e) {
                    // closed before a connection came
                }
            }).start();
            assertEquals(9, rig.run("-appname", "TEST", "-crashServerPushUrl", "127.0.0.1:" + gone.getLocalPort()).exitCode);
        }
        // None of the failed runs may store an event or mark row 1 as uploaded.
        assertTrue(rig.stored().isEmpty());
        assertEquals("0", rig.event(1, "uploaded"));
    }

    @Test
    public void fetchOnlyKeepsTheLogsOfEveryEventAndPushesNothing() throws Exception {
        // -fetchOnly without -eventLogDir is a usage error and exits with 1.
        assertEquals(1, rig.run("-fetchOnly").exitCode);
        File keep = rig.folder("keep");
        rig.ok("-fetchOnly", "-eventLogDir", keep.getPath());
        assertEquals(set("aplog", "aplog.1", "coredump_1.istp", "crashfile"), set(new File(keep, "EVENT" + CRASH).list()));
        // Fetching keeps the logs of SENT too, though it is already uploaded.
        assertEquals(set("aplog", "crashfile", "tombstone_00"), set(new File(keep, "EVENT" + SENT).list()));
        assertTrue(rig.stored().isEmpty());
        assertEquals("0", rig.event(1, "uploaded"));
    }
}
