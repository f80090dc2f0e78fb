/*
 * Checks the platform's JDBC batching against the shared fixture database. Rows saved in batches
 * all arrive, and batched updates that touch too few or too many rows fail with Hibernate's
 * row-count exceptions. An aborted batch leaves nothing written and nothing queued, and String
 * identifiers are drawn from a sequence. Sessions come from open, which empties the tables and
 * gives the session its own JDBC batch size; the batch builder uses that size ahead of the
 * configured one and batches only when it is above 1.
 */
package ru.fentetec.platform.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;

import javax.sql.rowset.serial.SerialClob;

import org.hibernate.StaleStateException;
import org.hibernate.jdbc.TooManyRowsAffectedException;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.hibernate.example.Example;
import ru.fentetec.platform.hibernate.example.Item;
import ru.fentetec.platform.hibernate.impl.SessionImpl;

class BatchingTest {

	private static Session open(int batchSize) throws Exception {
		Session session = Fixture.open();
		((SessionImpl) session).getHibernateSessionWrapper().setJdbcBatchSize(batchSize);
		return session;
	}

	@Test
	void savesSevenEntitiesInBatchesOfThree() throws Exception {
		Session session = open(3);
		// With batch size 3, the seven inserts form batches of 3, 3 and 1, so the last, partial
		// batch must also run on flush.
		for (int i = 1; i <= 7; i++) {
			Fixture.QUERIES.save(new Item(i, "item" + i), session);
		}
		session.flush();
		// count(*) comes back as a BigDecimal from the native query, so the expected value is
		// built the same way for equals to match.
		assertEquals(new BigDecimal(7), Fixture.QUERIES.createSQLQuery("select count(*) from items", session).uniqueResult());
		session.close();
	}

	@Test
	void checksRowCountOfBatchedUpdates() throws Exception {
		Session session;
		// a plain connection bound to the thread runs each update at once, and its counts are summed
		try (Connection plain = Example.connect()) {
			// Runs the stale-update case twice: first with nothing bound, so the session batches
			// on its own connection, and then with plain bound to the thread.
			for (Connection bound : new Connection[] {null, plain}) {
				HibernateConnectionProvider.setConnection(bound);
				// A batch size of 20 holds all four inserts, and later all four updates, in a
				// single batch.
				session = open(20);
				Item[] items = new Item[4];
				for (int i = 0; i < items.length; i++) {
					Fixture.QUERIES.save(items[i] = new Item(i, "a"), session);
				}
				session.flush();

				// too few rows: another statement deleted one of them meanwhile
				Fixture.sql("delete from items where id = 2");
				// All four items become dirty, so flush issues four updates. The one for id 2 now
				// matches 0 rows, and that fails the flush.
				for (Item item : items) {
					item.setName("b");
				}
				// The platform wraps the failure in a RuntimeException, with the row-count error
				// as its direct cause.
				assertInstanceOf(StaleStateException.class, assertThrows(RuntimeException.class, session::flush).getCause());
				session.close();
			}
		} finally {
			// Unbinding in finally keeps the plain connection from reaching the sessions opened
			// later on this thread.
			HibernateConnectionProvider.setConnection(null);
		}

		// Batch size 3 still selects the batching path, so the too-many-rows check is exercised
		// there as well.
		session = open(3);
		Item item = new Item(1, "a");
		Fixture.QUERIES.save(item, session);
		session.flush();
		// too many rows: the table holds the row twice
		Fixture.sql("insert into items (id, name) values (1, 'a')");
		item.setName("b");
		// The single update now matches two rows with id 1, which Hibernate reports as
		// TooManyRowsAffectedException.
		assertInstanceOf(TooManyRowsAffectedException.class, assertThrows(RuntimeException.class, session::flush).getCause());
		session.close();
	}

	@Test
	void abortedBatchWritesNothing() throws Exception {
		Session session = open(20);
		for (int i = 1; i <= 4; i++) {
			// Only the third item has a 101-character name; the test expects its insert to fail
			// while the others are valid.
			Fixture.QUERIES.save(new Item(i, i == 3 ? "x".repeat(101) : "item" + i), session);
		}
		assertThrows(RuntimeException.class, session::flush);
		// abortBatch discards the queued statements, so none of the four rows is left in the
		// table, not even those queued before the failing one.
		session.abortBatch();
		assertEquals(new BigDecimal(0), Fixture.QUERIES.createSQLQuery("select count(*) from items", session).uniqueResult());
		session.close();
	}

	@Test
	void abortedBatchForgetsItsEntries() throws Exception {
		Session session = open(20);
		for (long i = 1; i <= 4; i++) {
			Typed typed = new Typed();
			typed.id = i;
			// the PostgreSQL descriptor binds only its own Clob: the 3rd insert fails while it is queued
			typed.text = i == 3 ? new SerialClob(new char[0]) : null;
			Fixture.QUERIES.save(typed, session);
		}
		assertThrows(RuntimeException.class, session::flush);
		// After abortBatch and clear, the session holds neither the queued statements nor the
		// failed entities. The next flush therefore writes only ids 5 and 6, giving a count of 2.
		session.abortBatch();
		session.clear();
		for (long i = 5; i <= 6; i++) {
			Typed typed = new Typed();
			typed.id = i;
			Fixture.QUERIES.save(typed, session);
		}
		session.flush();
		assertEquals(new BigDecimal(2), Fixture.QUERIES.createSQLQuery("select count(*) from typed", session).uniqueResult());
		session.close();
	}

	@Test
	void stringIdentifiersComeFromTheSequence() throws Exception {
		Session session = Fixture.open();
		// Restarting the sequence makes its next two values 1 and 2, which the generator turns
		// into the strings "1" and "2".
		Fixture.sql("alter sequence code_seq restart");
		Code first = new Code();
		Code second = new Code();
		Fixture.QUERIES.save(first, session);
		Fixture.QUERIES.save(second, session);
		session.flush();
		session.clear();
		assertEquals("1", first.id);
		assertEquals("2", second.id);
		// Loading by the String key "2" after clear shows that the row is stored under the
		// converted identifier.
		assertEquals("2", Fixture.QUERIES.get(Code.class, "2", session).id);
		session.close();
	}
}
