/*
 * Adapts a Hibernate Dialect to the platform SQLDialect, classifying the database by dialect type
 * and passing sequence and select rewriting straight to the dialect.
 */
package ru.fentetec.platform.hibernate.impl;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.PostgreSQLDialect;

import ru.fentetec.platform.hibernate.SQLDialect;
import ru.fentetec.platform.hibernate.dialect.IgniteH2CustomDialect;

class SQLDialectImpl implements SQLDialect {

	private Dialect dialect;

	public SQLDialectImpl(Dialect dialect) {
		this.dialect = dialect;
	}

	/**
	 * The checks run in order and also match subclasses, so the first family the dialect belongs
	 * to wins; any other dialect reports OTHER.
	 */
	public Database getDatabase() {
		if (dialect instanceof OracleDialect)
			return Database.ORACLE;
		if (dialect instanceof PostgreSQLDialect)
			return Database.POSTGRESQL;
		if (dialect instanceof IgniteH2CustomDialect)
			return Database.IGNITE;
		return Database.OTHER;
	}

	@Override
	public String getSequenceNextValString(String sequenceName) {
		return dialect.getSequenceSupport().getSequenceNextValString(sequenceName);
	}

	@Override
	public String getSelectSequenceNextValString(String sequenceName) {
		return dialect.getSequenceSupport().getSelectSequenceNextValString(sequenceName);
	}

	@Override
	public String transformSelectString(String select) {
		return this.dialect.transformSelectString(select);
	}

}
