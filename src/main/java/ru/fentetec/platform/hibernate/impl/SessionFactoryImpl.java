package ru.fentetec.platform.hibernate.impl;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;

import ru.fentetec.platform.core.dao.SessionManager;
import ru.fentetec.platform.hibernate.HibernateListener;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.cfg.CommonConfiguration;

/**
 * Фабрика сессий платформы над фабрикой Hibernate
 */
public class SessionFactoryImpl implements SessionFactory {
	private final SessionFactoryImplementor factory;
	private final CommonConfiguration configuration;

	/**
	 * The first HibernateListener found by ServiceLoader gets the factory's events through one
	 * HibernateEventInterceptor, ahead of Hibernate's own listeners, so that a flush hands the
	 * caller the entities before they are written; with none found, nothing is registered.
	 */
	public SessionFactoryImpl(SessionFactoryImplementor factory, CommonConfiguration configuration) {
		this.factory = factory;
		this.configuration = configuration;
		Iterator<HibernateListener> listeners = ServiceLoader.load(HibernateListener.class).iterator();
		if (listeners.hasNext()) {
			HibernateEventInterceptor interceptor = new HibernateEventInterceptor(listeners.next());
			EventListenerRegistry registry = factory.getServiceRegistry().getService(EventListenerRegistry.class);
			registry.prependListeners(EventType.POST_LOAD, interceptor);
			registry.prependListeners(EventType.POST_INSERT, interceptor);
			registry.prependListeners(EventType.POST_UPDATE, interceptor);
			registry.prependListeners(EventType.LOAD, interceptor);
			registry.prependListeners(EventType.PRE_UPDATE, interceptor);
			registry.prependListeners(EventType.FLUSH, interceptor);
			registry.prependListeners(EventType.POST_DELETE, interceptor);
			registry.prependListeners(EventType.PRE_DELETE, interceptor);
			registry.prependListeners(EventType.DIRTY_CHECK, interceptor);
			registry.prependListeners(EventType.AUTO_FLUSH, interceptor);
			registry.prependListeners(EventType.FLUSH_ENTITY, interceptor);
			registry.prependListeners(EventType.PRE_INSERT, interceptor);
		}
	}

	public CommonConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * The new Hibernate session is wrapped and recorded in SessionManager under itself.
	 */
	@Override
	public Session openSession() {
		SessionImplementor session = (SessionImplementor) factory.openSession();
		SessionImpl platformSession = new SessionImpl(new SessionWrapper(session, this));
		SessionManager.get().getSessions().put(session, platformSession);
		return platformSession;
	}
}
