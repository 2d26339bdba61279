/*
 * Models one crash event with up to six data strings, timing, origin and links to its Build,
 * Device, Modem, Uptime and Crashtype. Its many constructors form a chain that ends in the
 * thirteen-argument form; each longer form calls a shorter one and then sets its extra fields, so
 * a field a given form does not take stays null or zero. The log file name is derived from the
 * File whenever a constructor or setLogFile receives one. The origin is kept as a string, set from
 * either an Origin constant or free text and read back through getOriginEnum.
 */
package com.intel.crashtoolserver.bean;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A crash event as the clients send it to the CrashTool server and as the server stores it.
 * The log file is a client-side file: it is neither serialized nor converted to JSON, only its
 * name travels.
 */
public class Event implements Serializable {

    /**
     * Explicit serial version; changing it makes previously serialized events fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Application that sent the event.
     */
    public enum Origin {
        /**
         * These constant names are what setOrigin stores and getOriginEnum matches, so renaming
         * one stops older stored origin strings from resolving.
         */
        MPTA, CLOTA, GENE, MPM
    }

    private Long id;
    private String eventId;
    private String event;
    private String type;
    private String data0;
    private String data1;
    private String data2;
    private String data3;
    private String data4;
    private String data5;
    private Date date;
    /**
     * Has a getter only; nothing in this class assigns it.
     */
    private String dateString;
    private String buildId;
    private String deviceId;
    private String imei;
    /**
     * Primitive, so a constructor that does not take it leaves 0.
     */
    private long uptime;
    /**
     * Transient, so it is null after Java deserialization while logFileName still holds the name
     * that was copied from it.
     */
    private transient File logFile;
    private String logFileName;
    private String logFileURI;
    private String reportFile;
    private Build build;
    private Device device;
    private String origin;
    private String fileOrigin;
    /**
     * Primitive like uptime; forms that do not take a row id leave 0.
     */
    private long rowId;
    private String pdStatus;
    private String bootMode;
    private String testId;
    private Modem modem;
    private Uptime uptimeObj;
    private Crashtype crashtype;

    public Event() {
    }

    public Event(String eventId, String event, String type, String data0, String data1, String data2, Date date,
            String buildId, String deviceId, long uptime, String logFileName) {
        // Passes the given log file name straight through, so no File is attached; this is the
        // only form that sets buildId.
        this(eventId, event, type, data0, data1, data2, null, null, null, date, logFileName, null, null);
        this.buildId = buildId;
        this.deviceId = deviceId;
        this.uptime = uptime;
    }

    public Event(String event, String type, String data0, String data1, String data2, String data3, String data4,
            String data5, Date date, String logFileName, Build build, Device device) {
        // Leaves eventId null; it can be assigned later with setEventId.
        this(null, event, type, data0, data1, data2, data3, data4, data5, date, logFileName, build, device);
    }

    public Event(String eventId, String event, String type, String data0, String data1, String data2, String data3,
            String data4, String data5, Date date, String logFileName, Build build, Device device) {
        // Every other constructor ends here; it does not touch deviceId, imei, uptime, origin or
        // the other extras.
        this.eventId = eventId;
        this.event = event;
        this.type = type;
        this.data0 = data0;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        this.data4 = data4;
        this.data5 = data5;
        this.date = date;
        this.logFileName = logFileName;
        this.build = build;
        this.device = device;
    }

    public Event(String eventId, String event, String type, String data0, String data1, String data2, String data3,
            String data4, String data5, Date date, String deviceId, String imei, long uptime, File logFile, Build build) {
        // Passes a null log file name, then setLogFile fills it from the File; a null File leaves
        // the name null.
        this(eventId, event, type, data0, data1, data2, data3, data4, data5, date, null, build, null);
        this.deviceId = deviceId;
        this.imei = imei;
        this.uptime = uptime;
        setLogFile(logFile);
    }

    public Event(String eventId, String event, String type, String data0, String data1, String data2, String data3,
            String data4, String data5, Date date, String deviceId, String imei, long uptime, File logFile, Build build,
            Origin origin) {
        this(eventId, event, type, data0, data1, data2, data3, data4, data5, date, deviceId, imei, uptime, logFile, build);
        // setOrigin(Origin) stores the constant's name, or null for a null origin.
        setOrigin(origin);
    }

    public Event(String eventId, String event, String type, String data0, String data1, String data2, String data3,
            String data4, String data5, Date date, long uptime, File logFile, Build build, Origin origin, Device device,
            long rowId, String pdStatus) {
        // Takes a Device object but sets neither deviceId nor imei, unlike the forms above.
        this(eventId, event, type, data0, data1, data2, data3, data4, data5, date, null, build, device);
        this.uptime = uptime;
        setLogFile(logFile);
        setOrigin(origin);
        // rowId and pdStatus are set only by this form and the forms that chain through it.
        this.rowId = rowId;
        this.pdStatus = pdStatus;
    }

