package com.intel.crashtool.bean;

/**
 * A crashtype to report as an issue, handed to the bug tracker connector.
 */
public class CrashTypeIssueDTO {
}
