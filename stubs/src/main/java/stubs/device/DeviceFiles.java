// Stand-in for an Android device reached through adb, for the project's tests and for running the
// uploader by hand; not product code.
package stubs.device;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * The device file system: device paths map into &lt;folder&gt;/fs. Symlinks are resolved here,
 * with their text taken as a device path, so nothing outside fs/ is ever reached.
 * Also the file commands ls, rm, touch and ln -s in toybox style.
 */
final class DeviceFiles {

    private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Path root;

    DeviceFiles(Path root) {
        this.root = root;
    }

    /**
     * The host path of a device path, or null when it does not exist. Symlinks met on the way are
     * followed; the last one only when followLast is true. A path ending in '/' must be a directory.
     */
    Path resolve(String devicePath, boolean followLast) {
        boolean mustBeDir = devicePath.endsWith("/") && devicePath.length() > 1;
        Deque<String> todo = new ArrayDeque<>(Arrays.asList(devicePath.split("/")));
        List<String> done = new ArrayList<>();
        int links = 0;
        while (!todo.isEmpty()) {
            String name = todo.pollFirst();
            if (name.isEmpty() || name.equals(".")) {
                continue;
            }
            if (name.equals("..")) {
                if (!done.isEmpty()) {
                    done.remove(done.size() - 1);
                }
                continue;
            }
            Path path = host(done).resolve(name);
            boolean last = todo.stream().allMatch(s -> s.isEmpty() || s.equals("."));
            if (Files.isSymbolicLink(path) && (!last || followLast || mustBeDir)) {
                if (++links > 40) {
                    return null;
                }
                String target = readLink(path);
                if (target.startsWith("/")) {
                    done.clear();
                }
                List<String> parts = Arrays.asList(target.split("/"));
                for (int i = parts.size() - 1; i >= 0; i--) {
                    todo.addFirst(parts.get(i));
                }
                continue;
            }
            if (!Files.exists(path, NOFOLLOW) || (!last && !Files.isDirectory(path, NOFOLLOW))) {
                return null;
            }
            done.add(name);
        }
        return host(done);
    }

    private Path host(List<String> names) {
        Path path = root;
        for (String name : names) {
            path = path.resolve(name);
        }
        return path;
    }

    static String readLink(Path link) {
        try {
            return Files.readSymbolicLink(link).toString();
        } catch (IOException e) {
            return "";
        }
    }

