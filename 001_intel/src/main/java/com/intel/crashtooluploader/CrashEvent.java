/*
 * Holds one event record with its text fields, upload and presence states, and flags about what to
 * send. EVENT_STATUS turns stored codes into statuses, and the String getters render nullable
 * states as yes, no or Unknown. The uptime and datetime helpers convert between stored text and
 * seconds or Date values; most other members just read or write a field.
 */
package com.intel.crashtooluploader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CrashEvent {
	public enum EVENT_STATUS {
		UNKNOWN,
		YES,
		NO,
		ERROR;

		/**
		 * 0 gives NO, 1 YES, -1 ERROR; any other value, e.g. 2, gives UNKNOWN.
		 */
		public static EVENT_STATUS parse(int value) {
			if (value == 0) {
				return NO;
			} else if (value == 1) {
			    return YES;
			} else if (value == -1) {
			    return ERROR;
			} else {
			    return UNKNOWN;
			}
		}

		/**
		 * A null value, such as a value missing from a table row, gives UNKNOWN.
		 */
		public static EVENT_STATUS parse(String value) {
			// Exact text match: "01" or " 1" give UNKNOWN, not YES.
			if ("0".equals(value)) {
				return NO;
			} else if ("1".equals(value)) {
				return YES;
			} else if ("-1".equals(value)) {
				return ERROR;
			} else {
				return UNKNOWN;
			}
		}
	}

	/**
	 * Row id kept as text; null for events built from history entries, and getIdLong parses it.
	 */
	protected String id;
	protected String eventID;
	protected String event;
	protected String datetime;
	protected String type;
	protected String data0;
	protected String data1;
	protected String data2;
	protected String data3;
	protected String data4;
	protected String data5;
	protected String buildID;
	protected String deviceID;
	protected String crashfilePath;
	protected String uptime;
	/**
	 * Null means no status was given; the String getters then show Unknown.
	 */
	protected EVENT_STATUS uploadedStatus;
	protected EVENT_STATUS logsUploadedStatus;
	/**
	 * Boolean rather than boolean so that null can mean unknown.
	 */
	protected Boolean dataReady;
	protected Boolean onServer;
	protected Boolean onPhone;
	protected String pdStatus;
	protected String variant;
	protected boolean eventToBeSent;
	protected boolean logFilesToBeSent;
	protected String crashtoolUrl;
	protected boolean emptyCrashfilePath;
	protected String rawEventHistory;
	protected Map<String, String> rawCrashInfo;
	protected String ingredients;
	protected String bootMode;
	
	protected String uniqueKey;
	protected String modemVersionUsed;
	
	protected String json;


	public CrashEvent(String eventID, String event, String datetime, String type, String data0, String data1, String data2,
			String data3, String data4, String data5, String buildID, String deviceID, String crashfilePath, String uptime) {
		// For history_event entries, which have an event ID but no crashinfo row id: id and all
		// status, variant and key fields stay null.
		this(null, eventID, event, datetime, type, data0, data1, data2, data3, data4, data5, buildID, deviceID, crashfilePath, uptime, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Copies the values as given; onServer, onPhone, crashtoolUrl and rawCrashInfo start null,
	 * both to-be-sent flags start true, emptyCrashfilePath false and rawEventHistory empty.
	 */
	public CrashEvent(String id, String eventID, String event, String datetime, String type, String data0, String data1, String data2,
			String data3, String data4, String data5, String buildID, String deviceID, String crashfilePath, String uptime, 
			EVENT_STATUS uploaded, EVENT_STATUS logsUploaded, Boolean dataReady, String pdStatus, String variant, String ingredients, String bootMode, String uniqueKey, String modemVersionUsed) {
		this.id = id;
		this.eventID = eventID;
		this.event = event;
		this.datetime = datetime;
		this.type = type;
		this.data0 = data0;
		this.data1 = data1;
		this.data2 = data2;
		this.data3 = data3;
		this.data4 = data4;
		this.data5 = data5;
		this.buildID = buildID;
		this.deviceID = deviceID;
		this.crashfilePath = crashfilePath;
		this.uptime = uptime;
		this.uploadedStatus = uploaded;
		this.logsUploadedStatus = logsUploaded;
		this.dataReady = dataReady;
		this.onServer = null;
		this.onPhone = null;
		this.pdStatus = pdStatus;
		this.variant = variant;
		this.eventToBeSent = true;
		this.logFilesToBeSent = true;
		this.crashtoolUrl = null;
		this.emptyCrashfilePath = false;
		this.rawEventHistory = "";
        this.rawCrashInfo = null;
        this.ingredients = ingredients;
        this.bootMode = bootMode;
        this.uniqueKey = uniqueKey;
        this.modemVersionUsed = modemVersionUsed;
	}
	
	/**
	 * Every other field keeps its Java default: references null, rawEventHistory included, and
	 * both to-be-sent flags false.
	 */
	public CrashEvent(String buildID) {
		this.buildID = buildID;
	}

	public String getId() {
		return id;
	}

	/**
	 * Parses the id as a decimal long; null stays null and non-numeric text throws
	 * NumberFormatException.
	 */
	public Long getIdLong() {
		if (id == null) {
			return null;
		} else {
			return Long.parseLong(id);
		}
	}

	public EVENT_STATUS getUploadedStatus() {
		return uploadedStatus;
	}

	public void setUploadedStatus(EVENT_STATUS status) {
		uploadedStatus = status;
	}

	/**
	 * Only YES and NO come out in lower case; ERROR gives Error, and UNKNOWN or null give Unknown.
	 */
	public String getUploadedStatusString() {
		if (uploadedStatus != null) {
			switch (uploadedStatus) {
				case YES:
					return "yes";
				case NO:
					return "no";
				case ERROR:
					return "Error";
				case UNKNOWN:
					return "Unknown";
				default:
					return "Unknown";
			}
		}
		return "Unknown";
	}

	// returns true on YES|ERROR and false on NO|UNKNOWN
	public boolean getUploadedStatusBoolean() {
		return (uploadedStatus != null)  && (uploadedStatus == EVENT_STATUS.YES || uploadedStatus == EVENT_STATUS.ERROR);
	}

	public EVENT_STATUS getLogsUploadedStatus() {
		return logsUploadedStatus;
	}

	public void setLogsUploadedStatus(EVENT_STATUS status) {
		logsUploadedStatus = status;
	}

	/**
	 * Same mapping as getUploadedStatusString, applied to the logs status.
	 */
	public String getLogsUploadedStatusString() {
		if (logsUploadedStatus != null) {
			switch (logsUploadedStatus) {
				case YES:
					return "yes";
				case NO:
					return "no";
				case ERROR:
					return "Error";
				case UNKNOWN:
					return "Unknown";
				default:
					return "Unknown";
			}
		}
		return "Unknown";
	}

	// returns true on YES|ERROR and false on NO|UNKNOWN
	public boolean getLogsUploadedStatusBoolean() {
		return (logsUploadedStatus != null)  && (logsUploadedStatus == EVENT_STATUS.YES || logsUploadedStatus == EVENT_STATUS.ERROR);
	}

	public Boolean isDataReady() {
		return dataReady;
	}

	public void setDataReady(Boolean value) {
		dataReady = value;
	}

	/**
	 * true gives yes, false gives no and null gives Unknown; getOnServerString and
	 * getOnPhoneString follow the same rule.
	 */
	public String getDataReadyString() {
		if (dataReady != null) {
			if (dataReady) {
				return "yes";
			} else {
				return "no";
			}
		} else {
			return "Unknown";
		}
	}

	public String getOnServerString() {
		if (onServer != null) {
			if (onServer) {
				return "yes";
			} else {
				return "no";
			}
		} else {
			return "Unknown";
		}
	}

	public Boolean isOnPhone() {
		return onPhone;
	}

	public void setOnPhone(Boolean value) {
		onPhone = value;
	}
	
	public String getOnPhoneString() {
		if (onPhone != null) {
			if (onPhone) {
				return "yes";
			} else {
				return "no";
			}
		} else {
			return "Unknown";
		}
	}

	public Boolean isOnServer() {
		return onServer;
	}

	public void setOnServer(Boolean value) {
		onServer = value;
	}
	
	public String getEventID() {
		return eventID;
	}
	public String getEvent() {
		return event;
	}
	public String getDatetime() {
		return datetime;
	}

	/**
	 * Null when the stored text matches none of the formats parseDatetime tries.
	 */
	public Date getDatetimeAsDate() {
		return parseDatetime(getDatetime());
	}
	
	// tries several date formats in turn, returns null if none matches
	public static Date parseDatetime(String dateStr) {
		Date date = null;
		try {
			// Formats are tried in this order and the first that parses wins; e.g. 2015-03-04
			// 10:20:30 fails the first at the slash, fails the second at the month name, and
			// parses with the third.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
			date = df.parse(dateStr);
		} catch (ParseException pe1) {
			try {
				// MMM month names follow the JVM default locale, and all formats use the default
				// time zone.
				DateFormat df = new SimpleDateFormat("MMM d, yyyy HH:mm:ss a");
				date = df.parse(dateStr);
			} catch (ParseException pe2) {
				try {
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					date = df.parse(dateStr);
				} catch (ParseException pe3) {
					try {
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						date = df.parse(dateStr);
					} catch (ParseException pe4) {
					}
				}
			}
		}
		return date;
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
	public String getBuildID() {
		return buildID;
	}
	public String getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getCrashfilePath() {
		return crashfilePath;
	}

	public void setCrashfilePath(String crashfilePath) {
		this.crashfilePath = crashfilePath;
	}
		
	/**
	 * Returns the last /-separated part, e.g. /logs/crash12 gives crash12; a trailing slash is
	 * ignored because split drops trailing empty parts, and "/" alone yields no parts, hence null.
	 */
	public String getCrashFolder() {
		String[] pathElements = crashfilePath.split("/");
		if (pathElements.length > 0)
			return pathElements[pathElements.length - 1];
		return null;
	}

	public String getUptime() {
		return uptime;
	}
	
	public String getPdStatus() {
		return pdStatus;
	}
	
	/**
	 * Reads uptime as hours:minutes:seconds and returns total seconds, e.g. 0001:02:03 gives 3600
	 * + 120 + 3 = 3723; any other number of parts gives 0, and a non-numeric part throws
	 * NumberFormatException.
	 */
	public long getUptimeLong(){
		String[] timeElements = this.uptime.split(":");
		long uptime=0;
		
		if (!this.uptime.isEmpty() && timeElements != null && timeElements.length == 3){
			long hours	= Long.parseLong(timeElements[0]);
			long minutes= Long.parseLong(timeElements[1]);
			long seconds= Long.parseLong(timeElements[2]);
			uptime = hours*60*60 + minutes*60 + seconds;
		}
		return uptime;
	}

	/**
	 * Wraps seconds and minutes at 60 and hours at 24, so whole days are dropped: 90061 gives 1 s,
	 * then 1501 min becomes 1 min, then 25 h becomes 1 h, i.e. 0001:01:01. Negative input sets an
	 * empty uptime.
	 */
	public void setUptimeLong(long uptimeLong) {
		long sec,min,hrs;
		
		if (uptimeLong < 0) {
			uptime = "";
			return;
		}
		sec = uptimeLong;
		if (sec >= 60)
			sec = sec % 60;
		uptimeLong /= 60;
		min = uptimeLong;
		if (min >= 60)
			min = min % 60;
		uptimeLong /= 60;
		hrs = uptimeLong;
		if (hrs >= 24)
			hrs = hrs % 24;
		uptime = String.format("%04d:%02d:%02d", hrs, min, sec);
	}
	
	/**
	 * True only for the exact, case-sensitive event name CRASH.
	 */
	public boolean isCrash(){
        if (event.equals("CRASH")){
			return true;
		}
		return false;
	}
	
	public boolean isApCoreDump() {
		// type is read only when event is CRASH, since && stops at the first false operand.
		if (event.equals("CRASH") && type.equals("APCOREDUMP")){
			return true;
		}
		
		return false;
	}

	public String getVariant() {
		return variant;
	}
	
	public String getIngredients() {
		return ingredients;
	}

	public String getBootMode() {
		return bootMode;
	}

	public boolean getEventToBeSent() {
		return eventToBeSent;
	}

	public void setEventToBeSent(boolean eventToBeSent) {
		this.eventToBeSent = eventToBeSent;
	}
	
	public boolean getLogFilesToBeSent() {
		return logFilesToBeSent;
	}

	public void setLogFilesToBeSent(boolean logFilesToBeSent) {
		this.logFilesToBeSent = logFilesToBeSent;
	}

	public String getCrashtoolUrl() {
		return crashtoolUrl;
	}

	public void setCrashtoolUrl(String crashtoolUrl) {
		this.crashtoolUrl = crashtoolUrl;
	}

	public boolean getEmptyCrashfilePath() {
		return emptyCrashfilePath;
	}

	public void setEmptyCrashfilePath(boolean value) {
		emptyCrashfilePath = value;
	}
	
	public String getRawEventHistory() {
		return rawEventHistory;
	}

	public void setRawEventHistory(String rawEventHistory) {
		this.rawEventHistory = rawEventHistory;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public String getModemVersionUsed() {
		return modemVersionUsed;
	}

	/**
	 * Stored and returned as given; nothing in this class builds or parses it.
	 */
	public String getJson() {
		return json;
	}
	
	public void setJson(String json) {
		this.json = json;
	}
}
