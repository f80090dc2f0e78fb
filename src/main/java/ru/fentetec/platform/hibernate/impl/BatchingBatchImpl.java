/*
 * Runs Hibernate batched DML by executing each statement through executeUpdate and later asking a
 * BatchingBatchService to send the batch. getBatchStatement records the current statement and
 * prepares it through the first service that accepts it. addToBatch then executes that statement
 * and counts complete entries. Once batchSize entries are complete, performExecution sends every
 * statement, and checkRowCount compares the reported rows, plus any counts returned early, with
 * the expectation stored for each entry. getBatchStatement has to run before addToBatch.
 */
package ru.fentetec.platform.hibernate.impl;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.hibernate.HibernateException;
import org.hibernate.StaleStateException;
import org.hibernate.engine.jdbc.batch.internal.AbstractBatchImpl;
import org.hibernate.engine.jdbc.batch.spi.BatchKey;
import org.hibernate.engine.jdbc.spi.JdbcCoordinator;
import org.hibernate.internal.CoreMessageLogger;
import org.hibernate.jdbc.Expectation;
import org.hibernate.jdbc.Expectations;
import org.hibernate.jdbc.TooManyRowsAffectedException;
import org.jboss.logging.Logger;

import ru.fentetec.platform.hibernate.BatchingBatchService;

/**
 * Batcher, позволяющий самим управлять добавлением в batch и отправкой batch на сервер
 * <p>
 */
public class BatchingBatchImpl extends AbstractBatchImpl {

    private static final CoreMessageLogger LOG = Logger.getMessageLogger(CoreMessageLogger.class,
            BatchingBatchImpl.class.getName());
    /**
     * Shared by every instance and filled once when the class loads; setExecuteBatch and sendBatch
     * use the first service, in ServiceLoader order, whose isSuitableFor accepts the statement.
     */
    private static final Collection<BatchingBatchService> services = new ArrayList<>();

    static {
        ServiceLoader.load(BatchingBatchService.class)
                .forEach(services::add);
    }

    private final int batchSize;
    /**
     * Number of complete entries waiting to be sent. It stays below batchSize between calls
     * because reaching batchSize sends and resets it, which keeps it a valid index into
     * expectations.
     */
    private int batchPosition;
    /**
     * Statements already executed for the current entry, counted up to the key's batched statement
     * count.
     */
    private int statementPosition;
    private Expectation[] expectations;
    private Map<Expectation, Integer> updateResults;
    private String currentStatementSql;
    private PreparedStatement currentStatement;

    public BatchingBatchImpl(BatchKey key, JdbcCoordinator jdbcCoordinator, int batchSize) {
        super(key, jdbcCoordinator);
        if (!key.getExpectation().canBeBatched()) {
            throw new HibernateException("attempting to batch an operation which cannot be batched");
        }
        this.batchSize = batchSize;
        this.expectations = new Expectation[this.batchSize];
        this.updateResults = new HashMap<>();
    }

    @Override
    public PreparedStatement getBatchStatement(String sql, boolean callable) {
        // Kept so a failure can name the SQL; addToBatch always works on the statement obtained
        // here last.
        currentStatementSql = sql;
        currentStatement = super.getBatchStatement(sql, callable);
        try {
            setExecuteBatch(currentStatement);
        } catch (SQLException e) {
            throw new HibernateException(e);
        }
        return currentStatement;
    }

    public void addToBatch() {
        try {
            if (!getKey().getExpectation().canBeBatched()) {
                throw new HibernateException("Attempting to batch an operation which cannot be batched");
            }
            // A nonzero count returned here is summed per expectation and added to the count from
            // sendBatch in checkRowCount.
            int updateCount = currentStatement.executeUpdate();
            if (updateCount != 0) {
                updateResults.merge(getKey().getExpectation(), updateCount, Integer::sum);
            }

            // Every statement of one entry writes the same slot, so the array holds one
            // expectation per entry, not per statement.
            expectations[batchPosition] = getKey().getExpectation();
        } catch (SQLException e) {
            LOG.debugf("SQLException escaped proxy", e);
            throw sqlExceptionHelper().convert(e, "could not perform addBatch", currentStatementSql);
        }

        statementPosition++;
        // An entry is complete once as many statements as the key declares have run. For example,
        // with batchSize 2 and one statement per entry, the second call makes batchPosition 2,
        // triggers the send and returns both counters to 0.
        if (statementPosition >= getKey().getBatchedStatementCount()) {
            batchPosition++;
            if (batchPosition == batchSize) {
                notifyObserversImplicitExecution();
                performExecution();
                batchPosition = 0;
            }
            statementPosition = 0;
        }
    }

