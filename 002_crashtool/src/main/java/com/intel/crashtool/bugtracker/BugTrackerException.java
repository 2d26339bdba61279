/*
 * Checked exception for failed bug tracker operations, carrying a message and, optionally, the
 * cause.
 */
package com.intel.crashtool.bugtracker;

/**
 * Base exception of the bug tracker operations.
 */
public class BugTrackerException extends Exception {

  /**
   * A fixed serialVersionUID keeps the serialized form stable when the class changes.
   */
  private static final long serialVersionUID = 4785136020744419256L;

  public BugTrackerException(String message) {
    super(message);
  }

  public BugTrackerException(String message, Throwable cause) {
    super(message, cause);
  }
}
