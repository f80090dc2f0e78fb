package ru.fentetec.platform.hibernate.event;

import java.util.Set;

/**
 * Сущность сессии при сбросе
 */
public class FlushEventDetails {
	private final Object entity;
	private final Set<String> querySpaces;
	private final boolean saving;

	public FlushEventDetails(Object entity, Set<String> querySpaces, boolean saving) {
		this.entity = entity;
		this.querySpaces = querySpaces;
		this.saving = saving;
	}

	public Object getEntity() {
		return entity;
	}

	/**
	 * The auto-flush's query spaces when that flush was judged unnecessary, else null.
	 */
	public Set<String> getQuerySpaces() {
		return querySpaces;
	}

	public boolean isSaving() {
		return saving;
	}
}
