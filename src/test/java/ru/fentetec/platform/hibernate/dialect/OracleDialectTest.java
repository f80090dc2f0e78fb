/*
 * Tests the Oracle setup in two parts. The first builds a session factory with no connection,
 * using an Oracle config file that is swapped in through the context class loader. It then checks
 * that the factory's JDBC type registry maps standard and vendor type codes to the custom
 * descriptors, and that NUMBER(10,0) resolves like NUMERIC. It also checks that the lock clause
 * follows the "lock.forupdate.time" system property. The remaining tests check how
 * Oracle10gCustomDialect rewrites the marker comments in a select string.
 */
package ru.fentetec.platform.hibernate.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.sql.Types;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.hibernate.Oracle10gCustomDialect;
import ru.fentetec.platform.hibernate.cfg.CommonConfiguration;
import ru.fentetec.platform.hibernate.type.BlobTypeCustomDescriptor;
import ru.fentetec.platform.hibernate.type.ClobTypeCustomDescriptor;
import ru.fentetec.platform.hibernate.type.CustomBooleanJdbcType;
import ru.fentetec.platform.hibernate.type.CustomVarcharJdbcType;
import ru.fentetec.platform.hibernate.type.OffsetTypeDescription;
import ru.fentetec.platform.hibernate.type.TimestampTypeDescriptor;

class OracleDialectTest {

	@Test
	void buildsFactoryWithoutConnectionAndWaitsForLock() {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// The wrapping loader redirects only the lookup of hibernate.cfg.xml to oracle.cfg.xml, so
		// CommonConfiguration reads the Oracle settings; every other resource name passes through
		// to the parent loader unchanged.
		thread.setContextClassLoader(new ClassLoader(loader) {
			@Override
			public URL getResource(String name) {
				return super.getResource("hibernate.cfg.xml".equals(name) ? "oracle.cfg.xml" : name);
			}
		});
		try {
			new CommonConfiguration().configureAndBuildSessionFactory(null);
		} finally {
			// The original loader is restored in finally, so later tests see the normal config
			// even if building the factory throws.
			thread.setContextClassLoader(loader);
		}
		List<SessionFactory> factories = CommonConfiguration.getFactories();
		// Takes the last entry of the shared factory list, which the test expects to be the
		// factory just built.
		SessionFactoryImplementor factory = (SessionFactoryImplementor) factories.get(factories.size() - 1);
		JdbcTypeRegistry registry = factory.getTypeConfiguration().getJdbcTypeRegistry();
		assertSame(CustomVarcharJdbcType.INSTANCE, registry.getDescriptor(Types.CHAR));
		assertSame(CustomVarcharJdbcType.INSTANCE, registry.getDescriptor(Types.VARCHAR));
		assertSame(CustomBooleanJdbcType.INSTANCE, registry.getDescriptor(Types.BOOLEAN));
		assertSame(CustomVarcharJdbcType.INSTANCE, registry.getDescriptor(Types.ROWID));
		assertSame(ClobTypeCustomDescriptor.INSTANCE, registry.getDescriptor(Types.CLOB));
		assertSame(BlobTypeCustomDescriptor.INSTANCE, registry.getDescriptor(Types.BLOB));
		// The vendor codes -101 and -102 lie outside java.sql.Types and must still resolve to the
		// custom descriptors.
		assertSame(OffsetTypeDescription.INSTANCE, registry.getDescriptor(-101));
		assertSame(TimestampTypeDescriptor.INSTANCE, registry.getDescriptor(-102));
		// A NUMBER column with precision 10 and scale 0 must resolve to the very descriptor
		// registered for NUMERIC.
		assertSame(registry.getDescriptor(Types.NUMERIC),
				factory.getJdbcServices().getDialect().resolveSqlTypeDescriptor("NUMBER", Types.NUMERIC, 10, 0, registry));
		factory.close();
		try {
			// With the property unset, or set to 0 below, the clause is nowait; a value of 5 turns
			// it into "wait 5".
			assertEquals(" for update nowait", new Oracle10gCustomDialect().getForUpdateNowaitString());
			System.setProperty("lock.forupdate.time", "5");
			assertEquals(" for update wait 5", new Oracle10gCustomDialect().getForUpdateNowaitString());
			System.setProperty("lock.forupdate.time", "0");
			assertEquals(" for update nowait", new Oracle10gCustomDialect().getForUpdateNowaitString());
		} finally {
			System.clearProperty("lock.forupdate.time");
			// Besides clearing the property, this resets the value held by the dialect class
			// through its static setter, so later tests do not inherit 0.
			Oracle10gCustomDialect.setForUpdateNum(null);
		}
	}

	private static String rewrite(String select) {
		return new Oracle10gCustomDialect().transformSelectString(select);
	}

	@Test
	void dropsAs() {
		assertEquals("select 1 from dual d", rewrite("select 1 from dual /*___AS___*/d"));
	}

	@Test
	void writesMinus() {
		assertEquals("select 1 from dual minus select 2 from dual", rewrite("select 1 from dual /*___MINUS___*/ select 2 from dual"));
	}

	@Test
	void writesListagg() {
		// LISTAGG1 becomes the function name LISTAGG, while the LISTAGG2 and LISTAGG3 markers are
		// removed.
		assertEquals("select LISTAGG(a, ',') within group (order by a) from t",
				rewrite("select /*___LISTAGG1___*/(/*___LISTAGG2___*/a, ',') within group (order by a)/*___LISTAGG3___*/ from t"));
	}

	@Test
	void keepsListaggMarkersWithoutTheFirst() {
		// Without the first marker the rewrite does not happen, so the other two markers stay as
		// written.
		assertEquals("select /*___LISTAGG2___*/a/*___LISTAGG3___*/ from t", rewrite("select /*___LISTAGG2___*/a/*___LISTAGG3___*/ from t"));
	}
}
