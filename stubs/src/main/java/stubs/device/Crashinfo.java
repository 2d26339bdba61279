// Stand-in for an Android device reached through adb, for the project's tests and for running the
// uploader by hand; not product code.
package stubs.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's crashinfo tool, answered from &lt;folder&gt;/crashinfo (status, device.json,
 * events.json). Both event formats (table and JSON) are rendered from events.json.
 */
final class Crashinfo {

    private static final Gson JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();
    private static final Gson PRETTY_JSON = JSON.newBuilder().setPrettyPrinting().create();

    /** Table columns and the events.json key of each. */
    private static final String[][] COLUMNS = {
        {"_id", "rowId"}, {"eventId", "eventId"}, {"eventName", "event"}, {"date", "dateString"},
        {"type", "type"}, {"data0", "data0"}, {"data1", "data1"}, {"data2", "data2"}, {"data3", "data3"},
        {"data4", "data4"}, {"data5", "data5"}, {"buildId", "buildId"}, {"deviceId", "deviceId"},
        {"crashdir", "deviceLogFileURI"}, {"uptime", "uptime"}, {"uploaded", "uploaded"},
        {"logsuploaded", "logFileUploaded"}, {"dataReady", "dataReady"}, {"pdStatus", "pdStatus"},
        {"variant", "variant"}, {"ingredients", "ingredients"}, {"bootMode", "bootMode"},
        {"uniqueKeyComponents", "uniqueKeyComponents"}, {"modemVersionUsed", "modemVersionUsed"},
    };

    /** Keys copied as they are to the top level of a getctevent object. */
    private static final String[] JSON_KEYS = {
        "rowId", "eventId", "event", "dateString", "type", "data0", "data1", "data2", "data3", "data4",
        "data5", "deviceLogFileURI", "uptime", "uploaded", "logFileUploaded", "pdStatus", "bootMode",
    };

    private static final String[] DEVICE_KEYS = {"deviceId", "imei", "ssn", "gcmToken", "spid"};

    private final Path dir;
    private final DeviceFiles files;

    Crashinfo(Path dir, DeviceFiles files) {
        this.dir = dir;
        this.files = files;
    }

    String run(List<String> args) throws IOException {
        if (!Files.isDirectory(dir)) {
            return "/system/bin/sh: crashinfo: not found\n";
        }
        String command = args.isEmpty() ? "" : args.get(0);
        return switch (command) {
            case "status" -> read("status");
            case "getevent" -> table(select(events(), "rowId", option(args, "--filter-id")));
            case "getctevent" -> json(select(events(), "eventId", option(args, "--key")));
            case "getdevice" -> device(args.contains("--json"));
            case "uploadstate" -> uploadState(option(args, "--filter-id"), args.contains("--log"));
            case "clean" -> clean(option(args, "--filter-id"));
            default -> "crashinfo: unknown command '" + command + "'\n";
        };
    }