    /** ls with -l and -d; names as given, "name -> target" for links. */
    String ls(List<String> args) throws IOException {
        boolean dirItself = false;
        List<String> paths = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-") && arg.length() > 1) {
                dirItself |= arg.contains("d");
            } else {
                paths.add(arg);
            }
        }
        if (paths.isEmpty()) {
            paths.add("/");
        }
        StringBuilder out = new StringBuilder();
        for (String path : paths) {
            boolean slash = path.endsWith("/") && path.length() > 1;
            Path entry = resolve(path, slash);
            if (entry == null) {
                out.append("ls: ").append(path).append(": No such file or directory\n");
            } else if (slash && !Files.isDirectory(entry, NOFOLLOW)) {
                out.append("ls: ").append(path).append(": Not a directory\n");
            } else if (dirItself || !Files.isDirectory(entry, NOFOLLOW)) {
                // Each entry is always printed as a long "ls -l" line, even without -l, whereas
                // toybox ls prints bare names unless -l is given.
                out.append(line(entry, path));
            } else {
                List<Path> children = new ArrayList<>();
                try (DirectoryStream<Path> dir = Files.newDirectoryStream(entry)) {
                    for (Path child : dir) {
                        // Names starting with '.' are skipped even when -a is given, since only
                        // the d flag is read, whereas ls -a would list them.
                        if (!child.getFileName().toString().startsWith(".")) {
                            children.add(child);
                        }
                    }
                }
                children.sort(null);
                for (Path child : children) {
                    out.append(line(child, child.getFileName().toString()));
                }
            }
        }
        return out.toString();
    }

    /** One toybox "ls -l" line: permissions, links, owner, group, size, date, time, name. */
    private static String line(Path path, String name) throws IOException {
        PosixFileAttributes attrs = Files.readAttributes(path, PosixFileAttributes.class, NOFOLLOW);
        char type = attrs.isSymbolicLink() ? 'l' : attrs.isDirectory() ? 'd' : '-';
        String links = String.valueOf(Files.getAttribute(path, "unix:nlink", NOFOLLOW));
        // Owner and group are always printed as "root root", whatever the host file's real owner
        // is, unlike ls -l.
        String text = type + permissions(attrs.permissions()) + " " + links + " root root " + attrs.size()
                + " " + DATE.format(attrs.lastModifiedTime().toInstant().atZone(ZoneId.systemDefault()))
                + " " + name;
        if (attrs.isSymbolicLink()) {
            text += " -> " + readLink(path);
        }
        return text + "\n";
    }

    static String permissions(Set<PosixFilePermission> set) {
        StringBuilder out = new StringBuilder();
        String letters = "rwxrwxrwx";
        PosixFilePermission[] order = PosixFilePermission.values();
        for (int i = 0; i < 9; i++) {
            // Only the nine rwx letters are printed; setuid, setgid and sticky bits never appear
            // as s or t as they would on a device.
            out.append(set.contains(order[i]) ? letters.charAt(i) : '-');
        }
        return out.toString();
    }

    /** Mode bits as in struct stat (type and permissions), 0 when missing. */
    static int mode(Path path) throws IOException {
        PosixFileAttributes attrs = Files.readAttributes(path, PosixFileAttributes.class, NOFOLLOW);
        int mode = attrs.isSymbolicLink() ? 0120000 : attrs.isDirectory() ? 0040000 : 0100000;
        PosixFilePermission[] order = PosixFilePermission.values();
        for (int i = 0; i < 9; i++) {
            if (attrs.permissions().contains(order[i])) {
                // Setuid, setgid and sticky bits are always 0 here, since PosixFilePermission has
                // only the nine rwx bits, whereas lstat reports them.
                mode |= 0400 >> i;
            }
        }
        return mode;
    }

    /** rm of files and symlinks. */
    String rm(List<String> args) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String path : args) {
            // Every option is skipped, including -f and -r, so a missing path is still reported
            // and a directory is never removed, unlike rm -f and rm -r.
            if (path.startsWith("-")) {
                continue;
            }
            Path entry = resolve(path, false);
            if (entry == null) {
                out.append("rm: ").append(path).append(": No such file or directory\n");
            } else if (Files.isDirectory(entry, NOFOLLOW)) {
                out.append("rm: ").append(path).append(": Is a directory\n");
            } else {
                Files.delete(entry);
            }
        }
        return out.toString();
    }

    /** touch: creates an empty file or sets the modification time to now. */
    String touch(List<String> args) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String path : args) {
            // Options such as -t, -d or -c are skipped, so the time is always set to now and a
            // missing file is always created.
            if (path.startsWith("-")) {
                continue;
            }
            Path entry = resolve(path, true);
            if (entry != null) {
                Files.setLastModifiedTime(entry, FileTime.from(Instant.now()));
                continue;
            }
            Path parent = resolve(parentOf(path), true);
            if (parent == null || !Files.isDirectory(parent, NOFOLLOW)) {
                out.append("touch: ").append(path).append(": No such file or directory\n");
            } else {
                Files.createFile(parent.resolve(nameOf(path)));
            }
        }
        return out.toString();
    }

    /** ln -s [-f] TARGET LINK; a directory as LINK gets LINK/basename(TARGET). */
    String ln(List<String> args) throws IOException {
        boolean symbolic = false;
        boolean force = false;
        List<String> names = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-") && arg.length() > 1) {
                symbolic |= arg.contains("s");
                force |= arg.contains("f");
            } else {
                names.add(arg);
            }
        }
        if (!symbolic || names.size() != 2) {
            return "ln: only 'ln -s [-f] TARGET LINK' is supported here\n";
        }
        String target = names.get(0);
        String linkPath = names.get(1);
        Path dir = resolve(linkPath, true);
        Path link;
        if (dir != null && Files.isDirectory(dir, NOFOLLOW)) {
            link = dir.resolve(nameOf(target));
        } else {
            Path parent = resolve(parentOf(linkPath), true);
            if (parent == null || !Files.isDirectory(parent, NOFOLLOW)) {
                return "ln: " + linkPath + ": No such file or directory\n";
            }
            link = parent.resolve(nameOf(linkPath));
        }
        if (Files.exists(link, NOFOLLOW)) {
            if (!force || Files.isDirectory(link, NOFOLLOW)) {
                return "ln: " + linkPath + ": File exists\n";
            }
            Files.delete(link);
        }
        Files.createSymbolicLink(link, Path.of(target));
        return "";
    }

    private static String parentOf(String path) {
        String trimmed = path.replaceAll("/+$", "");
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? "." : slash == 0 ? "/" : trimmed.substring(0, slash);
    }

    private static String nameOf(String path) {
        String trimmed = path.replaceAll("/+$", "");
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}
