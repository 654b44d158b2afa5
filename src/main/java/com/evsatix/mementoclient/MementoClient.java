package com.evsatix.mementoclient;

/**
 * Holds the client's debug switch, which the Logger reads before writing anything.
 */
public class MementoClient {
	private static boolean debugMode = false;

	public static void setDebugMode(boolean mode) {
		debugMode = mode;
	}

	public static boolean isDegugEnabled() {
		return debugMode;
	}
}
