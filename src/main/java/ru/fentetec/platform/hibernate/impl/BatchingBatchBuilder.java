package ru.fentetec.platform.hibernate.impl;

import java.util.Map;

import org.hibernate.cfg.Environment;
import org.hibernate.engine.jdbc.batch.internal.BatchBuilderImpl;
import org.hibernate.engine.jdbc.batch.spi.Batch;
import org.hibernate.engine.jdbc.batch.spi.BatchKey;
import org.hibernate.engine.jdbc.spi.JdbcCoordinator;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.service.spi.Configurable;

/**
 * Строитель пакетов (hibernate.jdbc.batch.builder): {@link BatchingBatchImpl}, где Hibernate
 * собирал бы пакет (размер пакета больше 1), иначе пакет самого Hibernate.
 */
public class BatchingBatchBuilder extends BatchBuilderImpl implements Configurable {

	@Override
	public void configure(Map<String, Object> configurationValues) {
		setJdbcBatchSize(ConfigurationHelper.getInt(Environment.STATEMENT_BATCH_SIZE, configurationValues, 1));
	}

	/**
	 * The session's batch size, when it has one, wins over the configured one, as in Hibernate.
	 */
	@Override
	public Batch buildBatch(BatchKey key, JdbcCoordinator jdbcCoordinator) {
		Integer sessionBatchSize = jdbcCoordinator.getJdbcSessionOwner().getJdbcBatchSize();
		int batchSize = sessionBatchSize == null ? getJdbcBatchSize() : sessionBatchSize;
		return batchSize > 1 ? new BatchingBatchImpl(key, jdbcCoordinator, batchSize) : super.buildBatch(key, jdbcCoordinator);
	}
}
