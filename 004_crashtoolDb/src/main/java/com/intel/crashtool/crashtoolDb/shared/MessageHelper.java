package com.intel.crashtool.crashtoolDb.shared;

import com.intel.crashtool.bean.LogfileInfo;
import com.intel.crashtool.crashtoolDb.client.AbstractCrashToolClient;
import com.intel.crashtool.util.CtLogFileUtils;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * MessageHelper handles the messages
 */
public class MessageHelper {

    private static final Logger logger = Logger.getLogger(MessageHelper.class);
    /**
     * Millisecond precision lets parseEvent rebuild the exact date that formatEvent wrote.
     */
    public static final DateFormat TRANSFERT_DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static final DateFormat DIRECTORY_DF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Null until getElapsedDateFormat is first called, so read it through that method.
     */
    public static DateFormat ELAPSED_DF;

    /**
     * Each keyword is the first '|'-separated field of a line, and both ends must spell it the
     * same way.
     */
    public static final String CR = "CR";   // Create/Recreate Event message
    public static final String ACK = "ACK"; // Acknowledge message
    public static final String FAILURE = "FAILURE"; // Failure message
    public static final String DATA = "DATA";   // Event information message
    public static final String FILE = "FILE";   // File information message
    public static final String END = "END"; // End message
    public static final String INVALID = "INVALID"; // Invalid message
    /**
     * No field value may contain this character, or the tokens after it shift.
     */
    public static final String PARSER = "|";    // Separator between file
    // information in event message

    public static String formatEvent(Event event) {
        // Twelve fields: the DATA tag, then ten event fields that parseEvent reads back, then the
        // log file name, which parseEvent ignores.
        return DATA + PARSER + event.getEventId() + PARSER + event.getEvent() + PARSER
                + event.getType() + PARSER + event.getData0() + PARSER
                + event.getData1() + PARSER + event.getData2() + PARSER
                + TRANSFERT_DF.format(event.getDate()) + PARSER
                + event.getBuildId() + PARSER + event.getDeviceId() + PARSER
                + event.getUptime() + PARSER + event.getLogFileName();
    }

    /**
     * Fields must be non-empty, because StringTokenizer skips empty tokens and the later fields
     * would shift.
     */
    public static Event parseEvent(String source) {
        try {
            StringTokenizer st = new StringTokenizer(source, PARSER);
            // Skips the DATA tag.
            st.nextToken();

            return new Event(st.nextToken(), st.nextToken(), st.nextToken(),
                    st.nextToken(), st.nextToken(), st.nextToken(),
                    TRANSFERT_DF.parse(st.nextToken()), st.nextToken(),
                    st.nextToken(), Long.parseLong(st.nextToken()), null);
        } catch (ParseException e) {
            logger.error("ParseException : " + e);
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            logger.error("Exception : " + e);
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
        }

        // A bad date, a missing token or a non-numeric uptime all end here with null, so callers
        // must check for it.
        return null;
    }

    public static String formatFileInfo(FileInfo fileInfo) {
        return FILE + PARSER + fileInfo.getName() + PARSER + fileInfo.getPath()
                + PARSER + fileInfo.getSize();
    }

    public static FileInfo parseFileInfo(String source) {
        StringTokenizer st = new StringTokenizer(source, PARSER);
        // Skips the FILE tag. Unlike parseEvent, a missing token or a bad size throws to the
        // caller.
        st.nextToken();
        return new FileInfo(st.nextToken(), st.nextToken(),
                Long.parseLong(st.nextToken()));
    }

    // Write a String to the OutputStream specified as parameter
    public static void send(PrintWriter os, String msg, Logger logger) {
        os.println(msg);
        // Flushing makes the line reach the peer now, so its readLine does not wait.
        os.flush();
        if (logger != null) {
            logger.info(">>> " + msg);
        }
    }

    // Write an object to the ObjectOutputStream specified as parameter
    public static void sendSerializedObject(ObjectOutputStream oos, Object object, Logger logger) throws IOException, ClassNotFoundException {
        oos.writeObject(object);
        if (logger != null) {
            logger.info(">>> " + object);
        }
    }

