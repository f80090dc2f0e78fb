/*
 * Checks two services. The property accessor resolves a bean property's getter and setter and
 * gives null for an unknown property. The connection provider prefers a connection bound to the
 * current thread, which it leaves open on close; without a binding it opens a new
 * HibernateConnectionWrapper on each call.
 */
package ru.fentetec.platform.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.dao.hibernate.HibernateConnectionWrapper;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.example.Example;
import ru.fentetec.platform.hibernate.example.Item;

class ServicesTest {

	@Test
	void propertyAccessorGivesGetterAndSetter() {
		PropertyAccessorService service = ServiceUtils.lookup(PropertyAccessorService.class);
		assertEquals("getName", service.getGetter(Item.class, "name").get().getName());
		assertEquals("setName", service.getSetter(Item.class, "name").get().getName());
		assertNull(service.getGetter(Item.class, "unknown"));
	}

	@Test
	void connectionProviderPrefersThreadBoundConnection() throws Exception {
		HibernateConnectionProvider provider = new HibernateConnectionProvider();
		try (Connection bound = Example.connect()) {
			HibernateConnectionProvider.setConnection(bound);
			assertSame(bound, provider.getConnection());
			// closeConnection must leave a bound connection open, because the code that bound it
			// is responsible for closing it.
			provider.closeConnection(bound);
			assertFalse(bound.isClosed());
		} finally {
			// Unbinding in finally keeps the bound connection out of later provider calls on this
			// thread.
			HibernateConnectionProvider.setConnection(null);
		}
		Connection own = provider.getConnection();
		assertInstanceOf(HibernateConnectionWrapper.class, own);
		// Without a binding, each call opens a distinct connection.
		assertNotSame(own, provider.getConnection());
		assertFalse(own.createStatement().executeQuery("select 1").isClosed());
		provider.closeConnection(own);
	}
}
