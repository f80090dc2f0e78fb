/*
 * Turns a flush event into one FlushEventDetails per persistence-context entity with status
 * MANAGED or SAVING, and hands each to the given consumer. For an auto-flush that Hibernate's own
 * rule would skip, the event's query spaces go with each detail. For any other flush, including an
 * auto-flush that will run, they are null.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.hibernate.FlushMode;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.Status;
import org.hibernate.event.spi.EventSource;
import org.hibernate.persister.entity.EntityPersister;

import ru.fentetec.platform.hibernate.impl.SessionImpl;
import ru.fentetec.platform.hibernate.impl.SessionWrapper;

public class FlushEventConsumer implements EventConsumer<FlushEventDetails> {

    @Override
    public void accept(AbstractEvent event, Consumer<FlushEventDetails> consumer) {
        SessionWrapper sessionWrapper = ((SessionImpl) event.getSession()).getHibernateSessionWrapper();
        // The entries come as an array snapshot, so the flush check and the consumer loop walk the
        // same set of entities.
        Map.Entry[] entries = sessionWrapper.getPersistenceContext().reentrantSafeEntityEntries();
        
        if (event instanceof AutoFlushEvent && !flushIsReallyNeeded((AutoFlushEvent) event, sessionWrapper, entries)) {
            // Only this branch passes non-null query spaces to the details.
            checkEmptyComponents(entries, ((AutoFlushEvent) event).getQuerySpaces(), consumer);
        } else {
            checkEmptyComponents(entries, null, consumer);
        }
    }

    /**
     * Hibernate's own auto-flush rule: the flush mode is ALWAYS, or the action queue has tables to
     * update among the event's query spaces. The updates of dirty managed entities are not queued
     * yet when this runs, so a managed entity among the query spaces whose values differ from its
     * loaded state needs the flush too.
     */
    private boolean flushIsReallyNeeded(AutoFlushEvent event, EventSource source, Map.Entry[] entries) {
        return source.getHibernateFlushMode() == FlushMode.ALWAYS
                || source.getActionQueue().areTablesToBeUpdated(event.getQuerySpaces())
                || Arrays.stream(entries).anyMatch(me -> {
                    EntityEntry entry = (EntityEntry) me.getValue();
                    EntityPersister persister = entry.getPersister();
                    // Comparing current values with the loaded state finds changes made only in
                    // memory; findDirty returns null when no property differs.
                    return entry.getStatus() == Status.MANAGED
                            && !Collections.disjoint(Arrays.asList(persister.getQuerySpaces()), event.getQuerySpaces())
                            && persister.findDirty(persister.getValues(me.getKey()), entry.getLoadedState(), me.getKey(), source) != null;
                });
    }

    private void checkEmptyComponents(Map.Entry<?, ?>[] entries, Set<?> querySpaces, Consumer<FlushEventDetails> detailsConsumer) {
        int size = entries.length;
        for (int i = 0; i < size; i++) {
            Map.Entry<?, ?> me = entries[i];
            EntityEntry entry = (EntityEntry) me.getValue();
            Status status = entry.getStatus();
            if (status == Status.MANAGED
                    || status == Status.SAVING) {
                // The last argument is true only for entities that are still being saved.
                FlushEventDetails details = new FlushEventDetails(me.getKey(), (Set) querySpaces, status == Status.SAVING);
                detailsConsumer.accept(details);
            }
        }
    }
}
