package com.intel.crashtool.bugtracker;

import com.intel.crashtoolserver.bean.Event;

import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

/**
 * This class allows implementation of one connector without having to implement
 * every methods. Use this class to implement a connector that doesn't support
 * all features. Unimplemented method will throw the infamous exception 'Not yet
 * implemented'. You may extend AbstractBugTrackerConnection or directly implement
 * BugTrackerConnection, that's your choice.
 * 
 */
public abstract class AbstractBugTrackerConnection implements BugTrackerConnection {

  /**
   * Appended in brackets to every not-implemented message, so null shows as "(null)" and "" as
   * "()". Subclasses must still implement open, close and getIdValidator.
   */
  private String version;
  
  /**
   * 
   * @param version the version of your connector. Will be printed in the
   * message when throwing the exception.
   * It's not mandatory, just use "", but at least the exception will have a
   * meaning.
   */
  public AbstractBugTrackerConnection(String version) {
    this.version = version;
  }

  @Override
  public List<BugTrackerIssue> getIssues(List<String> idList)
      throws BugTrackerException {
    throwNotImplemented("get issues feature not yet implemented in this version of the connector ");
    // Never reached, since throwNotImplemented always throws; the return only satisfies the
    // compiler, which cannot see that.
    return null;
  }

  @Override
  public BugTrackerIssue getIssue(String id) throws BugTrackerException {
    throwNotImplemented("get issue feature not yet implemented in this version of the connector");
    return null;
  }

  @Override
  public String reportUserIssue(BugTrackerMapping mapping,
      BugTrackerUserInput userInputs, Event event) throws BugTrackerException {
    throwNotImplemented(
        "'Report an issue from user inputs' feature is not yet implemented in this version of the connector");
    return null;
  }

  @Override
  public void commentIssue(String issueId, String comment)
      throws BugTrackerException {
    throwNotImplemented("'Add comment to a bug' feature is not yet implemented in this version of the connector");
  }

  /**
   * NotImplementedException is unchecked, so it passes through callers that declare only
   * BugTrackerException.
   */
  private void throwNotImplemented(String message)
      throws NotImplementedException {
    throw new NotImplementedException(message + " (" + version + ")");
  }

}
