/*
 * Rewrites one SQL string into another, given the dialect of the session it targets.
 */
package ru.fentetec.platform.hibernate;

/**
 * Преобразователь текста SQL-запроса
 */
public interface SQLTransformer {
	String transformQueryString(SQLDialect dialect, String sql);
}
