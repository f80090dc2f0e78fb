/*
 * Reports which of four database kinds a session uses, and how that database writes sequence
 * next-value and select text.
 */
package ru.fentetec.platform.hibernate;

/**
 * Диалект SQL сессии
 */
public interface SQLDialect {
	enum Database {
		ORACLE, POSTGRESQL, IGNITE, OTHER
	}

	Database getDatabase();

	String getSequenceNextValString(String sequenceName);

	String getSelectSequenceNextValString(String sequenceName);

	String transformSelectString(String select);
}
