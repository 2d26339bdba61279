package com.intel.crashtool.crashtoolDb.bean;

import com.intel.crashtool.crashtoolDb.shared.MessageHelper;

/**
 * What the server answered for an event and for its log file.
 */
public class CtResult {

	/** The part of the upload an answer is for */
	public enum Mode {
		Event, LogFile
	}

	public enum Result {
		/** The server acknowledged it (ACK) */
		RECEIVED,
		/** The server answered FAILURE */
		FAILURE,
		/** The server answered INVALID */
		INVALID,
		/** Not sent because the event was refused */
		CANCELLED,
		/** There was nothing to send */
		NOTHING_TO_SEND,
		/** The log file was missing on the client */
		FILE_NOT_FOUND
	}

	private Result eventUploaded;
	private Result fileLogUploaded;

	/**
	 * Record a server answer (ACK, FAILURE or INVALID). A refused event cancels its log file.
	 */
	public void fillUploadResult(String serverMsg, Mode mode) {
		Result result;
		// Any other answer, null included, counts as FAILURE.
		if (MessageHelper.ACK.equals(serverMsg)) {
			result = Result.RECEIVED;
		} else if (MessageHelper.INVALID.equals(serverMsg)) {
			result = Result.INVALID;
		} else {
			result = Result.FAILURE;
		}
		if (mode == Mode.Event) {
			eventUploaded = result;
			// An event that is not RECEIVED marks its log file CANCELLED. A later LogFile answer
			// would overwrite that mark.
			if (result != Result.RECEIVED) {
				fileLogUploaded = Result.CANCELLED;
			}
		} else {
			fileLogUploaded = result;
		}
	}

	public Result getEventUploaded() {
		return eventUploaded;
	}
	public Result getFileLogUploaded() {
		return fileLogUploaded;
	}
	/**
	 * Used for outcomes with no server answer, such as NOTHING_TO_SEND and FILE_NOT_FOUND.
	 */
	public void setFileLogUploaded(Result fileLogUploaded) {
		this.fileLogUploaded = fileLogUploaded;
	}

	@Override
	public String toString() {
		return "CtResult [eventUploaded=" + eventUploaded + ", fileLogUploaded=" + fileLogUploaded + "]";
	}
}
