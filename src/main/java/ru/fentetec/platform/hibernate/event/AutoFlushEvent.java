/*
 * Extends the flush event with the set of query spaces it was raised for.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.Set;

import ru.fentetec.platform.hibernate.Session;

/**
 * Событие автоматического сброса сессии перед запросом
 */
public class AutoFlushEvent extends FlushEvent {
	/**
	 * Stored as passed and returned by reference, not copied, so changes to the set are seen on
	 * both sides.
	 */
	private final Set<String> querySpaces;

	public AutoFlushEvent(Session session, EventConsumer<FlushEventDetails> flushEventConsumer, Set<String> querySpaces) {
		super(session, flushEventConsumer);
		this.querySpaces = querySpaces;
	}

	public Set<String> getQuerySpaces() {
		return querySpaces;
	}
}
