/*
 * Appends each event it receives, in arrival order, to the static EVENTS list, and adds each
 * flush's per-entity details to DETAILS. Tests clear both lists before acting and read them
 * afterwards. last returns the newest event of an exact class. Pre-update and pre-delete always
 * return false, while pre-insert returns the current vetoInsert.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.fentetec.platform.hibernate.HibernateListener;
import ru.fentetec.platform.hibernate.Session;

/**
 * The caller's listener: records every event and the entities each flush hands over, and vetoes
 * inserts only while {@link #vetoInsert} is set.
 */
public class RecordingListener implements HibernateListener {
	/**
	 * Copy-on-write lists let tests iterate a snapshot while events are being appended.
	 */
	public static final List<AbstractEvent> EVENTS = new CopyOnWriteArrayList<>();
	public static final List<FlushEventDetails> DETAILS = new CopyOnWriteArrayList<>();
	/**
	 * volatile makes a value set by the test thread visible on whichever thread the listener runs
	 * on.
	 */
	public static volatile boolean vetoInsert;

	@Override
	public void onPostInsert(PostInsertEvent event, Session session) {
		EVENTS.add(event);
	}

	@Override
	public void onPostUpdate(PostUpdateEvent event, Session session) {
		EVENTS.add(event);
	}

	@Override
	public void onPostLoad(PostLoadEvent event) {
		EVENTS.add(event);
	}

	@Override
	public boolean onPreUpdate(PreUpdateEvent event) {
		EVENTS.add(event);
		return false;
	}

	@Override
	public void onFlush(FlushEvent event) {
		EVENTS.add(event);
		event.forEachEntity(DETAILS::add);
	}

	@Override
	public void onAutoFlush(AutoFlushEvent event) {
		EVENTS.add(event);
		event.forEachEntity(DETAILS::add);
	}

	@Override
	public boolean onPreInsert(PreInsertEvent event) {
		EVENTS.add(event);
		// Returning true vetoes the insert, which ListenerTest confirms by finding no row
		// afterwards.
		return vetoInsert;
	}

	@Override
	public boolean onPreDelete(PreDeleteEvent event) {
		EVENTS.add(event);
		return false;
	}

	@Override
	public void onPostDelete(PostDeleteEvent event, Session session) {
		EVENTS.add(event);
	}

	@SuppressWarnings("unchecked")
	static <T extends AbstractEvent> T last(Class<T> type) {
		for (int i = EVENTS.size() - 1; i >= 0; i--) {
			if (EVENTS.get(i).getClass() == type) {
				return (T) EVENTS.get(i);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
