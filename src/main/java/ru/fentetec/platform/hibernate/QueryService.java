/*
 * Declares session-scoped operations as a service: creating native, cancelable, transformed and
 * named queries, and getting, saving, updating, deleting, refreshing and locking entities. Each
 * call takes the Session it acts on.
 */
package ru.fentetec.platform.hibernate;

import java.io.Serializable;
import java.sql.Blob;

/**
 * Сервис запросов и операций с сущностями
 */
public interface QueryService {
	SQLQuery createSQLQuery(String sql, Session session);

	/**
	 * Takes the transformers as an array, while createExtendedSQLQuery takes them as varargs.
	 */
	String applyTransformers(String sql, Session session, SQLTransformer[] transformer);

	SQLQueryCancelable createSQLQueryCancelable(String sql, Session session);

	ExtendedSQLQuery createExtendedSQLQuery(String sql, Session session, SQLTransformer... transformer);

	Query getNamedQuery(String queryName, Session session);

	Query createQuery(String queryString, Session session);

	/**
	 * Builds a java.sql.Blob from a byte array for the given session.
	 */
	Blob createBlob(byte[] value, Session session);

	<T> T get(Class<T> clasz, Serializable id, Session session);

	<T> T get(Class<T> clasz, Serializable id, LockMode lockMode, Session session);

	<T> T load(Class<T> clasz, Serializable id, Session session);

	void save(Object object, Session session);

	void update(Object object, Session session);

	void delete(Object object, Session session);

	void refresh(Object object, Session session);

	void refresh(Object object, LockMode lockMode, Session session);

	void lock(Object object, LockMode lockMode, Session session);
}
