package com.intel.crashtool.bugtracker;

/**
 * 
 * Exception raised during connection to the bug tracker
 *
 */
public class BugTrackerConnectionException extends BugTrackerException {

  /**
   * Catch it before BugTrackerException. getConnection also throws it when the tracker id is
   * absent from the configuration.
   */
  private static final long serialVersionUID = 2339185508200565693L;

  /**
   * Constructor for standalone exception
   * 
   * @param message
   */
  public BugTrackerConnectionException(String message) {
    super(message);
  }

  /**
   * Constructor to wrap an existing error
   * 
   * @param message
   * @param throwable
   */
  public BugTrackerConnectionException(String message, Throwable throwable) {
    super(message, throwable);
  }



}
