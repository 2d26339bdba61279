package com.intel.crashtooluploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import stubs.device.DeviceStandIn;
import stubs.server.CrashToolServerStandIn;

/**
 * For one test class (a static field that is both its {@code @ClassRule} and its {@code @Rule}): a
 * copy of a sample device served by the device stand-in on a port, Debian's adb server connected to
 * it, and the CrashTool server stand-in (push on port + 1, web on port + 2). Each test starts from a
 * fresh copy.
 */
public class DeviceRig implements TestRule {

    /**
     * host:port is the adb serial of the device served on port.
     */
    final String serial;
    final File device;
    final File store;
    final File work;
    private final File sample;
    private final int port;
    private CrashToolServerStandIn server;

    DeviceRig(String sampleName, int port) {
        this.port = port;
        serial = "127.0.0.1:" + port;
        sample = new File("../stubs/device-samples", sampleName);
        // The folders are keyed by port, so rigs on different ports share nothing.
        File root = new File("target/rig-" + port).getAbsoluteFile();
        device = new File(root, "device");
        store = new File(root, "store");
        work = new File(root, "work");
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // As class rule the description is the suite, so the servers start once. As method
                // rule, each test only gets a reset.
                if (description.isSuite()) {
                    start();
                    try {
                        base.evaluate();
                    } finally {
                        stop();
                    }
                } else {
                    reset();
                    base.evaluate();
                }
            }
        };
    }

    private void start() throws Exception {
        reset();
        // DeviceStandIn.main keeps serving, so it runs on a daemon thread that does not hold the
        // JVM open. An exception there ends only that thread.
        Thread thread = new Thread(() -> {
            try {
                DeviceStandIn.main(new String[] {String.valueOf(port), device.getPath()});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        server = new CrashToolServerStandIn(store);
        server.listen(CrashToolServerStandIn.Kind.GENERIC, port + 1);
        server.listenHttp(port + 2);
        connect();
    }

    /** Fresh copy of the sample device, empty server store and work folder. */
    private void reset() throws Exception {
        sh("rm -rf '" + device + "' '" + work + "' '" + store + "'/*/* && mkdir -p '" + work + "' && cp -a '" + sample
                + "' '" + device + "'");
    }

    void connect() throws Exception {
        // "serial<TAB>device" means connected and online. The loop allows up to 50 tries, 200 ms
        // apart, about ten seconds.
        for (int i = 0; !adb("devices").contains(serial + "\tdevice"); i++) {
            assertTrue("adb does not list " + serial, i < 50);
            adb("connect", serial);
            Thread.sleep(200);
        }
    }

    void disconnect() throws Exception {
        adb("disconnect", serial);
    }

    private void stop() throws Exception {
        disconnect();
        // This stops the adb server on UploaderJar.ADB_PORT, the one every adb call here uses.
        adb("kill-server");
        server.close();
    }

    /** Runs the uploader jar against the stand-ins (adb, -ssn, push and web URLs, temp folder preset). */
    UploaderJar run(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("-adbpath", "/usr/bin/adb", "-noheader"));
        all.addAll(Arrays.asList(args));
        return runWithEmbeddedAdb(all.toArray(new String[0]));
    }

    /**
     * Runs the uploader jar with the adb it carries; it stops that adb server when it ends,
     * so call {@link #connect()} before the next run.
     */
    UploaderJar runWithEmbeddedAdb(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("-tmpdir", work.getPath(), "-ssn", serial,
                "-crashServerPushUrl", "127.0.0.1:" + (port + 1), "-crashServerWebUrl", "127.0.0.1:" + (port + 2)));
        all.addAll(Arrays.asList(args));
        return UploaderJar.run(work, all.toArray(new String[0]));
    }

    /** Runs the uploader and checks that it ends with exit code 0. */
    UploaderJar ok(String... args) throws Exception {
        UploaderJar r = run(args);
        // The uploader's output becomes the failure message.
        assertEquals(r.out + r.err, 0, r.exitCode);
        return r;
    }

    /** Pushes the offline files of a folder while the device is disconnected from adb. */
    void pushOffline(File dir) throws Exception {
        // The device reconnects in finally, so later tests find it even if the push fails.
        disconnect();
        try {
            ok("-appname", "TEST", "-pushOfflineFiles", dir.getPath());
        } finally {
            connect();
        }
    }

    /** A new folder in the work folder. */
    File folder(String name) {
        File dir = new File(work, name);
        dir.mkdirs();
        return dir;
    }

    /** The "total,toSend,crashesToSend" line of -getEventCount. */
    String count(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.add("-getEventCount");
        String out = ok(all.toArray(new String[0])).out;
        // (?m) lets ^ and $ match at each line, so the count line is found among the log lines.
        Matcher m = Pattern.compile("(?m)^\\d+,\\d+,\\d+$").matcher(out);
        assertTrue(out, m.find());
        return m.group();
    }

    /** The JSON document printed among the log lines (from a line starting with [ or { to the last ] or }). */
    static JsonElement printed(String out) {
        // DOTALL lets .* cross lines, and it is greedy, so the match runs to the last line holding
        // just ] or }.
        Matcher m = Pattern.compile("(?ms)^[\\[{].*^[\\]}]$").matcher(out);
        assertTrue(out, m.find());
        return JsonParser.parseString(m.group());
    }

    static TreeSet<String> set(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }

    /** Ids of the events the server stand-in stored. */
    TreeSet<String> stored() {
        TreeSet<String> ids = new TreeSet<String>();
        for (String name : new File(store, "events").list()) {
            ids.add(name.replace(".json", ""));
        }
        return ids;
    }

    /** Entry names of the log zip the server stand-in stored for an event, null when none. */
    static TreeSet<String> entries(File zip) throws Exception {
        if (!zip.exists()) {
            return null;
        }
        TreeSet<String> names = new TreeSet<String>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    TreeSet<String> storedLogs(String eventId) throws Exception {
        return entries(new File(store, "files/" + eventId + "/EVENT" + eventId + ".zip"));
    }

    /** A file of the device file system, e.g. "data/logs/crashlog0". */
    File fs(String path) {
        return new File(device, "fs/" + path);
    }

    /** A value of an event in the device's crashinfo/events.json, e.g. event(1, "uploaded"). */
    String event(int rowId, String key) throws Exception {
        String json = new String(Files.readAllBytes(new File(device, "crashinfo/events.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            // rowId is compared as an int. The value comes back as a string, and the method
            // returns null when no row has that rowId.
            if (e.getAsJsonObject().get("rowId").getAsInt() == rowId) {
                return e.getAsJsonObject().get(key).getAsString();
            }
        }
        return null;
    }

    static String adb(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("/usr/bin/adb"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // adb reaches the server on this port, the same one the uploader uses.
        pb.environment().put("ANDROID_ADB_SERVER_PORT", UploaderJar.ADB_PORT);
        Process p = pb.start();
        // stderr is merged into stdout, and the output is read before waitFor, so a full pipe
        // cannot block adb.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private static void sh(String command) throws Exception {
        // inheritIO shows the command's output in the test log. A non-zero exit throws with the
        // command text.
        if (new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException(command);
        }
    }
}
