/*
 * A pre-event for insertion that adds nothing beyond the entity, property names and state of its
 * base class.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие перед вставкой сущности
 */
public class PreInsertEvent extends AbstractPreEvent {

	public PreInsertEvent(Session session, Object entity, String[] propertyNames, Object[] state) {
		super(session, entity, propertyNames, state);
	}
}
