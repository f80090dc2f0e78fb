/*
 * A pre-event for updates that also keeps the old state, as given, beside the new state held by
 * its base class.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие перед изменением сущности
 */
public class PreUpdateEvent extends AbstractPreEvent {
	private final Object[] oldState;

	public PreUpdateEvent(Session session, Object entity, String[] propertyNames, Object[] state, Object[] oldState) {
		super(session, entity, propertyNames, state);
		this.oldState = oldState;
	}

	public Object[] getOldState() {
		return oldState;
	}
}
