/*
 * Provides a process-wide logging front end. getInstance lazily creates one LogHelper, whose
 * constructor replaces every log4j root appender with a Log4jAppender. Each log call finds its
 * first caller outside this class from the stack trace and passes the message to a
 * java.util.logging Logger named CrashToolUploader. getJavaLogger builds that Logger on first use,
 * reads Options to choose its level and message format, and attaches two MaxlevelStreamHandler
 * objects that split records between stdout and stderr. Progress reports bypass the logger and
 * print straight to the streams selected in Options.
 */
package com.intel.crashtooluploader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHelper {

    /**
     * Levels callers pass to log: DEBUG maps to java.util.logging FINE, ERROR to SEVERE, and the
     * other two to the level of the same name.
     */
    public static enum LOG_LEVEL {

        ERROR,
        WARNING,
        INFO,
        DEBUG
    }
    private Logger logger;
    private static LogHelper currentInstance;

    protected LogHelper() {
        // Leaves the log4j root logger with this single appender in place of whatever appenders it
        // had before.
        org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
        org.apache.log4j.Logger.getRootLogger().addAppender(new Log4jAppender());
    }

    public static LogHelper getInstance() {
        // The first call builds the instance and so resets log4j, and later calls return the same
        // object.
        if (currentInstance == null) {
            currentInstance = new LogHelper();
        }
        return (currentInstance);
    }

    public Logger getJavaLogger() {
        // The logger is configured only once, so Options set its level only at this point and
        // later changes to the main action or debug flag leave the level unchanged. The formatter,
        // by contrast, reads the debug flag again for each record.
        if (logger == null) {

            logger = Logger.getLogger("CrashToolUploader");

            Formatter ft = new Formatter() {

                @Override
                public String format(LogRecord record) {
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'ss");
                    String level;
                    if (record.getLevel() == Level.FINE) { // Yup, shame on level. DEBUG is FINE for java.util...
                        level = "DEBUG";
                    } else if (record.getLevel() == Level.SEVERE) { // Yup, shame on level. ERROR is SEVERE for java.util...
                        level = "ERROR";
                    } else {
                        level = record.getLevel().toString();
                    }

                    if (Options.getInstance().getDebug()) {

                        return String.format("%s %s %s (%s:%s)" + System.getProperty("line.separator"), sdfDate.format(new Date(record.getMillis())), level, record.getMessage(), record.getSourceClassName(), record.getSourceMethodName());
                    } else {
                        return String.format("%s %s %s" + System.getProperty("line.separator"), sdfDate.format(new Date(record.getMillis())), level, record.getMessage());
                    }
                }
            };

            // Handler for out
            MaxlevelStreamHandler outSh = new MaxlevelStreamHandler(System.out, ft);

            if (Options.getInstance().getDebug()) {
                // Debug lets every record through, and the three query actions keep only SEVERE
                // records; any other case leaves the logger with the level it inherits.
                logger.setLevel(Level.FINEST);
            } else if ((Options.getInstance().getMainAction() == Options.MainAction.GET_EVENT_COUNT)
                    || (Options.getInstance().getMainAction() == Options.MainAction.GET_EVENTS)
                    || (Options.getInstance().getMainAction() == Options.MainAction.GET_DEVICE_INFO
                    )) {
                logger.setLevel(Level.SEVERE);
            }

            // Together the two handlers split records by level: FINEST up to INFO goes to stdout,
            // and WARNING and SEVERE go to stderr. Each record that passes the logger is therefore
            // printed on exactly one stream.
            outSh.setLevel(Level.FINEST);
            outSh.setMaxlevel(Level.INFO);
            logger.addHandler(outSh);


            // Handler for err
            MaxlevelStreamHandler errSh = new MaxlevelStreamHandler(System.err, ft);
            errSh.setLevel(Level.WARNING);
            errSh.setMaxlevel(Level.SEVERE);
            logger.addHandler(errSh);

            // Don't foward to other handlers, we do everything!
            logger.setUseParentHandlers(false);
        }
        return logger;
    }

    /**
     * The stack trace is appended directly after text with no separator, then logged at the given
     * level.
     */
    public void log(LOG_LEVEL level, String text, Exception e) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String exceptionText = result.toString();
        log(level, text + exceptionText);
    }

    public void log(LOG_LEVEL level, String text) {
        // Also check the stack trace to get the caller of the method that is just before
        // the outside world(ie "class.getName!=ThisClass")
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int ix;
        // Example: when log(level, text, e) calls this method, frame 0 is this method, so the
        // first loop stops at once. The second loop skips the LogHelper overload and takes the
        // first frame of another class as the source class and method. If no such frame exists,
        // both stay empty.
        for (ix = 0; ix < stack.length; ix++) {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            if (cname.equals("com.intel.crashtooluploader.LogHelper")) {
                break;
            }
        }
        // Here we are at the last call from this class, remember the name (skip all internal recursive call to other methods of this class
        String sourceClassName = "";
        String sourceMethodNam = "";
        for (; ix < stack.length; ix++) {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            if (!cname.equals("com.intel.crashtooluploader.LogHelper")) {
                sourceClassName = cname;
                sourceMethodNam = frame.getMethodName();
                break;
            }
        }
        // ERROR falls to the default branch and is logged as SEVERE.
        switch (level) {
            case INFO:
                getJavaLogger().logp(Level.INFO, sourceClassName, sourceMethodNam, text);
                break;
            case DEBUG:
                getJavaLogger().logp(Level.FINE, sourceClassName, sourceMethodNam, text);
                break;
            case WARNING:
                getJavaLogger().logp(Level.WARNING, sourceClassName, sourceMethodNam, text);
                break;
            default:
                getJavaLogger().logp(Level.SEVERE, sourceClassName, sourceMethodNam, text);
                break;
        }
    }

    /**
     * The text is printed once on each stream enabled in Options, so it may appear on stderr,
     * stdout, both or neither.
     */
    public void reportProgress(String text, double percentage) {
        if (Options.getInstance().getReportProgressOnStdErr()) {
            System.err.println(text);
        }
        if (Options.getInstance().getReportProgressOnStdOut()) {
            System.out.println(text);
        }
    }

    /**
     * Follows the same output rule as reportProgress.
     */
    public void reportSubProgress(String text, double percentage) {
        if (Options.getInstance().getReportProgressOnStdErr()) {
            System.err.println(text);
        }
        if (Options.getInstance().getReportProgressOnStdOut()) {
            System.out.println(text);
        }
    }

    /**
     * Returns the full printed stack trace of e as one string, the same text that log appends to
     * its message.
     */
    public static String getExeptionString(Exception e) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
    }
}
