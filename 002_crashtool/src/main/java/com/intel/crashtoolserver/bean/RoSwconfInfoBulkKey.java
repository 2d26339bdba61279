/*
 * Get and set pairs for two string values, telephony and battery, held by implementers.
 */
package com.intel.crashtoolserver.bean;

public interface RoSwconfInfoBulkKey {
	public String getRoSwconfInfoTelephony();
	public void setRoSwconfInfoTelephony(String value);
	
	public String getRoSwconfInfoBattery();
	public void setRoSwconfInfoBattery(String value);
}
