/*
 * Bridges Hibernate's entity and flush events to the platform's HibernateListener. Each handled
 * callback turns the Hibernate event into the matching platform event through convertEvent, which
 * also looks up the platform Session registered in SessionManager for the event's Hibernate
 * session. The post-insert, post-update and post-delete callbacks also hand that Session to the
 * listener separately. Load, dirty-check and flush-entity callbacks do nothing, and the
 * pre-insert, pre-update and pre-delete callbacks return the listener's boolean as it is.
 */
package ru.fentetec.platform.hibernate.impl;

import org.hibernate.HibernateException;
import org.hibernate.event.spi.AutoFlushEvent;
import org.hibernate.event.spi.AutoFlushEventListener;
import org.hibernate.event.spi.DirtyCheckEvent;
import org.hibernate.event.spi.DirtyCheckEventListener;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.FlushEntityEvent;
import org.hibernate.event.spi.FlushEntityEventListener;
import org.hibernate.event.spi.FlushEvent;
import org.hibernate.event.spi.FlushEventListener;
import org.hibernate.event.spi.LoadEvent;
import org.hibernate.event.spi.LoadEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;

import ru.fentetec.platform.core.dao.SessionManager;
import ru.fentetec.platform.hibernate.HibernateListener;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.event.AbstractEvent;
import ru.fentetec.platform.hibernate.event.DirtyColumnsChecker;
import ru.fentetec.platform.hibernate.event.FlushEventConsumer;

