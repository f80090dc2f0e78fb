/*
 * Adds native-SQL mapping calls to Query: entity and scalar result columns, synchronized entity
 * classes, and a check for a named parameter.
 */
package ru.fentetec.platform.hibernate;

/**
 * Нативный SQL-запрос
 */
public interface SQLQuery extends Query {
	SQLQuery addEntity(String alias, Class<?> entityClass);

	SQLQuery addScalar(String columnAlias, Class<?> type);

	SQLQuery addScalar(String columnAlias, StandardBasicTypes type);

	SQLQuery addSynchronizedEntityClass(Class<?> entityClass);

	boolean hasParameter(String name);
}
