// Stand-in for the CrashTool server, used for tests and runs here; not product code.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intel.crashtoolserver.bean.Event;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The CrashTool server as its clients see it (shared/SERVER.md), on 127.0.0.1 only:
 * socket push ports per client kind (Generic and CLOTA are greeted with ACK, MPTA is not) and an
 * HTTP port (eventsByDeviceId and the REST pushes of CrashtoolClientRest, see {@link WebSide}).
 * <p>
 * Usage: {@code java [-Djdk.net.hosts.file=stubs/hosts] stubs.server.CrashToolServerStandIn <storeDir>
 * [mpta=PORT] [clota=PORT] [generic=PORT] [http=PORT]...}; with the store folder alone:
 * mpta=4000 clota=4001 generic=4002 http=8080.
 * <p>
 * Store: {@code <storeDir>/events/<eventId>.json} (the event as JSON, one file per event id, the last
 * one received wins) and {@code <storeDir>/files/<eventId>/<file name>} (the bytes received; the name
 * is cut after its last '/' or '\', so "C:\temp\x.zip" is stored as x.zip). A file is taken only for
 * an event already stored.
 * <p>
 * Answers: ACK; INVALID for an event without a usable id (null, empty, only dots, '/' or '\') and for
 * a file of an event not stored (its bytes are read and dropped); FAILURE for a file whose bytes stop
 * for 5 s, or (MPTA) whose length is not the announced size. The answer to an MPTA file goes to the
 * next MPTA connection from the same host address. The ClientRunner drivers speak Generic on port
 * 4000: run them against {@code generic=4000}.
 */
public class CrashToolServerStandIn implements Closeable {

    /** Client kinds of the socket push ports. */
    public enum Kind {
        MPTA, CLOTA, GENERIC
    }

    static final String ACK = "ACK";
    static final String FAILURE = "FAILURE";
    static final String INVALID = "INVALID";

    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();

    private final Path events;
    private final Path files;
    private final List<Closeable> listeners = new CopyOnWriteArrayList<>();
    private final Map<InetAddress, Queue<CompletableFuture<String>>> mptaFileAnswers = new ConcurrentHashMap<>();
    private WebSide web;

    public CrashToolServerStandIn(File storeDir) throws IOException {
        events = Files.createDirectories(storeDir.toPath().resolve("events"));
        files = Files.createDirectories(storeDir.toPath().resolve("files"));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length == 0) {
            System.err.println("usage: CrashToolServerStandIn <storeDir> [mpta=PORT] [clota=PORT] [generic=PORT] [http=PORT]...");
            System.exit(1);
        }
        CrashToolServerStandIn server = new CrashToolServerStandIn(new File(args[0]));
        List<String> ports = args.length > 1 ? Arrays.asList(args).subList(1, args.length)
                : Arrays.asList("mpta=4000", "clota=4001", "generic=4002", "http=8080");
        for (String option : ports) {
            String[] kv = option.split("=", 2);
            int port = Integer.parseInt(kv[1]);
            if ("http".equals(kv[0])) {
                server.listenHttp(port);
            } else {
                server.listen(Kind.valueOf(kv[0].toUpperCase()), port);
            }
        }
        System.out.println("CrashToolServerStandIn storing in " + args[0] + ", listening on " + ports);
        System.out.flush();
        Thread.currentThread().join();
    }

    /** Opens a socket push port for one client kind. */
    public void listen(Kind kind, int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 1000, InetAddress.getLoopbackAddress());
        accept(serverSocket, socket -> new PushConnection(this, kind, socket));
    }

    /** Opens an HTTP port; several ports share the same handlers. */
    public synchronized void listenHttp(int port) throws IOException {
        if (web == null) {
            web = new WebSide(this);
            listeners.add(web);
        }
        accept(new ServerSocket(port, 100, InetAddress.getLoopbackAddress()), web::relay);
    }

    interface Handler {
        Runnable handle(Socket socket);
    }

    private void accept(ServerSocket serverSocket, Handler handler) {
        listeners.add(serverSocket);
        daemon(() -> {
            try {
                while (true) {
                    daemon(handler.handle(serverSocket.accept()));
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        for (Closeable listener : listeners) {
            listener.close();
        }
    }

    /** Stores an event received over a socket; answers ACK, INVALID (no usable event id) or FAILURE. */
    String storeEvent(Event event) {
        try {
            return storeEvent(event.getEventId(), GSON.toJson(event));
        } catch (RuntimeException e) {
            System.err.println("CrashToolServerStandIn: event not converted: " + e);
            return FAILURE;
        }
    }

    /** Stores an event as JSON under its id; answers ACK, INVALID (no usable event id) or FAILURE. */
    synchronized String storeEvent(String eventId, String json) {
        if (!usable(eventId)) {
            return INVALID;
        }
        try {
            Files.write(events.resolve(eventId + ".json"), json.getBytes(StandardCharsets.UTF_8));
            return ACK;
        } catch (IOException e) {
            System.err.println("CrashToolServerStandIn: event " + eventId + " not stored: " + e);
            return FAILURE;
        }
    }

    /**
     * @return where the file of an event goes (its folder made), or null when it cannot be taken:
     *         event never received or no usable file name
     */
    synchronized Path fileTarget(String eventId, String name) throws IOException {
        String baseName = name == null ? null : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (!usable(eventId) || !usable(baseName) || !Files.exists(events.resolve(eventId + ".json"))) {
            return null;
        }
        return Files.createDirectories(files.resolve(eventId)).resolve(baseName);
    }

    private static boolean usable(String name) {
        return name != null && !name.matches("\\.*") && !name.matches(".*[/\\\\\\x00].*");
    }

    /** Ids of the stored events of a device and build, sorted. */
    synchronized List<String> eventIds(String deviceId, String buildId) throws IOException {
        List<String> ids = new ArrayList<>();
        try (Stream<Path> stored = Files.list(events)) {
            for (Path path : (Iterable<Path>) stored.sorted()::iterator) {
                JsonObject event = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                if (deviceId.equals(member(event, "device", "deviceId")) && buildId.equals(member(event, "build", "buildId"))) {
                    ids.add(member(event, null, "eventId"));
                }
            }
        }
        return ids;
    }

    /** {@code event.<object>.<name>}, else {@code event.<name>}. */
    private static String member(JsonObject event, String object, String name) {
        JsonElement inner = object == null ? null : event.get(object);
        JsonElement value = inner != null && inner.isJsonObject() ? inner.getAsJsonObject().get(name) : null;
        if (value == null || value.isJsonNull()) {
            value = event.get(name);
        }
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Answers to MPTA files of a client host, in arrival order: an MPTA client reads the answer to
     * its file on its next connection.
     */
    Queue<CompletableFuture<String>> mptaFileAnswers(InetAddress client) {
        return mptaFileAnswers.computeIfAbsent(client, c -> new ConcurrentLinkedQueue<>());
    }
}
