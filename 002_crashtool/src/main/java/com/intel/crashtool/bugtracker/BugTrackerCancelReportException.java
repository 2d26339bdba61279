package com.intel.crashtool.bugtracker;

/**
 * 
 * Exception raised when a "bug tracker" operation is canceled by the user
 *
 */
public class BugTrackerCancelReportException extends BugTrackerException {

  /**
   * Extends BugTrackerException, so a catch of that type also takes a user cancel unless this one
   * is caught first.
   */
  private static final long serialVersionUID = 2339185508200565693L;

  /**
   * Constructor for standalone exception
   * 
   * @param message
   */
  public BugTrackerCancelReportException(String message) {
    super(message);
  }

  /**
   * Constructor to wrap an existing error
   * 
   * @param message
   * @param throwable
   */
  public BugTrackerCancelReportException(String message, Throwable throwable) {
    super(message, throwable);
  }



}
