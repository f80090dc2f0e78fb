/*
 * Wraps a Hibernate native query in the platform's SQLQueryWrapper and marks it as an
 * ExtendedSQLQuery, adding no behavior of its own.
 */
package ru.fentetec.platform.hibernate.impl;

import org.hibernate.query.NativeQuery;

import ru.fentetec.platform.hibernate.ExtendedSQLQuery;
import ru.fentetec.platform.hibernate.SQLQueryWrapper;

/**
 * Нативный запрос, текст которого прошел через преобразователи
 */
public class ExtendedSQLQueryImpl extends SQLQueryWrapper implements ExtendedSQLQuery {

	public ExtendedSQLQueryImpl(NativeQuery<?> inner) {
		super(inner);
	}
}
