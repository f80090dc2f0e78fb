/*
 * Carries only the entity just loaded, beside the session that every event holds.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие после загрузки сущности
 */
public class PostLoadEvent extends AbstractEvent {
	private final Object entity;

	public PostLoadEvent(Session session, Object entity) {
		super(session);
		this.entity = entity;
	}

	public Object getEntity() {
		return entity;
	}
}
