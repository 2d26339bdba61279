/*
 * Describes a log file by name, path and size, optionally with its date folder, event id and
 * origin. The origin can be given as text or as an Event.Origin constant, which is stored by name.
 * toLogfileInfo hands the whole object to a LogfileInfo constructor.
 */
package com.intel.crashtoolserver.bean;

import com.intel.crashtool.bean.LogfileInfo;

import java.io.Serializable;

/**
 * A log file sent after its event: name, sender-side path, size, date folder and event.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    private long size;
    private String date;
    private String eventId;
    /**
     * Stored, but this class has no getter for it.
     */
    private String origin;

    public FileInfo(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    /**
     * The three extra fields stay null when the three-argument form is used.
     */
    public FileInfo(String name, String path, long size, String date, String eventId, String origin) {
        this(name, path, size);
        this.date = date;
        this.eventId = eventId;
        this.origin = origin;
    }

    public FileInfo(String name, String path, long size, String date, String eventId, Event.Origin origin) {
        // A null constant becomes a null origin string instead of throwing.
        this(name, path, size, date, eventId, origin == null ? null : origin.name());
    }

    public static LogfileInfo toLogfileInfo(FileInfo fileInfo) {
        return new LogfileInfo(fileInfo);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getDate() {
        return date;
    }

    public String getEventId() {
        return eventId;
    }
}
