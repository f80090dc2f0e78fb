/*
 * Checks DML-returning queries on PostgreSQL. An insert reports its row count and exposes the
 * generated id through the return results, and an update returns one result row per changed row.
 * The text between the INTO markers is the part the dialect drops before the statement runs, and a
 * caller's transformer can still rewrite the rest of the SQL.
 */
package ru.fentetec.platform.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DMLReturningTest {

	@Test
	void insertReturnsCountAndNewId() throws Exception {
		Session session = Fixture.open();
		DMLReturningQuery query = session.createDMLReturningQuery(
				"insert into codes (id, name) values (nextval('code_seq'), :name) returning id /*INTO+*/ into :id /*INTO-*/");
		// Return column 1 is registered as BigDecimal, so the id read back is compared through its
		// string form with the String id that the plain select returns.
		query.registerReturnBigDecimal(1).setString("name", "new");
		assertEquals(1, query.executeUpdate());
		ScrollableResults results = query.getReturnResults();
		results.next();
		assertEquals(Fixture.QUERIES.createSQLQuery("select id from codes", session).uniqueResult(),
				((BigDecimal) results.get(0)).toString());
		session.close();
	}

	@Test
	void updateReturnsEveryChangedRowOrNone() throws Exception {
		Session session = Fixture.open();
		Fixture.sql("insert into items (id, name) values (1, 'a'), (2, 'b'), (3, 'c')");
		// the caller's transformer runs before the dialect removes the INTO part
		DMLReturningQuery query = session.createDMLReturningQuery(
				"update items set name = name || 'x' where id > :id returning name /*INTO+*/ into :n /*INTO-*/",
				(dialect, sql) -> sql.replace("where id > :id", "where id >= :id"));
		query.registerReturnString(1).setLong("id", 1);
		// The transformer widens id > 1 to id >= 1, so all three rows change rather than two; the
		// expected count of 3 proves that the transformer ran.
		assertEquals(3, query.executeUpdate());
		Set<Object> names = new HashSet<>();
		for (ScrollableResults results = query.getReturnResults(); results.next(); ) {
			names.add(results.get(0));
		}
		assertEquals(Set.of("ax", "bx", "cx"), names);

		// This query has no INTO markers and matches no row. The count is 0, and the return
		// results are an empty, non-null result that next reports as exhausted.
		DMLReturningQuery none = session.createDMLReturningQuery("update items set name = 'z' where id < 0 returning name");
		none.registerReturnString(1);
		assertEquals(0, none.executeUpdate());
		assertFalse(none.getReturnResults().next());
		session.close();
	}
}
