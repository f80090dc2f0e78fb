/*
 * Carries the inserted entity and its state array; both are kept as passed and returned without
 * copying.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие после вставки сущности
 */
public class PostInsertEvent extends AbstractEvent {
	private final Object entity;
	private final Object[] state;

	public PostInsertEvent(Session session, Object entity, Object[] state) {
		super(session);
		this.entity = entity;
		this.state = state;
	}

	public Object getEntity() {
		return entity;
	}

	public Object[] getState() {
		return state;
	}
}
