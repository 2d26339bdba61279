package com.intel.crashtoolserver.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A modem software version, as used by an event or carried by a build.
 */
public class Modem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Date releaseDate;
    private String releaseType;

    /**
     * Only the name is set. The id stays null until setId, and release date and type have no
     * setters at all.
     */
    public Modem(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored Date itself, so a caller changing it changes this modem.
     */
    public Date getReleaseDate() {
        return releaseDate;
    }

    public String getReleaseType() {
        return releaseType;
    }
}
