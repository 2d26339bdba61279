package com.intel.crashtool.bean;

import com.intel.crashtoolserver.bean.FileInfo;

import java.io.File;

/**
 * Where a log file of an event is kept: {@code <path>/<date>/<eventId>/<name>}.
 */
public class LogfileInfo {

    private String name;
    private String path;
    private long size;
    private String date;
    private String eventId;

    public LogfileInfo(String name, String path, long size, String date, String eventId) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.date = date;
        this.eventId = eventId;
    }

    public LogfileInfo(FileInfo fileInfo) {
        // A null fileInfo throws NullPointerException.
        this(fileInfo.getName(), fileInfo.getPath(), fileInfo.getSize(), fileInfo.getDate(), fileInfo.getEventId());
    }

    /**
     * @return the path of the file; the parts that are not known are left out
     */
    public String getAbsolutePath() {
        // With a null path, the first known part starts a relative path, resolved against the
        // working directory: date "d" and name "n" give "<cwd>/d/n".
        File file = path == null ? null : new File(path);
        for (String part : new String[] { date, eventId, name }) {
            if (part != null) {
                file = file == null ? new File(part) : new File(file, part);
            }
        }
        // Null only when all four parts are null.
        return file == null ? null : file.getAbsolutePath();
    }

    public void setPath(String path) {
        this.path = path;
    }
}
