/*
 * Holds seven independent flags (ssn, ime, spid, gcmToken, owner, tag and sku), each saying
 * whether that field is up to date. Every flag is false until set, so a freshly built result
 * reports all seven fields as not up to date. The class does no computation; whatever fills it
 * decides each flag separately.
 */
package com.intel.crashtool.crashtoolDb.bean;

public class FieldUpToDateResult {

	private boolean ssnUpToDate;
	private boolean imeUpToDate;
	private boolean spidUpToDate;
	private boolean gcmTokenUpToDate;
	private boolean ownerUpToDate;
	private boolean tagUpToDate;
	private boolean skuUpToDate;
	
	public boolean isSsnUpToDate() {
		return ssnUpToDate;
	}
	public void setSsnUpToDate(boolean ssnUpToDate) {
		this.ssnUpToDate = ssnUpToDate;
	}
	public boolean isImeUpToDate() {
		return imeUpToDate;
	}
	public void setImeUpToDate(boolean imeUpToDate) {
		this.imeUpToDate = imeUpToDate;
	}
	public boolean isSpidUpToDate() {
		return spidUpToDate;
	}
	public void setSpidUpToDate(boolean spidUpToDate) {
		this.spidUpToDate = spidUpToDate;
	}
	public boolean isGcmTokenUpToDate() {
		return gcmTokenUpToDate;
	}
	public void setGcmTokenUpToDate(boolean gcmTokenUpToDate) {
		this.gcmTokenUpToDate = gcmTokenUpToDate;
	}
	public boolean isOwnerUpToDate() {
		return ownerUpToDate;
	}
	public void setOwnerUpToDate(boolean ownerUpToDate) {
		this.ownerUpToDate = ownerUpToDate;
	}
	public boolean isTagUpToDate() {
		return tagUpToDate;
	}
	public void setTagUpToDate(boolean tagUpToDate) {
		this.tagUpToDate = tagUpToDate;
	}
	public boolean isSkuUpToDate() {
		return skuUpToDate;
	}
	public void setSkuUpToDate(boolean skuUpToDate) {
		this.skuUpToDate = skuUpToDate;
	}
	
	/**
	 * Prints every flag as name=value in declaration order, for example "ssnUpToDate=false", which
	 * makes a whole result readable in one log line.
	 */
	@Override
	public String toString() {
        return "FieldUpToDateResult [ssnUpToDate=" + ssnUpToDate + ", imeUpToDate=" + imeUpToDate + ", spidUpToDate=" + spidUpToDate + ", gcmTokenUpToDate=" + gcmTokenUpToDate + ", ownerUpToDate=" + ownerUpToDate + ", tagUpToDate=" + tagUpToDate + ", skuUpToDate=" + skuUpToDate + "]";
	}
	
}
