/*
 * Exercises QueryService against the shared PostgreSQL fixture. It covers entity calls, native
 * queries with positional and named parameters, scalar and entity results, scrolling, transformer
 * chains, cancellation of a running query, and HQL and named queries. withItems inserts ids 1 to 3
 * with names a, b and c and amounts 10, 20 and 30, and several expected values below follow from
 * those rows.
 */
package ru.fentetec.platform.hibernate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.hibernate.example.Item;

class QueryTest {
	private static final QueryService QUERIES = Fixture.QUERIES;

	private static Session withItems() throws Exception {
		Session session = Fixture.open();
		Fixture.sql("insert into items (id, name, amount) values (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)");
		return session;
	}

	@Test
	void entityCalls() throws Exception {
		Session session = Fixture.open();
		QUERIES.save(new Item(1, "a"), session);
		QUERIES.save(new Item(2, "b"), session);
		session.flush();
		// Clearing detaches both items, so get and load read from the database instead of
		// returning the saved instances.
		session.clear();
		Item a = QUERIES.get(Item.class, 1L, session);
		assertEquals("a", a.getName());
		assertEquals("b", QUERIES.load(Item.class, 2L, session).getName());
		// Id 3 was never saved, so get gives null.
		assertNull(QUERIES.get(Item.class, 3L, session));
		session.clear();
		a.setName("changed");
		// After clear, a is detached; update reattaches it so that the flush writes "changed".
		QUERIES.update(a, session);
		session.flush();
		Fixture.sql("update items set name = 'outside' where id = 1");
		// The outside update bypasses the session, so only refresh brings "outside" into a.
		QUERIES.refresh(a, session);
		assertEquals("outside", a.getName());
		QUERIES.lock(a, LockMode.PESSIMISTIC_WRITE, session);
		// Because a is already in the session, get with a read lock returns that same instance.
		assertSame(a, QUERIES.get(Item.class, 1L, LockMode.PESSIMISTIC_READ, session));
		QUERIES.delete(a, session);
		session.flush();
		// Only id 2 remains, and it is read back as a BigDecimal.
		assertEquals(List.of(new BigDecimal(2)), QUERIES.createSQLQuery("select id from items", session).list());
		// JDBC Blob positions start at 1, so getBytes(1, 2) reads both bytes.
		assertArrayEquals(new byte[] {1, 2}, QUERIES.createBlob(new byte[] {1, 2}, session).getBytes(1, 2));
		session.close();
	}

	@Test
	void nativeQueriesBindByPositionAndName() throws Exception {
		Session session = withItems();
		// position 0 is the first parameter
		assertEquals(List.of("b"), QUERIES.createSQLQuery("select name from items where id > ? and name <> ? order by id", session)
				.setLong(0, 1).setString(1, "c").list());
		// Named parameters: id > 1 gives b and c, and name <> 'b' leaves only c.
		SQLQuery query = QUERIES.createSQLQuery("select name from items where id > :id and name <> :name order by id", session);
		query.setLong("id", 1).setString("name", "b");
		assertEquals(List.of("c"), query.list());
		// Parameter names are case-sensitive, so name is found and Name is not.
		assertTrue(query.hasParameter("name"));
		assertFalse(query.hasParameter("Name"));

		// Binding 20 explicitly as LONG matches row b's amount.
		assertEquals("b", QUERIES.createSQLQuery("select name from items where amount = :amount", session)
				.setParameter("amount", 20, StandardBasicTypes.LONG).uniqueResult());
		// addScalar maps the total alias to Long, so the list holds 30L.
		assertEquals(List.of(30L), QUERIES.createSQLQuery("select amount as total from items where id = 3", session)
				.addScalar("total", Long.class).list());
		// {i.*} expands to Item's columns under alias i, so addEntity turns the row into an Item.
		List<?> entities = QUERIES.createSQLQuery("select {i.*} from items i where i.id = 2", session)
				.addEntity("i", Item.class).list();
		assertEquals("b", ((Item) entities.get(0)).getName());
		// an entity with a collection, loaded by a native query, flushes in the session
		Fixture.sql("insert into codes (id, name) values ('c1', 'a')");
		Code code = (Code) QUERIES.createSQLQuery("select {c.*} from codes c", session).addEntity("c", Code.class).uniqueResult();
		code.name = "b";
		// The Code loaded by the native query is managed, so changing its name and flushing writes
		// the change with no explicit update.
		session.flush();
		assertEquals("b", QUERIES.createSQLQuery("select name from codes", session).uniqueResult());
		// the dialect rewrites the placeholder to except
		assertEquals(List.of("a"), QUERIES.createSQLQuery(
				"select name from items /*___MINUS___*/ select name from items where id > 1", session).list());
		// Ids 1 and 2 are below 3, so two rows are updated.
		assertEquals(2, QUERIES.createSQLQuery("update items set amount = 0 where id < :id", session)
				.setLong("id", 3).executeUpdate());
		// Time is bound by position here and by name below, and the same value finds row 2 both
		// times.
		assertEquals(1, QUERIES.createSQLQuery("update items set tm = ? where id = ?", session)
				.setTime(0, Time.valueOf("10:15:30")).setLong(1, 2).executeUpdate());
		assertEquals("b", QUERIES.createSQLQuery("select name from items where tm = :tm", session)
				.setTime("tm", Time.valueOf("10:15:30")).uniqueResult());
		session.close();
	}

