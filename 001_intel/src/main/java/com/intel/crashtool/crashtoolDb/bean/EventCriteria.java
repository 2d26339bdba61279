/*
 * Mutable holder of nine selection settings: an event name, a type list, data0 inclusion and
 * exclusion lists, a data1 inclusion list, a data0-empty flag, a log-file-only flag and a from/to
 * date pair. It applies no checks or defaults of its own. Settings never set stay null, or false
 * for the two flags.
 */
package com.intel.crashtool.crashtoolDb.bean;

import java.util.Date;
import java.util.List;

public class EventCriteria {
	private String event;
	private List<String> types;
	private boolean data0Empty;
	private List<String> data0Inclusions;
	private List<String> data0Exclusions;
	private List<String> data1Inclusions;
	private boolean isOnlyWithLogFile;
	private Date fromDate;
	private Date toDate;
	
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public List<String> getTypes() {
		return types;
	}
	/**
	 * Lists are stored by reference, not copied, so later changes to the caller's list show up in
	 * these criteria.
	 */
	public void setTypes(List<String> types) {
		this.types = types;
	}
	public boolean isData0Empty() {
		return data0Empty;
	}
	public void setData0Empty(boolean data0Empty) {
		this.data0Empty = data0Empty;
	}
	public List<String> getData0Inclusions() {
		return data0Inclusions;
	}
	public void setData0Inclusions(List<String> data0Inclusions) {
		this.data0Inclusions = data0Inclusions;
	}
	public List<String> getData0Exclusions() {
		return data0Exclusions;
	}
	public void setData0Exclusions(List<String> data0Exclusions) {
		this.data0Exclusions = data0Exclusions;
	}
	public List<String> getData1Inclusions() {
		return data1Inclusions;
	}
	public void setData1Inclusions(List<String> data1Inclusions) {
		this.data1Inclusions = data1Inclusions;
	}
	public boolean isOnlyWithLogFile() {
		return isOnlyWithLogFile;
	}
	public void setOnlyWithLogFile(boolean isOnlyWithLogFile) {
		this.isOnlyWithLogFile = isOnlyWithLogFile;
	}
	public Date getFromDate() {
		return fromDate;
	}
	/**
	 * The Date object is kept by reference as well, and Date is mutable. Nothing here checks that
	 * fromDate comes before toDate.
	 */
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	public Date getToDate() {
		return toDate;
	}
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	
	/**
	 * Lists print through their own toString, and unset values print as "null".
	 */
	@Override
	public String toString() {
		return "EventCriteria [event=" + event + ", types=" + types + ", data0Empty=" + data0Empty + ", data0Inclusions=" + data0Inclusions + ", data0Exclusions=" + data0Exclusions + ", data1Inclusions="
				+ data1Inclusions + ", isOnlyWithLogFile=" + isOnlyWithLogFile + ", fromDate=" + fromDate + ", toDate=" + toDate + "]";
	}
}
