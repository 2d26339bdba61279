package com.intel.crashtool.crashtoolDb.client;

import com.intel.crashtool.crashtoolDb.bean.CtResult;
import com.intel.crashtool.crashtoolDb.shared.MessageHelper;
import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * CrashTool server client
 *
 */
public abstract class AbstractCrashToolClient {

	/**
	 * Connection state is filled in by connect(); send() and disconnect() need connect() to have
	 * run first, or they fail on null streams.
	 */
	protected Socket socket = null;
	protected BufferedReader is = null;
	protected PrintWriter os = null;
	protected ObjectOutputStream oos;
	protected String address;
	protected int port;

	/**
	 * init socket connexion parameters from the server properties
	 * 
	 * @throws CrashToolClientException
	 */
	public AbstractCrashToolClient() throws CrashToolClientException {
		try {
			this.address = PropertiesHelper.getInstance().getProperty("server.address");
			// A missing or non-numeric server.port throws NumberFormatException here, which the
			// IOException handler does not catch.
			this.port = Integer.parseInt(PropertiesHelper.getInstance().getProperty("server.port"));
		} catch (IOException e) {
			throw new CrashToolClientException("CrashToolClient initialization crashed");
		}
	}

	public AbstractCrashToolClient(String address, int port) {
		this.address = address;
		this.port = port;
	}

	/**
	 * init socket connexion
	 * 
	 * @throws CrashToolClientException
	 */
	public void connect() throws CrashToolClientException {
		try {
			// Two writers share one socket output stream: os carries text lines such as END, and
			// oos carries serialized objects.
			socket = new Socket(address, port);
			is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			os = new PrintWriter(socket.getOutputStream());
			// Constructing the ObjectOutputStream writes its stream header at once, so the server
			// sees that header before any object.
			oos = new ObjectOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			throw new CrashToolClientException("Socket initialization crashed " + e);
		}
		// A constructor never returns null, so this check only runs after all three streams are
		// built and does not fail in practice.
		if (socket == null || is == null || os == null) {
			throw new CrashToolClientException("Socket initialization crashed");
		}
		this.getLogger().info("connected to server");
	}

	/**
	 * send event object to serve (data and file)
	 * 
	 * @param event
	 * @return always null
	 * @throws CrashToolClientException
	 */
	public CtResult send(Event event) throws CrashToolClientException {
		String serverMsg = null;
		FileInfo fileInfo = null;

		//
		// INFO or STATUS MESSAGE
		//
		try {
			if (null != event) {

				// Protocol order: the event object goes first, then one answer line, then
				// optionally a FileInfo object, the raw file bytes and a second answer line.
				MessageHelper.sendSerializedObject(oos, event, this.getLogger());

				// Wait for server answer
				serverMsg = MessageHelper.get(is, this.getLogger());
				// FAILURE and INVALID count as valid answers too, so a rejected event still moves
				// on to the file upload.
				checkAnswer(serverMsg);
				// create fileInfo if log file in event
				if (event.getLogFile() != null) {
					// The file date folder comes from the event date through DIRECTORY_DF, so
					// event.getDate() must not be null when a log file is attached.
					fileInfo = new FileInfo(event.getLogFileName(), event.getLogFile().getPath(), event
							.getLogFile().length(), MessageHelper.DIRECTORY_DF.format(event.getDate()), event.getEventId(),
							event.getOriginEnum());
				}
			}

			//
			// LOG files sending to the server
			// send only when file exists
			//
			if (null != fileInfo) {
				// A missing file is only logged and skipped, and send() still returns normally.
				boolean fileExists = new File(fileInfo.getPath()).exists();
				if (fileExists) {

					//
					// Send file description
					//
					// Send FileInfo object
					MessageHelper.sendSerializedObject(oos, fileInfo, this.getLogger());

					//
					// Send file content
					//
					sendFile(fileInfo, socket);

					// Wait for server answer (check file upload successful)
					serverMsg = MessageHelper.get(is, this.getLogger());
					checkAnswer(serverMsg);

				} else {
					this.getLogger().warn(fileInfo.getPath() + " doesn't exist");
				}
			}

		} catch (IOException e) {
			throw new CrashToolClientException("Exception: I/O error trying to talk to server: " + e);
		} catch (ClassNotFoundException e) {
			throw new CrashToolClientException("Problem when sending serialized file: " + e);
		}

		// Success and failure both show up as exceptions, never as a returned value.
		return null;
	}

	abstract protected Logger getLogger();

	/**
	 * Subclasses write the raw file bytes straight to the socket between the FileInfo object and
	 * the server answer.
	 */
	abstract protected void sendFile(final FileInfo fileInfo, final Socket socket);

	/**
	 * send the end message to the server and close the socket
	 * 
	 * @throws CrashToolClientException
	 */
	public void disconnect() throws CrashToolClientException {
		try {
			// END goes through the text writer and not the object stream.
			MessageHelper.send(os, "END", this.getLogger());
			try {
				// The two second pause gives the server time to read END before the socket closes;
				// an interrupt is only printed, and the close still happens.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			socket.close();
			this.getLogger().info("disconnected from server");
		} catch (IOException e) {
			throw new CrashToolClientException(e);
		}
	}

	/**
	 * check if server has send or not an ack
	 * 
	 * @param serverMsg
	 * @throws CrashToolClientException
	 */
	protected void checkAck(String serverMsg) throws CrashToolClientException {

		// Only an exact ACK passes, unlike checkAnswer, which also accepts FAILURE and INVALID.
		if (serverMsg == null || !serverMsg.equals("ACK")) {
			throw new CrashToolClientException("Invalid response from server");
		}
	}

	/**
	 * check if server has send or not a proper answer
	 * 
	 * @param serverMsg
	 * @throws CrashToolClientException
	 */
	protected void checkAnswer(String serverMsg) throws CrashToolClientException {

		if (serverMsg == null || !("ACK".equals(serverMsg) || "FAILURE".equals(serverMsg) || "INVALID".equals(serverMsg))) {
			throw new CrashToolClientException("Invalid response from server " + serverMsg);
		}
	}
}
