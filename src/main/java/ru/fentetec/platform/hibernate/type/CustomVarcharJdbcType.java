/*
 * Hibernate's VARCHAR JDBC type unchanged, under a platform class with one shared instance.
 */
package ru.fentetec.platform.hibernate.type;

import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;

/**
 * Строковый тип платформы (VARCHAR)
 */
public class CustomVarcharJdbcType extends VarcharJdbcType {
	public static final CustomVarcharJdbcType INSTANCE = new CustomVarcharJdbcType();
}
