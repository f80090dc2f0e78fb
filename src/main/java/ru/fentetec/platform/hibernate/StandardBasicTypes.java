package ru.fentetec.platform.hibernate;

/**
 * Типы параметров и скалярных значений запросов
 */
public enum StandardBasicTypes {
	BOOLEAN, BIG_DECIMAL, STRING, TIMESTAMP, BINARY, LONG, TIME, DATE, TEXT
}