public class HibernateEventInterceptor implements PostLoadEventListener, PostInsertEventListener, PostUpdateEventListener,
        LoadEventListener, PreUpdateEventListener, FlushEventListener, PostDeleteEventListener, PreDeleteEventListener,
        DirtyCheckEventListener, AutoFlushEventListener, FlushEntityEventListener, PreInsertEventListener {

    private static final long serialVersionUID = 4632435245735734293L;
    /**
     * Receives every forwarded event; the callbacks call it without a null check, so the
     * constructor needs a non-null listener.
     */
    private HibernateListener listener = null;

    public HibernateEventInterceptor(HibernateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        listener.onPostInsert((ru.fentetec.platform.hibernate.event.PostInsertEvent) convertEvent(event), findSession(event.getSession()));
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        listener.onPostUpdate((ru.fentetec.platform.hibernate.event.PostUpdateEvent) convertEvent(event), findSession(event.getSession()));
    }

    @Override
    public void onPostLoad(PostLoadEvent event) {
        // Unlike the other post callbacks, no session is passed separately; the converted event
        // still carries it.
        listener.onPostLoad((ru.fentetec.platform.hibernate.event.PostLoadEvent) convertEvent(event));
    }

    /**
     * Load events are not forwarded, so convertEvent has no branch for them.
     */
    @Override
    public void onLoad(LoadEvent loadEvent, LoadType loadType) throws HibernateException {
        //nothing
    }

    @Override
    public boolean onPreUpdate(PreUpdateEvent event) {
        // Hibernate treats a true return from a pre-event listener as a veto, so the listener's
        // answer decides whether the update goes ahead.
        return listener.onPreUpdate((ru.fentetec.platform.hibernate.event.PreUpdateEvent) convertEvent(event));
    }

    @Override
    public void onDirtyCheck(DirtyCheckEvent event) throws HibernateException {
        //nothing
    }

    @Override
    public void onFlush(FlushEvent event) throws HibernateException {
        listener.onFlush((ru.fentetec.platform.hibernate.event.FlushEvent) convertEvent(event));
    }

    @Override
    public void onAutoFlush(AutoFlushEvent event) throws HibernateException {
        listener.onAutoFlush((ru.fentetec.platform.hibernate.event.AutoFlushEvent) convertEvent(event));
    }

    @Override
    public void onFlushEntity(FlushEntityEvent event) throws HibernateException {
        //nothing

    }

    @Override
    public boolean onPreInsert(PreInsertEvent event) {
        return listener.onPreInsert((ru.fentetec.platform.hibernate.event.PreInsertEvent) convertEvent(event));
    }

    @Override
    public boolean onPreDelete(PreDeleteEvent event) {
        return listener.onPreDelete((ru.fentetec.platform.hibernate.event.PreDeleteEvent) convertEvent(event));
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        listener.onPostDelete((ru.fentetec.platform.hibernate.event.PostDeleteEvent) convertEvent(event),
                findSession(event.getSession()));
    }

    private Session findSession(EventSource session) {
        // The registry of sessions is keyed by the Hibernate EventSource, and the value found is
        // cast to the platform Session.
        return (Session) SessionManager.get().getSessions().get(session);
    }

    /**
     * Each branch copies the fields its platform event needs, such as entity, state, old state and
     * property names. Any other event type gives null, which the casts in the callbacks let
     * through.
     */
    private AbstractEvent convertEvent(org.hibernate.event.spi.AbstractEvent event) {
        Session session = findSession(event.getSession());
        if (event instanceof PostInsertEvent) {
            PostInsertEvent e = (PostInsertEvent) event;
            return new ru.fentetec.platform.hibernate.event.PostInsertEvent(session, e.getEntity(), e.getState());
        }
        if (event instanceof PostUpdateEvent) {
            PostUpdateEvent e = (PostUpdateEvent) event;
            // Only a single-table persister marks the event valid; the persister itself and a
            // fresh DirtyColumnsChecker go with the event either way.
            boolean isValidPersister = e.getPersister() instanceof SingleTableEntityPersister;
            return new ru.fentetec.platform.hibernate.event.PostUpdateEvent(session, e.getEntity(), e.getState(), e.getOldState(),
                    e.getDirtyProperties(), isValidPersister, e.getPersister(), new DirtyColumnsChecker());
        }
        if (event instanceof PostLoadEvent) {
            return new ru.fentetec.platform.hibernate.event.PostLoadEvent(session, ((PostLoadEvent) event).getEntity());
        }
        if (event instanceof PreUpdateEvent) {
            PreUpdateEvent e = (PreUpdateEvent) event;
            return new ru.fentetec.platform.hibernate.event.PreUpdateEvent(session, e.getEntity(), e.getPersister().getPropertyNames(),
                    e.getState(), e.getOldState());
        }
        // Hibernate's AutoFlushEvent is a subclass of FlushEvent, so this test must stay ahead of
        // the FlushEvent one. Otherwise an auto-flush would become a plain flush event and the
        // cast in onAutoFlush would fail.
        if (event instanceof AutoFlushEvent) {
            AutoFlushEvent e = (AutoFlushEvent) event;
            // Each flush event gets its own new FlushEventConsumer, and the auto-flush one also
            // carries the event's query spaces.
            return new ru.fentetec.platform.hibernate.event.AutoFlushEvent(session, new FlushEventConsumer(), e.getQuerySpaces());
        }
        if (event instanceof FlushEvent) {
            return new ru.fentetec.platform.hibernate.event.FlushEvent(session, new FlushEventConsumer());
        }
        if (event instanceof PreInsertEvent) {
            PreInsertEvent e = (PreInsertEvent) event;
            return new ru.fentetec.platform.hibernate.event.PreInsertEvent(session, e.getEntity(), e.getPersister().getPropertyNames(),
                    e.getState());
        }
        if (event instanceof PreDeleteEvent) {
            PreDeleteEvent e = (PreDeleteEvent) event;
            // Both delete events carry the deleted state rather than a current state.
            return new ru.fentetec.platform.hibernate.event.PreDeleteEvent(session, e.getEntity(), e.getPersister().getPropertyNames(),
                    e.getDeletedState());
        }
        if (event instanceof PostDeleteEvent) {
            PostDeleteEvent e = (PostDeleteEvent) event;
            return new ru.fentetec.platform.hibernate.event.PostDeleteEvent(session, e.getEntity(), e.getDeletedState());
        }
        return null;
    }

    @Override
    public boolean requiresPostCommitHandling(EntityPersister persister) {
        // False tells Hibernate that the post-insert, post-update and post-delete callbacks need
        // no handling after the transaction commits.
        return false;
    }

}
