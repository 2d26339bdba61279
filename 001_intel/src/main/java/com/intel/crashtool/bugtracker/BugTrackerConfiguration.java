/*
 * Builds an in-memory view of bug tracker settings from flat application properties and answers
 * lookups against it. The constructor makes two passes over the keys. The first creates one
 * BugTrackerInstance per tracker id found as bugtracker.<id>.*, and the second creates one per
 * mapper id found as bugtracker.mapper.<id>.*, bound to the tracker that mapper names. Both passes
 * and the lookups go through loadTrackerConfiguration, which merges tracker keys with the shared
 * bugtracker.instance.<name>.* keys and attaches mappers read by loadBugTrackerMapper. Passwords
 * are read on demand from the kept Properties rather than copied into instances.
 */
package com.intel.crashtool.bugtracker;

import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class BugTrackerConfiguration {
    /**
     * Tracker id to its configuration with all of its listed mappers, in the iteration order of
     * the Properties keys.
     */
    private Map<String, BugTrackerInstance> instances;
    /**
     * Mapper id to the configuration of the tracker it names, with that single mapper attached,
     * sorted by mapper id.
     */
    private Map<String, BugTrackerInstance> projects;
    private Properties properties;

    public BugTrackerConfiguration(ApplicationPropertiesHelper propertiesHelper) {
        properties = propertiesHelper.getProperties();
        instances = new LinkedHashMap<String, BugTrackerInstance>();
        projects = new TreeMap<String, BugTrackerInstance>();

        for (Object k : properties.keySet()) {
            String key = (String) k;
            if (key.startsWith("bugtracker")) {
                // StringUtils.split drops empty tokens, so "bugtracker.jira.url" gives
                // ["bugtracker", "jira", "url"] and "jira" is the tracker id, while a bare
                // "bugtracker" key has one token and is rejected.
                String[] keySplit = StringUtils.split(key, ".");
                if (keySplit.length > 1) {
                    String trackerId = keySplit[1];
                    // The second tokens "instance" and "mapper" start shared definitions, not
                    // trackers. Every key of one tracker reloads it, and the later put replaces
                    // the earlier equal entry.
                    if (!("instance".equals(trackerId) || "mapper".equals(trackerId))) {
                        BugTrackerInstance trackerInstance = loadTrackerConfiguration(trackerId, null);
                        instances.put(trackerId, trackerInstance);
                    }
                } else {
                    throw new IllegalArgumentException("Invalid property found " + key);
                }
            }
        }

        for (Object k : properties.keySet()) {
            String key = (String) k;
            if (key.startsWith("bugtracker.mapper")) {
                String[] keySplit = StringUtils.split(key, ".");
                // Needs a third token: "bugtracker.mapper.m1.tracker" gives mapper id "m1", while
                // "bugtracker.mapper" alone is rejected.
                if (keySplit.length > 2) {
                    String mapperId = keySplit[2];
                    BugTrackerInstance trackerInstance = getBugTrackerFromMapper(mapperId);
                    projects.put(mapperId, trackerInstance);
                } else {
                    throw new IllegalArgumentException("Invalid property found " + key);
                }
            }
        }
    }

    /**
     * A non-empty bugtracker.<id>.password overrides the shared instance password. For example,
     * tracker t1 with instance main uses bugtracker.instance.main.password unless
     * bugtracker.t1.password is set.
     */
    public String getInstancePassword(BugTrackerInstance instance) {
        String bugInstanceKey = properties.getProperty("bugtracker." + instance.getId() + ".instance");
        String password = properties.getProperty("bugtracker.instance." + bugInstanceKey + ".password");
        if (StringUtils.isNotEmpty(properties.getProperty("bugtracker." + instance.getId() + ".password"))) {
            password = properties.getProperty("bugtracker." + instance.getId() + ".password");
        }
        return password;
    }

    /**
     * Unlike the plain password, this has no tracker-level override.
     */
    public String getInstanceHttpPassword(BugTrackerInstance instance) {
        String bugInstanceKey = properties.getProperty("bugtracker." + instance.getId() + ".instance");
        return properties.getProperty("bugtracker.instance." + bugInstanceKey + ".http.password");
    }

    /**
     * Tracker ids are checked before mapper ids, so an id used for both resolves to the tracker.
     */
    public BugTrackerInstance getBugTrackerConfiguration(String trackerId) {
        if (instances.containsKey(trackerId)) {
            return instances.get(trackerId);
        }
        if (projects.containsKey(trackerId)) {
            return projects.get(trackerId);
        }

        throw new IllegalArgumentException("Tracker id " + trackerId + " not found in configuration");
    }

    /**
     * Builds a fresh instance on each call with only the given mapper attached. Only the tracker
     * id is checked against the loaded trackers.
     */
    public BugTrackerInstance getBugTrackerConfiguration(String trackerId, String mapperId) {
        if (instances.containsKey(trackerId)) {
            return loadTrackerConfiguration(trackerId, mapperId);

        } else {
            throw new IllegalArgumentException("Tracker id " + trackerId + " not found in configuration");
        }
    }

    public List<String> getBugInstanceIdList() {
        // Returns a copy, so callers may change the list freely.
        return new ArrayList<String>(instances.keySet());
    }

    /**
     * Returns the live map, so caller changes reach this configuration; getBugTrackerInstanceMap
     * wraps the same map read-only.
     */
    public Map<String, BugTrackerInstance> getBugTrackerProjects() {
        return projects;
    }

    public Map<String, BugTrackerInstance> getBugTrackerInstanceMap() {
        return Collections.unmodifiableMap(projects);
    }

    private BugTrackerInstance loadTrackerConfiguration(final String trackerId, final String mapperId) {
        String trackerPrefix = "bugtracker." + trackerId;
        // The tracker's .instance value selects the shared instance whose url, username, connector
        // class, bug path and HTTP user are read below.
        String instanceName = properties.getProperty(trackerPrefix + ".instance");
        String instancePrefix = "bugtracker.instance." + instanceName;

        // parseBoolean gives false for a missing key or any text other than "true", so a tracker
        // is inactive unless set.
        boolean isActive = Boolean.parseBoolean(properties.getProperty(trackerPrefix + ".connectionActive"));
        List<String> mappersId = new ArrayList<String>();
        if (StringUtils.isNotEmpty(properties.getProperty(trackerPrefix + ".mappers"))) {
            // Ids are used exactly as written between commas, without trimming; "m1,m2" loads two
            // mappers.
            String[] split = properties.getProperty(trackerPrefix + ".mappers").split(",");
            mappersId = Arrays.asList(split);
        }

        BugTrackerMapper mapper = null;
        List<BugTrackerMapper> mappers = new ArrayList<BugTrackerMapper>();
        // With a mapper id, that mapper's active flag replaces the tracker flag and the mappers
        // list stays empty. Otherwise every listed mapper is loaded and the single mapper stays
        // null.
        if (StringUtils.isNotEmpty(mapperId)) {
            mapper = loadBugTrackerMapper(mapperId);
            isActive = mapper.isActive();
        } else {
            for (String mId : mappersId) {
                BugTrackerMapper m = loadBugTrackerMapper(mId);
                mappers.add(m);
            }
        }


        String trackerName = properties.getProperty(trackerPrefix + ".name");
        String trackerUsername = properties.getProperty(trackerPrefix + ".username");
        String trackerUrl = properties.getProperty(instancePrefix + ".url");
        String trackerUser = properties.getProperty(instancePrefix + ".username");
        // A non-empty tracker-level username overrides the instance username.
        if (StringUtils.isNotEmpty(trackerUsername)) {
            trackerUser = trackerUsername;
        }
        String className = properties.getProperty(instancePrefix + ".connectorClass");
        String trackerBug = properties.getProperty(instancePrefix + ".path.bug");
        String httpUser = properties.getProperty(instancePrefix + ".http.user");


        BugTrackerInstance instance = new BugTrackerInstance();
        instance.setId(trackerId);
        instance.setName(trackerName);
        instance.setConnectorClass(className);
        instance.setMappers(mappers);
        instance.setMapper(mapper);
        instance.setUrl(trackerUrl);
        instance.setUsername(trackerUser);
        instance.setBugPath(trackerBug);
        instance.setHttpUser(httpUser);
        instance.setConnectionActive(isActive);

        return instance;
    }

    private BugTrackerMapper loadBugTrackerMapper(final String mapperId) {

        String mapperPrefix = "bugtracker.mapper." + mapperId;
        boolean active = Boolean.parseBoolean(properties.getProperty(mapperPrefix + ".active"));
        String mapperClass = properties.getProperty(mapperPrefix + ".class");
        String eventBuilderClass = properties.getProperty(mapperPrefix + ".eventBuilder");
        String crashtypeBuilderClass = properties.getProperty(mapperPrefix + ".crashtypeBuilder");
        boolean checkHwType = Boolean.parseBoolean(properties.getProperty(mapperPrefix + ".checkHwType"));

        BugTrackerMapper mapper = new BugTrackerMapper();
        mapper.setActive(active);
        mapper.setMapperClass(mapperClass);
        mapper.setEventBuilderClass(eventBuilderClass);
        mapper.setCrashtypeBuilderClass(crashtypeBuilderClass);
        mapper.setCheckHwType(checkHwType);
        mapper.setName(mapperId);

        return mapper;
    }

    public BugTrackerInstance getBugTrackerFromMapper(String mapperId) {
        String mapperPrefix = "bugtracker.mapper." + mapperId;
        // The mapper's .tracker property names the tracker whose settings are combined with this
        // mapper.
        String trackerId = properties.getProperty(mapperPrefix + ".tracker");

        return loadTrackerConfiguration(trackerId, mapperId);
    }

}
