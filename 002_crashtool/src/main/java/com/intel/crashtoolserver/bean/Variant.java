/*
 * Serializable bean of a variant's id, name and default flag, all filled through setters after
 * no-argument construction.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;

/**
 * A product variant builds are made for.
 */
public class Variant implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * Primitive boolean, so a new variant reads as not default until setDefaultVariant(true) runs.
     */
    private boolean defaultVariant;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefaultVariant() {
        return defaultVariant;
    }

    public void setDefaultVariant(boolean defaultVariant) {
        this.defaultVariant = defaultVariant;
    }
}
