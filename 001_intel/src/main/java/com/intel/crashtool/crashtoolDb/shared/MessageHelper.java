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
 * A helper for encoding & decoding messages between parser and server.
 */
public class MessageHelper {

	private static final Logger logger = Logger.getLogger(MessageHelper.class);

	/** Transfert Date Format */
	public static final DateFormat TRANSFERT_DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/** Directory Date Format */
	public static final DateFormat DIRECTORY_DF = new SimpleDateFormat("yyyy-MM-dd");

	/** Elapsed time on console */
	public static DateFormat ELAPSED_DF = null;

	public static final String CR = "CR";

	/** Message header */
	public static final String ACK = "ACK";

	/** Generic failure response */
	public static final String FAILURE = "FAILURE";

	/** Message header */
	public static final String DATA = "DATA";

	/** Message header */
	public static final String FILE = "FILE";

	/** Message header */
	public static final String END = "END";

	/** Message header */
	public static final String INVALID = "INVALID";

	/** general purpose string parser "|" */
	public static final String PARSER = "|";

	/**
	 * Format an event to send as message.
	 * 
	 * @param event
	 *            the event
	 * @return the message
	 */
	public static String formatEvent(Event event) {
		// The field order here must match the token order read back in parseEvent. StringTokenizer
		// skips empty tokens, so a field that is empty or contains "|" shifts every later field.
		// Null fields are written as "null".
		return MessageHelper.DATA + PARSER + event.getEventId() + PARSER + event.getEvent() + PARSER + event.getType()
				+ PARSER + event.getData0() + PARSER + event.getData1() + PARSER + event.getData2() + PARSER
				+ TRANSFERT_DF.format(event.getDate()) + PARSER + event.getBuildId() + PARSER + event.getDeviceId()
				+ PARSER + event.getUptime() + PARSER + event.getLogFileName();
	}

