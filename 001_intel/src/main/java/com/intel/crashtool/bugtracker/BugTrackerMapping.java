/*
 * Two-level lookup table that turns a reference value of a named field into the tracker's value
 * for it. put fills it, and get reads it and fails loudly instead of returning null.
 */
package com.intel.crashtool.bugtracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BugTrackerMapping {

    private Map<String, Map<String, String>> mapping = new HashMap<String, Map<String, String>>();
    
    public BugTrackerMapping() {
    }
    
    /**
     * Creates the field's inner map on first use; a repeated referenceValue overwrites the earlier
     * tracker value.
     */
    public void put(String field, String referenceValue, String trackerValue) {
        if (!mapping.containsKey(field)) {
            mapping.put(field, new HashMap<String, String>());
        }
        mapping.get(field).put(referenceValue, trackerValue);
    }
    
    /**
     * Throws IllegalArgumentException both for an unknown field and for an unknown value, and the
     * latter message lists the field's whole mapping.
     */
    public String get(String field, String referenceValue) {
        if (!mapping.containsKey(field)) {
            throw new IllegalArgumentException("Field " + field + " doesn't exist in bug tracker's mapping configuration. " +
                    "You must define " + field + " mapping");
        }
        if (!mapping.get(field).containsKey(referenceValue)) {
            throw new IllegalArgumentException("No mapping defined for value " + referenceValue + " on field " + field
                    + ", current mapping is " + mapping.get(field));
        }
        return mapping.get(field).get(referenceValue);
    }
    
    public Map<String, String> getFieldMapping(String field) {
        return Collections.unmodifiableMap(mapping.get(field));
    }
    
    public boolean isEmpty() {
        return mapping.size() == 0;
    }
}
