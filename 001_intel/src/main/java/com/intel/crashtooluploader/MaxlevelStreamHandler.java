package com.intel.crashtooluploader;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Handler streaming logs into a particular destination.
 * extension of the java.util.logging 'StreamHandler'.
 */
public class MaxlevelStreamHandler extends StreamHandler {
    // Log records with values superior to "maxlevel" will be skipped

    private Level maxlevel = Level.SEVERE;

    /**
     * Records above maxlevel are dropped. Each record that is published is flushed at once, so the
     * output is not held back in a buffer.
     */
    @Override
    public synchronized void publish(LogRecord record) {
        if (record.getLevel().intValue() <= maxlevel.intValue()) {
            super.publish(record);
            super.flush();
        }
    }

    public Level getMaxlevel() {
        return maxlevel;
    }

    public void setMaxlevel(Level maxlevel) {
        this.maxlevel = maxlevel;
    }

    public MaxlevelStreamHandler(PrintStream out, Formatter formatter) {
        super(out, formatter);
    }

    /**
     * With no stream set, StreamHandler has nowhere to write, so this handler has no visible
     * output until a stream is set.
     */
    public MaxlevelStreamHandler() {
        super();
    }
}
