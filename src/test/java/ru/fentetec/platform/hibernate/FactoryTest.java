/*
 * Checks the shared factory that Fixture builds. Its Hibernate factory is listed among
 * CommonConfiguration's factories, and statistics are on as Fixture set them. The platform factory
 * keeps the same configuration object, and class mappings resolve to their tables, with null for
 * an unknown name.
 */
package ru.fentetec.platform.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.hibernate.cfg.CommonConfiguration;
import ru.fentetec.platform.hibernate.example.Item;
import ru.fentetec.platform.hibernate.impl.SessionFactoryImpl;
import ru.fentetec.platform.hibernate.impl.SessionImpl;

class FactoryTest {

	@Test
	void buildsFactoryWithMappingsAndSettings() {
		Session session = Fixture.FACTORY.openSession();
		// The Hibernate factory is reached through the platform session's wrapper. The session is
		// closed right away because only the factory is checked.
		SessionFactory factory = ((SessionImpl) session).getHibernateSessionWrapper().getSessionFactory();
		session.close();
		assertTrue(CommonConfiguration.getFactories().contains(factory));
		assertTrue(factory.getStatistics().isStatisticsEnabled());
		assertEquals(Fixture.CONFIG, ((SessionFactoryImpl) Fixture.FACTORY).getConfiguration());
		assertEquals("items", Fixture.CONFIG.getClassMapping(Item.class.getName()).getTable().getName());
		// hibernate.map registers Code
		assertEquals("codes", Fixture.CONFIG.getClassMapping(Code.class.getName()).getTable().getName());
		assertNull(Fixture.CONFIG.getClassMapping("Unknown"));
	}
}
