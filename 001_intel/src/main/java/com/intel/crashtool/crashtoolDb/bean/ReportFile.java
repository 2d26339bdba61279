/*
 * Opens as a zip archive either the report file at a given path or the one an Event names.
 */
package com.intel.crashtool.crashtoolDb.bean;

import com.intel.crashtoolserver.bean.CtZipFile;
import com.intel.crashtoolserver.bean.Event;

import java.io.IOException;

public class ReportFile extends CtZipFile {

    public ReportFile(String filePath) throws IOException {
        super(filePath);
    }

    public ReportFile(Event event) throws IOException {
        super(event.getReportFile());
    }
}
