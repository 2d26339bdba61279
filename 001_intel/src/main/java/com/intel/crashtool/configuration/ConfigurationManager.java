/*
 * Fills a configuration bean from a properties resource. load checks for the ConfigBean
 * annotation, creates the bean with its no-argument constructor and reads the resource named by
 * file(), resolved relative to the bean class. It then sets every field carrying a Property
 * annotation, inherited ones included, through BeanUtils by field name. Any failure after the
 * annotation check is wrapped in ConfigurationException.
 */
package com.intel.crashtool.configuration;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class ConfigurationManager {
    public static <T> T load(Class<T> configurationBeanClass) throws ConfigurationException {
        T instance = null;
        
        ConfigBean config = configurationBeanClass.getAnnotation(ConfigBean.class);
        // Thrown before the try block, so a missing annotation surfaces as IllegalStateException,
        // not ConfigurationException.
        if (config == null) {
            throw new IllegalStateException(configurationBeanClass.getName() + " must be annotated with " + 
                    ConfigBean.class.getName() + " annotation");
        }
        
        try {
            instance = configurationBeanClass.newInstance();
            Field[] fields = FieldUtils.getAllFields(instance.getClass());
            
            Field field = null;
            Property propertyAnnotation = null;
            Object value = null;
            // A missing resource yields null here; Properties.load then throws
            // NullPointerException, which the outer catch wraps.
            InputStream configFile = instance.getClass().getResourceAsStream(config.file());
            Properties properties = new Properties();
            try {
                properties.load(configFile);
            } finally {
                IOUtils.closeQuietly(configFile);
            }
            
            for (int i = 0; i < fields.length; i++) {
                field = fields[i];
                value = null;
                propertyAnnotation = field.getAnnotation(Property.class);
                
                if (propertyAnnotation != null) {
                    switch (propertyAnnotation.type()) {
                    case VALUE:
                        // VALUE is read only into String fields; any other field type is reported
                        // as not found.
                        if (field.getType().equals(String.class)) {
                            value = properties.getProperty(propertyAnnotation.key());
                        }
                        break;
                    // Never null, so a STRING_MAP key with no matching entries sets an empty map
                    // instead of failing.
                    case STRING_MAP:
                        value = valueAsMap(propertyAnnotation.key(), properties);
                        break;
                    }
                    
                    // Also covers a type that neither case handles; this exception too ends up
                    // wrapped in ConfigurationException.
                    if (value == null) {
                        throw new IllegalArgumentException(propertyAnnotation.key() + " not found in " + config.file());
                    }
                    
                    BeanUtils.setProperty(instance, field.getName(), value);
                }
            }
        } catch (Exception e) {
            throw new ConfigurationException("Error while creating configuration bean instance", e);
        }
        
        return instance;
    }

    /**
     * Collects the entries whose names start with key plus a dot and strips that prefix. With key
     * "db", the entries "db.url=a" and "db.user=b" give {url=a, user=b}, while "dbx=c" is skipped.
     */
    private static Map<String, String> valueAsMap(String key, Properties properties){
        Map<String, String> value = new HashMap<String, String>();
        for (String property : properties.stringPropertyNames()) {
            if (property.startsWith(key + ".")) {
                value.put(property.substring(key.length() + 1), properties.getProperty(property));
            }
        }
        return value;
    }
}
