// Stand-in for an Android device reached through adb, for the project's tests and for running the
// uploader by hand; not product code.
package stubs.device;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

/**
 * The "sync:" service: STAT and RECV (DATA chunks of at most 64 KiB, then DONE, or FAIL), on a
 * byte stream carried in WRTE packets; ddmlib ends it by closing the stream. As with real adbd, a
 * FAIL ends the service.
 */
final class SyncService {

    private static final int MAX_DATA = 65536;

    private final DeviceFiles files;
    private final AdbConnection.Stream stream;

    SyncService(DeviceStandIn device, AdbConnection.Stream stream) {
        this.files = device.shell().files();
        this.stream = stream;
    }

    void run() {
        try {
            DataInputStream in = new DataInputStream(stream.in());
            OutputStream out = stream.out();
            while (true) {
                byte[] request = new byte[8];
                in.readFully(request);
                String id = new String(request, 0, 4, StandardCharsets.ISO_8859_1);
                int length = ByteBuffer.wrap(request, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (length < 0 || length > 1024) {
                    fail(out, "path too long");
                    break;
                }
                byte[] name = new byte[length];
                in.readFully(name);
                String path = new String(name, StandardCharsets.ISO_8859_1);
                if (id.equals("STAT")) {
                    stat(out, path);
                } else if (id.equals("RECV")) {
                    if (!recv(out, path)) {
                        break;
                    }
                } else {
                    // LIST, SEND, QUIT and any other request gets FAIL and ends the service,
                    // whereas adbd serves those requests.
                    fail(out, "unknown sync request " + id);
                    break;
                }
                out.flush();
            }
        } catch (EOFException e) {
            // the host closed the stream
        } catch (IOException e) {
            System.err.println("DeviceStandIn: sync ended: " + e);
        }
        stream.close();
    }

    /** STAT answers lstat: mode, size, mtime; all 0 when the path does not exist. */
    private void stat(OutputStream out, String path) throws IOException {
        Path entry = files.resolve(path, false);
        int mode = 0;
        int size = 0;
        int mtime = 0;
        if (entry != null) {
            mode = DeviceFiles.mode(entry);
            BasicFileAttributes attrs =
                    Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            size = (int) attrs.size();
            mtime = (int) attrs.lastModifiedTime().to(TimeUnit.SECONDS);
        }
        out.write(record("STAT", mode));
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(size).putInt(mtime).array());
    }

    private boolean recv(OutputStream out, String path) throws IOException {
        Path file = files.resolve(path, true);
        if (file == null) {
            fail(out, "No such file or directory");
            return false;
        }
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            fail(out, "Is a directory");
            return false;
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] chunk = new byte[MAX_DATA];
            int n;
            while ((n = in.readNBytes(chunk, 0, MAX_DATA)) > 0) {
                out.write(record("DATA", n));
                out.write(chunk, 0, n);
            }
        }
        out.write(record("DONE", 0));
        return true;
    }

    private static void fail(OutputStream out, String message) throws IOException {
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        out.write(record("FAIL", text.length));
        out.write(text);
        out.flush();
    }

    private static byte[] record(String id, int value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.ISO_8859_1)).putInt(value).array();
    }
}
