/*
 * Runtime-visible class annotation naming the properties resource that ConfigurationManager.load
 * reads for the bean.
 */
package com.intel.crashtool.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigBean {
    String file();
}
