/*
 * Holds the identity of a device that reports events, built through four constructors that all
 * start from device id, IMEI and serial number and add optional fields. The constructors chain:
 * the seven-argument form reuses the five-argument one for the GCM token and SPID, then adds owner
 * and SKU. Only id, hardware type id and last update date can change after construction, through
 * their setters.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A device that sends events.
 */
public class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String deviceId;
    private String imei;
    private String ssn;
    private String gcmToken;
    /**
     * Kept as received; SPIDDecoder can split such a string into its decoded values.
     */
    private String spid;
    private String owner;
    /**
     * Set only by the six-argument constructor and has no getter.
     */
    private String location;
    private String tag;
    private String sku;
    private Long hwTypeId;
    private Date lastUpdatedDate;

    public Device(String deviceId, String imei, String ssn) {
        this.deviceId = deviceId;
        this.imei = imei;
        this.ssn = ssn;
    }

    public Device(String deviceId, String imei, String ssn, String gcmToken, String spid) {
        this(deviceId, imei, ssn);
        this.gcmToken = gcmToken;
        this.spid = spid;
    }

    public Device(String deviceId, String imei, String ssn, String owner, String location, String tag) {
        this(deviceId, imei, ssn);
        this.owner = owner;
        this.location = location;
        this.tag = tag;
    }

    /**
     * Parameter order here is owner, gcmToken, spid, sku, while the delegated call takes gcmToken
     * and spid first; all are String, so swapped arguments compile silently.
     */
    public Device(String deviceId, String imei, String ssn, String owner, String gcmToken, String spid, String sku) {
        this(deviceId, imei, ssn, gcmToken, spid);
        this.owner = owner;
        this.sku = sku;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getImei() {
        return imei;
    }

    public String getSsn() {
        return ssn;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public String getSpid() {
        return spid;
    }

    public String getOwner() {
        return owner;
    }

    public String getTag() {
        return tag;
    }

    public String getSku() {
        return sku;
    }

    public Long getHwTypeId() {
        return hwTypeId;
    }

    public void setHwTypeId(Long hwTypeId) {
        this.hwTypeId = hwTypeId;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }
}
