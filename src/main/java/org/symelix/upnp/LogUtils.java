/*
 * Hands out one shared java.util.logging Logger, created at class load, and its fixed name.
 */
package org.symelix.upnp;

import java.util.logging.Logger;

public class LogUtils {

	private static final String LOG_NAME = "org.symelix.weupnp";
	private static Logger logger = Logger.getLogger(LOG_NAME);
	
	
	public static Logger getLogger() {
		return logger;
	}

	public static String getLogName() {
		return LOG_NAME;
	}
}
