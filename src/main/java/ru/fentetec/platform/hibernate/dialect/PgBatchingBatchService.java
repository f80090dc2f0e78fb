package ru.fentetec.platform.hibernate.dialect;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.postgresql.PGStatement;

import ru.fentetec.platform.hibernate.BatchingBatchService;

/**
 * Пакетное исполнение для PostgreSQL: драйвер исполняет каждый executeUpdate сразу, поэтому
 * перед пакетом задавать нечего, а после него нечего отправлять.
 */
public class PgBatchingBatchService implements BatchingBatchService {

    @Override
    public boolean isSuitableFor(PreparedStatement ps) {
        try {
            return ps.isWrapperFor(PGStatement.class);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void setExecuteBatch(PreparedStatement ps, int batchSize) {
        // nothing to set
    }

    @Override
    public int sendBatch(PreparedStatement ps) {
        return 0;
    }
}
