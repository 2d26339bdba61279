package com.intel.crashtool.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Access to the application properties. The list readers are built on
 * {@link #getProperty(String, boolean)}, so an implementation only has to provide the plain
 * property lookups.
 */
public interface ApplicationPropertiesHelper {

    String getProperty(String key);

    /**
     * @param logFatal whether a missing key is logged as fatal
     * @return the value, or null if the key is absent
     */
    String getProperty(String key, boolean logFatal);

    Properties getProperties();

    int getIntProperty(String key);

    boolean getBooleanProperty(String key);

    /**
     * @return the comma-separated values of the property, trimmed; an empty list if the property is
     *         absent or blank
     */
    default List<String> getListStringProperty(String property) {
        List<String> result = new ArrayList<String>();
        String values = getProperty(property, false);
        if (StringUtils.isNotBlank(values)) {
            // split drops trailing empty strings but keeps inner ones: "a,,b" gives ["a", "",
            // "b"], and "a, b," gives ["a", "b"].
            String[] valuesTab = values.split(",");
            for (int i = 0; i < valuesTab.length; i++) {
                valuesTab[i] = valuesTab[i].trim();
            }
            // Arrays.asList gives a fixed-size list, so a non-empty result cannot be added to,
            // unlike the empty ArrayList returned for a blank property.
            result = Arrays.asList(valuesTab);
        }
        return result;
    }

    /**
     * @return the values of property.1, property.2, ... up to the first missing index
     */
    default List<String> getListStringFromPropertyEntries(String property) {
        List<String> allValues = new ArrayList<String>();
        int index = 1;
        // Numbering starts at 1, and the first gap ends the list: with p.1, p.2 and p.4 set, only
        // two values are returned.
        String value = getProperty(property + "." + index, false);
        while (value != null) {
            allValues.add(value);
            index++;
            value = getProperty(property + "." + index, false);
        }
        return allValues;
    }

    /**
     * For property.1, property.2, ... reads the given sub-properties (property.N.sub) into one map
     * per index, up to the first index that has none of them.
     */
    default List<Map<String, String>> getListMapFromPropertyEntries(String property, List<String> subProperties) {
        List<Map<String, String>> allValues = new ArrayList<Map<String, String>>();
        // An index that has only some of the sub-properties still yields a smaller map. An empty
        // subProperties list returns an empty list at once.
        for (int index = 1; ; index++) {
            // TreeMap keeps the keys sorted by name, whatever the order of subProperties.
            Map<String, String> mapSubProperties = new TreeMap<String, String>();
            for (String subProperty : subProperties) {
                String subPropertyValue = getProperty(property + "." + index + "." + subProperty, false);
                if (subPropertyValue != null) {
                    mapSubProperties.put(subProperty, subPropertyValue);
                }
            }
            if (mapSubProperties.isEmpty()) {
                return allValues;
            }
            allValues.add(mapSubProperties);
        }
    }
}
