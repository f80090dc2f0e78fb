/*
 * A CLOB JDBC type whose CLOB binder, for any Java type, is the binder of Hibernate's default CLOB
 * type.
 */
package ru.fentetec.platform.hibernate.type;

import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;

/**
 * Тип CLOB платформы: связывание CLOB по умолчанию Hibernate
 */
public class ClobTypeCustomDescriptor extends ClobJdbcType {
	public static final ClobTypeCustomDescriptor INSTANCE = new ClobTypeCustomDescriptor();

	@Override
	protected <X> BasicBinder<X> getClobBinder(JavaType<X> javaType) {
		// DEFAULT is ClobJdbcType's own default instance, and its binder is cast to the
		// BasicBinder this hook must return.
		return (BasicBinder<X>) DEFAULT.getBinder(javaType);
	}
}
