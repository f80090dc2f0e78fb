package ru.fentetec.platform.hibernate.type;

import org.hibernate.type.descriptor.jdbc.TimestampJdbcType;

/**
 * Тип TIMESTAMP WITH LOCAL TIME ZONE платформы: связывание TIMESTAMP
 */
public class TimestampTypeDescriptor extends TimestampJdbcType {
	public static final TimestampTypeDescriptor INSTANCE = new TimestampTypeDescriptor();
}
