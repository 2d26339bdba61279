package com.intel.crashtool.crashtoolDb.exception;

/**
 * CrashtoolFileException is the exception thrown when a files related problem occurs 
 */
public class CrashtoolFileException extends AbstractCrashtoolException {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = -4177448703144520760L;

	/**
	 * Default constructor
	 */
	public CrashtoolFileException() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param message the exception message
	 */
	public CrashtoolFileException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param exception the exception problem with file
	 */
	public CrashtoolFileException(Throwable exception) {
		// With only a cause, the message becomes the cause's toString(), or null when the cause is
		// null.
		super(exception);
	}

	/**
	 * Constructor.
	 *
	 * @param message the exception message
	 * @param exception the exception problem with file
	 */
	public CrashtoolFileException(String message, Throwable exception) {
		super(message, exception);
	}

}
