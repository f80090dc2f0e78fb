/*
 * Wraps a Hibernate session and keeps its own map of SpecialEntity instances keyed by EntityKey,
 * alongside the delegate's persistence context. loadOrGet serves entities from this map and fills
 * it from load or get, and save adds to it. Evicting removes an entity from the map and, if it is
 * initialized, marks it as needing refresh and evicts it from the delegate. Entities queued by
 * addExpiredEntity are evicted after every flush, even a failed one. clear empties the map
 * together with the delegate.
 */
package ru.fentetec.platform.hibernate.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.event.spi.EventSource;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.query.sql.spi.NativeQueryImplementor;

import ru.fentetec.platform.core.dao.SessionManager;
import ru.fentetec.platform.hibernate.SpecialEntity;

public class SessionWrapper extends SessionDelegatorBaseImpl implements EventSource {

	private static final long serialVersionUID = 1L;

	private SessionFactoryImpl factory = null;
	/**
	 * Zero, the default without factory configuration, makes resetIfLimitExceeded reset whenever
	 * the map holds anything, and makes close skip clear.
	 */
	private int cacheSizeLimit = 0;
	/**
	 * When true, loadOrGet without exactly uses load, which may return an uninitialized proxy,
	 * instead of get.
	 */
	private boolean entityLoadMode = false;

	/**
	 * Entities waiting for eviction; evictExpiredEntities drains the list, and flush calls it in a
	 * finally block.
	 */
	private List<SpecialEntity> expiredEntities = new ArrayList<SpecialEntity>();

	private SpecialEntityCache cache = new SpecialEntityCache();

	private class SpecialEntityCache {
		private class ClassMap extends HashMap<EntityKey, SpecialEntity> {

			private static final long serialVersionUID = 1L;

			public SpecialEntity remove(EntityKey key, boolean needRefresh) {
				// The entry leaves the map whatever needRefresh is; only the flagging and the
				// delegate eviction depend on it.
				SpecialEntity value = super.remove(key);
				checkAndEvict(value, needRefresh);
				return value;
			}

			public void checkAndEvict(SpecialEntity value, boolean needRefresh) {
				// Uninitialized proxies are neither flagged nor evicted, and needRefresh false
				// leaves the entity attached to the delegate.
				if (value != null && needRefresh && Hibernate.isInitialized(value)) {
					value.setNeedRefresh$(true);
					delegate.evict(value);
				}
			}
		}

		private ClassMap _map = new ClassMap();

		public SpecialEntity get(Serializable id, Class<?> entityClass) {
			// The key comes from the persister of the class the caller names, so get and put must
			// use the same class to reach the same entry.
			EntityPersister entityPersister = getEntityPersister(entityClass.getName(), null);
			EntityKey entityKey = generateEntityKey(id, entityPersister);
			return _map.get(entityKey);
		}

		public void put(SpecialEntity entity, Class<?> entityClass) {
			EntityPersister entityPersister = getEntityPersister(entityClass.getName(), null);
			EntityKey entityKey = generateEntityKey(entity.getIdentifier(), entityPersister);
			_map.put(entityKey, entity);
		}

		public void put(SpecialEntity entity) {
			put(entity, getEntityClass(entity));
		}

		public void remove(SpecialEntity entity, boolean needRefresh) {
			// getEntityClass resolves proxies, so a proxy and its loaded entity map to the same
			// key.
			Class<?> entityClass = getEntityClass(entity);
			EntityPersister entityPersister = getEntityPersister(entityClass.getName(), null);
			EntityKey entityKey = generateEntityKey(entity.getIdentifier(), entityPersister);
			_map.remove(entityKey, needRefresh);
		}

		public void clear() {
			// Every cached entity is flagged, initialized or not, but none is evicted from the
			// delegate here; SessionWrapper.clear clears the delegate afterwards.
			for (SpecialEntity entity : _map.values()) {
				entity.setNeedRefresh$(true);
			}
			_map.clear();
		}
	}

	private static Class<?> getEntityClass(SpecialEntity entity) {
		// The persistent class from the proxy's lazy initializer is used instead of the proxy's
		// own runtime class, so persister lookups find the mapped entity.
		if (entity instanceof HibernateProxy) {
			return ((HibernateProxy) entity).getHibernateLazyInitializer().getPersistentClass();
		} else {
			return entity.getClass();
		}
	}

	SessionWrapper(SessionImplementor session, SessionFactoryImpl factory) {
		super(session);
		this.factory = factory;
		// Without a factory or configuration, the limit stays 0 and load mode stays off.
		if (this.factory != null && this.factory.getConfiguration() != null) {
			this.cacheSizeLimit = this.factory.getConfiguration().getCacheSize();
			this.entityLoadMode = this.factory.getConfiguration().isHibernateProxyLoad();
		}
	}

	@Override
	public <T> T unwrap(final Class<T> iface) {
		// Returns this for SessionWrapper, Hibernate's Session and any type this object
		// implements; only other types go to the delegate. isWrapperFor answers true for just the
		// first two.
		if (iface.equals(SessionWrapper.class)) {
			return iface.cast(this);
		}
		if (iface.equals(Session.class)) {
			return iface.cast(this);
		}
		return iface.isInstance(this) ? iface.cast(this) : super.unwrap(iface);
	}

	public boolean isWrapperFor(final Class<?> iface) {
		if (iface.equals(SessionWrapper.class)) {
			return true;
		}
		if (iface.equals(Session.class)) {
			return true;
		}
		return false;
	}

