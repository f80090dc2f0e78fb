package ru.fentetec.platform.hibernate;

/**
 * Нативный SQL-запрос, текст которого прошел через преобразователи
 */
public interface ExtendedSQLQuery extends SQLQuery {
}
