// Stand-in for the CrashTool server, used for tests and runs here; not product code.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intel.crashtoolserver.bean.CtAnswer;
import com.intel.crashtoolserver.bean.FileInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP side (shared/SERVER.md §4.2, §5), served by a JDK HttpServer on an internal port:
 * <ul>
 * <li>{@code GET /crashtoolStrutsWEB/json.do?action=eventsByDeviceId&filters={"rules":[...]}}: JSON array of
 * the ids of the stored events of the deviceId and buildId rules;</li>
 * <li>{@code POST <base>/event} (event JSON) and {@code POST <base>/file} (multipart parts "file" and
 * "fileInfo") for each REST base path of {@link #REST_BASES}, answered with CtAnswer JSON.</li>
 * </ul>
 * The uploader sends the filters raw (quotes, braces), which HttpServer refuses (400), so each public
 * port relays its connections to the internal one after percent-encoding those characters in the
 * request line; every answer closes the connection, so each relayed connection carries one request.
 */
final class WebSide implements Closeable {

    /** Path parts of the ServerUrlEnum URLs. */
    static final String[] REST_BASES = {"/crashtoolserver/rest"};

    private static final String URI_CHARS = "-_.!~*'();/?:@&=+$,%";
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

    private final CrashToolServerStandIn server;
    private final HttpServer http;

    WebSide(CrashToolServerStandIn server) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/crashtoolStrutsWEB/json.do", this::eventsByDeviceId);
        for (String base : REST_BASES) {
            http.createContext(base + "/event", this::postEvent);
            http.createContext(base + "/file", this::postFile);
        }
        http.setExecutor(CrashToolServerStandIn::daemon);
        http.start();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** Relays one connection of a public port to the HttpServer, the request line made acceptable to it. */
    Runnable relay(Socket client) {
        return () -> {
            try (Socket c = client; Socket backend = new Socket(http.getAddress().getAddress(), http.getAddress().getPort())) {
                InputStream in = c.getInputStream();
                OutputStream toBackend = backend.getOutputStream();
                int b;
                while ((b = in.read()) != -1 && b != '\n') {
                    if (b > ' ' && b < 0x7f && (Character.isLetterOrDigit(b) || URI_CHARS.indexOf(b) >= 0) || b == ' ' || b == '\r') {
                        toBackend.write(b);
                    } else {
                        toBackend.write(String.format("%%%02X", b).getBytes(StandardCharsets.US_ASCII));
                    }
                }
                toBackend.write('\n');
                CrashToolServerStandIn.daemon(() -> {
                    try {
                        in.transferTo(toBackend);
                    } catch (IOException e) {
                        // connection closed
                    }
                });
                backend.getInputStream().transferTo(c.getOutputStream());
            } catch (IOException e) {
                System.err.println("CrashToolServerStandIn: http connection ended: " + e);
            }
        };
    }

    private void eventsByDeviceId(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String param : (query == null ? "" : query).split("&")) {
            String[] kv = param.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String deviceId = null;
        String buildId = null;
        try {
            JsonArray rules = JsonParser.parseString(params.get("filters")).getAsJsonObject().getAsJsonArray("rules");
            for (JsonElement rule : rules) {
                JsonObject r = rule.getAsJsonObject();
                if ("deviceId".equals(r.get("field").getAsString())) {
                    deviceId = r.get("data").getAsString();
                } else if ("buildId".equals(r.get("field").getAsString())) {
                    buildId = r.get("data").getAsString();
                }
            }
        } catch (RuntimeException e) {
            // answered below
        }
        if (!"eventsByDeviceId".equals(params.get("action")) || deviceId == null || buildId == null) {
            reply(exchange, 400, "text/plain", "expected action=eventsByDeviceId and filters with deviceId and buildId rules");
        } else {
            reply(exchange, 200, "application/json", CrashToolServerStandIn.GSON.toJson(server.eventIds(deviceId, buildId)));
        }
    }

    private void postEvent(HttpExchange exchange) throws IOException {
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String eventId;
        try {
            JsonElement id = JsonParser.parseString(json).getAsJsonObject().get("eventId");
            eventId = id == null || id.isJsonNull() ? null : id.getAsString();
        } catch (RuntimeException e) {
            answer(exchange, CrashToolServerStandIn.INVALID, "not an event: " + e.getMessage());
            return;
        }
        String word = server.storeEvent(eventId, json);
        answer(exchange, word, "event " + eventId + (word.equals(CrashToolServerStandIn.ACK) ? " stored" : " refused"));
    }

    private void postFile(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        Map<String, byte[]> parts = boundaryAt < 0 ? new HashMap<>()
                : parts(exchange.getRequestBody().readAllBytes(), contentType.substring(boundaryAt + 9).split(";")[0].trim());
        FileInfo fileInfo;
        try {
            fileInfo = CrashToolServerStandIn.GSON.fromJson(new String(parts.get("fileInfo"), StandardCharsets.UTF_8), FileInfo.class);
        } catch (RuntimeException e) {
            answer(exchange, CrashToolServerStandIn.INVALID, "no fileInfo part");
            return;
        }
        byte[] content = parts.get("file");
        Path target = fileInfo == null ? null : server.fileTarget(fileInfo.getEventId(), fileInfo.getName());
        if (target == null || content == null || content.length != fileInfo.getSize()) {
            answer(exchange, CrashToolServerStandIn.INVALID, "file refused: unknown event, no name, or not the announced size");
            return;
        }
        Files.write(target, content);
        answer(exchange, CrashToolServerStandIn.ACK, "file " + target.getFileName() + " stored for event " + fileInfo.getEventId());
    }

    /** The parts of a multipart/form-data body by their form-data name. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(head);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        for (int i = from; i <= data.length - wanted.length; i++) {
            if (Arrays.equals(data, i, i + wanted.length, wanted, 0, wanted.length)) {
                return i;
            }
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, String word, String message) throws IOException {
        int status = word.equals(CrashToolServerStandIn.ACK) ? 200 : word.equals(CrashToolServerStandIn.INVALID) ? 400 : 500;
        reply(exchange, status, "application/json",
                CrashToolServerStandIn.GSON.toJson(new CtAnswer(status == 200, message, status)));
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
