/*
 * Opens connections to configured bug trackers. getConnection picks a BugTrackerInstance from a
 * fresh BugTrackerConfiguration and copies the tracker and HTTP passwords onto it. It then
 * instantiates the connector class the instance names by reflection and opens that connector with
 * the instance. Failures come back as BugTrackerException or BugTrackerConnectionException.
 * getTracker and getTrackerProject only look up instances and set no passwords themselves.
 */
package com.intel.crashtool.bugtracker;

import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BugTrackerManager {

    private static final Logger logger = Logger.getLogger(BugTrackerManager.class);
    
    /**
     * Passes a null mapper, so the tracker is chosen by id alone.
     */
    public static BugTrackerConnection getConnection(ApplicationPropertiesHelper properties, String trackerId) throws BugTrackerException {
        return getConnection(properties, trackerId, null);
    }
    
    public static BugTrackerConnection getConnection(ApplicationPropertiesHelper properties, String trackerId, String mapper) throws BugTrackerException {

        try {
            BugTrackerConfiguration configuration = getConfiguration(properties);
            BugTrackerInstance instance;
            // StringUtils.isEmpty treats null and "" alike, so both choose the tracker through the
            // mapper.
            if (StringUtils.isEmpty(trackerId)) {
                instance = configuration.getBugTrackerFromMapper(mapper);
            } else {
                instance = configuration.getBugTrackerConfiguration(trackerId, mapper);
            }
            // Passwords are set before open, so the connector gets its credentials through the
            // instance it is opened with.
            String trackerPassword = configuration.getInstancePassword(instance);
            String httpPassword = configuration.getInstanceHttpPassword(instance);
            instance.setPassword(trackerPassword);
            instance.setHttpPassword(httpPassword);
            
            logger.info("Instantiate bug tracker connector " + instance.getConnectorClassName());
            
            String className = instance.getConnectorClassName(); 
            if(StringUtils.isEmpty(className)) {
                throw new BugTrackerConnectionException("Cannot find configuration for tracker " + instance.getName());
            }
            // Needs a public no-argument constructor; a missing class, or a constructor that fails
            // or cannot be accessed, ends in the catches below.
            BugTrackerConnection trackerConn = BugTrackerConnection.class.cast(Class.forName(className).newInstance());
            
            logger.info("Logging to " + instance.getName() + " at " + instance.getUrl() + "...");
            // Caught here so an open failure is reported with the tracker name, rather than by the
            // outer catch as missing configuration.
            try {
                trackerConn.open(instance);
            } catch (IllegalArgumentException e) {
                throw new BugTrackerConnectionException("Cannot open connection to tracker " + instance.getName(), e);
            }
            logger.info("Logged.");

            return trackerConn;
        } catch (IllegalArgumentException e) {
            throw new BugTrackerConnectionException("Cannot find configuration for tracker " + trackerId, e);
        } catch (InstantiationException e) {
            throw new BugTrackerException("Unable to instantiate bug tracker connector", e);
        } catch (IllegalAccessException e) {
            throw new BugTrackerException("Unable to instantiate bug tracker connector", e);
        } catch (ClassNotFoundException e) {
            throw new BugTrackerException(
                    "Crashtool's configuration error. Bug tracker connector class not found for tracker " + trackerId, e);
        }
    }
    
    /**
     * Builds a new configuration on every call, so nothing is cached here.
     */
    public static BugTrackerConfiguration getConfiguration(ApplicationPropertiesHelper propertiesHelper) {
        return new BugTrackerConfiguration(propertiesHelper);
    }
    
    public static BugTrackerInstance getTracker(ApplicationPropertiesHelper propertiesHelper, String trackerId) {
        BugTrackerConfiguration configuration = getConfiguration(propertiesHelper);
        return configuration.getBugTrackerConfiguration(trackerId);
    }
    
    public static BugTrackerInstance getTrackerProject(ApplicationPropertiesHelper propertiesHelper, String trackerId, String mapperId) {
        BugTrackerConfiguration configuration = getConfiguration(propertiesHelper);
        return configuration.getBugTrackerConfiguration(trackerId, mapperId);
    }
    
}
