/*
 * Plain bean describing one bug tracker mapper. It holds a name, the class names of its mapper,
 * event builder and crashtype builder as strings, and two flags; nothing here loads those classes.
 */
package com.intel.crashtool.bugtracker;

public class BugTrackerMapper {
    private String name;
    private String mapperClass;
    /**
     * Defaults to true, so a mapper counts as active unless setActive(false) is called.
     */
    private boolean active = true;
    private String eventBuilderClass;
    private String crashtypeBuilderClass;
    /**
     * Defaults to false when never set.
     */
    private boolean checkHwType;

    /**
     * Empty constructor; all values come through the setters.
     */
    public BugTrackerMapper() {
    }

    public String getMapperClass() {
        return mapperClass;
    }

    public void setMapperClass(String mapperClass) {
        this.mapperClass = mapperClass;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getEventBuilderClass() {
        return eventBuilderClass;
    }

    public void setEventBuilderClass(String eventBuilderClass) {
        this.eventBuilderClass = eventBuilderClass;
    }

    public String getCrashtypeBuilderClass() {
        return crashtypeBuilderClass;
    }

    public void setCrashtypeBuilderClass(String crashtypeBuilderClass) {
        this.crashtypeBuilderClass = crashtypeBuilderClass;
    }

    public boolean isCheckHwType() {
        return checkHwType;
    }

    public void setCheckHwType(boolean checkHwType) {
        this.checkHwType = checkHwType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
