package ru.fentetec.platform.hibernate;

/**
 * Режимы блокировки, по именам режимов Hibernate
 */
public enum LockMode {
	NONE, READ, OPTIMISTIC, OPTIMISTIC_FORCE_INCREMENT, WRITE, UPGRADE_NOWAIT, UPGRADE_SKIPLOCKED, PESSIMISTIC_READ,
	PESSIMISTIC_WRITE, PESSIMISTIC_FORCE_INCREMENT
}
