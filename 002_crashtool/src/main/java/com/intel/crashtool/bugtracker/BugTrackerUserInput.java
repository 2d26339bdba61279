package com.intel.crashtool.bugtracker;

/**
 * The values a user fills in to report an issue, handed to the connector.
 */
public class BugTrackerUserInput {
}
