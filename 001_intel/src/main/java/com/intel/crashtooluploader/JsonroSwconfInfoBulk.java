/*
 * Mutable bean with two string properties, a telephony part and a battery part, each with a getter
 * and a setter. Both fields start null until set, and no value is checked or converted.
 */
package com.intel.crashtooluploader;

/**
 * POJO holding the telephony and battery parts of the software configuration info.
 */
public class JsonroSwconfInfoBulk {


    protected String roSwconfInfoTelephony;
    protected String roSwconfInfoBattery;

    public String getRoSwconfInfoTelephony() {
        return roSwconfInfoTelephony;
    }

    public void setRoSwconfInfoTelephony(String roSwconfInfoTelephony) {
        this.roSwconfInfoTelephony = roSwconfInfoTelephony;
    }

    public String getRoSwconfInfoBattery() {
        return roSwconfInfoBattery;
    }

    public void setRoSwconfInfoBattery(String roSwconfInfoBattery) {
        this.roSwconfInfoBattery = roSwconfInfoBattery;
    }
	

}
