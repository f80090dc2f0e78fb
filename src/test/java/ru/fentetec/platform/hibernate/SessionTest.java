/*
 * Checks behavior specific to the platform Session. The session is registered in SessionManager
 * under its Hibernate session while open and removed on close. loadOrGet returns instances the
 * session already holds before reading the database, and the dialect answers for PostgreSQL.
 * Eviction and refresh calls set needRefresh on the affected entities, and a query resets the
 * session once it holds more entities than the configured cache size. The helpers save two items
 * and ask the Hibernate session wrapper whether an entity is still managed.
 */
package ru.fentetec.platform.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.hibernate.ObjectNotFoundException;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.dao.SessionManager;
import ru.fentetec.platform.hibernate.example.Item;
import ru.fentetec.platform.hibernate.impl.SessionImpl;

class SessionTest {

	/**
	 * Saves and flushes items 1 and 2 and returns the instances the session now manages.
	 */
	private static Item[] saved(Session session) {
		Item a = new Item(1, "a");
		Item b = new Item(2, "b");
		Fixture.QUERIES.save(a, session);
		Fixture.QUERIES.save(b, session);
		session.flush();
		return new Item[] {a, b};
	}

	private static boolean managed(Session session, Object entity) {
		return ((SessionImpl) session).getHibernateSessionWrapper().contains(entity);
	}

	@Test
	void sessionAnswersForItsEntitiesAndDatabase() throws Exception {
		Session session = Fixture.open();
		// The Hibernate session comes from the persistence context; it is the key that
		// SessionFactoryImpl.openSession used in SessionManager.
		Object hibernateSession = ((SessionImpl) session).getHibernateSessionWrapper().getPersistenceContext().getSession();
		assertSame(session, SessionManager.get().getSessions().get(hibernateSession));
		Item[] items = saved(session);
		// The saved instance itself comes back, not a fresh copy from the database.
		assertSame(items[0], session.loadOrGet(Item.class, Item.class, 1L, true));
		assertEquals("items", session.getEntityTableName(Item.class.getName()));
		assertEquals(SQLDialect.Database.POSTGRESQL, session.getSQLDialect().getDatabase());
		// The dialect gives a full select for the next sequence value, and separately the bare
		// nextval expression for use inside other SQL.
		assertEquals("select nextval('s')", session.getSQLDialect().getSequenceNextValString("s"));
		assertEquals("nextval('s')", session.getSQLDialect().getSelectSequenceNextValString("s"));
		try (ResultSet rs = session.getConnection().createStatement().executeQuery("select count(*) from items")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
		// These three calls are checked only for running without error on an open session.
		session.evictQueryCacheRegion("region");
		session.abortBatch();
		session.afterTransactionCompletion(true);
		session.close();
		assertFalse(session.isOpen());
		// Closing removes the entry that openSession added.
		assertNull(SessionManager.get().getSessions().get(hibernateSession));
	}

	@Test
	void loadOrGetReadsTheCacheThenTheDatabase() throws Exception {
		Session session = Fixture.open();
		Fixture.sql("insert into items (id, name) values (5, 'e')");
		Item item = session.loadOrGet(Item.class, Item.class, 5L, false);
		assertEquals("e", item.getName());
		// The first call read row 5 from the database, and the second returns that same instance.
		assertSame(item, session.loadOrGet(Item.class, Item.class, 5L, true));
		// A null id and the missing id 6 both raise ObjectNotFoundException.
		assertThrows(ObjectNotFoundException.class, () -> session.loadOrGet(Item.class, Item.class, null, true));
		assertThrows(ObjectNotFoundException.class, () -> session.loadOrGet(Item.class, Item.class, 6L, true));
		session.close();
	}

	@Test
	void evictionFlagsEntitiesForRefresh() throws Exception {
		Session session = Fixture.open();
		Item[] items = saved(session);
		// refreshById(2L) flags only the item with id 2, and item 1 keeps needRefresh false.
		session.refreshById(2L);
		assertTrue(items[1].needRefresh);
		assertFalse(items[0].needRefresh);

		// With false, evict leaves the entity managed and unflagged; with true, it detaches the
		// entity and flags it for refresh.
		session.evict(items[0], false);
		assertFalse(items[0].needRefresh);
		assertTrue(managed(session, items[0]));
		// The flag is cleared first so that the assertion shows evict set it.
		items[1].needRefresh = false;
		session.evict(items[1], true);
		assertTrue(items[1].needRefresh);
		assertFalse(managed(session, items[1]));

		Item c = session.loadOrGet(Item.class, Item.class, 1L, true);
		// refreshByClass flags c but keeps it managed, while evictClasses detaches it; calling
		// evictClasses with no classes is rejected.
		session.refreshByClass(Item.class);
		assertTrue(c.needRefresh);
		assertTrue(managed(session, c));
		session.evictClasses(Item.class);
		assertFalse(managed(session, c));
		assertThrows(IllegalArgumentException.class, () -> session.evictClasses());

		Item d = session.loadOrGet(Item.class, Item.class, 2L, true);
		d.needRefresh = false;
		// An expired entity stays managed until the next flush, which detaches it and sets
		// needRefresh.
		session.addExpiredEntity(d);
		assertTrue(managed(session, d));
		session.flush();
		assertTrue(d.needRefresh);
		assertFalse(managed(session, d));
		session.close();
	}

	@Test
	void queryResetsSessionPastCacheLimit() throws Exception {
		// The session picks up cache size 1 when it opens, and restoring 100 in finally keeps the
		// other tests unaffected.
		Fixture.CONFIG.setCacheSize(1);
		Session session;
		try {
			session = Fixture.open();
		} finally {
			Fixture.CONFIG.setCacheSize(100);
		}
		Item a = new Item(1, "a");
		Fixture.QUERIES.save(a, session);
		// One entity is within the limit of 1, so this query leaves a managed.
		Fixture.QUERIES.createSQLQuery("select 1", session).list();
		assertTrue(managed(session, a));
		Fixture.QUERIES.save(new Item(2, "b"), session);
		// Two entities exceed the limit, so this query resets the session, detaching a and
		// flagging it for refresh.
		Fixture.QUERIES.createSQLQuery("select 1", session).list();
		assertFalse(managed(session, a));
		assertTrue(a.needRefresh);
		// the reset flushed what was pending
		assertEquals(2, Fixture.QUERIES.createSQLQuery("select id from items", session).list().size());
		session.close();
	}
}
