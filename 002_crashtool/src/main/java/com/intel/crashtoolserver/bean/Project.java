/*
 * Serializable link between a Variant and a Mainline; no constructor takes them, so both stay null
 * until their setters run, and each can be replaced on its own.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;

/**
 * The variant and mainline a build belongs to.
 */
public class Project implements Serializable {

    private static final long serialVersionUID = 1L;

    private Variant variant;
    private Mainline mainline;

    public Variant getVariant() {
        return variant;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    public Mainline getMainline() {
        return mainline;
    }

    public void setMainline(Mainline mainline) {
        this.mainline = mainline;
    }
}
