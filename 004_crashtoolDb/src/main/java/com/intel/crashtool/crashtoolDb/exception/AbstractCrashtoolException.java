package com.intel.crashtool.crashtoolDb.exception;

/**
 * Abstract class to handle crashtool internal exceptions.
 */
public abstract class AbstractCrashtoolException extends Exception {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 1178417835965644387L;

	/**
	 * Default constructor
	 */
	public AbstractCrashtoolException() {
		// Extends Exception, so every subclass is checked and callers can catch all of them with
		// one clause.
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param message the exception message
	 */
	public AbstractCrashtoolException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param exception the exception
	 */
	public AbstractCrashtoolException(Throwable exception) {
		super(exception);
	}

	/**
	 * Constructor.
	 *
	 * @param message the exception message
	 * @param exception the exception
	 */
	public AbstractCrashtoolException(String message, Throwable exception) {
		super(message, exception);
	}

}
