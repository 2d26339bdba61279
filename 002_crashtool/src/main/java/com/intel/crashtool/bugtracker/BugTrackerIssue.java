package com.intel.crashtool.bugtracker;

/**
 * An issue of a bug tracker, as returned by the connectors.
 */
public class BugTrackerIssue {
}
