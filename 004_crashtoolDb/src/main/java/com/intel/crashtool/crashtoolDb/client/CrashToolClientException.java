/*
 * Exception the client code raises for configuration, socket and server-reply failures; field e
 * holds the wrapped exception, or the exception itself when built from a message.
 */
package com.intel.crashtool.crashtoolDb.client;

import com.intel.crashtool.crashtoolDb.exception.AbstractCrashtoolException;

/**
 * @see AbstractCrashtoolException
 * 
 */
public class CrashToolClientException extends AbstractCrashtoolException {

	private static final long serialVersionUID = -1490790176647256192L;

	private Exception e;

	public CrashToolClientException(Exception e) {
		super(e);
		this.e = e;
	}

	public CrashToolClientException(String msg) {
		super(msg);
		this.e = this;
	}

	public Exception getE() {
		return e;
	}

	public void setE(Exception e) {
		this.e = e;
	}

	/**
	 * Leaves e null, unlike the other two constructors.
	 */
	public CrashToolClientException(String message, Throwable cause) {
		super(message, cause);
	}

}
