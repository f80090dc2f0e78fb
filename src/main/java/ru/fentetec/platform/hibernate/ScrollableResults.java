/*
 * Steps through result rows: next() moves on, and get() returns the current row's values, whole or
 * by index.
 */
package ru.fentetec.platform.hibernate;

/**
 * Итератор по строкам результата
 */
public interface ScrollableResults {
	boolean next();

	void close();

	Object[] get();

	Object get(int i);

	int getRowNumber();

	boolean isClosed();

	void setFetchSize(int rows);
}
