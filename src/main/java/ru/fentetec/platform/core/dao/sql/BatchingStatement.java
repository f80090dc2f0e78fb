package ru.fentetec.platform.core.dao.sql;

/**
 * Выражение, накапливающее пакет обновлений вместо драйвера
 */
public interface BatchingStatement {
	/**
	 * Включение пакета: далее executeUpdate добавляет значения в пакет JDBC и возвращает 0
	 */
	void startBatching();
}
