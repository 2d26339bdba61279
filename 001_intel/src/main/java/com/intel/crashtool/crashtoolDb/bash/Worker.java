/*
 * Runs a child process on its own thread and drains its stdout and stderr on two more threads, so
 * the child does not block on a full pipe. Each stream goes into a file when a non-blank path was
 * given for it. Otherwise it is read line by line and either logged or discarded, depending on the
 * worker.output.log.enabled property. Callers start the worker, join it, and then read getExit,
 * which stays null until both drains and waitFor have completed.
 */
package com.intel.crashtool.crashtoolDb.bash;

import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Worker extends Thread {
    private static final Logger logger = Logger.getLogger(Worker.class);

    private final Process process;
    /**
     * Boxed so that null can stand for "not finished yet" or "the wait was interrupted".
     */
    private Integer exit;
    private final boolean displayProcessOutput;
    private String stdoutFilePath = null;
    private String stderrFilePath = null;

    public Worker(Process process) {
    	// Passing no file paths sends both streams to the log-or-discard branch.
    	this(process, null, null);
    }
    
    public Worker(Process process, String stdoutFilePath, String stderrFilePath) {
        this.process = process;
        this.stdoutFilePath = stdoutFilePath;
        this.stderrFilePath = stderrFilePath;

        // new Boolean(String) is true only for "true" in any letter case, so an absent (null)
        // property yields false. The catch covers a failure in the properties lookup itself, which
        // also leaves the flag false.
        boolean displayPO = false;
        try {
            displayPO = new Boolean(PropertiesHelper.getInstance().getProperty("worker.output.log.enabled"));
        } catch(Exception e) {
            logger.warn("Worker output log enabled property undefined.");
        }

        displayProcessOutput = displayPO;
    }

    public void run() {
        try {
            Thread out = consumeOutput(process.getInputStream(), false);
            Thread err = consumeOutput(process.getErrorStream(), true);
            // The exit code is set once the drain threads have written all the output.
            out.join();
            err.join();
            // Reached only after both streams hit end of file. An interrupt anywhere in this block
            // skips the assignment, so exit stays null.
            exit = process.waitFor();
        } catch (InterruptedException ignore) {
            logger.info("Process interrupted");
        }
    }

    public Integer getExit() {
        return this.exit;
    }

    /**
     * Starts and returns a thread that reads the stream to its end. The caller must join it to
     * know that the output has been fully consumed.
     */
    private Thread consumeOutput(final InputStream inputStream, final boolean isErrorStream) {
        Thread thread = new Thread() {
            public void run() {
            	// A blank path counts as no path, so the stream falls through to the
            	// log-or-discard branch below.
            	if (isErrorStream && !StringUtils.isBlank(stderrFilePath)) {
            		File file = new File(stderrFilePath);
		            try {
						FileUtils.copyInputStreamToFile(inputStream, file);
					} catch (IOException e) {
						logger.error("Couldn't save Worker stderr into " + stderrFilePath, e);
					}
            	} else if (!isErrorStream && StringUtils.isNotBlank(stdoutFilePath)) {
            		File file = new File(stdoutFilePath);
		            try {
						FileUtils.copyInputStreamToFile(inputStream, file);
					} catch (IOException e) {
						logger.error("Couldn't save Worker stdout into " + stdoutFilePath, e);
					}
            	} else {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	                String line;
	                try {
	                    if (displayProcessOutput) {
	                        while ((line = reader.readLine())!= null)
	                            logger.info("[Process " + (isErrorStream ? "err " : "") + "output] " + line);
	                    } else {
	                        // Output is still read to the end when it is not logged, because an
	                        // unread pipe can stall the child process.
	                        while ((line = reader.readLine())!= null) {}
	                    }
	                } catch (IOException e) {
	                    logger.error("Can't read process output");
	                } finally {
	                    if (reader != null)
	                        try {
	                            reader.close();
	                        } catch (IOException ex) {
	                            logger.error("Can't close process input stream");
	                        }
	                }
            	}
            }
        };
        thread.start();
        return thread;
    }
}
