/*
 * Exposes a SessionWrapper through the platform Session interface, mostly by direct delegation;
 * QueryServiceImpl casts sessions back to this class to reach the wrapper. It also builds
 * SQLDialect adapters from the factory's dialect and derives bare table names from entity
 * persister metadata.
 */
package ru.fentetec.platform.hibernate.impl;

import java.io.Serializable;
import java.sql.Connection;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;

import ru.fentetec.platform.hibernate.DMLReturningQuery;
import ru.fentetec.platform.hibernate.SQLDialect;
import ru.fentetec.platform.hibernate.SQLTransformer;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SpecialEntity;

public class SessionImpl implements Session {
	private SessionWrapper sw;

	public SessionImpl(final SessionWrapper sw) {
		this.sw = sw;
	}

	public SessionWrapper getHibernateSessionWrapper() {
		return sw;
	}

	public boolean isOpen() {
		return sw.isOpen();
	}

	public void flush() {
		sw.flush();
	}

	public void clear() {
		sw.clear();
	}

	public void close() {
		sw.close();
	}

	public <T extends SpecialEntity> T loadOrGet(Class<T> clasz, Class<? extends T> entityClass, Serializable id,
	        boolean exactly) {
		return sw.loadOrGet(clasz, entityClass, id, exactly);
	}

	public void refreshById(Serializable id) {
		sw.refreshById(id);
	}

	public void refreshByClass(Class<? extends SpecialEntity> cls) {
		sw.refreshByClass(cls);
	}

	public void addExpiredEntity(SpecialEntity entity) {
		sw.addExpiredEntity(entity);
	}

	public void evictExpiredEntities() {
		sw.evictExpiredEntities();
	}

	public DMLReturningQuery createDMLReturningQuery(final String queryString, final SQLTransformer... transformer) {
		// Pulses the transaction coordinator before building the query, as
		// SessionWrapper.createNativeQuery does, then passes the wrapper itself to
		// QueryServiceImpl as the Hibernate session.
		sw.getTransactionCoordinator().pulse();
		final SessionFactoryImplementor sf = sw.getSessionFactory();
		return QueryServiceImpl.createDMLReturningQuery(queryString, sw,
				new SQLDialectImpl(sf.getJdbcServices().getDialect()), transformer);
	}

	public Connection getConnection() {
		return sw.getJdbcCoordinator().getLogicalConnection().getPhysicalConnection();
	}

	@Override
	public SQLDialect getSQLDialect() {
		// A new adapter is built on each call; it holds nothing but the dialect.
		return new SQLDialectImpl(sw.getSessionFactory().getJdbcServices().getDialect());
	}

	@Override
	public void afterTransactionCompletion(boolean successful) {
		sw.afterTransactionCompletion(successful, false);
	}

	public void evict(Object object, boolean needRefresh) {
		sw.evict(object, needRefresh);
	}

	public void evictClasses(Class<? extends SpecialEntity>... classes) {
		sw.evictClasses(classes);
	}

	@Override
	public void evictQueryCacheRegion(String regionName) {
		sw.getSessionFactory().getCache().evictQueryRegion(regionName);
	}

	@Override
	public String getEntityTableName(String entityName) {
		// Example: a table name of sales."ITEMS" i is cut at the space to sales."ITEMS", then
		// after the last dot to "ITEMS", and returned as ITEMS.
		EntityPersister entityPersister = sw.getEntityPersister(entityName, null);
		if (entityPersister instanceof AbstractEntityPersister) {
			AbstractEntityPersister persister = (AbstractEntityPersister) entityPersister;
			String tableName = persister.getTableName();
			// drop anything after the first space, the schema prefix and quotes
			if (tableName.indexOf(" ") >= 0) {
				tableName = tableName.substring(0, tableName.indexOf(" "));
			}
			return tableName.substring(tableName.lastIndexOf(".") + 1, tableName.length()).replace("\"", "");
		}
		// Persisters that are not AbstractEntityPersister yield null rather than a name.
		return null;
	}

	@Override
	public void abortBatch() {
		sw.getJdbcCoordinator().abortBatch();
	}
}
