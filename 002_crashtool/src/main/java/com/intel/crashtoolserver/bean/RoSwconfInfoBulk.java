/*
 * Serializable implementation of RoSwconfInfoBulkKey that holds the telephony and battery
 * configuration strings, filled by its only constructor and changeable through the setters.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;

/**
 * The telephony and battery parts of the software configuration info of a build.
 */
public class RoSwconfInfoBulk implements RoSwconfInfoBulkKey, Serializable {

    private static final long serialVersionUID = 1L;

    private String roSwconfInfoTelephony;
    private String roSwconfInfoBattery;

    /**
     * Stores both values as given, with no trimming or null check; the unique key tests pass a
     * null or an empty battery and expect the key builder to leave it out.
     */
    public RoSwconfInfoBulk(String roSwconfInfoTelephony, String roSwconfInfoBattery) {
        this.roSwconfInfoTelephony = roSwconfInfoTelephony;
        this.roSwconfInfoBattery = roSwconfInfoBattery;
    }

    @Override
    public String getRoSwconfInfoTelephony() {
        return roSwconfInfoTelephony;
    }

    @Override
    public void setRoSwconfInfoTelephony(String roSwconfInfoTelephony) {
        this.roSwconfInfoTelephony = roSwconfInfoTelephony;
    }

    @Override
    public String getRoSwconfInfoBattery() {
        return roSwconfInfoBattery;
    }

    @Override
    public void setRoSwconfInfoBattery(String roSwconfInfoBattery) {
        this.roSwconfInfoBattery = roSwconfInfoBattery;
    }
}
