/*
 * Holds a campaign identifier and its type, both fixed by the constructor and serializable with
 * the default mechanism.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;

/**
 * A test campaign events are sent for.
 */
public class Campaign implements Serializable {

    private static final long serialVersionUID = 1L;

    private String campaignId;
    private String type;

    public Campaign(String campaignId, String type) {
        this.campaignId = campaignId;
        this.type = type;
    }
}
