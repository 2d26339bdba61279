/*
 * Holds one event as a value object. The constructor turns each null string argument into an empty
 * string, so every getter except getDate returns non-null; the date is stored as passed and may be
 * null. Only getters are exposed, and the fields are protected, so only subclasses or same-package
 * code can change them after construction.
 */
package com.intel.crashtooluploader;

import java.util.Date;

public class JsonEvent {

    public enum EVENT_STATUS {UNKNOWN, YES, NO, ERROR}
    protected String _id;
    protected String eventID;
    protected String eventName;
    protected Date date;
    protected String eventType; // Type of the event
    protected String crashdir;
    protected String crashtoolUrl; // full url of the crashtool.
	
    public JsonEvent(String id, String eventID, String event, Date dateTime, String type, String crashfilePath,String crashtoolUrl) {
        this._id = (id == null) ? "" : id;
        this.eventID = (eventID == null) ? "" : eventID;
        this.eventName = (event == null) ? "" : event;
        this.date = dateTime;
        this.eventType = (type == null) ? "" : type;
        this.crashdir = (crashfilePath == null) ? "" : crashfilePath;
        this.crashtoolUrl = (crashtoolUrl == null) ? "" : crashtoolUrl;
    }

    public String get_id() {
        return _id;
    }

    public String getEventID() {
        return eventID;
    }

    public String getEventName() {
        return eventName;
    }

    public Date getDate() {
        return date;
    }

    public String getEventType() {
        return eventType;
    }

    public String getCrashdir() {
        return crashdir;
    }
    
    public String getCrashtoolUrl() {
        return crashtoolUrl;
    }

}
