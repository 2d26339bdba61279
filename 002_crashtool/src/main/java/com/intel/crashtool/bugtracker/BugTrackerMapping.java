/*
 * Holds, for each field name, a lookup from a crashtool value to the bug tracker's value. The
 * inner map for a field is created on its first put, and putting the same field and value twice
 * keeps the later tracker value.
 */
package com.intel.crashtool.bugtracker;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Mapping used to dispatch crashtool's values to bug tracker's values
 *
 */
public class BugTrackerMapping {

  private Map<String, Map<String, String>> mapping;

  public BugTrackerMapping() {
    mapping = new HashMap<String, Map<String, String>>();
  }

  public void put(String field, String ctValue, String trackerValue) {
    if (!mapping.containsKey(field)) {
      mapping.put(field, new HashMap<String, String>());
    }
    mapping.get(field).put(ctValue, trackerValue);
  }

  /**
   * Fails with a message that tells a missing field apart from a missing value, so a configuration
   * gap is reported instead of a null being returned.
   */
  public String get(String field, String ctValue) {
    if (!mapping.containsKey(field)) {
      throw new IllegalArgumentException("Field " + field
          + " doesn't exist in bug tracker's mapping configuration. You must define " + field
          + " mapping");
    } else if (!mapping.get(field).containsKey(ctValue)) {
      throw new IllegalArgumentException("No mapping defined for value " + ctValue + " on field "
          + field + ", current mapping is " + mapping.get(field));
    }
    return mapping.get(field).get(ctValue);
  }

}
