/*
 * Runs native SQL against the PostgreSQL fixture and checks both how the dialect rewrote the
 * marker comments and what the rewritten query returns. Before each test a fresh session is opened
 * and two items are saved and flushed: item 1 "a" with amount 5, and item 2 "b". The session is
 * closed after each test. typesReadBack round-trips a Typed entity with date, timestamp, LOB and
 * null values. It also checks the null type registration and a bytea output parameter.
 */
package ru.fentetec.platform.hibernate.dialect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static ru.fentetec.platform.hibernate.Fixture.QUERIES;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import jakarta.persistence.ParameterMode;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.procedure.ProcedureCall;
import org.hibernate.type.NullTypePg;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.hibernate.Fixture;
import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.Typed;
import ru.fentetec.platform.hibernate.example.Item;
import ru.fentetec.platform.hibernate.impl.SessionImpl;

class PostgreSQLDialectTest {
	private Session session;

	@BeforeEach
	void open() throws Exception {
		session = Fixture.open();
		Item item = new Item(1, "a");
		item.amount = 5;
		QUERIES.save(item, session);
		QUERIES.save(new Item(2, "b"), session);
		// The flush writes both rows, so native queries in the tests can see them.
		session.flush();
	}

	@AfterEach
	void close() {
		session.close();
	}

	/**
	 * Asserts the rewritten text before handing the query back, so each test checks the rewrite
	 * and then runs the same query.
	 */
	private SQLQuery query(String sql, String expected) {
		SQLQuery query = QUERIES.createSQLQuery(sql, session);
		assertEquals(expected, query.getQueryString());
		return query;
	}

	@Test
	void typesReadBack() throws Exception {
		Typed typed = new Typed();
		typed.id = 1L;
		typed.moment = Timestamp.valueOf("2024-05-06 13:45:10.123");
		// day is taken from moment, so its time of day (13:45:10.123) must be cut off by the DATE
		// column on the way back.
		typed.day = new Date(typed.moment.getTime());
		typed.due = LocalDate.of(2024, 5, 7);
		typed.text = new PgClobCustom("text");
		typed.data = QUERIES.createBlob(new byte[] {1, 2}, session);
		QUERIES.save(typed, session);
		Typed empty = new Typed();
		empty.id = 2L;
		// This entity leaves text and data null; they are read back below as zero-length LOBs.
		QUERIES.save(empty, session);
		session.flush();
		// Clearing the session makes the following get read from the database instead of returning
		// the saved instances.
		session.clear();

		// The native query returns amount as BigDecimal 5, not as the entity's Integer.
		assertEquals(BigDecimal.valueOf(5), QUERIES.createSQLQuery("select amount from items where id = :id", session).setLong("id", 1L).uniqueResult());
		Typed read = QUERIES.get(Typed.class, 1L, session);
		// The DATE column keeps only the day: 2024-05-06 13:45:10.123 reads back as 2024-05-06
		// 00:00:00, typed as java.sql.Date.
		assertEquals(Timestamp.valueOf("2024-05-06 00:00:00").getTime(), read.day.getTime());
		assertEquals(java.sql.Date.class, read.day.getClass());
		assertEquals(LocalDate.of(2024, 5, 7), read.due);
		assertEquals(typed.moment, read.moment);
		// LOB positions start at 1; the requested lengths (5 characters, 3 bytes) exceed the
		// stored 4 characters and 2 bytes, and the assertions expect just the stored content.
		assertEquals("text", read.text.getSubString(1, 5));
		assertArrayEquals(new byte[] {1, 2}, read.data.getBytes(1, 3));
		Typed none = QUERIES.get(Typed.class, 2L, session);
		assertEquals(0, none.data.length());
		assertEquals(0, none.text.length());
		// With a null parameter, coalesce(:name, name) falls back to name, so the condition holds
		// for both rows and the count is 2.
		assertEquals(BigDecimal.valueOf(2), QUERIES.createSQLQuery("select count(*) from items where coalesce(:name, name) = name", session)
				.setParameter("name", null).uniqueResult());
		assertSame(NullTypePg.INSTANCE, ((SessionFactoryImplementor) ((SessionImpl) session).getHibernateSessionWrapper().getSessionFactory())
				.getTypeConfiguration().getBasicTypeRegistry().getRegisteredType("null"));
		// a bytea output parameter reads as a Blob
		ProcedureCall call = ((SessionImpl) session).getHibernateSessionWrapper().createStoredProcedureCall("blob_out");
		// The procedure's first parameter is registered as an OUT Blob, and its value is read
		// through the same position.
		call.registerParameter(1, Blob.class, ParameterMode.OUT);
		assertArrayEquals(new byte[] {1, 2}, ((Blob) call.getOutputParameterValue(1)).getBytes(1, 2));
	}

