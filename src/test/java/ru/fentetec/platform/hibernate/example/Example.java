/*
 * Runs a small end-to-end demo. build runs schema.sql over a JDBC connection made from system
 * properties, registers Item, and builds the factory with a second connection. main then saves two
 * items, flushes and clears the session, loads item 1 back, and runs a native query written with
 * the MINUS marker.
 */
package ru.fentetec.platform.hibernate.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.QueryService;
import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.cfg.CommonConfiguration;

/**
 * Builds a session factory over the PostgreSQL server named by the container settings, saves and
 * reads entities and runs a native query.
 */
public class Example {

	/**
	 * Lays the tables of schema.sql anew and builds the factory with the caller's entity.
	 */
	public static SessionFactory build(CommonConfiguration configuration) throws Exception {
		// The whole of schema.sql is read as UTF-8 and executed as one statement string; the
		// connection closes before the factory is built.
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				InputStream schema = Example.class.getResourceAsStream("/schema.sql")) {
			statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Item must be added before building, or the factory would have no mapping for it.
		configuration.addAnnotatedClass(Item.class);
		try (Connection connection = connect()) {
			// A second connection is opened only for building and is closed when build returns.
			return configuration.configureAndBuildSessionFactory(connection);
		}
	}

	public static Connection connect() throws Exception {
		// The URL, user name and password come from the system properties
		// hibernate.connection.url, hibernate.connection.username and
		// hibernate.connection.password.
		return DriverManager.getConnection(System.getProperty("hibernate.connection.url"),
				System.getProperty("hibernate.connection.username"), System.getProperty("hibernate.connection.password"));
	}

	public static void main(String[] args) throws Exception {
		CommonConfiguration configuration = new CommonConfiguration();
		configuration.setCacheSize(100);
		SessionFactory factory = build(configuration);
		System.out.println("factories: " + CommonConfiguration.getFactories().size()
				+ ", mapping of Item: " + configuration.getClassMapping(Item.class.getName()).getTable().getName());

		QueryService queryService = ServiceUtils.lookup(QueryService.class);
		Session session = factory.openSession();
		queryService.save(new Item(1, "first"), session);
		queryService.save(new Item(2, "second"), session);
		session.flush();
		// The flush writes both items, and clearing the session makes loadOrGet read item 1 from
		// the database.
		session.clear();
		Item item = session.loadOrGet(Item.class, Item.class, 1L, true);
		System.out.println("loaded: " + item + ", database: " + session.getSQLDialect().getDatabase());

		SQLQuery query = queryService.createSQLQuery(
				"select name from items /*___MINUS___*/ select name from items where id = :id", session);
		query.setLong("id", 1L);
		System.out.println("native query: " + query.list());
		session.close();
	}
}
