package ru.fentetec.platform.hibernate.type;

import org.hibernate.type.descriptor.jdbc.TimestampWithTimeZoneJdbcType;

/**
 * Тип TIMESTAMP WITH TIME ZONE платформы
 */
public class OffsetTypeDescription extends TimestampWithTimeZoneJdbcType {
	public static final OffsetTypeDescription INSTANCE = new OffsetTypeDescription();
}
