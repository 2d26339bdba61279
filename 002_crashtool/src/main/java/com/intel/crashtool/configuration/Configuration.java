/*
 * Builds an instance of a bean class marked with Config and fills its Property-marked fields from
 * the properties resource the annotation names. Each field's key is read either as one String
 * value or, for STRING_MAP, as every property under that key's prefix, and the result is set
 * through BeanUtils by field name.
 */
package com.intel.crashtool.configuration;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * 
 * Helper class used to load configuration file into a declarative bean
 *
 */
public class Configuration {

  public static <T> T load(Class<T> configurationBeanClass) throws ConfigurationException {

    T instance = null;
    Field[] fields = null;
    Config config = configurationBeanClass.getAnnotation(Config.class);

    if (config != null) {

      try {
            
        // Needs an accessible no-argument constructor; getAllFields also returns inherited fields,
        // so annotated superclass fields are filled too.
        instance = configurationBeanClass.newInstance();
        fields = FieldUtils.getAllFields(instance.getClass());

        Field field = null;
        Property propertyAnnotation = null;
        Object value = null; // Value loaded from configuration file, to be added to the bean

        Properties properties = new Properties();

        // A relative name resolves against the bean class's package; a missing resource gives a
        // null stream, and the failure that follows is wrapped in ConfigurationException.
        try (InputStream configFile = instance.getClass().getResourceAsStream(config.file())) {
          properties.load(configFile);
        }

        for (int i = 0; i < fields.length; i++) {

          field = fields[i];
          value = null;
          propertyAnnotation = field.getAnnotation(Property.class);

          if (propertyAnnotation != null) {

            switch(propertyAnnotation.type()) {

            case VALUE:
              // A VALUE field of any type other than String keeps a null value and so fails below
              // even when the key exists.
              if (field.getType().equals(String.class)) {
                value = properties.getProperty(propertyAnnotation.key());
              }
              break;
            case STRING_MAP:
              value = valueAsMap(propertyAnnotation.key(), properties);
              break;
            default:
            }

            // STRING_MAP fields never fail here, since valueAsMap returns an empty map rather than
            // null.
            if (value == null) {
              throw new IllegalArgumentException(propertyAnnotation.key() + " not found in " + config.file());
            }

            BeanUtils.setProperty(instance, field.getName(), value);

          }

        }

      } catch(Exception e) {
        throw new ConfigurationException("Error while creating configuration bean instance", e);
      }

    } else {
      throw new IllegalStateException(configurationBeanClass.getName() + " must be annotated with " + Config.class.getName() + " annotation");
    }

    return instance;

  }

  private static Map<String, String> valueAsMap(String key, Properties properties) {

    Map<String, String> value = new HashMap<String, String>();
    Set<String> propertyNames = properties.stringPropertyNames();

    for (String property : propertyNames) {

      // Example: key "db" takes "db.user=x" as user mapped to x, but skips the bare "db" key and
      // "dbx.user".
      if (property.startsWith(key + ".")) {
        value.put(property.substring(key.length() + 1), properties.getProperty(property));
      }

    }

    return value;

  }

}
