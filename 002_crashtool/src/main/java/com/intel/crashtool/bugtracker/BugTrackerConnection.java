package com.intel.crashtool.bugtracker;

import com.intel.crashtoolserver.bean.Event;

import java.util.List;

/**
 * Interface representing all possible actions performed using a bug tracker.
 * 
 * Connectors must implements this API to be available in crashtool. If a
 * connector doesn't support a feature, or simply is not yet implemented, please
 * throw a {@link org.apache.commons.lang3.NotImplementedException}.
 * 
 * While not mandatory, a constructor with the connector API version in a
 * parameter is strongly encouraged to report in raised exception. You can find
 * the API version in {@link BugTrackerConnection#TRACKER_CONNECTOR_API_VERSION}
 * 
 * NB: For the sake of readability, raise exception if cannot reach the feature,
 * it isn't already implemented or if there isn't enough informations to report
 * the feature. It allows the developer to understand the error and for the end
 * user, it's easier to understand something went wrong if there's a message.
 * 
 * 
 */
public interface BugTrackerConnection {

  /**
   * Version of current API. Used to inform user of difference on bug tracker and
   * crashtool's API version
   */
  public final static int TRACKER_CONNECTOR_API_VERSION = 1;

  /**
   * @param idList List of issue's id as string
   * @return List of {@link BugTrackerIssue} where their IDs are in the idList;
   *         the "id" field represents the key of the list
   * @throws BugTrackerException If an error occurs
   */
  public List<BugTrackerIssue> getIssues(List<String> idList) throws BugTrackerException;

  /**
   * @param id Issue to load
   * @return Issue loaded from id
   * @throws BugTrackerException If an error occurs
   */
  public BugTrackerIssue getIssue(String id) throws BugTrackerException;

  /**
   * Report an issue to the tracker from user filled inputs. "Unknown" values
   * on dropdowns are managed by getting a custom value filled by the user.
   * User inputs may or may not hold a value.
   * 
   * The current Event will be used to update counters regarding statistics
   * (estimated number of time saved from bug tracker's request, etc)
   * 
   * @param mapping Mapping used to dispatch crashtool's values to bug tracker's
   *          values
   * @param userInputs User predefined "custom inputs"
   * @param currentEvent Event the issue is reported for
   * @throws BugTrackerCancelReportException If operation is canceled
   * @throws BugTrackerException If an error occurs
   * @return The new issue id as String
   */
  public String reportUserIssue(BugTrackerMapping mapping, BugTrackerUserInput userInputs, Event currentEvent)
      throws BugTrackerException;

  /**
   * Add a comment on an issue
   * 
   * @param issueId id of the issue
   * @param comment to add an issue
   * @throws BugTrackerException
   */
  public void commentIssue(String issueId, String comment) throws BugTrackerException;

  /**
   * Open/reopen a tracker connection using a connector class
   * 
   * @param instance the bug tracker instance used to initiate the connection
   * @throws BugTrackerConnectionException If an error occurred while trying to
   *           connect to tracker
   *           
   */
  public void open(BugTrackerInstance instance) throws BugTrackerConnectionException;

  /**
   * Close tracker connection
   */
  public void close();

  /**
   * Get the validator to check the id corresponding to the current bug tracker 
   * @return the current IDs validator
   */
  public IssueIdValidator getIdValidator();
}
