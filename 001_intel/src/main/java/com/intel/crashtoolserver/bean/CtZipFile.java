/*
 * Opens a zip archive as ZipFile does and keeps the path string it was opened with, for later
 * lookup.
 */
package com.intel.crashtoolserver.bean;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class CtZipFile extends ZipFile {
    private String pathname;

    public CtZipFile(String name) throws IOException {
        super(name);
        pathname = name;
    }

    public String getLogFileParentPath() {
        File file = new File(pathname);
        // getParent gives null when the path is a bare file name with no directory part.
        return file.getParent();
    }

    public String getPathname() {
        return pathname;
    }
}
