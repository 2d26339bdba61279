/*
 * Serializable holder of nothing but a Long id, which stays null until setId runs; Project refers
 * to one through its mainline field.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;

/**
 * A mainline builds are made from.
 */
public class Mainline implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
