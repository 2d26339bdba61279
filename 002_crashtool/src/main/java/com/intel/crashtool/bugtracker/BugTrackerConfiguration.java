/*
 * Reads every property whose key begins with "bugtracker" from the application properties and
 * builds one BugTrackerInstance per tracker id, the second dot-separated token of the key. The
 * constructor first collects the ids and only then fills each instance from its
 * "bugtracker.<id>.*" keys. Passwords are not stored in the instances; they are read from the same
 * properties on request.
 */
package com.intel.crashtool.bugtracker;

import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * It parses the configuration file to configure the different manager instances
 *
 */
public class BugTrackerConfiguration {
  /**
   * Keyed by tracker id, for example "jira" for keys such as "bugtracker.jira.url".
   */
  private Map<String, BugTrackerInstance> instances;
  private Properties properties;

  /**
   * Return a configuration root for following sub status. Load also all
   * configuration to avoid the Properties reload on each request
   * 
   * @param propertiesHelper Helper of ApplicationProperties used to load the configuration
   */
  public BugTrackerConfiguration(ApplicationPropertiesHelper propertiesHelper) {
    properties = propertiesHelper.getProperties();
    instances = new HashMap<String, BugTrackerInstance>();
    // A tracker with several keys puts a fresh empty instance once per key; the last one is kept,
    // which is harmless because none is filled before the second loop.
    for (Object k : properties.keySet()) {
      String key = (String) k;
      if (key.startsWith("bugtracker")) {
        // StringUtils.split drops empty tokens, so both "bugtracker" and "bugtracker." give one
        // token and reach the exception below.
        String[] keySplit = StringUtils.split(key, ".");
        if (keySplit.length > 1) {
          String trackerId = keySplit[1];
          instances.put(trackerId, new BugTrackerInstance());
        } else {
          throw new IllegalArgumentException("Invalid property found " + key);
        }
      }
    }
    // Load all instance configurations
    for (Map.Entry<String, BugTrackerInstance> entry : instances.entrySet()) {
      // Runs only after every id is known, so each instance is filled exactly once, from the
      // complete property set.
      loadInstanceConfiguration(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Returns null when "bugtracker.<id>.password" is absent; the value is never cached in the
   * instance.
   */
  public String getInstancePassword(BugTrackerInstance instance) {
    String propertyPrefix = "bugtracker." + instance.getId();
    return properties.getProperty(propertyPrefix + ".password");
  }

  public String getInstanceHttpPassword(BugTrackerInstance instance) {
    String propertyPrefix = "bugtracker." + instance.getId();
    return properties.getProperty(propertyPrefix + ".http.password");
  }

  /**
   * An unknown id fails with IllegalArgumentException rather than returning null.
   */
  public BugTrackerInstance getBugTrackerConfiguration(String trackerId) {
    if (instances.containsKey(trackerId)) {
      return instances.get(trackerId);
    } else {
      throw new IllegalArgumentException("Tracker id " + trackerId + " not found in configuration");
    }
  }

  /**
   * A copy in HashMap order, which is unspecified, so callers must not rely on any ordering.
   */
  public List<String> getBugTrackerIdList() {
    return new ArrayList<String>(instances.keySet());
  }

  /**
   * The map is read-only, but the instances inside it stay mutable and are shared with this
   * object.
   */
  public Map<String, BugTrackerInstance> getBugTrackerInstanceMap() {
    return Collections.unmodifiableMap(instances);
  }

  /**
   * Any absent key leaves the matching field null; nothing here checks for required values.
   */
  private void loadInstanceConfiguration(String trackerId, BugTrackerInstance instance) {
    String propertyPrefix = "bugtracker." + trackerId;
    String trackerName = properties.getProperty(propertyPrefix + ".name");
    String trackerUrl = properties.getProperty(propertyPrefix + ".url");
    String trackerUser = properties.getProperty(propertyPrefix + ".username");
    String className = properties.getProperty(propertyPrefix + ".connectorClass");
    String trackerBug = properties.getProperty(propertyPrefix + ".path.bug");
    String httpUser = properties.getProperty(propertyPrefix + ".http.user");
    // DNS checking stays on unless the property is set to a value other than "true".
    boolean checkSSLCertDNS = Boolean.parseBoolean(properties.getProperty(propertyPrefix + ".ssl.checkCertDNS", "true"));
    instance.setId(trackerId);
    instance.setName(trackerName);
    instance.setUrl(trackerUrl);
    instance.setUsername(trackerUser);
    instance.setConnectorClass(className);
    instance.setBugPath(trackerBug);
    instance.setHttpUser(httpUser);
    instance.setCheckSSLCertDNS(checkSSLCertDNS);
  }
}