    public Event(String eventId, String event, String type, String data0, String data1, String data2, String data3,
            String data4, String data5, Date date, long uptime, File logFile, Build build, Origin origin, Device device,
            long rowId, String pdStatus, String bootMode) {
        this(eventId, event, type, data0, data1, data2, data3, data4, data5, date, uptime, logFile, build, origin,
                device, rowId, pdStatus);
        this.bootMode = bootMode;
    }

    public Event(String eventId, String event, String type, String data0, String data1, String data2, String data3,
            String data4, String data5, Date date, long uptime, File logFile, Build build, Origin origin, Device device,
            long rowId, String pdStatus, String bootMode, Modem modem, String testId) {
        this(eventId, event, type, data0, data1, data2, data3, data4, data5, date, uptime, logFile, build, origin,
                device, rowId, pdStatus, bootMode);
        this.modem = modem;
        // modem and testId come in only through this form and the two that delegate to it.
        this.testId = testId;
    }

    public Event(String eventId, String event, String type, String data0, String data1, String data2, String data3,
            String data4, String data5, Date date, long uptime, File logFile, Build build, Origin origin, Device device,
            long rowId, String pdStatus, String bootMode, String testId, Modem modem) {
        // Same arguments as the form above with testId and modem swapped; Java picks the overload
        // by argument types, so either order works for callers.
        this(eventId, event, type, data0, data1, data2, data3, data4, data5, date, uptime, logFile, build, origin,
                device, rowId, pdStatus, bootMode, modem, testId);
    }

    /**
     * The two trailing numbers are accepted for the callers' sake and not kept.
     */
    public Event(String eventId, String event, String type, String data0, String data1, String data2, String data3,
            String data4, String data5, Date date, long uptime, File logFile, Build build, Origin origin, Device device,
            long rowId, String pdStatus, String bootMode, Modem modem, String testId, int unused1, int unused2) {
        // Delegates to the form that takes modem before testId.
        this(eventId, event, type, data0, data1, data2, data3, data4, data5, date, uptime, logFile, build, origin,
                device, rowId, pdStatus, bootMode, modem, testId);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEvent() {
        return event;
    }

    public String getType() {
        return type;
    }

    public String getData0() {
        return data0;
    }

    public String getData1() {
        return data1;
    }

    public String getData2() {
        return data2;
    }

    public String getData3() {
        return data3;
    }

    public String getData4() {
        return data4;
    }

    public String getData5() {
        return data5;
    }

    public Date getDate() {
        return date;
    }

    public String getDateString() {
        return dateString;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getUptime() {
        return uptime;
    }

    public File getLogFile() {
        return logFile;
    }

    /**
     * Sets the log file and takes its name as the log file name.
     */
    public void setLogFile(File logFile) {
        // A File at /data/logs/crash.zip sets logFileName to crash.zip, dropping the directory; a
        // null File clears the File but keeps the previous name.
        this.logFile = logFile;
        if (logFile != null) {
            this.logFileName = logFile.getName();
        }
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        // Does not touch logFile, so the name and the File can disagree after this call.
        this.logFileName = logFileName;
    }

    public String getLogFileURI() {
        return logFileURI;
    }

    public String getReportFile() {
        return reportFile;
    }

    public void setReportFile(String reportFile) {
        this.reportFile = reportFile;
    }

    public Build getBuild() {
        return build;
    }

    public void setBuild(Build build) {
        this.build = build;
    }

    public Device getDevice() {
        return device;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        // Stores any string as given, so getOriginEnum may later return null for it.
        this.origin = origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin == null ? null : origin.name();
    }

    /**
     * @return the origin as an {@link Origin}, or null when it names none
     */
    public Origin getOriginEnum() {
        // Exact, case-sensitive match on the constant name: "GENE" gives GENE, while "gene" or a
        // null origin gives null, since equals(null) is false.
        for (Origin o : Origin.values()) {
            if (o.name().equals(origin)) {
                return o;
            }
        }
        return null;
    }

    public String getFileOrigin() {
        return fileOrigin;
    }

    public void setFileOrigin(String fileOrigin) {
        this.fileOrigin = fileOrigin;
    }

    public long getRowId() {
        return rowId;
    }

    public String getPdStatus() {
        return pdStatus;
    }

    public String getTestId() {
        return testId;
    }

    public Modem getModem() {
        return modem;
    }

    public void setModem(Modem modem) {
        this.modem = modem;
    }

    public Uptime getUptimeObj() {
        return uptimeObj;
    }

    public void setUptimeObj(Uptime uptimeObj) {
        this.uptimeObj = uptimeObj;
    }

    public Crashtype getCrashtype() {
        return crashtype;
    }

    public void setCrashtype(Crashtype crashtype) {
        this.crashtype = crashtype;
    }
}
