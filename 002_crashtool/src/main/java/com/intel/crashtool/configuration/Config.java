/*
 * Marks a configuration bean class and names the resource file that Configuration.load reads it
 * from.
 */
package com.intel.crashtool.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Annotation for configuration bean
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {

  public String file();

}