    /**
     * Enable the batch on passed PreparedStatement
     *
     * @param ps
     */
    protected void setExecuteBatch(PreparedStatement ps) throws SQLException {
        for (BatchingBatchService service : services) {
            if (service.isSuitableFor(ps)) {
                // The service gets batchSize + 1, one above the number of entries at which
                // addToBatch calls performExecution itself.
                service.setExecuteBatch(ps, batchSize + 1);
                return;
            }
        }
        // ServiceConfigurationError is an Error, so it passes through catch blocks that handle
        // only SQLException or RuntimeException, such as those in getBatchStatement and
        // performExecution.
        throw new ServiceConfigurationError("No one service found");
    }

    protected int sendBatch(PreparedStatement ps) throws SQLException {
        for (BatchingBatchService service : services) {
            if (service.isSuitableFor(ps)) {
                return service.sendBatch(ps);
            }
        }
        throw new ServiceConfigurationError("No one service found");
    }

    protected void doExecuteBatch() {
        // Zero means no complete entry is waiting, so nothing is sent and no row count is checked.
        if (batchPosition == 0) {
            LOG.debug("No batched statements to execute");
        } else {
            LOG.debugf("Executing batch size: %s", batchPosition);
            performExecution();
        }
    }

    /**
     * A batch released without being sent forgets the entries it held, so the next flush checks
     * only its own.
     */
    @Override
    public void release() {
        super.release();
        updateResults.clear();
        batchPosition = 0;
        statementPosition = 0;
    }

    private void performExecution() {
        try {
            for (Map.Entry<String, PreparedStatement> entry : getStatements().entrySet()) {
                try {
                    checkRowCount(sendBatch(entry.getValue()));
                } catch (SQLException e) {
                    LOG.debug("SQLException escaped proxy", e);
                    throw sqlExceptionHelper().convert(e, "could not perform addBatch", entry.getKey());
                }
            }
        } catch (RuntimeException re) {
            LOG.unableToExecuteBatch(re, re.getMessage());
            throw re;
        } finally {
            // Cleared in finally so that a failed send still leaves an empty batch; the early
            // counts of that send are dropped with it.
            updateResults.clear();
            batchPosition = 0;
        }
    }

    private void checkRowCount(int totalRowCount) throws SQLException, HibernateException {
        int expectedRowCount = 0;
        int updatedRowCount = 0;

        // Only the first batchPosition slots belong to the pending entries; later slots may still
        // hold expectations from earlier batches.
        for (int i = 0; i < batchPosition; i++) {
            Expectation expectation = expectations[i];

            if (expectation instanceof Expectations.BasicExpectation) {
                try {
                    // The expected count of a basic expectation is read from its private
                    // expectedRowCount field by reflection, and any failure there is wrapped in a
                    // HibernateException.
                    Field expectedRowCountField = Expectations.BasicExpectation.class.
                            getDeclaredField("expectedRowCount");
                    expectedRowCountField.setAccessible(true);
                    expectedRowCount += expectedRowCountField.getInt(expectation);
                } catch (Exception e) {
                    throw new HibernateException("Error accessing private field", e);
                }
            } else if (expectation == Expectations.NONE) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Success of batch update cannot be verified");
                }
            } else {
                throw new HibernateException("Unknown expectation type");
            }
        }
        // The stored counts are added once each, whatever the number of entries they came from.
        for (int updateResult : updateResults.values()) {
            updatedRowCount += updateResult;
        }
        // For example, three entries expecting one row each give 3. A send reporting 2 with no
        // early counts gives totalCount 2 and a StaleStateException, while a report of 4 gives
        // TooManyRowsAffectedException.
        final int totalCount = totalRowCount + updatedRowCount;
        if (expectedRowCount > totalCount) {
            throw new StaleStateException("Unexpected row count: " + totalCount + "; expected: " + expectedRowCount);
        }
        if (expectedRowCount < totalCount) {
            throw new TooManyRowsAffectedException("Unexpected row count: " + totalCount + "; expected: " + expectedRowCount,
                    expectedRowCount,
                    totalCount
            );
        }
    }

}
