/*
 * Platform callback that receives the name and identifier of an entity that could not be found.
 */
package ru.fentetec.platform.hibernate.proxy;

/**
 * Обработка отсутствующей сущности
 */
public interface EntityNotFoundDelegate {
	void handleEntityNotFound(String entityName, Object id);
}
