/*
 * Supplies a base for bug tracker connectors in which each optional BugTrackerConnection operation
 * fails by default with an unchecked NotImplementedException whose message ends with the connector
 * version given at construction. A concrete connector extends it and overrides only the operations
 * it supports. It must still provide open, close and getIdValidator, which are not defined here.
 */
package com.intel.crashtool.bugtracker;

import com.intel.crashtool.bean.CrashTypeIssueDTO;
import com.intel.crashtool.configuration.ConfigurationException;
import com.intel.crashtoolserver.bean.Event;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

public abstract class AbstractBugTrackerConnection implements BugTrackerConnection {
    /**
     * Only used to label the not-implemented messages, so a caller can tell which connector
     * version rejected the call.
     */
    private String version;

    public AbstractBugTrackerConnection(String version) {
        this.version = version;
    }

    @Override
    public List<BugTrackerIssue> getIssues(List<String> idList) throws BugTrackerException {
        throwNotImplemented("get issues feature not yet implemented in this version of the connector ");
        // The helper always throws, but Java's flow analysis cannot see that through a method
        // call, so a return statement is still required here and in the other defaults.
        return null;
    }

    @Override
    public BugTrackerIssue getIssue(String id) throws BugTrackerException {
        throwNotImplemented("get issue feature not yet implemented in this version of the connector");
        return null;
    }

    @Override
    public Map<String, String> getOriginIssue(String id) throws BugTrackerException {
        throwNotImplemented("get origin issue feature not yet implemented in this version of the connector");
        return null;
    }

    @Override
    public String reportUserIssue(BugTrackerMapping mapping, BugTrackerUserInput userInputs, Event event) throws BugTrackerException,
            ConfigurationException {
        throwNotImplemented("'Report an issue from user inputs' feature is not yet implemented in this version of the connector");
        return null;
    }

    @Override
    public String reportCrashTypeIssue(BugTrackerMapping mapping, CrashTypeIssueDTO crashtype) throws BugTrackerException,
            ConfigurationException {
        throwNotImplemented("'Report an issue from CrashType' feature is not yet implemented in this version of the connector");
        return null;
    }

    @Override
    public void commentIssue(String issueId, String comment) throws BugTrackerException {
        throwNotImplemented("'Add comment to a bug' feature is not yet implemented in this version of the connector");
    }

    /**
     * NotImplementedException is unchecked, so it is not caught by callers that handle only the
     * declared BugTrackerException.
     */
    private void throwNotImplemented(String message) throws NotImplementedException {
        throw new NotImplementedException(message + " (" + version + ")");
    }
}
