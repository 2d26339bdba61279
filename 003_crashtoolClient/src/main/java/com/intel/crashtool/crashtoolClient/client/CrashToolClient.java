package com.intel.crashtool.crashtoolClient.client;

/**
 * Legacy class. Use CrashToolClientMPTA instead.
 * @deprecated
 */
@Deprecated
public class CrashToolClient extends CrashToolClientMPTA {

	@Deprecated
	public CrashToolClient(String address, int port) {
		super(address, port);
	}

}
