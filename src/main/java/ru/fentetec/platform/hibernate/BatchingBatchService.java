package ru.fentetec.platform.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Управление пакетным исполнением выражений драйвера, находится через ServiceLoader
 */
public interface BatchingBatchService {
	boolean isSuitableFor(PreparedStatement ps);

	void setExecuteBatch(PreparedStatement ps, int batchSize) throws SQLException;

	/**
	 * Отправка накопленного пакета, возвращает число измененных строк
	 */
	int sendBatch(PreparedStatement ps) throws SQLException;
}
