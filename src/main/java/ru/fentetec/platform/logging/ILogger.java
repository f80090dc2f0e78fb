/*
 * Logging contract with warning and debug messages and a check for whether debug output is on.
 */
package ru.fentetec.platform.logging;

/**
 * Логгер платформы
 */
public interface ILogger {
	void warn(String message);

	void debug(String message);

	boolean isDebugEnabled();
}