	public <T extends SpecialEntity> T loadOrGet(Class<T> clasz, Class<? extends T> entityClass, Serializable id,
			boolean exactly) {
		// A null id fails at once with ObjectNotFoundException, before the cache or the delegate
		// is touched.
		if (id == null)
			throw new ObjectNotFoundException(id, clasz.toString());

		boolean entityLoad = entityLoadMode;

		T object = null;
		try {
			object = clasz.cast(cache.get(id, entityClass));
		} catch (ClassCastException e) {
			entityLoad = false;
		}

		// Example: with load mode on, a call without exactly caches the proxy from load; a later
		// call with exactly finds it uninitialized and replaces it with the result of get.
		if (object == null || (exactly && !Hibernate.isInitialized(object))) {
			try {
				if (entityLoad && !exactly) {
					object = clasz.cast(load(entityClass, id));
				} else {
					object = clasz.cast(get(entityClass, id));
				}
			} catch (ClassCastException e) {
			}
			// A wrong-typed result, swallowed above, ends here as not found, like a missing row.
			if (object == null)
				throw new ObjectNotFoundException(id, clasz.toString());
			cache.put(object, entityClass);
		}

		return object;
	}

	public void evictClasses(Class<? extends SpecialEntity>... classes) {
		// An empty call throws IllegalArgumentException.
		if (classes.length == 0)
			throw new IllegalArgumentException();

		Iterator<SpecialEntity> itr = cache._map.values().iterator();
		while (itr.hasNext()) {
			SpecialEntity entity = itr.next();
			Class<?> entityClass = getEntityClass(entity);
			for (Class<? extends SpecialEntity> cls : classes) {
				if (cls.isAssignableFrom(entityClass)) {
					cache._map.checkAndEvict(entity, true);
					// Removing through the iterator keeps the loop valid as the map shrinks; break
					// stops an entity being handled again when several classes match.
					itr.remove();
					break;
				}
			}
		}
	}

	public void evictExpiredEntities() {
		for (Iterator<SpecialEntity> entities = expiredEntities.iterator(); entities.hasNext(); ) {
			SpecialEntity entity = entities.next();
			// If a removal throws, the entities not yet reached stay queued for the next call.
			cache.remove(entity, true);
			entities.remove();
		}
	}

	public void reset() {
		// Flushing first writes pending changes before clear detaches everything.
		flush();
		clear();
	}

	public void resetIfLimitExceeded() {
		// Strictly greater: with a limit of 100, a map of 100 entries stays and 101 triggers
		// reset.
		if (cacheSizeLimit < cache._map.size())
			reset();
	}

	public void addExpiredEntity(SpecialEntity entity) {
		expiredEntities.add(entity);
	}

	@Override
	public void flush() throws HibernateException {
		try {
			delegate.flush();
		} finally {
			// Runs even when the delegate flush throws, so queued entities are still evicted after
			// a failed flush.
			evictExpiredEntities();
		}
	}

	@Override
	public void close() throws HibernateException {
		// The delegate, not this wrapper, is removed from the session manager's sessions, before
		// it is closed.
		SessionManager.get().getSessions().remove(delegate);
		if (cacheSizeLimit > 0)
			clear();
		delegate.close();
	}

	@Override
	public void evict(Object object) throws HibernateException {
		evict(object, true);
	}

	public void evict(Object object, boolean needRefresh) throws HibernateException {
		// A SpecialEntity goes through the cache, so it reaches delegate.evict only when
		// initialized and needRefresh is true; other objects are evicted directly.
		if (object instanceof SpecialEntity) {
			cache.remove((SpecialEntity) object, needRefresh);
		} else {
			delegate.evict(object);
		}
	}

	@Override
	public Object save(Object object) throws HibernateException {
		// The delegate save runs first because the cache key is built from the identifier it
		// assigns.
		Object id = delegate.save(object);
		if (object instanceof SpecialEntity) {
			cache.put((SpecialEntity) object);
		}
		return id;
	}

	@Override
	public Object save(String entityName, Object object) throws HibernateException {
		Object id = delegate.save(entityName, object);
		if (object instanceof SpecialEntity) {
			cache.put((SpecialEntity) object);
		}
		return id;
	}

	public void refreshById(Serializable id) {
		for (EntityKey key : cache._map.keySet()) {
			// Only the identifier is compared, so when two classes share an id, only the first key
			// in HashMap iteration order is flagged.
			if (key.getIdentifier().equals(id)) {
				cache._map.get(key).setNeedRefresh$(true);
				return;
			}
		}
	}

	public void refreshByClass(Class<? extends SpecialEntity> cls) {
		Iterator<SpecialEntity> itr = cache._map.values().iterator();
		while (itr.hasNext()) {
			SpecialEntity entity = itr.next();
			// Matching initialized entities are flagged but stay in the map and in the delegate.
			if (Hibernate.isInitialized(entity) && cls.isAssignableFrom(getEntityClass(entity))) {
				entity.setNeedRefresh$(true);
			}
		}
	}

	@Override
	public void clear() {
		// The map, the expiry queue and the delegate are emptied together, so no cached entity
		// outlasts the persistence context it came from.
		cache.clear();
		expiredEntities.clear();
		delegate.clear();
	}

	@Override
	public NativeQueryImplementor createNativeQuery(final String queryString) throws HibernateException {
		// Pulses the transaction coordinator, then builds the query through QueryServiceImpl so
		// every native query from this session gets the dialect's select rewrite.
		this.getTransactionCoordinator().pulse();
		SessionFactoryImplementor sf = this.getSessionFactory();
		return QueryServiceImpl.createSQLQuery(queryString, this,
				new SQLDialectImpl(sf.getJdbcServices().getDialect()));
	}

	SessionFactoryImpl getSessionFactoryImpl() {
		return factory;
	}
}
