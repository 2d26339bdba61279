package com.intel.crashtool.bugtracker;

import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

/**
 * 
 * Create bug tracker manager instance Can be also used to get the configuration for the
 * manager
 *
 */
public class BugTrackerManager {

  private final static Logger logger = Logger.getLogger(BugTrackerManager.class);

  /**
   * Return a tracker for the given configuration.
   * 
   * @param trackerId id of the selected tracker
   * @return The matching tracker
   */
  public static BugTrackerConnection getConnection(ApplicationPropertiesHelper properties, String trackerId)
      throws BugTrackerException {
    // The configuration is rebuilt from the properties on every call, so passwords set below land
    // only on this call's instance.
    try {
      BugTrackerConfiguration configuration = getConfiguration(properties);
      BugTrackerInstance instance = configuration.getBugTrackerConfiguration(trackerId);
      String trackerPassword = configuration.getInstancePassword(instance);
      String httpPassword = configuration.getInstanceHttpPassword(instance);
      instance.setPassword(trackerPassword);
      instance.setHttpPassword(httpPassword);
      // Create host verifier depending on 'checkSSLCertDNS' property
      BugTrackerSSLCertDNSVerifier certDNSVerifier = new BugTrackerSSLCertDNSVerifier();
      // Sets the JVM-wide default verifier, affecting every later HttpsURLConnection, not just
      // this tracker.
      HttpsURLConnection.setDefaultHostnameVerifier(certDNSVerifier);
      if (!instance.isCheckSSLCertDNS()) {
        certDNSVerifier.dontCheck(instance.getUrl());
        logger.info("Won't check certificate DNS match for url " + instance.getUrl());
      }

      // Create the connector instance
      logger.info("Instantiate bug tracker connector " + instance.getConnectorClassName());
      // Needs a public no-arg constructor, so an AbstractBugTrackerConnection subclass must
      // provide one passing its version to super. A class not implementing BugTrackerConnection
      // fails the cast with an uncaught ClassCastException.
      BugTrackerConnection trackerConn =
        BugTrackerConnection.class.cast(Class.forName(instance.getConnectorClassName()).newInstance());
      // Connect to the tracker
      logger.info("Logging to " + instance.getName() + " at " + instance.getUrl() + "...");
      try {
        trackerConn.open(instance);
      } catch (IllegalArgumentException e) {
        throw new BugTrackerConnectionException("Cannot open connection to tracker " + trackerId, e);
      }
      logger.info("Logged.");
      return trackerConn;
    } catch (IllegalArgumentException e) {
      // Also catches IllegalArgumentException from a bare bugtracker key; it is reported as
      // missing configuration, with the original error as cause.
      throw new BugTrackerConnectionException("Cannot find configuration for tracker " + trackerId, e);
    } catch (InstantiationException e) {
      throw new BugTrackerException("Unable to instantiate bug tracker connector", e);
    } catch (IllegalAccessException e) {
      throw new BugTrackerException("Unable to instantiate bug tracker connector", e);
    } catch (ClassNotFoundException e) {
      throw new BugTrackerException("Crashtool's configuration error. Bug tracker connector class not found for tracker " + trackerId,
        e);
    }
  }

  public static BugTrackerConfiguration getConfiguration(ApplicationPropertiesHelper propertiesHelper) {
    return new BugTrackerConfiguration(propertiesHelper);
  }

}
