/*
 * Hibernate's BOOLEAN JDBC type unchanged, under a platform class with one shared instance.
 */
package ru.fentetec.platform.hibernate.type;

import org.hibernate.type.descriptor.jdbc.BooleanJdbcType;

/**
 * Логический тип платформы (BOOLEAN)
 */
public class CustomBooleanJdbcType extends BooleanJdbcType {
	public static final CustomBooleanJdbcType INSTANCE = new CustomBooleanJdbcType();
}
