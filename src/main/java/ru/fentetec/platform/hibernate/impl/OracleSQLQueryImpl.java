package ru.fentetec.platform.hibernate.impl;

/**
 * Признак запроса, исполняемого по правилам Oracle
 */
public interface OracleSQLQueryImpl {
}
