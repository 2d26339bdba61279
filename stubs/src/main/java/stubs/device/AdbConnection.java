// Stand-in for an Android device reached through adb, for the project's tests and for running the
// uploader by hand; not product code.
package stubs.device;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * The adb transport of one TCP connection from the adb server: CNXN/OPEN/OKAY/WRTE/CLSE packets
 * with 24-byte little-endian headers. Each accepted stream runs its service in its own thread.
 */
final class AdbConnection implements Runnable {

    static final int CNXN = 0x4e584e43;
    static final int OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f;
    static final int WRTE = 0x45545257;
    static final int CLSE = 0x45534c43;
    static final int VERSION = 0x01000001;
    static final int OWN_MAX_PAYLOAD = 256 * 1024;

    private static final byte[] END = new byte[0];

    private final Socket socket;
    private final DeviceStandIn device;
    private final OutputStream out;
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private volatile int maxPayload = OWN_MAX_PAYLOAD;
    private int nextId = 1;

    AdbConnection(Socket socket, DeviceStandIn device) throws IOException {
        this.socket = socket;
        this.device = device;
        socket.setTcpNoDelay(true);
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[24];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt();
                int arg0 = h.getInt();
                int arg1 = h.getInt();
                int length = h.getInt();
                h.getInt();
                int magic = h.getInt();
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (magic == ~command) {
                    handle(command, arg0, arg1, payload);
                }
            }
        } catch (EOFException e) {
            // the adb server went away
        } catch (IOException e) {
            System.err.println("DeviceStandIn: connection ended: " + e);
        } finally {
            for (Stream stream : streams.values()) {
                stream.ended();
            }
            streams.clear();
        }
    }

    private void handle(int command, int arg0, int arg1, byte[] payload) throws IOException {
        switch (command) {
            case CNXN -> {
                if (arg1 > 0) {
                    maxPayload = Math.min(OWN_MAX_PAYLOAD, arg1);
                }
                send(CNXN, VERSION, OWN_MAX_PAYLOAD, device.banner().getBytes(StandardCharsets.UTF_8));
            }
            case OPEN -> open(arg0, new String(payload, StandardCharsets.UTF_8).replace("\0", ""));
            case OKAY -> {
                Stream stream = streams.get(arg1);
                if (stream != null) {
                    stream.acks.release();
                }
            }
            case WRTE -> {
                Stream stream = streams.get(arg1);
                if (stream != null) {
                    stream.input.add(payload);
                    send(OKAY, stream.id, stream.peer, null);
                }
            }
            case CLSE -> {
                Stream stream = streams.remove(arg1);
                if (stream != null) {
                    stream.ended();
                }
            }
            default -> {
                // AUTH and others are never needed
            }
        }
    }

    private void open(int peer, String service) throws IOException {
        Runnable work;
        Stream stream = new Stream(nextId, peer);
        if (service.startsWith("shell:")) {
            String command = service.substring("shell:".length());
            work = () -> stream.answer(device.shell().run(command));
        } else if (service.equals("sync:")) {
            work = () -> new SyncService(device, stream).run();
        } else if (service.equals("root:")) {
            // root: here only writes the device's answer and closes the stream; a real adbd that
            // switches to root restarts itself, which ends the whole connection.
            work = () -> stream.answer(device.rootAnswer());
        } else {
            // Only shell:, sync: and root: are served; any other service, including ones a real
            // adbd offers such as exec: or reboot:, is refused with CLSE.
            send(CLSE, 0, peer, null);
            return;
        }
        nextId++;
        streams.put(stream.id, stream);
        send(OKAY, stream.id, peer, null);
        Thread thread = new Thread(work, "stream-" + stream.id + "-" + service);
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        int check = 0;
        for (int i = 0; i < length; i++) {
            check += data[i] & 0xff;
        }
        ByteBuffer packet = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(check).putInt(~command);
        if (length > 0) {
            packet.put(data);
        }
        out.write(packet.array());
        out.flush();
    }

    /** One stream opened by the host; ids are this device's id and the host's id. */
    final class Stream {
        final int id;
        final int peer;
        final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
        final Semaphore acks = new Semaphore(0);
        private volatile boolean ended;
        private boolean closed;

        Stream(int id, int peer) {
            this.id = id;
            this.peer = peer;
        }

        /** Writes the bytes as WRTE packets, one in flight, each acknowledged by the host's OKAY. */
        void write(byte[] data, int offset, int length) throws IOException {
            while (length > 0) {
                int n = Math.min(length, maxPayload);
                byte[] chunk = new byte[n];
                System.arraycopy(data, offset, chunk, 0, n);
                if (ended) {
                    throw new IOException("stream closed by the host");
                }
                send(WRTE, id, peer, chunk);
                acks.acquireUninterruptibly();
                offset += n;
                length -= n;
            }
            if (ended) {
                throw new IOException("stream closed by the host");
            }
        }

        /** Closes the stream from the device side. */
        synchronized void close() {
            streams.remove(id);
            if (!closed && !ended) {
                try {
                    send(CLSE, id, peer, null);
                } catch (IOException e) {
                    // connection already gone
                }
            }
            closed = true;
        }

        /** Writes a whole answer, then closes. */
        void answer(byte[] data) {
            try {
                write(data, 0, data.length);
            } catch (IOException e) {
                // host closed first
            }
            close();
        }

        void ended() {
            ended = true;
            acks.release();
            input.add(END);
        }

        /** The bytes the host writes on this stream; end of stream when the host closes it. */
        InputStream in() {
            return new InputStream() {
                private byte[] current = new byte[0];
                private int pos;

                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    while (current != END && pos >= current.length) {
                        try {
                            current = input.take();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        pos = 0;
                    }
                    if (current == END) {
                        return -1;
                    }
                    int n = Math.min(len, current.length - pos);
                    System.arraycopy(current, pos, b, off, n);
                    pos += n;
                    return n;
                }
            };
        }

        /** Buffered output that sends a WRTE when full (at most maxPayload bytes) or on flush. */
        OutputStream out() {
            return new OutputStream() {
                private final byte[] buffer = new byte[maxPayload];
                private int count;

                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    while (len > 0) {
                        int n = Math.min(len, buffer.length - count);
                        System.arraycopy(b, off, buffer, count, n);
                        count += n;
                        off += n;
                        len -= n;
                        if (count == buffer.length) {
                            flush();
                        }
                    }
                }

                @Override
                public void flush() throws IOException {
                    if (count > 0) {
                        Stream.this.write(buffer, 0, count);
                        count = 0;
                    }
                }
            };
        }
    }
}
