/*
 * Declares the platform's query API: parameter setters by position or name, each returning the
 * query for chaining, and execution as an update, a list, a scroll or a single result.
 */
package ru.fentetec.platform.hibernate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Запрос к БД. Позиции параметров начинаются с 0.
 */
public interface Query {
	/**
	 * The data-changing way to run the query, beside list, scroll and uniqueResult, which read
	 * rows.
	 */
	int executeUpdate();

	String getQueryString();

	List<?> list();

	ScrollableResults scroll();

	/**
	 * Both scrolling variants return a ScrollableResults, which has its own close and isClosed.
	 */
	ScrollableResults scrollForwardOnly();

	Query setBigDecimal(int position, BigDecimal number);

	Query setBigDecimal(String name, BigDecimal number);

	Query setBinary(int position, byte[] val);

	Query setBinary(String name, byte[] val);

	Query setCacheRegion(String cacheRegion);

	Query setCacheable(boolean cacheable);

	/**
	 * setDate, setTime and setTimestamp all take java.util.Date; the method chosen names the kind
	 * the value is bound as.
	 */
	Query setDate(int position, Date date);

	Query setDate(String name, Date date);

	Query setFetchSize(int fetchSize);

	Query setManualFlushMode();

	Query setLong(int position, long val);

	Query setLong(String name, long val);

	Query setMaxResults(int maxResults);

	/**
	 * Each binding style has three setParameter forms: untyped, typed by a Java class, or typed by
	 * a StandardBasicTypes constant.
	 */
	Query setParameter(int position, Object val);

	Query setParameter(String name, Object val);

	Query setParameter(int position, Object val, Class<?> type);

	Query setParameter(String name, Object val, Class<?> type);

	/**
	 * StandardBasicTypes has nine constants: BOOLEAN, BIG_DECIMAL, STRING, TIMESTAMP, BINARY,
	 * LONG, TIME, DATE and TEXT.
	 */
	Query setParameter(int position, Object val, StandardBasicTypes type);

	Query setParameter(String name, Object val, StandardBasicTypes type);

	/**
	 * Collections can be bound only by name; there is no positional form.
	 */
	Query setParameterList(String name, Collection<?> vals);

	Query setReadOnly(boolean readOnly);

	Query setString(int position, String val);

	Query setString(String name, String val);

	/**
	 * setText sits beside setString in the same way that TEXT sits beside STRING in
	 * StandardBasicTypes.
	 */
	Query setText(int position, String val);

	Query setText(String name, String val);

	Query setTime(int position, Date date);

	Query setTime(String name, Date date);

	Query setTimestamp(int position, Date date);

	Query setTimestamp(String name, Date date);

	Object uniqueResult();
}
