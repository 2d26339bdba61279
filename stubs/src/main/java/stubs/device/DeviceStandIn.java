// Stand-in for an Android device reached through adb, for the project's tests and for running the
// uploader by hand; not product code.
package stubs.device;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

/**
 * A TCP server on 127.0.0.1:&lt;port&gt; that the adb server reaches after
 * {@code adb connect 127.0.0.1:<port>}; it answers as the Android device described by a folder
 * (see shared/DEVICE.md). Usage: {@code java stubs.device.DeviceStandIn <port> <deviceFolder>}.
 *
 * Device folder layout (everything is read at each request; files may change while it runs):
 * <pre>
 * props              "key=value" lines ('#' comments and blank lines ignored), answered to getprop as
 *                    "[key]: [value]". ro.serialno absent: the adb serial "127.0.0.1:&lt;port&gt;".
 *                    Stand-in setting: stub.battery.level (dumpsys battery, default 50).
 * fs/                the device's root file system "/": real directories, files and symlinks.
 *                    Symlink targets are device paths (e.g. /data/logs), resolved inside fs/.
 *                    Names starting with '.' are hidden from ls (e.g. .gitkeep).
 * crashinfo/         present: the crashinfo tool is installed; absent: "crashinfo: not found".
 *   status           text printed by "crashinfo status" (e.g. "Api version : 3", "Organization : X").
 *   device.json      object {deviceId, imei, ssn, gcmToken, spid} for "crashinfo getdevice [--json]".
 *   events.json      array of event objects (keys below), rendered by getevent and getctevent;
 *                    uploadstate rewrites it. Keys: rowId, eventId, event, dateString, type,
 *                    data0..data5, deviceLogFileURI, uptime (seconds), uploaded, logFileUploaded,
 *                    dataReady, pdStatus, bootMode, variant, ingredients, uniqueKeyComponents,
 *                    modemVersionUsed, buildId, deviceId. An absent key is an empty cell in the table
 *                    and an absent key in the JSON.
 * </pre>
 */
public final class DeviceStandIn {

    private final int port;
    private final Path folder;
    private final DeviceShell shell;

    DeviceStandIn(int port, Path folder) {
        this.port = port;
        this.folder = folder;
        this.shell = new DeviceShell(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: DeviceStandIn <port> <deviceFolder>");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        if (!Files.isDirectory(folder.resolve("fs"))) {
            System.err.println("DeviceStandIn: no fs/ folder in " + folder);
            System.exit(1);
        }
        new DeviceStandIn(port, folder).serve();
    }

    private void serve() throws IOException {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            System.out.println("DeviceStandIn listening on " + serial() + " for " + folder);
            System.out.flush();
            while (true) {
                Socket socket = server.accept();
                Thread thread = new Thread(new AdbConnection(socket, this), "adb-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /** The adb serial of this device after "adb connect 127.0.0.1:port". */
    String serial() {
        return "127.0.0.1:" + port;
    }

    Path folder() {
        return folder;
    }

    DeviceShell shell() {
        return shell;
    }

    /** Properties of the props file, sorted by key, with ro.serialno defaulting to the adb serial. */
    Map<String, String> properties() {
        Map<String, String> props = new TreeMap<>();
        Path file = folder.resolve("props");
        if (Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (!line.isBlank() && !line.startsWith("#") && eq > 0) {
                        props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        props.putIfAbsent("ro.serialno", serial());
        return props;
    }

    String property(String key, String fallback) {
        return properties().getOrDefault(key, fallback);
    }

    /**
     * The features list is always empty here, unlike a current adbd, which lists the services it
     * supports in its banner.
     */
    String banner() {
        return "device::ro.product.name=" + property("ro.product.name", "")
                + ";ro.product.model=" + property("ro.product.model", "")
                + ";ro.product.device=" + property("ro.product.device", "")
                + ";features=";
    }

    /** Answer to the root: service; never "restarting", so adb does not wait for a reconnect. */
    byte[] rootAnswer() {
        return "adbd is already running as root\n".getBytes(StandardCharsets.UTF_8);
    }
}
