/*
 * Drives RecordingListener through a real session. The first test checks the order of events
 * across flushes that insert, update, load and delete. It also checks the old and new state in the
 * pre-update event, and that a true return from onPreInsert keeps the row out of the table. The
 * second test, inside a rolled-back transaction, checks which entities each flush hands over and
 * the query spaces reported when a native query's auto-flush is skipped.
 */
package ru.fentetec.platform.hibernate.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.Transaction;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.hibernate.Code;
import ru.fentetec.platform.hibernate.Fixture;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.example.Item;
import ru.fentetec.platform.hibernate.impl.SessionImpl;

class ListenerTest {

	/**
	 * Returns the simple class names in the order the events were recorded.
	 */
	private static List<String> names() {
		List<String> names = new ArrayList<>();
		RecordingListener.EVENTS.forEach(e -> names.add(e.getClass().getSimpleName()));
		return names;
	}

	@Test
	void listenerGetsEachEventAndVetoesInsert() throws Exception {
		Session session = Fixture.open();
		// Clears the events after opening, so only this test's flushes are compared.
		RecordingListener.EVENTS.clear();
		Item item = new Item(1, "a");
		Fixture.QUERIES.save(item, session);
		session.flush();
		item.setName("b");
		session.flush();
		// Clearing the session makes the get load the row, which is why a PostLoadEvent comes
		// before the delete's flush.
		session.clear();
		Fixture.QUERIES.delete(Fixture.QUERIES.get(Item.class, 1L, session), session);
		session.flush();
		// the listener hears of each flush before Hibernate writes it
		assertEquals(List.of("FlushEvent", "PreInsertEvent", "PostInsertEvent", "FlushEvent", "PreUpdateEvent",
				"PostUpdateEvent", "PostLoadEvent", "FlushEvent", "PreDeleteEvent", "PostDeleteEvent"), names());
		PreUpdateEvent update = RecordingListener.last(PreUpdateEvent.class);
		// The state arrays are indexed by property position, so the index of "name" is looked up
		// first.
		int name = List.of(update.getPropertyNames()).indexOf("name");
		assertEquals("a", update.getOldState()[name]);
		assertEquals("b", update.getState()[name]);

		RecordingListener.vetoInsert = true;
		try {
			Fixture.QUERIES.save(new Item(2, "vetoed"), session);
			session.flush();
		} finally {
			// The flag is static; resetting it in finally keeps a failing save from vetoing
			// inserts in later tests.
			RecordingListener.vetoInsert = false;
		}
		session.clear();
		// After clearing the session, the vetoed item is not found.
		assertNull(Fixture.QUERIES.get(Item.class, 2L, session));
		session.close();
	}

	@Test
	void flushEventsHandEntitiesToTheCaller() throws Exception {
		Session session = Fixture.open();
		// The transaction lets the rollback at the end discard everything this test wrote.
		Transaction transaction = ((SessionImpl) session).getHibernateSessionWrapper().beginTransaction();
		Item item = new Item(1, "a");
		Fixture.QUERIES.save(item, session);
		List<FlushEventDetails> details = RecordingListener.DETAILS;
		details.clear();
		// the pending insert touches no table of this query, so the auto-flush is judged unnecessary
		Fixture.QUERIES.createSQLQuery("select id from codes", session).addSynchronizedEntityClass(Code.class).list();
		assertEquals(List.of(item), details.stream().map(FlushEventDetails::getEntity).toList());
		// When the flush is skipped, the details carry the query's own tables, here just codes.
		assertEquals(Set.of("codes"), details.get(0).getQuerySpaces());
		details.clear();
		// this one reads the pending insert's table
		Fixture.QUERIES.createSQLQuery("select id from items", session).addSynchronizedEntityClass(Item.class).list();
		// When the query reads the pending insert's table, the query spaces are null, as they are
		// for the explicit flush below.
		assertNull(details.get(0).getQuerySpaces());
		details.clear();
		session.flush();
		assertEquals(item, details.get(0).getEntity());
		assertNull(details.get(0).getQuerySpaces());
		Code code = new Code();
		Fixture.QUERIES.save(code, session);
		// Flushing Code as well makes both entities persistent, so the changes below are updates.
		session.flush();
		// a loaded entity changed: its update is not queued yet when the flush is judged
		item.setName("b");
		details.clear();
		Fixture.QUERIES.createSQLQuery("select id from items", session).addSynchronizedEntityClass(Item.class).list();
		assertNull(details.get(0).getQuerySpaces());
		// only an entity of another table changed
		code.name = "c";
		details.clear();
		Fixture.QUERIES.createSQLQuery("select id from items", session).addSynchronizedEntityClass(Item.class).list();
		// With only codes dirty, an items query skips the flush and reports items as its space.
		assertEquals(Set.of("items"), details.get(0).getQuerySpaces());
		// The rollback discards the rows this test flushed.
		transaction.rollback();
		session.close();
	}
}
