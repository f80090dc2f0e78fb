package ru.fentetec.platform.hibernate.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.ScrollableResults;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.sql.internal.NativeQueryImpl;
import org.hibernate.query.sql.spi.SelectInterpretationsKey;
import org.hibernate.sql.results.jdbc.spi.JdbcValuesMappingProducer;

import ru.fentetec.platform.core.dao.sql.DMLReturningStatement;

/**
 * Реализация нативного запроса к БД, возвращающего {@link ScrollableResults результаты},
 * а так же способного вернуть значение счетчика обработанных строк.
 *
 *
 */
public class DMLReturningHibernateQueryImpl extends NativeQueryImpl {

    /**
     * Maps a return position to a java.sql.Types code.
     */
    Map<Integer, Integer> returnParameterTypes = new HashMap<>();
    ScrollableResults<?> returnResults = null;
    private DMLReturningStatement ps = null;

    DMLReturningHibernateQueryImpl(String sql, SessionImplementor session) {
        super(sql, session);
    }

    /**
     * registerReturnParameters must have run for the statement, since it is the only place ps is
     * set. The values come back through returnResults, and the row count comes from the statement.
     */
    @Override
    public int executeUpdate() throws HibernateException {
        boolean isWrapper = getSession() instanceof SessionWrapper;
        try {
            if (isWrapper) {
                ((SessionWrapper) getSession()).resetIfLimitExceeded();
            }
            returnResults = (ScrollableResults) scroll();
            return ps.getReturnRowsCount();
        } catch (SQLException e) {
            throw new HibernateException(e);
        } finally {
            // Expired entities are evicted even when execution fails.
            if (isWrapper) {
                ((SessionWrapper) getSession()).evictExpiredEntities();
            }
        }
    }

    /**
     * Регистрация факта возвращения результата с определенной позицией
     *
     * @param ps PreparedStatement
     * @throws SQLException any sql errors
     */
    @SuppressWarnings({"MagicNumber", "AutoUnboxing"})
    public void registerReturnParameters(PreparedStatement ps) throws SQLException {
        // unwrap throws SQLException if the statement is not a DMLReturningStatement.
        this.ps = ps.unwrap(DMLReturningStatement.class);

        int shiftPosition;
        // Return positions follow the ordinary parameters, so they are shifted by the number of
        // occurrences minus the number of returns. Example: 5 occurrences and 2 returns give a
        // shift of 3, so position 1 becomes 4. With no occurrences there is no shift.
        shiftPosition = getParameterOccurrences() == null ? 0 :
                getParameterOccurrences().size() - returnParameterTypes.size();

        for (Map.Entry<Integer, Integer> returnParam : returnParameterTypes.entrySet()) {
            this.ps.registerReturnParameter(returnParam.getKey() + shiftPosition, returnParam.getValue());
        }


    }

    @Override
    protected SelectInterpretationsKey generateSelectInterpretationsKey(
            JdbcValuesMappingProducer resultSetMapping) {
        return null;
    }
}
