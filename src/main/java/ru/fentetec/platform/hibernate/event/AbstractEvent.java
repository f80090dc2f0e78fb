/*
 * Base of every platform session event, holding the session passed at construction; subclasses add
 * the entity data.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие сессии платформы
 */
public abstract class AbstractEvent {
	private final Session session;

	protected AbstractEvent(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}
}
