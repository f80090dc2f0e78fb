/*
 * A pre-event for deletion that adds nothing to the entity, property names and state of its base
 * class.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие перед удалением сущности
 */
public class PreDeleteEvent extends AbstractPreEvent {

	public PreDeleteEvent(Session session, Object entity, String[] propertyNames, Object[] state) {
		super(session, entity, propertyNames, state);
	}
}
