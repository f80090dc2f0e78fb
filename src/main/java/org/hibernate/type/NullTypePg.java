package org.hibernate.type;

import org.hibernate.type.descriptor.java.ObjectJavaType;
import org.hibernate.type.descriptor.jdbc.ObjectNullAsNullTypeJdbcType;

/**
 * Тип значения null для PostgreSQL: null без объявленного типа связывается как Types.NULL
 */
public class NullTypePg extends NullType {
	public static final NullTypePg INSTANCE = new NullTypePg();

	public NullTypePg() {
		super(ObjectNullAsNullTypeJdbcType.INSTANCE, ObjectJavaType.INSTANCE);
	}
}
