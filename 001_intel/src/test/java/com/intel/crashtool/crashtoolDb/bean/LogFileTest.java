/*
 * Builds a small event zip in a temporary folder and checks that LogFile finds the crash file,
 * orders and extracts the aplog entries (decompressing gzipped ones) and refuses an entry that
 * would extract outside the destination. It also checks that ReportFile reports the zip's folder
 * and entry count.
 */
package com.intel.crashtool.crashtoolDb.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.intel.crashtoolserver.bean.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every call writes the same EVENT1.zip, so each test uses one zip. An entry's content is its
     * own name, gzipped when the name ends in .gz.
     */
    private File zip(String... names) throws IOException {
        File zip = new File(tmp.getRoot(), "EVENT1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (name.endsWith(".gz")) {
                    GZIPOutputStream gz = new GZIPOutputStream(out);
                    gz.write(name.getBytes(StandardCharsets.UTF_8));
                    // finish, not close, ends the gzip data without closing the shared zip stream
                    // that later entries still need.
                    gz.finish();
                } else {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return zip;
    }

    @Test
    public void opensEventLogZipAndOrdersAplogs() throws Exception {
        File zip = zip("aplog.10_x", "crashfile", "aplog.2_x", "aplog.1_x.gz", "aplog_now", "dropbox.txt");
        Event event = new Event();
        event.setLogFileName(zip.getPath());
        event.setReportFile(zip.getPath());

        try (LogFile logFile = new LogFile(event); ReportFile reportFile = new ReportFile(event)) {
            assertEquals("crashfile", logFile.getCrashFile().getName());
            List<String> names = new ArrayList<String>();
            for (ZipEntry entry : logFile.getAPLOGs()) {
                names.add(entry.getName());
            }
            // aplog_now comes first, then numbered files by numeric value, so 10 follows 2, unlike
            // plain string order; crashfile and dropbox.txt are not aplogs.
            assertEquals("[aplog_now, aplog.1_x.gz, aplog.2_x, aplog.10_x]", names.toString());

            String dest = tmp.newFolder("aplogs").getPath();
            List<File> files = logFile.extractAPLOGFiles(dest);
            // Extraction drops the .gz suffix and decompresses the content, giving back the
            // entry's name.
            assertEquals(new File(dest, "aplog.1_x"), files.get(1));
            assertEquals("aplog.1_x.gz", FileUtils.readFileToString(files.get(1), StandardCharsets.UTF_8));
            assertEquals("aplog.10_x", FileUtils.readFileToString(files.get(3), StandardCharsets.UTF_8));

            assertEquals(tmp.getRoot().getPath(), reportFile.getLogFileParentPath());
            assertEquals(6, reportFile.size());
        }
    }

    @Test
    public void aplogEntryOutsideDestinationIsRefused() throws Exception {
        File folder = tmp.newFolder("dest");
        // The entry resolves two levels above dest, so extraction must throw IOException with the
        // entry name in the message.
        try (LogFile logFile = new LogFile(zip("aplog_/../../escaped").getPath())) {
            logFile.extractAPLOGFiles(folder.getPath());
            fail();
        } catch (IOException e) {
            assertEquals("Zip entry is outside of the target directory: aplog_/../../escaped", e.getMessage());
        }
    }
}
