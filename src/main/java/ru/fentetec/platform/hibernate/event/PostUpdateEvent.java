/*
 * Carries an entity's new and old state, the indexes of its dirty properties and its persister,
 * plus two settings a listener fills in. isDirty hands the event to a checker supplied at
 * construction, and that checker can read those settings.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.function.Predicate;

import org.hibernate.persister.entity.EntityPersister;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие после изменения сущности. Слушатель задает, кэшируются ли системные колонки и какие
 * колонки не кэшируются, затем проверяет изменения через {@link #isDirty(Predicate)}.
 */
public class PostUpdateEvent extends AbstractEvent {
	private final Object entity;
	private final Object[] state;
	private final Object[] oldState;
	/**
	 * Integer property indexes, stored as passed; the getter returns the same array.
	 */
	private final int[] dirtyProperties;
	/**
	 * Passed in by the creator and only reported back; this class does not derive it from
	 * persister.
	 */
	private final boolean validPersister;
	private final EntityPersister persister;
	private final EventPredicate<Object> dirtyColumnsChecker;
	/**
	 * Starts false, and notCachedColumns starts null. Only a listener's setters change them, and
	 * the event itself never reads either.
	 */
	private boolean systemColumnsCached;
	private String[] notCachedColumns;

	public PostUpdateEvent(Session session, Object entity, Object[] state, Object[] oldState, int[] dirtyProperties,
			boolean validPersister, EntityPersister persister, EventPredicate<Object> dirtyColumnsChecker) {
		super(session);
		this.entity = entity;
		this.state = state;
		this.oldState = oldState;
		this.dirtyProperties = dirtyProperties;
		this.validPersister = validPersister;
		this.persister = persister;
		this.dirtyColumnsChecker = dirtyColumnsChecker;
	}

	/**
	 * Whether the update changed anything relevant; the predicate tells which values are
	 * structures.
	 */
	public boolean isDirty(Predicate<Object> validObjectPredicate) {
		// Passes this event, so the checker can read the state arrays and the listener's settings
		// through the getters. The result is whatever the checker returns.
		return dirtyColumnsChecker.test(this, validObjectPredicate);
	}

	public Object getEntity() {
		return entity;
	}

	public Object[] getState() {
		return state;
	}

	public Object[] getOldState() {
		return oldState;
	}

	public int[] getDirtyProperties() {
		return dirtyProperties;
	}

	public boolean isValidPersister() {
		return validPersister;
	}

	public EntityPersister getPersister() {
		return persister;
	}

	public boolean isSystemColumnsCached() {
		return systemColumnsCached;
	}

	public void setSystemColumnsCached(boolean systemColumnsCached) {
		this.systemColumnsCached = systemColumnsCached;
	}

	public String[] getNotCachedColumns() {
		return notCachedColumns;
	}

	public void setNotCachedColumns(String[] notCachedColumns) {
		this.notCachedColumns = notCachedColumns;
	}
}
