/*
 * Test connector that the manager instantiates from the configured class name; open only records
 * the instance it is given so tests can inspect what was built, and close does nothing.
 */
package com.intel.crashtool.bugtracker;

public class SampleConnection extends AbstractBugTrackerConnection {

    BugTrackerInstance instance;

    public SampleConnection() {
        super("1");
    }

    @Override
    public void open(BugTrackerInstance instance) {
        this.instance = instance;
    }

    @Override
    public void close() {
    }

    @Override
    public IssueIdValidator getIdValidator() {
        return new DefaultIssueIdValidator();
    }
}
