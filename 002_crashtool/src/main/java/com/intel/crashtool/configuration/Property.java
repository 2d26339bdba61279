/*
 * Marks a configuration bean field with the properties key it is filled from, read as one String
 * value by default or as a prefix map.
 */
package com.intel.crashtool.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Annotation used for configuration bean field
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

  public String key();

  public PropertyType type() default PropertyType.VALUE;

}
