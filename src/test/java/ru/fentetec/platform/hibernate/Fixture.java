/*
 * Builds the shared configuration and factory once, in the class initializer, with cache size 100,
 * statistics on and the Typed entity added. A failed build surfaces as
 * ExceptionInInitializerError, and later uses of Fixture then fail too. open clears items, codes
 * and typed before handing out a session, and sql runs raw statements outside any session.
 */
package ru.fentetec.platform.hibernate;

import java.sql.Connection;
import java.sql.Statement;

import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.cfg.CommonConfiguration;
import ru.fentetec.platform.hibernate.example.Example;

/**
 * The one factory the tests share, built as the example builds it, over emptied tables.
 */
public final class Fixture {
	public static final CommonConfiguration CONFIG = new CommonConfiguration();
	public static final SessionFactory FACTORY;
	public static final QueryService QUERIES = ServiceUtils.lookup(QueryService.class);

	static {
		// Tests that shrink the cache size restore it to this value of 100 afterward.
		CONFIG.setCacheSize(100);
		CONFIG.setGenerateStatistics(true);
		CONFIG.addAnnotatedClass(Typed.class);
		try {
			FACTORY = Example.build(CONFIG);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Fixture() {
	}

	/**
	 * Empties the tables and opens a session.
	 */
	public static Session open() throws Exception {
		sql("delete from items; delete from codes; delete from typed");
		return FACTORY.openSession();
	}

	/**
	 * Each call opens its own connection and closes it afterward, independent of the session under
	 * test.
	 */
	public static void sql(String sql) throws Exception {
		try (Connection connection = Example.connect(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}
}
