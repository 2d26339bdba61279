package com.intel.crashtool.crashtoolDb.constant;

/**
 * Crashtool generic client/server internal constants, for instance variants and related
 * 
 */
public class CtServerConstants {

	/**
	 * Unknown variant string
	 */
	public static final String UNKNOWN_VARIANT = "unknown";
}
