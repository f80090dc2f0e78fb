package ru.fentetec.platform.hibernate;

/**
 * Фабрика сессий платформы
 */
public interface SessionFactory {
	Session openSession();
}
