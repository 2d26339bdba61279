package com.intel.crashtool.bugtracker;

/**
 * 
 * Here some methods to check issue IDs
 *
 */
public interface IssueIdValidator {
  
  /**
   * Check if the ID match the right format. The aim of this method is to
   * avoid unnecessary request to the bug tracker that might slow down UI
   * 
   * Note that if you don't have any idea how to implement it correctly, you
   * can use DefaultIssueIdValidator, but this will loose all the interest
   * of this method
   * 
   * @param id
   * @return true if the ID match the bug tracker format
   */
  public boolean isValid(String id);
  
}
