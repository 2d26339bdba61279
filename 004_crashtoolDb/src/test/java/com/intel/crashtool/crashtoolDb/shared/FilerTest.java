/*
 * Tests the file side of the data layer in a temporary folder: FilerWrapper writing and reading
 * serialised events, MessageHelper receiving a log file over a socket and formatting and parsing
 * its text messages, and FileUtil placing log and report files. Before each test the shared
 * PropertiesHelper instance gets file.path set to a fresh folder, and the assertions find the
 * helpers' files under it.
 */
package com.intel.crashtool.crashtoolDb.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intel.crashtool.crashtoolDb.db.FilerWrapper;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File filer;

    @Before
    public void pointFilePathToATemporaryFolder() throws Exception {
        filer = tmp.newFolder("filer");
        PropertiesHelper.getInstance().getProperties().setProperty("file.path", filer.getPath());
    }

    private static Event event(String eventId) {
        return new Event(eventId, "CRASH", "T", "a", "b", "c", null, null, null, new Date(), "log.zip",
                new Build("B1", "fp", "user"), new Device("D1", null, null));
    }

    @Test
    public void storesAndReadsAnEvent() {
        assertTrue(FilerWrapper.insertEvent(event("E1")));
        // insertEvent is expected to write <eventId>.ser directly under file.path.
        Event read = FilerWrapper.readEvent(new File(filer, "E1.ser"));
        assertEquals("E1 B1 D1", read.getEventId() + " " + read.getBuild().getBuildId() + " " + read.getDevice().getDeviceId());
    }

    @Test
    public void receivesLogFilesFromASocket() throws Exception {
        byte[] data = "log content".getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Two rounds on one server socket: the announced size first equals the 11 bytes sent,
            // then exceeds them by one, and receiveFile must report true only when every announced
            // byte arrives.
            for (long size : new long[] {data.length, data.length + 1}) {
                // The client writes from its own thread because accept below blocks until it
                // connects; closing its socket ends the data after 11 bytes.
                new Thread(() -> {
                    try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                        OutputStream out = client.getOutputStream();
                        out.write(data);
                        out.flush();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).start();
                try (Socket socket = server.accept()) {
                    // The stored name carries the size, so the rounds write log11.zip and
                    // log12.zip; the date and event id pick the folder.
                    FileInfo info = new FileInfo("log" + size + ".zip", tmp.getRoot() + "/client/log.zip", size,
                            "2024-01-02", "E2", Event.Origin.CLOTA);
                    assertEquals(size == data.length, MessageHelper.receiveFile(socket, info));
                }
            }
        }
        assertEquals("log content", FileUtils.readFileToString(new File(filer, "2024-01-02/E2/log11.zip"),
                StandardCharsets.UTF_8));
    }

    @Test
    public void formatsAndParsesMessages() {
        Event event = new Event("E3", "CRASH", "T", "a", "b", "c", new Date(0), "B1", "D1", 5L, null);
        // Formatting then parsing must keep the id, data2, build id, device id, uptime and a date
        // of epoch 0.
        Event parsed = MessageHelper.parseEvent(MessageHelper.formatEvent(event));
        assertEquals("E3 c B1 D1 5 0", parsed.getEventId() + " " + parsed.getData2() + " " + parsed.getBuildId() + " "
                + parsed.getDeviceId() + " " + parsed.getUptime() + " " + parsed.getDate().getTime());
        FileInfo info = MessageHelper.parseFileInfo(MessageHelper.formatFileInfo(new FileInfo("n", "p", 7L)));
        assertEquals("n p 7", info.getName() + " " + info.getPath() + " " + info.getSize());
    }

    @Test
    public void placesLogAndReportFilesUnderTheEventFolder() throws Exception {
        Event event = event("E4");
        String folder = filer.getPath() + "/" + new SimpleDateFormat("yyyy-MM-dd").format(event.getDate()) + "/E4/";
        assertEquals(folder + "log.zip", FileUtil.getfullFilePath(event));

        // FileUtils.writeStringToFile also creates the event folder that the report is then
        // written into.
        FileUtils.writeStringToFile(new File(folder, "log.zip"), "log", StandardCharsets.UTF_8);
        File added = tmp.newFile("added.txt");
        assertTrue(FileUtil.addFileToCTZipReport(event, added));
        // The report is named <eventId>_report.zip inside the event folder and must hold the added
        // file under its own name.
        try (ZipFile report = new ZipFile(folder + "E4_report.zip")) {
            assertNotNull(report.getEntry("added.txt"));
        }

        File clota = new File(tmp.getRoot(), "clota/2024-01-02/E5/clota.zip");
        FileUtils.writeStringToFile(clota, "x", StandardCharsets.UTF_8);
        // The file's two parent folders, date and event id, are expected to be kept under
        // file.path.
        assertTrue(FileUtil.copyClotaFileToCrashTool(clota));
        assertTrue(new File(filer, "2024-01-02/E5/clota.zip").exists());
    }
}
