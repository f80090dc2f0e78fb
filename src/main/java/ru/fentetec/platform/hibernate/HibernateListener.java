/*
 * Declares the callbacks a listener receives around entity insert, update, delete and load, and
 * around session flushes.
 */
package ru.fentetec.platform.hibernate;

import ru.fentetec.platform.hibernate.event.AutoFlushEvent;
import ru.fentetec.platform.hibernate.event.FlushEvent;
import ru.fentetec.platform.hibernate.event.PostDeleteEvent;
import ru.fentetec.platform.hibernate.event.PostInsertEvent;
import ru.fentetec.platform.hibernate.event.PostLoadEvent;
import ru.fentetec.platform.hibernate.event.PostUpdateEvent;
import ru.fentetec.platform.hibernate.event.PreDeleteEvent;
import ru.fentetec.platform.hibernate.event.PreInsertEvent;
import ru.fentetec.platform.hibernate.event.PreUpdateEvent;

/**
 * Слушатель событий сессий, находится через ServiceLoader. Значение true у pre-события отменяет операцию.
 */
public interface HibernateListener {
	/**
	 * Post-insert, post-update and post-delete callbacks also get the session as a separate
	 * argument, though every event already exposes it through getSession.
	 */
	void onPostInsert(PostInsertEvent event, Session session);

	void onPostUpdate(PostUpdateEvent event, Session session);

	void onPostLoad(PostLoadEvent event);

	/**
	 * Returns a boolean, as onPreInsert and onPreDelete do; the other callbacks return nothing.
	 */
	boolean onPreUpdate(PreUpdateEvent event);

	void onFlush(FlushEvent event);

	/**
	 * Receives an AutoFlushEvent, a FlushEvent subclass that also carries query spaces.
	 */
	void onAutoFlush(AutoFlushEvent event);

	boolean onPreInsert(PreInsertEvent event);

	boolean onPreDelete(PreDeleteEvent event);

	void onPostDelete(PostDeleteEvent event, Session session);
}
