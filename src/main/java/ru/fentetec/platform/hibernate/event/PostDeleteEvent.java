/*
 * Carries the deleted entity and the state it had when deleted. Both values are kept as given, and
 * the getters return them without copying.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие после удаления сущности
 */
public class PostDeleteEvent extends AbstractEvent {
	private final Object entity;
	private final Object[] deletedState;

	public PostDeleteEvent(Session session, Object entity, Object[] deletedState) {
		super(session);
		this.entity = entity;
		this.deletedState = deletedState;
	}

	public Object getEntity() {
		return entity;
	}

	public Object[] getDeletedState() {
		return deletedState;
	}
}
