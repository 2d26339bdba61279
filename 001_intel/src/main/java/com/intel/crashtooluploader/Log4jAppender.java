/*
 * Lets log4j output from libraries reach the LogHelper singleton: append picks a LogHelper level
 * by threshold checks from the highest down, then forwards the rendered text, with the attached
 * exception when there is one.
 */
package com.intel.crashtooluploader;

import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Forwards the log4j events of the libraries to LogHelper: ERROR and FATAL as ERROR, WARN as
 * WARNING, INFO as INFO, and the lower levels as DEBUG.
 */
public class Log4jAppender extends AppenderSkeleton {

    @Override
    protected void append(LoggingEvent event) {
        LOG_LEVEL level;
        // The checks run from ERROR down because isGreaterOrEqual also matches every higher level;
        // a WARN event fails this test and stops at the next one.
        if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
            level = LOG_LEVEL.ERROR;
        } else if (event.getLevel().isGreaterOrEqual(Level.WARN)) {
            level = LOG_LEVEL.WARNING;
        } else if (event.getLevel().isGreaterOrEqual(Level.INFO)) {
            level = LOG_LEVEL.INFO;
        } else {
            level = LOG_LEVEL.DEBUG;
        }
        String text = event.getRenderedMessage();
        ThrowableInformation throwableInfo = event.getThrowableInformation();
        // A Throwable that is not an Exception, such as an Error, is not passed on; only the
        // message text is logged.
        if (throwableInfo != null && throwableInfo.getThrowable() instanceof Exception) {
            LogHelper.getInstance().log(level, text, (Exception) throwableInfo.getThrowable());
        } else {
            LogHelper.getInstance().log(level, text);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed because the message is taken from the event already rendered.
        return false;
    }
}
