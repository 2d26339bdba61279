package com.intel.crashtool.bugtracker;

/**
 * 
 * Default validator for issue ID
 *
 */
public class DefaultIssueIdValidator implements IssueIdValidator {

  @Override
  public boolean isValid(String key) {
    // Accepts any id, null and empty included, so every id goes on to the tracker.
    return true;
  }

}
