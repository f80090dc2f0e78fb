/*
 * Implements ILogger by forwarding each call to a jboss-logging logger named after the given
 * class. The constructor is private, so instances come only from getLogger.
 */
package ru.fentetec.platform.logging;

/**
 * Логгер платформы поверх jboss-logging
 */
public final class Logger implements ILogger {
	private final org.jboss.logging.Logger log;

	private Logger(Class<?> cls) {
		this.log = org.jboss.logging.Logger.getLogger(cls);
	}

	/**
	 * Builds a new wrapper on every call, with no caching here.
	 */
	public static ILogger getLogger(Class<?> cls) {
		return new Logger(cls);
	}

	@Override
	public void warn(String message) {
		log.warn(message);
	}

	@Override
	public void debug(String message) {
		log.debug(message);
	}

	@Override
	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}
}
