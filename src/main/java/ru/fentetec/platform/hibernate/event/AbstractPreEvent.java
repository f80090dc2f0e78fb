/*
 * Holds what pre-insert, pre-update and pre-delete events share: the entity, plus property names
 * and state values.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие перед операцией с сущностью: имена свойств и состояние, индекс в индекс
 */
public abstract class AbstractPreEvent extends AbstractEvent {
	private final Object entity;
	private final String[] propertyNames;
	/**
	 * The arrays are kept as given, not copied, so a listener that writes into the state array
	 * changes the array the caller passed in.
	 */
	private final Object[] state;

	protected AbstractPreEvent(Session session, Object entity, String[] propertyNames, Object[] state) {
		super(session);
		this.entity = entity;
		this.propertyNames = propertyNames;
		this.state = state;
	}

	public Object getEntity() {
		return entity;
	}

	public String[] getPropertyNames() {
		return propertyNames;
	}

	public Object[] getState() {
		return state;
	}
}
