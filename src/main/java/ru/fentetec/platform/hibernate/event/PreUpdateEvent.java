package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие перед изменением сущности
 */
public class PreUpdateEvent extends AbstractEvent {
	private final Object entity;
	private final String[] propertyNames;
	private final Object[] state;
	private final Object[] oldState;

	public PreUpdateEvent(Session session, Object entity, String[] propertyNames, Object[] state, Object[] oldState) {
		super(session);
		this.entity = entity;
		this.propertyNames = propertyNames;
		this.state = state;
		this.oldState = oldState;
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

	public Object[] getOldState() {
		return oldState;
	}
}
