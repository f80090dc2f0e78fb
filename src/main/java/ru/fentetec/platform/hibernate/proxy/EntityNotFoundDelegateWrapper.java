/*
 * Adapts the platform delegate to Hibernate's EntityNotFoundDelegate by passing the entity name
 * and identifier through unchanged. Any exception the delegate throws reaches Hibernate as it is.
 */
package ru.fentetec.platform.hibernate.proxy;

/**
 * Передает обработку отсутствующей сущности из Hibernate делегату платформы
 */
public class EntityNotFoundDelegateWrapper implements org.hibernate.proxy.EntityNotFoundDelegate {
	private final EntityNotFoundDelegate delegate;

	public EntityNotFoundDelegateWrapper(EntityNotFoundDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void handleEntityNotFound(String entityName, Object id) {
		delegate.handleEntityNotFound(entityName, id);
	}
}
