/*
 * Carries a device's identifiers as mutable strings filled one at a time by setters; nothing here
 * reads or checks them, so any value not set stays null.
 */
package com.intel.crashtooluploader;

/**
 * POJO holding the device part of the device information JSON.
 */
public class JsonDevice {

    protected String source;
    protected String ssn;
    protected String deviceId;
    protected String imei;
    /**
     * JsonBuild has its own targetDevice and source; the two beans are filled separately, and
     * nothing ties their values together.
     */
    protected String targetDevice;
    protected String spid;

    public void setSource(String source) {
        this.source = source;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setTargetDevice(String targetDevice) {
        this.targetDevice = targetDevice;
    }

    public void setSpid(String spid) {
        this.spid = spid;
    }
}
