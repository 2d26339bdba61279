// Stand-in for an Android device reached through adb, for the project's tests and for running the
// uploader by hand; not product code.
package stubs.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's /system/bin/sh for "shell:" commands: single quotes, double quotes, backslash
 * escapes and "|" pipelines, and the commands the uploader and ddmlib send.
 */
final class DeviceShell {

    private final DeviceStandIn device;
    private final DeviceFiles files;
    private final Crashinfo crashinfo;

    DeviceShell(DeviceStandIn device) {
        this.device = device;
        this.files = new DeviceFiles(device.folder().resolve("fs"));
        this.crashinfo = new Crashinfo(device.folder().resolve("crashinfo"), files);
    }

    DeviceFiles files() {
        return files;
    }

    /** Runs a command line; the output of the last command of the pipeline is the answer. */
    byte[] run(String commandLine) {
        String output = "";
        synchronized (device) {
            for (List<String> words : parse(commandLine)) {
                try {
                    output = execute(words, output);
                } catch (IOException | RuntimeException e) {
                    output = "/system/bin/sh: " + words.get(0) + ": " + e.getMessage() + "\n";
                }
            }
        }
        return output.getBytes(StandardCharsets.UTF_8);
    }

    /** Splits a command line into the words of each command of a "|" pipeline. */
    static List<List<String>> parse(String line) {
        List<List<String>> commands = new ArrayList<>();
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                end = end < 0 ? line.length() : end;
                word.append(line, i + 1, end);
                i = end;
                inWord = true;
            } else if (c == '"') {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length() && "\"\\$`".indexOf(line.charAt(i + 1)) >= 0) {
                        i++;
                    }
                    word.append(line.charAt(i));
                }
                inWord = true;
            } else if (c == '\\') {
                if (i + 1 < line.length()) {
                    word.append(line.charAt(++i));
                }
                inWord = true;
            } else if (Character.isWhitespace(c) || c == '|') {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
                if (c == '|' && !words.isEmpty()) {
                    commands.add(words);
                    words = new ArrayList<>();
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        if (!words.isEmpty()) {
            commands.add(words);
        }
        return commands;
    }

    private String execute(List<String> words, String input) throws IOException {
        String name = words.get(0);
        List<String> args = words.subList(1, words.size());
        return switch (name) {
            // Any arguments are ignored, so "getprop KEY" still lists every property, whereas
            // getprop prints only that value.
            case "getprop" -> getprop();
            case "ps" -> ps();
            case "grep" -> grep(args, input);
            case "dumpsys" -> dumpsys(args);
            case "ls" -> files.ls(args);
            case "rm" -> files.rm(args);
            case "touch" -> files.touch(args);
            case "ln" -> files.ln(args);
            case "crashinfo" -> crashinfo.run(args);
            default -> "/system/bin/sh: " + name + ": not found\n";
        };
    }

    /** getprop without arguments, as ddmlib sends it: every property as "[key]: [value]". */
    private String getprop() {
        StringBuilder out = new StringBuilder();
        device.properties().forEach((key, value) -> out.append('[').append(key).append("]: [").append(value).append("]\n"));
        return out.toString();
    }

    private static String ps() {
        // A fixed list of two processes is returned, whatever the folder holds.
        return "USER      PID   PPID  VSIZE  RSS   WCHAN    PC       NAME\n"
                + String.format("%-9s %-5d %-5d %-6d %-5d ffffffff 00000000 S %s\n", "root", 1, 0, 8904, 788, "/init")
                + String.format("%-9s %-5d %-5d %-6d %-5d ffffffff 00000000 S %s\n", "root", 1234, 1, 4564, 224,
                        "/sbin/adbd");
    }

    /** grep PATTERN: the input lines containing PATTERN (plain text, no regular expression). */
    private static String grep(List<String> args, String input) {
        if (args.isEmpty()) {
            return "usage: grep PATTERN\n";
        }
        StringBuilder out = new StringBuilder();
        for (String line : input.split("\n")) {
            if (line.contains(args.get(0))) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    private String dumpsys(List<String> args) {
        if (args.size() != 1 || !args.get(0).equals("battery")) {
            return "Can't find service: " + String.join(" ", args) + "\n";
        }
        // Only the level line comes from the props file; every other battery field is a fixed
        // value.
        return "Current Battery Service state:\n"
                + "  AC powered: false\n"
                + "  USB powered: true\n"
                + "  status: 2\n"
                + "  health: 2\n"
                + "  present: true\n"
                + "  level: " + device.property("stub.battery.level", "50") + "\n"
                + "  scale: 100\n";
    }
}
