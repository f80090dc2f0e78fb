/*
 * Lets a PostgreSQL statement accumulate updates and then send them together, returning the total
 * row count.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import org.postgresql.PGStatement;

import ru.fentetec.platform.core.dao.sql.BatchingStatement;
import ru.fentetec.platform.hibernate.BatchingBatchService;

/**
 * Пакетное исполнение для PostgreSQL: драйвер исполняет каждый executeUpdate сразу, поэтому пакет
 * накапливает выражение соединения платформы ({@link BatchingStatement}), а отправляет executeBatch.
 */
public class PgBatchingBatchService implements BatchingBatchService {

    @Override
    public boolean isSuitableFor(PreparedStatement ps) {
        try {
            // Only statements that wrap the driver's PGStatement qualify. A failing check counts
            // as not suitable rather than as an error.
            return ps.isWrapperFor(PGStatement.class);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void setExecuteBatch(PreparedStatement ps, int batchSize) throws SQLException {
        // Statements that do not wrap BatchingStatement are left unchanged.
        if (ps.isWrapperFor(BatchingStatement.class)) {
            ps.unwrap(BatchingStatement.class).startBatching();
        }
    }

    @Override
    public int sendBatch(PreparedStatement ps) throws SQLException {
        // Sums the per-statement counts that executeBatch returns, so counts [1, 1, 3] give 5 and
        // an empty batch gives 0.
        return Arrays.stream(ps.executeBatch()).sum();
    }
}
