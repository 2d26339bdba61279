/*
 * Mutable bean naming a crash kind by event, type and three data fields, tied to a Variant and a
 * bugzilla number; every field has a plain getter and setter and no logic of its own.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;

/**
 * A kind of crash: an event name, type and first data fields for one variant.
 */
public class Crashtype implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until setId is called.
     */
    private Long id;
    private String event;
    private String type;
    /**
     * Only data0 to data2 exist here, fewer than the six data fields of Event.
     */
    private String data0;
    private String data1;
    private String data2;
    private Variant variant;
    /**
     * Primitive, so an unset bug number reads as 0 rather than null, and cannot be told apart from
     * an explicit 0.
     */
    private long bugzilla;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData0() {
        return data0;
    }

    public void setData0(String data0) {
        this.data0 = data0;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public Variant getVariant() {
        return variant;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    public long getBugzilla() {
        return bugzilla;
    }

    public void setBugzilla(long bugzilla) {
        this.bugzilla = bugzilla;
    }
}