    private static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : null;
    }

    private String read(String name) throws IOException {
        Path file = dir.resolve(name);
        return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> events() throws IOException {
        String text = read("events.json");
        return text.isBlank() ? new ArrayList<>() : (List<Map<String, Object>>) JSON.fromJson(text, Object.class);
    }

    /** The events whose key has the given value (all when value is null). */
    private static List<Map<String, Object>> select(List<Map<String, Object>> events, String key, String value) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if (value == null || value.equals(text(event.get(key)))) {
                selected.add(event);
            }
        }
        return selected;
    }

    /** A cell or value as text: "" for absent, 1/0 for booleans, JSON text for objects and arrays. */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean b) {
            return b ? "1" : "0";
        }
        if (value instanceof Map || value instanceof List) {
            return JSON.toJson(value);
        }
        return value.toString();
    }

    /** "crashinfo getevent --full": header line, then one " | " separated row per event. */
    private static String table(List<Map<String, Object>> events) {
        List<String> header = new ArrayList<>();
        for (String[] column : COLUMNS) {
            header.add(column[0]);
        }
        StringBuilder out = new StringBuilder(String.join(" | ", header)).append('\n');
        for (Map<String, Object> event : events) {
            List<String> cells = new ArrayList<>();
            for (String[] column : COLUMNS) {
                Object value = event.get(column[1]);
                if (column[1].equals("uptime") && value instanceof Number n) {
                    long s = n.longValue();
                    cells.add(String.format("%04d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
                } else {
                    cells.add(text(value));
                }
            }
            out.append(String.join(" | ", cells)).append('\n');
        }
        return out.toString();
    }

    /** "crashinfo getctevent": JSON array with nested build and device objects. */
    private static String json(List<Map<String, Object>> events) {
        List<Object> array = new ArrayList<>();
        for (Map<String, Object> event : events) {
            Map<String, Object> object = new LinkedHashMap<>();
            for (String key : JSON_KEYS) {
                copy(event, key, object, key);
            }
            Map<String, Object> build = new LinkedHashMap<>();
            copy(event, "buildId", build, "buildId");
            copy(event, "variant", build, "variant");
            if (event.containsKey("ingredients")) {
                Object ingredients = event.get("ingredients");
                build.put("ingredientsJson", ingredients instanceof Map || ingredients instanceof List
                        ? JSON.toJson(ingredients) : ingredients);
            }
            copy(event, "uniqueKeyComponents", build, "uniqueKeyComponents");
            copy(event, "modemVersionUsed", build, "modemVersion");
            if (!build.isEmpty()) {
                object.put("build", build);
            }
            if (event.containsKey("deviceId")) {
                Map<String, Object> device = new LinkedHashMap<>();
                copy(event, "deviceId", device, "deviceId");
                object.put("device", device);
            }
            array.add(object);
        }
        return PRETTY_JSON.toJson(array) + "\n";
    }

    private static void copy(Map<String, Object> from, String key, Map<String, Object> to, String toKey) {
        if (from.containsKey(key)) {
            to.put(toKey, from.get(key));
        }
    }

    /** "crashinfo getdevice": table of one row, or with --json the object of device.json. */
    @SuppressWarnings("unchecked")
    private String device(boolean asJson) throws IOException {
        String text = read("device.json");
        Map<String, Object> device = text.isBlank() ? new LinkedHashMap<>() : (Map<String, Object>) JSON.fromJson(text, Object.class);
        if (asJson) {
            return JSON.toJson(device) + "\n";
        }
        List<String> cells = new ArrayList<>();
        for (String key : DEVICE_KEYS) {
            cells.add(text(device.get(key)));
        }
        return String.join(" | ", DEVICE_KEYS) + "\n" + String.join(" | ", cells) + "\n";
    }

    /** "crashinfo uploadstate --filter-id ID [--log]": sets uploaded (or logFileUploaded) to 1. */
    private String uploadState(String id, boolean log) throws IOException {
        List<Map<String, Object>> events = events();
        List<Map<String, Object>> selected = select(events, "rowId", id);
        if (id == null || selected.isEmpty()) {
            return "crashinfo: no event with id '" + id + "'\n";
        }
        for (Map<String, Object> event : selected) {
            event.put(log ? "logFileUploaded" : "uploaded", 1L);
        }
        Files.writeString(dir.resolve("events.json"), PRETTY_JSON.toJson(events) + "\n", StandardCharsets.UTF_8);
        return "";
    }

    /** "crashinfo clean --filter-id ID": deletes the files (not folders) of the event's log folder. */
    private String clean(String id) throws IOException {
        List<Map<String, Object>> selected = select(events(), "rowId", id);
        if (id == null || selected.isEmpty()) {
            return "crashinfo: no event with id '" + id + "'\n";
        }
        String folder = text(selected.get(0).get("deviceLogFileURI"));
        Path logs = folder.isEmpty() ? null : files.resolve(folder, true);
        if (logs != null && Files.isDirectory(logs, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(logs)) {
                for (Path entry : entries) {
                    if (!Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                        Files.delete(entry);
                    }
                }
            }
        }
        return "Clean : OK\n";
    }
}
