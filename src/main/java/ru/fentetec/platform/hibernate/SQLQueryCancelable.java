package ru.fentetec.platform.hibernate;

/**
 * Нативный SQL-запрос, который можно прервать
 */
public interface SQLQueryCancelable extends SQLQuery {
	void cancel();
}
