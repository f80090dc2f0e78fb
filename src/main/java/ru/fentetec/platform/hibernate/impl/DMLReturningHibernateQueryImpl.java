package ru.fentetec.platform.hibernate.impl;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.BaseSessionEventListener;
import org.hibernate.HibernateException;
import org.hibernate.ScrollableResults;
import org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.sql.internal.NativeQueryImpl;
import org.hibernate.query.sql.spi.ParameterOccurrence;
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
            // Hibernate 6.1.7 has no hook between preparing this query's statement and running it:
            // the session tells when a statement is about to run, and the query statement it
            // prepared last, once it is a new one, goes to registerReturnParameters first.
            ps = null;
            Statement previous = lastQuery();
            getSession().getEventListenerManager().addListener(new BaseSessionEventListener() {
                @Override
                public void jdbcExecuteStatementStart() {
                    Statement statement = lastQuery();
                    if (ps == null && statement != previous && statement instanceof PreparedStatement) {
                        try {
                            registerReturnParameters((PreparedStatement) statement);
                        } catch (SQLException e) {
                            throw new HibernateException(e);
                        }
                    }
                }
            });
            returnResults = scroll();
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

        // Return positions follow the ordinary parameters, so they are shifted by the number of
        // occurrences minus the number of returns. Example: 5 occurrences and 2 returns give a
        // shift of 3, so position 1 becomes 4. With no occurrences there is no shift.
        int shiftPosition = getParameterOccurrences() == null ? 0 :
                getParameterOccurrences().size() - returnParameterTypes.size();

        for (Map.Entry<Integer, Integer> returnParam : returnParameterTypes.entrySet()) {
            this.ps.registerReturnParameter(returnParam.getKey() + shiftPosition, returnParam.getValue());
        }


    }

    /**
     * The query statement the session prepared last, which Hibernate 6.1.7 keeps private.
     */
    private Statement lastQuery() {
        try {
            Field lastQuery = JdbcCoordinatorImpl.class.getDeclaredField("lastQuery");
            lastQuery.setAccessible(true);
            return (Statement) lastQuery.get(getSession().getJdbcCoordinator());
        } catch (ReflectiveOperationException e) {
            throw new HibernateException(e);
        }
    }

    /**
     * The parameter occurrences, which Hibernate 6.1.7 keeps private.
     */
    @SuppressWarnings("unchecked")
    private List<ParameterOccurrence> getParameterOccurrences() {
        try {
            Field occurrences = NativeQueryImpl.class.getDeclaredField("parameterOccurrences");
            occurrences.setAccessible(true);
            return (List<ParameterOccurrence>) occurrences.get(this);
        } catch (ReflectiveOperationException e) {
            throw new HibernateException(e);
        }
    }

    protected SelectInterpretationsKey generateSelectInterpretationsKey(
            JdbcValuesMappingProducer resultSetMapping) {
        return null;
    }
}