	@Test
	void scrollReadsRowsAsArrays() throws Exception {
		Session session = withItems();
		ScrollableResults rows = QUERIES.createSQLQuery("select id, name from items order by id", session).scroll();
		assertTrue(rows.next());
		// Scroll rows are arrays, so index 1 is the name column; the first row has row number 0.
		assertEquals("a", rows.get(1));
		assertEquals(0, rows.getRowNumber());
		// The fetch size can still be changed on an open scroll.
		rows.setFetchSize(10);
		assertFalse(rows.isClosed());
		rows.close();
		assertTrue(rows.isClosed());

		// A forward-only scroll over one row: next is true once, get() gives the whole row, and
		// then next is false.
		ScrollableResults single = QUERIES.createSQLQuery("select name from items where id = 2", session).scrollForwardOnly();
		assertTrue(single.next());
		assertArrayEquals(new Object[] {"b"}, single.get());
		assertFalse(single.next());
		single.close();
		session.close();
	}

	@Test
	void extendedQueryAppliesTransformersInOrderBeforeDialect() throws Exception {
		Session session = withItems();
		// first adds the placeholder and a second select, and second matches first's output. In
		// reverse order, second would find nothing to replace.
		SQLTransformer first = (dialect, sql) -> sql.replace("ITEMS", "items /*___MINUS___*/ select name from items where id > 1");
		SQLTransformer second = (dialect, sql) -> sql.replace("items /*___MINUS___*/", "items where id < 3 /*___MINUS___*/");
		// After both transformers and the dialect, the names with id < 3 (a, b) except those with
		// id > 1 (b, c) leave only a.
		assertEquals(List.of("a"), QUERIES.createExtendedSQLQuery("select name from ITEMS", session, first, second).list());
		// applyTransformers returns the text before the dialect step, with the placeholder still
		// in it, and passes over the null entry.
		assertEquals("select name from items where id < 3 /*___MINUS___*/ select name from items where id > 1",
				QUERIES.applyTransformers("select name from ITEMS", session, new SQLTransformer[] {first, null, second}));
		session.close();
	}

	@Test
	void cancelStopsRunningQuery() throws Exception {
		Session session = Fixture.open();
		// pg_sleep(30) keeps the query running long enough to cancel it.
		SQLQueryCancelable query = QUERIES.createSQLQueryCancelable("select pg_sleep(30)", session);
		// list runs on another thread, and the one-second pause lets it reach the database before
		// cancel is called.
		CompletableFuture<?> running = CompletableFuture.runAsync(query::list);
		Thread.sleep(1000);
		query.cancel();
		// The cancelled query fails, so the future completes exceptionally within 10 seconds
		// instead of after 30.
		assertThrows(ExecutionException.class, () -> running.get(10, TimeUnit.SECONDS));
		session.close();
	}

	@Test
	void hqlAndNamedQueries() throws Exception {
		Session session = withItems();
		// The HQL query sees the three rows inserted by plain SQL.
		assertEquals(3, QUERIES.createQuery("from Item", session).list().size());
		assertEquals("b", ((Item) QUERIES.getNamedQuery("Item.byName", session).setString("name", "b").uniqueResult()).getName());
		session.close();
	}
}
