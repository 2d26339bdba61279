/*
 * Tests CtArchiveUtils on archives built in a temporary folder: a text file and a crashfile are
 * tarred, the tar is gzipped, and a zip holds both files plus the tar.gz as a nested entry. The
 * tests extract zip, tar, tar.gz and gz files, list, read and search entries, including those
 * inside nested archives, and replace a zip entry. They also check that bad nested archives,
 * missing inputs and entries escaping the destination fail without side effects.
 */
package com.intel.crashtool.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.crashtool.bean.ArchiveEntryBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CtArchiveUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File aTxt;
    private File crashfile;
    private File tar;
    private File tarGz;
    private File zip;

    private static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    private static void gzip(File in, File out) throws Exception {
        // Closing the stream with try-with-resources writes the gzip trailer; without the close
        // the output would be truncated.
        try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(out))) {
            FileUtils.copyFile(in, gz);
        }
    }

    /**
     * Tar entries hold absolute paths without their leading slash, so extracted files land at the
     * destination plus this path; this assumes a path that starts with a single root character
     * such as '/'.
     */
    private static String entry(File file) {
        return file.getAbsolutePath().substring(1);
    }

    @Before
    public void makeArchives() throws Exception {
        aTxt = new File(tmp.getRoot(), "in/dir/sub/a.txt");
        write(aTxt, "alpha\nbeta ERROR 1\n");
        crashfile = new File(tmp.getRoot(), "in/crashfile");
        write(crashfile, "EVENT=1");
        tar = new File(tmp.getRoot(), "logs.tar");
        CtArchiveUtils.tar(Arrays.asList(aTxt, crashfile), tar.getPath());
        tarGz = new File(tmp.getRoot(), "logs.tar.gz");
        gzip(tar, tarGz);
        zip = new File(tmp.getRoot(), "event.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entry names are given explicitly, so the zip holds relative paths, unlike the
            // absolute ones in the tar; copyFile leaves the zip stream open for the next entry.
            for (Object[] e : new Object[][] {{"crashfile", crashfile}, {"dir/sub/a.txt", aTxt}, {"inner.tar.gz", tarGz}}) {
                out.putNextEntry(new ZipEntry((String) e[0]));
                FileUtils.copyFile((File) e[1], out);
            }
        }
    }

    @Test
    public void extractsZipTarTarGzAndGz() throws Exception {
        File out = tmp.newFolder("out");
        // With both flags on, the nested inner.tar.gz is unpacked too, into a folder named inner
        // once its suffix is stripped.
        assertTrue(CtArchiveUtils.extractArchive(zip.getPath(), out.getPath(), true, true));
        assertEquals("EVENT=1", read(new File(out, "crashfile")));
        assertEquals(read(aTxt), read(new File(out, "dir/sub/a.txt")));
        assertEquals(read(aTxt), read(new File(out, "inner/" + entry(aTxt))));

        assertTrue(CtArchiveUtils.extractArchive(tarGz.getPath(), tmp.newFolder("tgz").getPath()));
        assertEquals(read(aTxt), read(new File(tmp.getRoot(), "tgz/" + entry(aTxt))));

        File gz = new File(tmp.getRoot(), "x.log.gz");
        gzip(crashfile, gz);
        // A plain gz holds one file, written under the archive name minus .gz, so x.log.gz gives
        // x.log.
        assertTrue(CtArchiveUtils.extractArchive(gz.getPath(), tmp.newFolder("gz").getPath()));
        assertEquals("EVENT=1", read(new File(tmp.getRoot(), "gz/x.log")));
    }

    @Test
    public void extractsFolderEntriesAndFilesInSubfolders() throws Exception {
        File withFolder = new File(tmp.getRoot(), "folder.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(withFolder))) {
            // The explicit directory entry before the file must create the folder and must not be
            // written out as a file.
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/sub/a.txt"));
            FileUtils.copyFile(aTxt, out);
        }
        File out = tmp.newFolder("zipout");
        try (ZipFile zipFile = new ZipFile(withFolder)) {
            CtArchiveUtils.extractZip(zipFile, out.getPath());
        }
        assertEquals(read(aTxt), read(new File(out, "dir/sub/a.txt")));

        CtArchiveUtils.untar(new FileInputStream(tar), tmp.newFolder("tarout").getPath());
        assertEquals(read(aTxt), read(new File(tmp.getRoot(), "tarout/" + entry(aTxt))));
    }

    @Test
    public void brokenNestedArchiveFailsTheExtraction() throws Exception {
        File nested = new File(tmp.getRoot(), "nested.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(nested))) {
            // bad.gz holds plain text, so unpacking it as gzip fails; extraction returns false
            // instead of throwing, even though a valid crashfile follows.
            out.putNextEntry(new ZipEntry("bad.gz"));
            FileUtils.copyFile(crashfile, out);
            out.putNextEntry(new ZipEntry("crashfile"));
            FileUtils.copyFile(crashfile, out);
        }
        assertFalse(CtArchiveUtils.extractArchive(nested.getPath(), tmp.newFolder("nestedout").getPath(), true, true));
    }

    @Test
    public void tarsFilesWithLongPaths() throws Exception {
        // Fifteen folder/ segments make 105 characters before the temp root is added, beyond the
        // 100-character name field of a classic tar header, so tar must store long names.
        File deep = new File(tmp.getRoot(), StringUtils.repeat("folder/", 15) + "a.txt");
        write(deep, "alpha");
        File longTar = new File(tmp.getRoot(), "long.tar");
        CtArchiveUtils.tar(Arrays.asList(deep), longTar.getPath());
        assertTrue(CtArchiveUtils.extractArchive(longTar.getPath(), tmp.newFolder("longout").getPath()));
        assertEquals("alpha", read(new File(tmp.getRoot(), "longout/" + entry(deep))));
    }

    @Test
    public void listsReadsSearchesAndUpdatesArchives() throws Exception {
        List<String> names = new ArrayList<String>();
        for (ArchiveEntryBean bean : CtArchiveUtils.getArchiveListEntries(zip.getPath())) {
            names.add(bean.getEntryName());
        }
        // The listing descends into inner.tar.gz, prefixes its entries with the archive name and
        // leaves out the nested archive itself; the expected order is alphabetical, although a.txt
        // was tarred before crashfile.
        assertEquals(Arrays.asList("crashfile", "dir/sub/a.txt", "inner.tar.gz/" + entry(crashfile),
                "inner.tar.gz/" + entry(aTxt)), names);

        try (InputStream in = CtArchiveUtils.getEntryContent("inner.tar.gz/" + entry(crashfile), zip.getPath())) {
            assertEquals("EVENT=1", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // Maps each entry whose name matches the first pattern to its lines that match the second;
        // the a.txt inside inner.tar.gz is not searched, so only the top-level one appears.
        assertEquals("{dir/sub/a.txt=[beta ERROR 1]}", CtArchiveUtils.findExpressionInEntries(
                CtArchiveUtils.getArchiveInputStream(zip), ".*\\.txt", ".*ERROR.*").toString());

        File newCrashfile = new File(tmp.newFolder("new"), "crashfile");
        write(newCrashfile, "EVENT=2");
        // Adding a file whose name equals an existing entry replaces that entry, so the count
        // stays at 4.
        CtArchiveUtils.addFilesToZipFile(zip, newCrashfile);
        try (InputStream in = CtArchiveUtils.getEntryContent("crashfile", zip.getPath())) {
            assertEquals("EVENT=2", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        assertEquals(4, CtArchiveUtils.getArchiveListEntries(zip.getPath()).size());
    }

    @Test
    public void failedAddKeepsTheZip() throws Exception {
        byte[] before = FileUtils.readFileToByteArray(zip);
        try {
            CtArchiveUtils.addFilesToZipFile(zip, new File(tmp.getRoot(), "missing"));
            fail();
        } catch (FileNotFoundException e) {
            // A missing input fails before the zip is rewritten, so its bytes stay unchanged.
            assertArrayEquals(before, FileUtils.readFileToByteArray(zip));
        }
    }

    @Test
    public void entryOutsideDestinationIsRefused() throws Exception {
        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("../escaped"));
        }
        // The ../escaped entry would resolve into the temp root; extraction returns false and
        // creates nothing there.
        assertFalse(CtArchiveUtils.extractArchive(evil.getPath(), tmp.newFolder("safe").getPath()));
        assertFalse(new File(tmp.getRoot(), "escaped").exists());
    }
}