	@Test
	void locksTablesOfColumns() {
		// The LOCK markers and the column suffix are removed, so "i.id" becomes the table alias
		// "i" followed by a trailing space.
		assertEquals(List.of("a", "b"), query("select name from items i order by name for update of /*LOCK+*/ i.id /*LOCK-*/",
				"select name from items i order by name for update of i ").list());
	}

	@Test
	void writesMemberAsAny() {
		// member becomes "= any(", the IS MEMBER OF markers stay, and of ids 1 and 3 only item 1
		// exists, giving "a".
		assertEquals(List.of("a"), query("select name from items where /*IS MEMBER OF+*/ id member array[1,3]/*IS MEMBER OF-*/",
				"select name from items where /*IS MEMBER OF+*/ id = any( array[1,3])/*IS MEMBER OF-*/").list());
	}

	@Test
	void writesNotMemberAsNotAny() {
		// not member becomes "not id = any(", with the space before id removed; only item 2 is
		// outside the array.
		assertEquals(List.of("b"), query("select name from items where /*IS MEMBER OF+*/ id not member array[1,3]/*IS MEMBER OF-*/",
				"select name from items where /*IS MEMBER OF+*/not id = any( array[1,3])/*IS MEMBER OF-*/").list());
	}

	@Test
	void dropsInto() {
		// Everything between the INTO markers is removed, :id becomes ?, and returning yields the
		// uppercased "A".
		assertEquals(List.of("A"), query("update items set name = upper(name) where id = :id returning name /*INTO+*/ name /*INTO-*/",
				"update items set name = upper(name) where id = ? returning name /*INTO+*//*INTO-*/").setLong("id", 1L).list());
	}

	@Test
	void writesListaggAsStringAgg() {
		// STRING_AGG takes the ordering inside its parentheses, and descending order yields "b,a".
		assertEquals(List.of("b,a"), query("select /*___LISTAGG1___*/(/*___LISTAGG2___*/name, ',') within group (order by name desc)/*___LISTAGG3___*/ from items",
				"select STRING_AGG( name, ',' order by name desc)  from items").list());
	}

	@Test
	void castsObjectIdToText() {
		// The CAST-TEXT marker casts the bound long to text, so it compares with the text column
		// object_id.
		assertEquals(List.of("a"), query("select name from (select name, cast(id as text) object_id from items) t where OBJECT_ID=:id/*\"CAST-TEXT\"*/",
				"select name from (select name, cast(id as text) object_id from items) t where OBJECT_ID=cast (? as text)/*\"CAST-TEXT\"*/")
				.setLong("id", 1L).list());
	}

	@Test
	void writesRecursive() {
		// The anchor yields n = 2 (the two items), recursion adds 3, and 3 < 3 stops it, so t has
		// 2 rows.
		assertEquals(List.of(BigDecimal.valueOf(2)), query("with /*___RECURSIVE___*/ t(n) as (select count(*) from items union all select n + 1 from t where n < 3) select count(*) from t",
				"with recursive t(n) as (select count(*) from items union all select n + 1 from t where n < 3) select count(*) from t").list());
	}

	@Test
	void writesAs() {
		// Unlike Oracle, PostgreSQL keeps the AS marker as the keyword "as".
		assertEquals(List.of("a", "b"), query("select name /*___AS___*/ day from items order by day", "select name as day from items order by day").list());
	}

	@Test
	void writesNoKey() {
		assertEquals(List.of("a", "b"), query("select name from items order by name for /*__NO_KEY__*/ update",
				"select name from items order by name for no key update").list());
	}

	@Test
	void writesMinusAsExcept() {
		// The MINUS marker becomes except, so removing item 1's name leaves "b".
		assertEquals(List.of("b"), query("select name from items /*___MINUS___*/ select name from items where id = :id",
				"select name from items except select name from items where id = ?").setLong("id", 1L).list());
	}
}
