/*
 * Declares the platform session: flush, clear and close; a cache of SpecialEntity objects that can
 * be expired, refreshed and evicted; and access to its connection, dialect and DML-returning
 * queries.
 */
package ru.fentetec.platform.hibernate;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Сессия платформы
 */
public interface Session {
	boolean isOpen();

	void flush();

	void clear();

	void close();

	<T extends SpecialEntity> T loadOrGet(Class<T> clasz, Class<? extends T> entityClass, Serializable id,
			boolean exactly);

	void refreshById(Serializable id);

	void refreshByClass(Class<? extends SpecialEntity> cls);

	void addExpiredEntity(SpecialEntity entity);

	void evictExpiredEntities();

	DMLReturningQuery createDMLReturningQuery(String queryString, SQLTransformer... transformer);

	Connection getConnection();

	SQLDialect getSQLDialect();

	/**
	 * Takes whether the transaction succeeded, so the session can react differently to commit and
	 * rollback.
	 */
	void afterTransactionCompletion(boolean successful);

	void evict(Object object, boolean needRefresh);

	void evictClasses(Class<? extends SpecialEntity>... classes);

	void evictQueryCacheRegion(String regionName);

	String getEntityTableName(String entityName);

	void abortBatch();
}