    // Read a String from the InputStream given as parameter
    public static String get(BufferedReader is, Logger logger) throws IOException {
        // Null means the peer closed the stream, and it is logged as "<<< null".
        String msg = is.readLine();

        if (logger != null) {
            logger.info("<<< " + msg);
        }

        return msg;
    }

    // Read a object from the ObjectInputStream given as parameter
    public static Object getSerializedObject(ObjectInputStream ois, Logger logger) throws IOException {
        Object object = null;
        try {
            // An unknown class yields null, which looks the same as a null object sent on purpose.
            object = ois.readObject();
        } catch (ClassNotFoundException e) {
            if (logger != null) {
                logger.error(e);
            }
        }
        if (logger != null) {
            logger.info("<<< " + object);
        }
        return object;
    }

    /**
     * Send a file through the socket
     *
     * @param fileInfo : the file information
     * @param socket : the socket to send the file to
     * @param c : the client
     */
    @Deprecated
    public static void sendFile(FileInfo fileInfo, Socket socket,
            AbstractCrashToolClient c) {
        BufferedInputStream bis = null;
        try {
            logger.info("sending file " + fileInfo.getPath());

            // Test if file exists
            bis = new BufferedInputStream(
                    new FileInputStream(fileInfo.getPath()));

            // Read stream data up to 8192 by 8192 bytes
            BufferedOutputStream bos = new BufferedOutputStream(
                    socket.getOutputStream());
            byte[] byteArray = new byte[8192];
            int in;
            while ((in = bis.read(byteArray)) != -1) {
                bos.write(byteArray, 0, in);
            }

            // Close streams
            bis.close();
            bos.flush();
            // Closing a stream taken from a Socket closes the socket too, which is why the client
            // reconnects right after.
            bos.close();

            // Reopen socket Streams
            c.connect();

            logger.info("file " + fileInfo.getPath() + " has been sent");
        } catch (IOException e) {
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            IOUtils.closeQuietly(bis);
        }
    }

    /**
     * Send a file through the socket
     *
     * @param fileInfo : the file information
     * @param socket : the socket to send the file to
     */
    public static void sendFile(FileInfo fileInfo, Socket socket) {
        BufferedInputStream bis = null;
        try {
            logger.info("sending file " + fileInfo.getPath());

            // Test if file exists
            bis = new BufferedInputStream(
                    new FileInputStream(fileInfo.getPath()));

            // Read stream data up to 8192 by 8192 bytes
            BufferedOutputStream bos = new BufferedOutputStream(
                    socket.getOutputStream());
            byte[] byteArray = new byte[8192];
            int in;
            while ((in = bis.read(byteArray)) != -1) {
                bos.write(byteArray, 0, in);
            }

            // Close streams
            bis.close();
            // Only flushed, not closed, so the socket stays open for the server's answer. The
            // receiver reads exactly the announced size, so the FileInfo sent first must match the
            // file.
            bos.flush();

            logger.info("file " + fileInfo.getPath() + " has been sent from client side, check server answer");
        } catch (IOException e) {
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            IOUtils.closeQuietly(bis);
        }
    }