	/**
	 * Parse the event formatted as a string message.
	 * 
	 * @param source
	 *            the event in a string format
	 * @return the event or null
	 */
	public static Event parseEvent(String source) {
		try {
			StringTokenizer st = new StringTokenizer(source, PARSER);
			// Skips the DATA header.
			st.nextToken();

			// Only the ten fields after the header are consumed. The trailing log file name
			// written by formatEvent is ignored, and null is passed instead.
			return new Event(st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken(),
					st.nextToken(), TRANSFERT_DF.parse(st.nextToken()), st.nextToken(), st.nextToken(), Long
							.parseLong(st.nextToken()), null);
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

		return null;
	}

	/**
	 * Format a {@link FileInfo} in a string message.
	 * 
	 * @param fileInfo
	 *            the {@link FileInfo} to transmit
	 * @return the message
	 */
	public static String formatFileInfo(FileInfo fileInfo) {
		return MessageHelper.FILE + PARSER + fileInfo.getName() + PARSER + fileInfo.getPath() + PARSER
				+ fileInfo.getSize();
	}

	/**
	 * Parse a {@link FileInfo} formatted as a string message.
	 * 
	 * @param source
	 *            the fileInfo in a string format
	 * @return the {@link FileInfo}
	 */
	public static FileInfo parseFileInfo(String source) {
		// There is no catch here, so a missing token or a non-numeric size reaches the caller. For
		// example, "FILE|name|path|1024" gives name, path and 1024.
		StringTokenizer st = new StringTokenizer(source, PARSER);
		st.nextToken();
		return new FileInfo(st.nextToken(), st.nextToken(), Long.parseLong(st.nextToken()));
	}

	/**
	 * Generic send method.
	 * 
	 * @param writer
	 *            the server writer
	 * @param msg
	 *            the msg to send
	 * @param logger
	 *            the logger to use
	 */
	public static void send(PrintWriter writer, String msg, Logger logger) {
		writer.println(msg);
		// Flushed at once so the peer receives the line even when the writer does not autoflush.
		writer.flush();
		if (logger != null) {
			logger.info(">>> " + msg);
		}
	}

	/**
	 * Generic serialized send method.
	 * 
	 * @param oos
	 *            the server object writer
	 * @param object
	 *            the object to send
	 * @param logger
	 *            the logger to use
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static void sendSerializedObject(ObjectOutputStream oos, Object object, Logger logger) throws IOException,
			ClassNotFoundException {
		oos.writeObject(object);
		if (logger != null) {
			logger.info(">>> " + object);
		}
	}

	/**
	 * Generic get method .
	 * 
	 * @param reader
	 *            the server reader
	 * @param logger
	 *            the logger
	 * @return the message from server
	 * @throws IOException
	 */
	public static String get(BufferedReader reader, Logger logger) throws IOException {
		// readLine returns null at end of stream, and that null is passed back unchanged.
		String msg = reader.readLine();
		if (logger != null) {
			logger.info("<<< " + msg);
		}
		return msg;
	}

	/**
	 * Generic get method for serialized objects.
	 * 
	 * @param ois
	 *            the server object inputstream reader
	 * @param logger
	 *            the logger
	 * @return the object from server
	 * @throws IOException
	 */
	public static Object getSerializedObject(ObjectInputStream ois, Logger logger) throws IOException {
		Object object = null;
		try {
			// An unknown class is logged and gives null. IOException still propagates to the
			// caller.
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
	 * Send a file to the socket, then reconnect the client.
	 * 
	 * @param fileInfo
	 *            the file to send
	 * @param socket
	 *            the socket to write to
	 * @param client
	 *            the client to reconnect
	 */
	@Deprecated
	public static void sendFile(FileInfo fileInfo, Socket socket, AbstractCrashToolClient client) {
		BufferedInputStream bis = null;
		try {
			logger.info("sending file " + fileInfo.getPath());
			bis = new BufferedInputStream(new FileInputStream(fileInfo.getPath()));
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			byte[] byteArray = new byte[8192];

			int in;
			while ((in = bis.read(byteArray)) != -1) {
				bos.write(byteArray, 0, in);
			}
			bis.close();
			bos.flush();
			// Closing this wrapper closes the socket output stream, which closes the socket
			// itself. That is why the client must reconnect.
			bos.close();
			// the socket stream is closed, so open a new connection
			client.connect();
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
	 * Send a file to the socket.
	 * 
	 * @param fileInfo
	 *            the file to send
	 * @param socket
	 *            the socket to write to
	 */
	public static void sendFile(FileInfo fileInfo, Socket socket) {
		BufferedInputStream bis = null;
		try {
			logger.info("sending file " + fileInfo.getPath());
			bis = new BufferedInputStream(new FileInputStream(fileInfo.getPath()));
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			byte[] byteArray = new byte[8192];

			int in;
			while ((in = bis.read(byteArray)) != -1) {
				bos.write(byteArray, 0, in);
			}
			bis.close();
			// Only a flush, with no close, so the same connection stays open for the server's
			// answer.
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
	 * To receive evenly a file from a socket inputStream. Create parents directories if necessary.
	 * 
	 * @param socket
	 *            The client socket
	 * @param destPath
	 *            The file destination
	 * @param name
	 *            The file name
	 * @param size
	 *            The size of the file to receive
	 * @return true if success
	 */
	public static boolean receiveFile(Socket socket, String destPath, String name, long size) {
		boolean success = false;
		BufferedOutputStream bos = null;
		try {
			File dest = new File(destPath);
			FileUtils.forceMkdir(dest.getParentFile());

			byte[] receivedData = new byte[8192];
			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(destPath));

			int in = 0;
			long total = 0;
			int i = 0;
			long start = System.currentTimeMillis();
			long elapsed = 0;
			// Reads until at least size bytes have arrived. A size of 0 skips the loop and leaves
			// an empty file.
			while (total < size) {
				i++;
				in = bis.read(receivedData);

				// Progress is logged every 100 reads. For example, 512 of 2048 bytes logs 25 %.
				// The loop only runs with size > 0, so this never divides by zero.
				if (i % 100 == 0) {
					elapsed = System.currentTimeMillis() - start;
					String elapsedTm = getElapsedDateFormat().format(new Date(elapsed));
					logger.debug("incoming data " + name + " (" + (100 * total / size) + " %) " + total + "/"
							+ size + "B in " + elapsedTm);
				}
				// End of stream before size bytes means the peer closed early.
				if (in == -1) {
					throw new IOException("Error receiving the stream file " + name);
				}
				total += in;
				bos.write(receivedData, 0, in);
			}

			success = true;
			elapsed = System.currentTimeMillis() - start;
			String elapsedTm = getElapsedDateFormat().format(new Date(elapsed));
			logger.info("file " + destPath + " has been received " + FileUtils.byteCountToDisplaySize(size) + " in "
					+ elapsedTm);
		} catch (SocketTimeoutException e) {
			logger.error("client socket reached the timeout without talking : " + e);
			// On a timeout, the partial file and its parent directories are removed.
			if (bos != null && destPath != null) {
				deleteFileOnFailure(destPath, bos);
			}
		} catch (IOException e) {
			logger.error("A problem occured while receiving the file " + name, e);
			success = false;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					logger.error("A problem occured while receiving the file when trying to close the bos for the file "
							+ name);
				}
			}
		}

		return success;
	}

	/**
	 * To receive an MPTA report file from a socket inputStream, until the end of the stream.
	 * 
	 * @param socket
	 *            The client socket
	 * @param fileInfo
	 *            the {@link FileInfo} of the file to save
	 * @return true if success
	 */
	@Deprecated
	public static boolean receiveMPTAFile(Socket socket, FileInfo fileInfo) {
		boolean success = false;
		BufferedOutputStream bos = null;
		String fileFullPath = null;
		try {
			LogfileInfo logfileInfo = new LogfileInfo(fileInfo);
			// The destination directory comes from the file.path property, not from the path
			// carried in fileInfo.
			logfileInfo.setPath(PropertiesHelper.getInstance().getProperty("file.path"));
			CtLogFileUtils.makeLogfileDirectories(logfileInfo);
			fileFullPath = logfileInfo.getAbsolutePath();

			byte[] receivedData = new byte[8192];
			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(fileFullPath));

			int in;
			// There is no size check. The file ends when the peer closes the stream.
			while ((in = bis.read(receivedData)) != -1) {
				bos.write(receivedData, 0, in);
			}
			// Closing the socket input stream also closes the socket.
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

	/**
	 * @return a date formatter for console.
	 */
	public static DateFormat getElapsedDateFormat() {
		if (ELAPSED_DF == null) {
			ELAPSED_DF = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds,' SSS 'millis'");
			// GMT+0 makes a millisecond count format as a plain duration. For example, 3723004 ms
			// gives "01 hours, 02 mins, 03 seconds, 004 millis". HH wraps after 24 hours.
			ELAPSED_DF.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
		return ELAPSED_DF;
	}

	/**
	 * Try to delete a destFile and close properly the outputStream
	 * 
	 * @param destPath
	 *            the destination file name
	 * @param bos
	 *            the outputStream used to write the file
	 */
	private static void deleteFileOnFailure(String destPath, BufferedOutputStream bos) {

		try {
			// The stream is closed before deletion so no open handle remains on the file. If the
			// close throws, nothing is deleted.
			bos.close();

			File fileToDelete = new File(destPath);
			CtLogFileUtils.deleteLogfileAndParentsDirectory(fileToDelete);

		} catch (IOException ioe) {
			logger
					.error("A problem occured when trying to close outuptStream for the file " + destPath
							+ " when dealing with SocketTimeoutException");
		}

	}

}
