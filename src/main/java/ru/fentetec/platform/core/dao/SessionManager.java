/*
 * Holds one shared, process-wide map of platform sessions that callers reach through get() and
 * change directly.
 */
package ru.fentetec.platform.core.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.fentetec.platform.hibernate.Session;

/**
 * Открытые сессии платформы, по сессии Hibernate
 */
public final class SessionManager {
	private static final SessionManager INSTANCE = new SessionManager();

	/**
	 * A ConcurrentHashMap, so threads may add and remove entries without outside locking, and null
	 * keys or values are rejected.
	 */
	private final Map<Object, Session> sessions = new ConcurrentHashMap<>();

	private SessionManager() {
	}

	public static SessionManager get() {
		return INSTANCE;
	}

	public Map<Object, Session> getSessions() {
		return sessions;
	}
}
