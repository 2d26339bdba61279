/*
 * Serializable record of uptime counters for one build and device pair; the two ids are fixed by
 * the constructor and have no setters, while the row id and both counters are set afterwards.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;

/**
 * Time a device has run a build: up to a reboot, and otherwise.
 */
public class Uptime implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long buildId;
    private Long deviceId;
    /**
     * These are primitive longs, so both counters read 0, not null, until their setters run.
     */
    private long uptimeReboot;
    private long uptimeOther;

    public Uptime(Long buildId, Long deviceId) {
        this.buildId = buildId;
        this.deviceId = deviceId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBuildId() {
        return buildId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public long getUptimeReboot() {
        return uptimeReboot;
    }

    public void setUptimeReboot(long uptimeReboot) {
        this.uptimeReboot = uptimeReboot;
    }

    public long getUptimeOther() {
        return uptimeOther;
    }

    public void setUptimeOther(long uptimeOther) {
        this.uptimeOther = uptimeOther;
    }
}