    /**
     * Receive a file through the socket
     *
     * @param fileInfo : the file information
     * @param socket : the socket to receive the file from
     * @return A boolean for the success (true)/failure (false) of the transfer
     */
    public static boolean receiveFile(Socket socket, FileInfo fileInfo) {

        boolean success = false;
        BufferedOutputStream bos = null;
        String destPath = null;
        try {
            // Receive the file data through the socket stream
            LogfileInfo logfileInfo = FileInfo.toLogfileInfo(fileInfo);
            // The configured root replaces the sender's path, so files always land under
            // file.path.
            logfileInfo.setPath(PropertiesHelper.getInstance().getProperty("file.path"));
            destPath = logfileInfo.getAbsolutePath();
            // Directories must exist before the FileOutputStream opens.
            CtLogFileUtils.makeLogfileDirectories(logfileInfo);

            // Read stream data up to 8192 by 8192 bytes
            byte[] receivedData = new byte[8192];

            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(destPath));
            int in = 0;
            long size = fileInfo.getSize();
            long total = 0;
            int i = 0;
            long start = System.currentTimeMillis();
            long elapsed = 0L;
            // Reads until the announced size is reached. A size of 0 skips the loop, writes an
            // empty file and returns true, which also keeps the percentage below from dividing by
            // zero.
            while (total < size) {
                i++;
                in = bis.read(receivedData);
                // Progress is logged every 100 reads. For example, 409600 of 1048576 bytes logs 39
                // %.
                if (i % 100 == 0) {
                    elapsed = System.currentTimeMillis() - start;
                    String elapsedTm = getElapsedDateFormat().format(new Date(elapsed));
                    logger.debug("incoming data " + fileInfo.getName() + " (" + (100 * total / size) + " %) "
                            + total + "/" + size + "B in " + elapsedTm);
                }
                // The peer closed early. This goes to the IOException branch, which keeps the
                // partial file.
                if (in == -1) {
                    // oups, we reach the end of the stream without having filled the stream
                    throw new IOException("Error receiving the stream file " + fileInfo);
                } else {
                    total += in;
                    bos.write(receivedData, 0, in);
                }
            }
            success = true;
            elapsed = System.currentTimeMillis() - start;
            String elapsedTm = getElapsedDateFormat().format(new Date(elapsed));
            logger.info("file " + destPath + " has been received " + FileUtils.byteCountToDisplaySize(size) + " in " + elapsedTm);
        } catch (SocketTimeoutException e) {
            logger.error("client socket reached the timeout without talking : " + e);
            // Only a timeout removes the partially written file.
            if (bos != null && destPath != null) {
                deleteFileOnFailure(destPath, bos);
            }
        } catch (IOException e) {
            logger.error("A problem occured while receiving the file " + fileInfo, e);
            success = false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    logger.error("A problem occured while receiving the file when trying to close the bos for the file " + fileInfo);
                }
            }
        }
        return success;
    }

    /**
     * Receive the MPTA file through the socket.
     *
     * @param fileInfo : the file information
     * @param socket : the socket to receive the file from
     * @return A boolean for the success (true)/failure (false) of the transfer
     */
    @Deprecated
    public static boolean receiveMPTAFile(Socket socket, FileInfo fileInfo) {
        boolean success = false;
        BufferedOutputStream bos = null;
        String fileFullPath = null;
        try {
            // Receive the file data through the socket stream
            LogfileInfo logfileInfo = FileInfo.toLogfileInfo(fileInfo);
            logfileInfo.setPath(PropertiesHelper.getInstance().getProperty("file.path"));
            CtLogFileUtils.makeLogfileDirectories(logfileInfo);
            fileFullPath = logfileInfo.getAbsolutePath();

            // Read stream data up to 8192 by 8192 bytes
            byte[] receivedData = new byte[8192];

            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(fileFullPath));
            int in;
            // Reads until end of stream, so the sender must close its side. No size is checked.
            while ((in = bis.read(receivedData)) != -1) {
                bos.write(receivedData, 0, in);
            }

            // Close streams
            bis.close();
            bos.close();

            success = true;
            logger.info("file " + fileFullPath + " has been received");
        } catch (IOException e) {
            logger.error(e);
            success = false;
            if (bos != null) {
                deleteFileOnFailure(fileFullPath, bos);
            }
        } finally {
            IOUtils.closeQuietly(bos);
        }
        return success;
    }

    // Format used to log elapsed transfer times
    public static DateFormat getElapsedDateFormat() {
        // Built on first use.
        if (ELAPSED_DF == null) {
            ELAPSED_DF = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'");
            // GMT+0 makes a duration, taken as a date from the epoch, print from zero hours. For
            // example, 3723004 ms prints "01 hours, 02 mins, 03 seconds, 004 millis". HH wraps
            // after 24 hours.
            ELAPSED_DF.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }
        return ELAPSED_DF;
    }

    /**
     * Close the output stream and delete the partially received file.
     *
     * @param destPath path of the file to delete
     * @param bos stream writing to the file
     */
    private static void deleteFileOnFailure(String destPath, BufferedOutputStream bos) {
        try {
            // The stream is closed first so the file is no longer held open when it is deleted.
            bos.close();

            File fileToDelete = new File(destPath);
            CtLogFileUtils.deleteLogfileAndParentsDirectory(fileToDelete);
        } catch (IOException ioe) {
            logger.error("A problem occured when trying to close outuptStream for the file "
                    + destPath + " when dealing with SocketTimeoutException");
        }
    }

}
