/*
 * Opens a crash log archive from a path, or from the log file an Event names, and looks up entries
 * by exact name or by a full regular-expression match. The aplog entries are selected by name,
 * sorted and written out under a destination directory. Entries whose names end in the archive
 * ending are then expanded a second time, so the caller receives the decompressed files. Each name
 * is checked against the destination before that entry is written, and a name that resolves
 * outside it aborts with IOException.
 */
package com.intel.crashtool.crashtoolDb.bean;

import com.intel.crashtool.constant.CtConstants;
import com.intel.crashtool.crashtoolDb.bean.util.AplogZipEntryComparator;
import com.intel.crashtool.util.CtArchiveUtils;
import com.intel.crashtool.util.CtLogFileUtils;
import com.intel.crashtoolserver.bean.CtZipFile;
import com.intel.crashtoolserver.bean.Event;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class LogFile extends CtZipFile {

    public LogFile(String filePath) throws IOException {
        super(filePath);
    }

    public LogFile(Event event) throws IOException {
        // The archive path comes from resolving the event's log file name to an absolute path.
        super(CtLogFileUtils.getLogFile(event.getLogFileName()).getAbsolutePath());
    }

    public ZipEntry getCrashFile() {
        return this.getEntry(CtConstants.CRASHFILE);
    }

    public List<ZipEntry> getAPLOGs() {
        // The pattern must match the whole name. "aplog_main" and "aplog.3_main" qualify, while
        // "aplog.3" (no underscore) and "dir/aplog_main" do not.
        List<ZipEntry> entries = this.getEntriesByRegexp("aplog(?:\\.(\\d+))?_.*");
        Collections.sort(entries, new AplogZipEntryComparator());
        return entries;
    }

    /**
     * Returns files in the sorted aplog order. An IOException partway through leaves the earlier
     * entries already written under destPath.
     */
    public List<File> extractAPLOGFiles(String destPath) throws IOException {
        List<ZipEntry> aplogEntries = this.getAPLOGs();
        List<File> aplogFiles = new ArrayList<File>();
        for (ZipEntry entry : aplogEntries) {
            String name = entry.getName();
            // Checked before this entry is written. A matching name such as "aplog_x/../../y" is
            // refused here rather than extracted.
            if (!isInsideDirectory(destPath, name)) {
                throw new IOException("Zip entry is outside of the target directory: " + name);
            }
            if (name.endsWith(CtConstants.LOGFILE_NAME_ENDING_GZ)) {
                CtArchiveUtils.extractZipEntry(this, entry, destPath);
                // The entry is first copied out as-is, then expanded into destPath. The file
                // reported is its name minus the text from the last dot on.
                String gzPath = destPath + File.separator + name;
                CtArchiveUtils.extractArchive(gzPath, destPath);
                File aplog = new File(destPath + File.separator + FilenameUtils.removeExtension(name));
                aplogFiles.add(aplog);
            } else {
                CtArchiveUtils.extractZipEntry(this, entry, destPath);
                File aplog = new File(destPath + File.separator + name);
                aplogFiles.add(aplog);
            }
        }
        return aplogFiles;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. For example,
     * destPath "/tmp/out" with name "../etc" becomes "/tmp/etc", which fails. Path.startsWith
     * compares whole components, so "/tmp/outer" is not inside "/tmp/out". A name that resolves to
     * the directory itself, such as ".", also fails.
     */
    private static boolean isInsideDirectory(String destPath, String name) throws IOException {
        File base = new File(destPath + File.separator).getCanonicalFile();
        File target = new File(destPath + File.separator + name).getCanonicalFile();
        return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }

    /**
     * @param name the internal name of the {@link ZipEntry} to return
     */
    public ZipEntry getEntry(String name) {
        // A null or empty name returns null without scanning. Otherwise a linear scan returns the
        // first entry whose name equals it exactly, or null if none does.
        if (StringUtils.isEmpty(name))
            return null;

        Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) this.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().equals(name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Each call compiles the pattern and scans every entry. Results keep archive order, and the
     * list is empty, not null, when nothing matches.
     */
    public List<ZipEntry> getEntriesByRegexp(String regexp) {
        List<ZipEntry> result = new ArrayList<ZipEntry>();
        Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) this.entries();
        Pattern pattern = Pattern.compile(regexp);

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();

            Matcher matcher = pattern.matcher(name);
            if (matcher.matches()) {
                result.add(entry);
            }
        }

        return result;
    }
}
