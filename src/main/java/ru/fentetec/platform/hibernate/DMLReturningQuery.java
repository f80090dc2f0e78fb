/*
 * Declares a native SQL query whose DML statement returns values: callers register each returned
 * column's position and kind, then read the values as rows through getReturnResults.
 */
package ru.fentetec.platform.hibernate;

/**
 * Запрос DML, возвращающий значения
 */
public interface DMLReturningQuery extends ExtendedSQLQuery {
	DMLReturningQuery registerReturnString(int position);

	DMLReturningQuery registerReturnBigDecimal(int position);

	DMLReturningQuery registerReturnTimestamp(int position);

	DMLReturningQuery registerReturnClob(int position);

	DMLReturningQuery registerReturnBlob(int position);

	DMLReturningQuery registerReturnRaw(int position);

	ScrollableResults getReturnResults();
}
