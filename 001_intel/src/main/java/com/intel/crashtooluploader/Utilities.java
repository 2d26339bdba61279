package com.intel.crashtooluploader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;

/**
 * Contains a set of functions that can be used by all classes of the utility.
 */
public class Utilities {

    public static String getHtmlPageContent(String urlString) {
        try {
            URL url = new URL(urlString);
            BufferedInputStream buffer = null;
            URLConnection conn = null;
            // Check if we need to support https or not
            if (urlString.contains("https")) {
                try {
                    // TLS context relying on the default trust store and hostname verification
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    // Replacing the JVM-wide default context affects every later SSL connection in
                    // the process.
                    ctx.init(new KeyManager[0], null, new SecureRandom());
                    SSLContext.setDefault(ctx);
                    // If the TLS setup throws, conn stays null and the timeout call below throws a
                    // NullPointerException.
                    conn = (HttpsURLConnection) url.openConnection();
                } catch (KeyManagementException ex) {
                    LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to get HTML page content of " + urlString, ex);
                } catch (NoSuchAlgorithmException ex) {
                    LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to get HTML page content of " + urlString, ex);
                }
            } else {
                // No support of https so we can do "normal" call
                conn = url.openConnection();
            }
            // Setup a timeout of 5sec
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Prepare input stream
            buffer = new BufferedInputStream(conn.getInputStream());
            StringBuilder builder = new StringBuilder();
            int byteRead;
            // Read the HTML page byte by byte and store in StringBuilder
            while ((byteRead = buffer.read()) != -1) {
                builder.append((char) byteRead);
            }
            buffer.close();
            // Close connection if using https
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).disconnect();
            }
            return builder.toString();
        } catch (MalformedURLException ex) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to get HTML page content of " + urlString, ex);
        } catch (IOException ex) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to get HTML page content of " + urlString, ex);
        }
        return null;
    }

    public static String formatSizeWithZero(long sizeInBytes) {
        String size;
        // The unit is chosen on whole kilobytes; the value shown keeps its fraction, so 1536
        // bytes gives 1.5 KB.
        float lsize = sizeInBytes / 1024;
        // 2,097,152 bytes gives lsize 2048, which prints "2.00 MB"; under 1024 bytes lsize is 0
        // and the raw byte count is shown.
        if (lsize > 1024) {
            size = String.format("%.2f MB", sizeInBytes / 1024f / 1024);
        } else if (lsize > 0) {
            size = String.format("%.1f KB", sizeInBytes / 1024f);
        } else {
            size = String.format("%d Bytes", sizeInBytes);
        }
        return size;
    }

    public static String getUniqueTemporaryDirectory(String rootDirectory) {
        File newDir = new File(rootDirectory, generateID());
        // Regenerates the name until it does not collide with an existing entry; the mkdirs result
        // is not checked.
        while (newDir.exists()) {
            newDir = new File(rootDirectory, generateID());
        }
        newDir.mkdirs();
        return newDir.getAbsolutePath();
    }

    /**
     * Get a unique file for the given root directory
     */
    public static File getTemporaryFile(String rootDirectory) {
        // The file is only named here, not created, so another caller can take the same name
        // before it is written.
        String filename = generateID();
        while (new File(rootDirectory, filename).exists()) {
            filename = generateID();
        }
        return new File(rootDirectory, filename);
    }

    /**
     * The name is the current epoch milliseconds. The synchronized method and the 1 ms sleep keep
     * two calls in this JVM from returning the same value.
     */
    public static synchronized String generateID() {
        String ID = Long.toString(new Date().getTime());
        // sleep for 1ms to ensure uniqueness
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
        return ID;
    }

    public static String getDefaultTemporaryDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    public static boolean isWindowsOS() {
        return System.getProperty("os.name").contains("Windows");
    }

    public static String getApplicationDirectory() {
        return new File(Utilities.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getAbsolutePath();
    }

    public static boolean retreiveBinaryFileFromJar(String resourceName, String targetDirectory) {
        // Destination keeps only the part after the last '/' of the resource path.
        String destinationPath = targetDirectory + File.separator + resourceName.substring(resourceName.lastIndexOf('/') + 1, resourceName.length());
        LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Installing " + resourceName + " to " + destinationPath);
        InputStream in = Utilities.class.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) {
            return false;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        try {
            FileOutputStream fos = new FileOutputStream(destinationPath);
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Copies raw bytes from in; the reader br wraps the stream and is only closed.
            while ((bytesRead = in.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
            fos.flush();
            fos.close();
            br.close();
            in.close();
        } catch (Exception e) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to retrieve " + resourceName, e);
            return false;
        }
        return true;
    }

    /**
     * Returns true when versionToCompare is newer, e.g. ("1.2", "1.10") gives true and ("1.2",
     * "1.2.1") gives true. Non-numeric parts throw NumberFormatException.
     */
    public static boolean higherVersion(String currentVersion, String versionToCompare) {
        if ((currentVersion == null) || (versionToCompare == null)) {
            return false;
        }
        boolean result = false;
        boolean baseEqual = true;
        String[] currentVersionArray = currentVersion.split("\\.");
        String[] versionToCompareArray = versionToCompare.split("\\.");
        for (int i = 0; (i < currentVersionArray.length) && (i < versionToCompareArray.length); i++) {
            // A smaller part counts only while all earlier parts were textually equal.
            if (baseEqual && (Integer.parseInt(currentVersionArray[i]) < Integer.parseInt(versionToCompareArray[i]))) {
                result = true;
            }
            // Compares the text, so "01" and "1" count as different.
            if (!currentVersionArray[i].equals(versionToCompareArray[i])) {
                baseEqual = false;
            }
        }
        // Check the main version is equal but that there is more items to compare, so this version is better (if main version was not better)
        if (!result && baseEqual && (versionToCompareArray.length > currentVersionArray.length)) {
            return true;
        }
        return result;
    }

    /**
     * Recursively delete the given file or directory with all its content.
     * Returns false if anything could not be deleted.
     */
    public static boolean deleteDir(File dir) {
        // Runs garbage collection first, so streams dropped without closing release their file
        // handles before the delete.
        System.gc();
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Stops at the first failure, which can leave the tree partly deleted.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    public static void getAllFiles(File dir, List<File> fileList) {
        // listFiles gives null if dir is not a readable directory, and the loop then throws.
        File[] files = dir.listFiles();
        for (File file : files) {
            fileList.add(file);
            if (file.isDirectory()) {
                getAllFiles(file, fileList);
            }
        }
    }

    /**
     * Change the file name of the given file if it already exists Will change
     * toto.txt -> toto(1).txt -> toto(2).txt if necessary...
     *
     * @param file
     * @return The unique filename
     */
    public static File makeFilenameUnique(File file) {
        if (!file.exists()) {
            return file;
        }
        String filepathWithoutExt = file.getAbsolutePath();
        String ext = "";
        // The last dot in the full path is used, so in a dotted directory with an extensionless
        // file the suffix goes before the directory's dot.
        int index = file.getAbsolutePath().lastIndexOf(".");
        if (index != -1) {
            ext = file.getAbsolutePath().substring(index);
            filepathWithoutExt = file.getAbsolutePath().substring(0, index);
        }
        index = 1;
        String newFilepath = String.format("%s(%d)%s", filepathWithoutExt, index, ext);
        while ((new File(newFilepath)).exists()) {
            index++;
            newFilepath = String.format("%s(%d)%s", filepathWithoutExt, index, ext);
        }
        return new File(newFilepath);
    }

    public static String readTextFile(File file) {
        try {
            char[] chr = new char[4096];
            final StringBuffer buffer = new StringBuffer();
            final FileReader reader = new FileReader(file);
            try {
                int len;
                // Reads with the platform default charset.
                while ((len = reader.read(chr)) > 0) {
                    buffer.append(chr, 0, len);
                }
            } finally {
                reader.close();
            }
            return buffer.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
