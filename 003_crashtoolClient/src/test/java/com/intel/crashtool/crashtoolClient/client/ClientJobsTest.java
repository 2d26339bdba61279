/*
 * Runs the crashtool client drivers' main methods against a CrashToolServerStandIn, which stores
 * received events as events/<id>.json and uploaded files in per-event folders under files in a
 * temporary folder. The setup writes the sample log at each path the drivers read, and the helpers
 * turn the store back into sets of event ids for the assertions.
 */
package com.intel.crashtool.crashtoolClient.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.CrashToolServerStandIn;
import stubs.server.CrashToolServerStandIn.Kind;

/**
 * Jobs B1-B4: the drivers' main methods against the server stand-in; the sample files sit at the
 * drivers' paths under the working directory.
 */
public class ClientJobsTest {

    /**
     * eventsWithSampleFile links a stored event to this upload by finding a file with identical
     * bytes.
     */
    static final byte[] SAMPLE = "PK sample log zip".getBytes();

    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    private CrashToolServerStandIn server;

    @Before
    public void start() throws IOException {
        server = new CrashToolServerStandIn(store.getRoot());
        // The three spellings differ in separator and case so that the file each driver opens
        // exists; getAbsoluteFile puts any path that is not absolute on this system under the
        // working directory.
        for (String path : new String[] {"C:/temp/crashtool/src/EVENT0.zip", "C:\\temp\\crashtool\\src\\Event0.zip",
                "C:\\temp\\crashtool\\src\\EVENT0.zip"}) {
            File file = new File(path).getAbsoluteFile();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), SAMPLE);
        }
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    static Set<String> events(File store) {
        Set<String> ids = new TreeSet<>();
        // Each stored event is one file named by its id plus .json; list() returns null when there
        // is no events folder, and this loop then throws.
        for (String name : new File(store, "events").list()) {
            ids.add(name.substring(0, name.length() - ".json".length()));
        }
        return ids;
    }

    /** Ids of the events that have a stored file identical to the sample */
    static Set<String> eventsWithSampleFile(File store) throws IOException {
        Set<String> ids = new TreeSet<>();
        // Each subfolder of files is named after an event id, and a single byte-identical file is
        // enough to count that event.
        for (File folder : new File(store, "files").listFiles()) {
            for (File file : folder.listFiles()) {
                if (Arrays.equals(SAMPLE, Files.readAllBytes(file.toPath()))) {
                    ids.add(folder.getName());
                }
            }
        }
        return ids;
    }

    @Test
    public void socketDriversSendEventsWithTheirLogFile() throws Exception {
        server.listen(Kind.MPTA, 4000);
        server.listen(Kind.CLOTA, 4001);
        server.listen(Kind.GENERIC, 4002);
        CrashToolClientGeneric.main(new String[0]);
        CrashToolClientCLOTA.main(new String[0]);
        CrashToolClientMPTA.main(new String[0]);

        Set<String> ids = events(store.getRoot());
        assertEquals("1 Generic, 2 CLOTA, 2 MPTA events", 5, ids.size());
        assertTrue(ids.contains("2e641d02fbe0cd96014a"));
        // Every stored event must have received the sample, and no file may be stored under an id
        // that has no event.
        assertEquals(ids, eventsWithSampleFile(store.getRoot()));
    }

    @Test
    public void restDriversSendEventAndFile() throws Exception {
        server.listenHttp(8080);
        CrashtoolClientRest.main(new String[0]);
        Crashtool.main();

        // The two REST drivers together leave only the id eventId in the store.
        assertEquals(Collections.singleton("eventId"), events(store.getRoot()));
        assertEquals(Collections.singleton("eventId"), eventsWithSampleFile(store.getRoot()));
        String json = new String(Files.readAllBytes(store.getRoot().toPath().resolve("events/eventId.json")));
        // Passing json as the message shows the stored body when the check fails.
        assertTrue(json, json.contains("\"origin\":\"MPM\"") && json.contains("\"deviceId\":\"deviceId\""));
    }

    @Test
    public void eventImportSendsEveryRowAndWritesTheUpdates() throws Exception {
        server.listen(Kind.MPTA, 4000);
        File csv = new File("C:/Users/exampleuser/Desktop/CSVFile_2012-04-04T13_38_11.csv").getAbsoluteFile();
        csv.getParentFile().mkdirs();
        Files.write(csv.toPath(), Arrays.asList("header", row("csv1", "/logs/csv1.zip"),
                row("csv2", "").replaceAll("v$", ""))); // csv2 without deviceId: an empty last field

        EventImport.main(new String[0]);

        assertEquals(new TreeSet<>(Arrays.asList("csv1", "csv2")), events(store.getRoot()));
        // Only csv1, the row with a log file, yields an update line; csv2 is still stored as an
        // event but adds nothing to out.txt.
        assertEquals(Collections.singletonList("update event set logFile = '/logs/csv1.zip', fileOrigin = 'MPTA',"
                + "insertedFileDate = '2012-04-04', rejected= false where eventId = 'csv1';"),
                Files.readAllLines(Paths.get("C:/Users/exampleuser/Desktop/out.txt").toAbsolutePath()));
    }

    private static String row(String eventId, String logFile) {
        // Builds 40 cells of filler v, with the event id at 1, a timestamp at 7, the log file at
        // 9, the origin at 18 and two more values at 20 and 21; the expected update line shows
        // which of these reach the SQL.
        String[] cells = new String[40];
        Arrays.fill(cells, "v");
        cells[1] = eventId;
        cells[7] = "2012-04-04 13:38:11";
        cells[8] = "42";
        cells[9] = logFile;
        cells[18] = "MPTA";
        cells[20] = "2012-04-04";
        cells[21] = "false";
        return String.join(",", cells);
    }

    /**
     * 500 threads x 10 events. Threads started in the same millisecond still get their own event
     * names and copies of the sample, so 5000 distinct events arrive, each with the sample.
     */
    @Test(timeout = 180000)
    public void clientRunnerLoadsTheServer() throws Exception {
        server.listen(Kind.GENERIC, 4000);
        Files.createDirectories(Paths.get("conf").toAbsolutePath());
        // Points file.path at the store folder through conf/conf.properties under the working
        // directory, where the runner looks for its configuration.
        Files.write(Paths.get("conf/conf.properties").toAbsolutePath(), Collections.singleton("file.path=" + store.getRoot()));

        ClientRunner.main(new String[0]);
        // main returns while ClientRunner threads still work, so the test polls every 200 ms until
        // none is alive, and the 180 s timeout bounds this loop.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ClientRunner)) {
            Thread.sleep(200);
        }

        Set<String> ids = events(store.getRoot());
        assertEquals(5000, ids.size());
        // The last group in the pattern is a single digit, which fits ten events per thread.
        assertTrue(ids.stream().allMatch(id -> id.matches("CLOTA0\\d+_\\d+_\\d")));
        assertEquals(ids, eventsWithSampleFile(store.getRoot()));
    }
}
