package com.intel.crashtool.configuration;

/**
 * 
 * Type of property to figure out which bean setter Configuration will use when loading) 
 *
 */
public enum PropertyType {
  
  /**
   * A simple key / value string configuration
   */
  VALUE,
  
  /**
   * To map properties like key.subkey=value to a Map<String, String>
   */
  STRING_MAP

}
