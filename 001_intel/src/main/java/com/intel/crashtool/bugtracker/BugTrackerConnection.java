package com.intel.crashtool.bugtracker;

import com.intel.crashtool.bean.CrashTypeIssueDTO;
import com.intel.crashtool.configuration.ConfigurationException;
import com.intel.crashtoolserver.bean.Event;

import java.util.List;
import java.util.Map;

/**
 * Contract for one bug tracker backend. open must be called before any issue operation, and close
 * releases what open acquired.
 */
public interface BugTrackerConnection {
    /**
     * Version of this connector contract.
     */
    public final static int TRACKER_CONNECTOR_API_VERSION = 1;

    /**
     * Return a list of bugs described by their id. When an id is not reachable, the issue step object Should have
     * its status not found or else to be closed
     *
     * @param idList list of bug ids
     * @return the list of issues described by the given ids
     * @throws BugTrackerException in case issues retrieval fails
     */
    public List<BugTrackerIssue> getIssues(List<String> idList) throws BugTrackerException;

    /**
     * Return the bug described by their id. When an id is not reachable, the issue step object should have
     * its status not found or else to be closed
     *
     * @param id bug id
     * @return the issue described by the given ids
     * @throws BugTrackerException in case bug retrieval fails
     */
    public BugTrackerIssue getIssue(String id) throws BugTrackerException;

    /**
     * Return the bug origin described by their id. When an id is not reachable, an error should be thrown
     *
     * @param id bug id
     * @return a map containing the bug id and the bug link
     * @throws BugTrackerException in case bug retrieval fails
     */
    public Map<String, String> getOriginIssue(String id) throws BugTrackerException;

    /**
     * Report an issue from the given event, using the given user inputs (ticket title, description, assignee...)
     * Return the issue ref in the bug tracker
     *
     * @param mapper current mapper used to build this report
     * @param userInputs user inputs for issue to be reported
     * @param event crashtool event for which an issue will be reported
     *
     * @throws BugTrackerException in case of error when reporting the issue
     * @throws ConfigurationException if call parameters are invalid
     */
    public String reportUserIssue(BugTrackerMapping mapper, BugTrackerUserInput userInputs, Event event) throws BugTrackerException,
            ConfigurationException;

    /**
     * Report an issue  to group different events (automatic), using the title, description, components and fields
     * from the given crash type DTO.
     * Return the issue ref in the bug tracker
     *
     * @param mapping current mapper used to build this report
     * @param crashtype crashtype for which an issue will be reported
     *
     * @throws BugTrackerException in case of error when reporting the issue
     * @throws ConfigurationException if call parameters are invalid
     */
    public String reportCrashTypeIssue(BugTrackerMapping mapping, CrashTypeIssueDTO crashtype) throws BugTrackerException,
            ConfigurationException;

    /**
     * Add a comment to an existing bug.
     *
     * @param issueId bug id
     * @param comment comment to be added to the bug
     *
     * @throws BugTrackerException in case of error when adding the comment
     */
    public void commentIssue(String issueId, String comment) throws BugTrackerException;

    /**
     * Open resources (connections...) to the bug tracker (HTTP connection, SSH...)
     *
     * @param connectionParam connection parameters by which authentication will be performed
     */
    public void open(BugTrackerInstance connectionParam) throws BugTrackerConnectionException;

    /**
     * Close resources
     */
    public void close();

    /**
     * Return an id validator for the current bug tracker
     */
    public IssueIdValidator getIdValidator();
}
