/*
 * Packs a list of files into a zip archive and unpacks an archive into a directory, using
 * java.util.zip streams. writeZipFile walks the list and hands each regular file to addToZip,
 * which names the entry by its path under an optional root and copies the bytes. unzipFile
 * restores file entries under the output directory, creating parent folders as needed. Both log
 * I/O failures instead of throwing, and writeZipFile then returns null.
 */
package com.intel.crashtooluploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;

public class ZipHelper {

    /**
     * This will create a zip file from the given file list, with entry paths
     * relative to the given directory (if any)
     */
    public static String writeZipFile(File zipFilePath, File relativeTo, File[] files) {
        try {
            String absoluteFilepath = zipFilePath.getAbsolutePath();

            try (FileOutputStream fos = new FileOutputStream(absoluteFilepath);
                    ZipOutputStream zos = new ZipOutputStream(fos)) {
                int index = 0;
                for (File file : files) {
                    if (!file.isDirectory()) {
                        // index counts only the files zipped while the total counts every array
                        // element, so with one directory among five items the last message reads 4
                        // / 5.
                        LogHelper.getInstance().log(LOG_LEVEL.DEBUG, String.format("Zipping %s (%d / %d)", file.getName(), ++index, files.length));
                        addToZip(relativeTo, file, zos);
                    }

                }
            }
            // Reached only after try-with-resources has closed the zip stream, which finishes the
            // archive.
            return absoluteFilepath;
        } catch (FileNotFoundException e) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Error while zipping: ", e);
        } catch (IOException e) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Error while zipping: ", e);
        }
        return null;
    }

    private static void addToZip(File rootPath, File fileToZip, ZipOutputStream zos) throws FileNotFoundException, IOException {
        try (FileInputStream fis = new FileInputStream(fileToZip)) {
            String canonicalPath = fileToZip.getCanonicalPath();
            String zipRelativePath = canonicalPath;
            if (rootPath != null) {
                String directoryToZipCanonicalPath = rootPath.getCanonicalPath();
                // Drops the root's canonical path plus one separator: root /data and file
                // /data/logs/a.txt give the entry logs/a.txt, so the file must lie under the root.
                zipRelativePath = canonicalPath.substring(directoryToZipCanonicalPath.length() + 1, canonicalPath.length());
            }
            ZipEntry zipEntry = new ZipEntry(zipRelativePath);
            zos.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of file, ending the copy of the whole file into the entry
            // opened above.
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }

            zos.closeEntry();
        }
    }

    public static void unzipFile(File zipFilePath, String outputDir) {
        try (FileInputStream reader = new FileInputStream(zipFilePath);
                ZipInputStream zip = new ZipInputStream(reader)) {
            ZipEntry ze = null;
            while ((ze = zip.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                byte[] buffer = new byte[2048];
                // Because the prefix test appends a separator, with output dir /out an entry
                // ../etc/x or ../outside/x resolves outside /out/ and is skipped.
                File outputFile = new File(outputDir, ze.getName());
                // Skip entries that would be written outside of the output directory
                if (!outputFile.getCanonicalPath().startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Parent folders come only from file entries, since directory entries were
                // skipped.
                if (!outputFile.getParentFile().exists()) {
                    outputFile.getParentFile().mkdirs();
                }

                try (FileOutputStream fout = new FileOutputStream(outputFile)) {
                    int size;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive.
                    while ((size = zip.read(buffer, 0, buffer.length)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                }

                zip.closeEntry();
            }
        } catch (FileNotFoundException e) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Error while unzipping " + zipFilePath.getAbsolutePath() + " ", e);
        } catch (IOException e) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Error while unzipping " + zipFilePath.getAbsolutePath() + " ", e);
        }
    }
}
